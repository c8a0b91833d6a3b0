/*
 * Reports a failed auth connection by passing a fixed error message to the task's callback.
 */
package app.connection;

class ConnectFailureRunnable implements Runnable{

    final ConnectTask connectTask;

    ConnectFailureRunnable(ConnectTask connectTask){
        this.connectTask = connectTask;
    }

    @Override
    public void run() {
        connectTask.callback.onError("max count");
    }
}
