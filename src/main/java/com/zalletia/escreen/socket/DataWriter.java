/*
 * Sends byte packets over the app socket's output stream on its own thread. enqueue puts a packet
 * on a bounded queue of ten, and run takes packets one at a time, writing and flushing each
 * non-empty one. Write failures are swallowed so the loop keeps going. stop sets the flag and
 * posts an empty packet so that a blocked take returns.
 */
package com.zalletia.escreen.socket;

import com.zalletia.hisenseshare.ContextApp;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DataWriter
  implements Runnable
{
  private volatile boolean stopped;
  private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(10);
  private OutputStream output;

  public DataWriter(ContextApp app)
  {
    try
    {
      this.output = app.getSocket().getOutputStream();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  public void stop() {
    this.stopped = true;
    // an empty packet wakes the writer thread blocked in take()
    this.queue.offer(new byte[0]);
    Thread.interrupted();
  }
  public void enqueue(byte[] data) {
    try {
      this.queue.put(data); } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  @Override
  public void run() {
    while (!this.stopped) {
      try {
        byte[] data = this.queue.take();
        if ((data != null) && (data.length > 0)) {
          this.output.write(data);
          this.output.flush();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        return;
      }
      catch (Exception ignored)
      {
      }
    }
  }
}
