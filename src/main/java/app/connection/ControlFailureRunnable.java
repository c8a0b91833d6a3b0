/*
 * Tells the control listener that every connect attempt failed; with a null listener this does
 * nothing.
 */
package app.connection;

class ControlFailureRunnable implements Runnable{

    final ControlConnectTask controlConnectTask;

    ControlFailureRunnable(ControlConnectTask controlConnectTask){
        this.controlConnectTask = controlConnectTask;
    }

    @Override
    public void run() {
        if(controlConnectTask.listener != null) {
            controlConnectTask.listener.onFailure();
        }
    }
}
