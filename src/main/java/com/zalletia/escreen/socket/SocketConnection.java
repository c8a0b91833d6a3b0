/*
 * Pairs one CommandReader and one DataWriter on the same app socket and starts both on a shared
 * cached thread pool; send hands bytes to the writer's queue, and close tells both loops to stop.
 */
package com.zalletia.escreen.socket;

import com.zalletia.escreen.util.CommandListener;
import com.zalletia.hisenseshare.ContextApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketConnection
{
  private static ExecutorService executor = Executors.newCachedThreadPool();
  private CommandReader reader;
  private DataWriter writer;

  public SocketConnection(CommandListener listener, ContextApp app)
  {
    this.reader = new CommandReader(listener,app);
    this.writer = new DataWriter(app);
    executor.execute(this.reader);
    executor.execute(this.writer);
  }
  public void close() {
    this.reader.stop();
    this.writer.stop();
  }
  public void send(byte[] data) {
    this.writer.enqueue(data);
  }
}
