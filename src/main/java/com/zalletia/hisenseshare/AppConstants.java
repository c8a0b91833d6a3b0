/*
 * Holds process-wide static values: the external storage root path, resolved once when the class
 * loads, a mutable language code, and a separate activity list.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class AppConstants {
	public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static String language = "zh";
	
	public static List<Activity> activities = new ArrayList<Activity>();
}
