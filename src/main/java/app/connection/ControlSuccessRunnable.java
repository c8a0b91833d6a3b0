/*
 * Passes the newly connected control socket to the listener on the main thread, and skips the call
 * when connectControl was given a null listener.
 */
package app.connection;

class ControlSuccessRunnable implements Runnable{

    final ControlConnectTask controlConnectTask;

    ControlSuccessRunnable(ControlConnectTask controlConnectTask){
        this.controlConnectTask = controlConnectTask;
    }

    @Override
    public void run() {
        SocketClient.ControlListener controlListener = controlConnectTask.listener;
        if(controlListener != null) {
            controlListener.onConnected(controlConnectTask.socketClient.controlSocket);
        }
    }
}
