/*
 * Writes messages to the Android log under one fixed tag, at debug, info, error or verbose level;
 * print also logs at debug.
 */
package com.zalletia.escreen.util;

import android.util.Log;

public class LogUtil
{
  private static final String TAG = "belnenex";

  public static void debug(String msg)
  {
    Log.d(TAG, msg);
  }

  public static void info(String msg)
  {
    Log.i(TAG, msg);
  }

  public static void error(String msg)
  {
    Log.e(TAG, msg);
  }

  public static void log(String msg)
  {
    Log.v(TAG, msg);
  }

  public static void print(String msg)
  {
    Log.d(TAG, msg);
  }
}
