/*
 * A listener with a single no-argument method, onDone.
 */
package com.zalletia.escreen.util;

public abstract interface Callback
{
  public abstract void onDone();
}
