/*
 * Opens the auth connection on the client's executor thread, making at most two attempts. It first
 * closes whatever socket the app object still holds, then connects to host on port 8121 and writes
 * auth. When the activity's static autoConnect flag is set, it writes a hello 200 ms later. The
 * socket is kept in socketClient.authSocket, and the outcome is posted to the main-thread handler
 * as a success or failure runnable.
 */
package app.connection;

import com.zalletia.hisenseshare.HisenseQRActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class ConnectTask implements Runnable{
    final SocketClient socketClient;
    final String host;
    final SocketClient.SocketCallback callback;

    ConnectTask(SocketClient socketClient, String host, SocketClient.SocketCallback callback){
        this.socketClient = socketClient;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run() {
        Socket sock = socketClient.app.getSocket();
        if (sock != null) {
            // Each close sits in its own try, so one failure still lets the rest run.
            try {
                sock.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                sock.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                sock.close();
            } catch (Exception e) {
            }
        }
        int count = 0;
        // Two attempts are made; each failure is followed by a one-second sleep, so two refusals
        // report failure after about 2 s plus the connect waits.
        while (count < 2) {
            try {
                socketClient.authSocket = new Socket();
                socketClient.authSocket.connect(new InetSocketAddress(InetAddress.getByName(host), 8121),3000);
                socketClient.authSocket.setSoTimeout(500);
                // The microphone port is set right after the connection opens, before auth is sent.
                socketClient.app.setMicPort(25123);
                // 获取服务端端口
                int serverPort = socketClient.app.getServerPort();
                socketClient.sendAuth(socketClient.authSocket, serverPort, "onelong");
                // 发送auth命令之后发送hello
                Thread.sleep(200);
                if (HisenseQRActivity.autoConnect) {
                    socketClient.sendHello(socketClient.authSocket);
                }
                socketClient.mainHandler.post(new ConnectSuccessRunnable(this));
                return;
            } catch (Exception e){
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                count++;
            }
        }

        socketClient.mainHandler.post(new ConnectFailureRunnable(this));
    }
}
