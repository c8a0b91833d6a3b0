/*
 * Static reads and writes against the private "config" preferences file, which every call looks up
 * again by name.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file for screen state (language, play mode, pen, first start).
 */
public class PreferenceHelper
{
  private static SharedPreferences prefs(Context context)
  {
    // MODE_PRIVATE limits the file to this app.
    return context.getSharedPreferences("config", Context.MODE_PRIVATE);
  }

  public static String getString(Context context, String key, String defValue)
  {
    return prefs(context).getString(key, defValue);
  }

  public static void putString(Context context, String key, String value)
  {
    // apply writes to disk in the background, but later reads already see the new value.
    prefs(context).edit().putString(key, value).apply();
  }

  public static boolean getBoolean(Context context, String key, boolean defValue)
  {
    return prefs(context).getBoolean(key, defValue);
  }

  public static void putBoolean(Context context, String key, boolean value)
  {
    prefs(context).edit().putBoolean(key, value).apply();
  }
}
