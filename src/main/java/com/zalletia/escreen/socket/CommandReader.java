package com.zalletia.escreen.socket;

import com.zalletia.escreen.util.CommandListener;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Reads short text commands from the shared app socket on its own thread and forwards them to the
 * listener or to the remote screen.
 */
public class CommandReader implements Runnable
{
  private volatile boolean stopped;
  private ContextApp app;
  private InputStream input;
  private CommandListener listener;

  public CommandReader(CommandListener listener, ContextApp app)
  {
    this.app = app;
    this.listener = listener;
    try {
      // The 500 ms timeout keeps read() from blocking forever, so the loop can notice stop() and
      // report idle periods as command 2.
      app.getSocket().setSoTimeout(500);
      this.input = this.app.getSocket().getInputStream(); } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public void stop() {
    this.stopped = true;
  }
  @Override
  public void run() {
    byte[] buffer = new byte[1024];
    while (!this.stopped)
      try {
        int n = this.input.read(buffer);
        if (n > -1) {
          // One read is treated as one whole command, so two commands arriving in the same read
          // will match nothing.
          String command = new String(buffer, 0, n);
          if (command.equals("next")) {
            this.listener.onCommand(1); continue;
          }
          if (command.equals("start")) {
        	  // The pen is toggled only when the remote screen exists and no app list is being received.
        	  if (RemoteMainActivity.getInstance()!=null && !RemoteCommands.receivingAppsInfo){
        		  RemoteMainActivity.getInstance().setPenEnabled(false);
        	  }
          }
          else if (command.equals("stop")) {
        	  if (RemoteMainActivity.getInstance()!=null && !RemoteCommands.receivingAppsInfo){
        		  RemoteMainActivity.getInstance().setPenEnabled(true);
        	  }
          }
        }
        // end of stream: the peer closed the connection
        else break;

      }
      catch (SocketTimeoutException e) {
        // a read timeout is reported as command 2
        this.listener.onCommand(2);
      }
      catch (Exception e) {
        // a failed or missing stream ends the loop
        break;
      }
  }
}
