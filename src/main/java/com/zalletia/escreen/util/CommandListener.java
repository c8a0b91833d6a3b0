/*
 * Receives integer command codes through onCommand; CommandReader sends 1 and 2.
 */
package com.zalletia.escreen.util;

public abstract interface CommandListener
{
  public abstract void onCommand(int command);
}
