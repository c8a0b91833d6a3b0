/*
 * Opens the control socket to host on the client's port field, making up to three attempts, then
 * posts a success or failure runnable to the main handler. The connected socket is stored in
 * SocketClient.controlSocket, which is where the send methods find it.
 */
package app.connection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class ControlConnectTask implements  Runnable {

    final SocketClient socketClient;
    final String host;
    final SocketClient.ControlListener listener;

    ControlConnectTask(SocketClient socketClient, String host, SocketClient.ControlListener listener){
        this.socketClient = socketClient;
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void run() {
        int count = 0;
        boolean isSuccess = false;
        while (count < 3){
            try {
                // The sleep comes before the connect, so even the first attempt waits a second.
                Thread.sleep(1000);
                socketClient.controlSocket = new Socket();
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), socketClient.port);
                socketClient.controlSocket.connect(address,2000);
                socketClient.controlSocket.setSoTimeout(2000);
                socketClient.controlSocket.setTcpNoDelay(true);
                socketClient.controlSocket.setTrafficClass(0x14);
                isSuccess = true;
                break;
            } catch (Exception e){
                e.printStackTrace();
            }
            count ++;
        }
        if(isSuccess == false){
            socketClient.mainHandler.post(new ControlFailureRunnable(this));
        } else {
            socketClient.mainHandler.post(new ControlSuccessRunnable(this));
        }
    }
}
