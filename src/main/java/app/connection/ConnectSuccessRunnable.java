/*
 * Hands the auth socket that the connect task opened to that task's callback, running on the main
 * handler.
 */
package app.connection;

class ConnectSuccessRunnable implements Runnable{

    final ConnectTask connectTask;

    ConnectSuccessRunnable(ConnectTask connectTask){
        this.connectTask = connectTask;
    }

    @Override
    public void run() {
        connectTask.callback.onConnected(connectTask.socketClient.authSocket);
    }
}
