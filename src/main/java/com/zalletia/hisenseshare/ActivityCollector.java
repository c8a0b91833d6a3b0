/*
 * Keeps a shared list of activities so that every listed one can be finished at once; add skips an
 * activity already in the list.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity管理，用于统一结束所有已记录的界面。
 */
public class ActivityCollector {
    public static List<Activity> activities = new LinkedList<Activity>();

	public static void finishAll() {
		// Walks from the newest entry back to the oldest, then empties the list.
		for (int i = activities.size() - 1; i >=0 ; i--) {
			Activity activity = activities.get(i);
			activity.finish();
		}
		activities.clear();
	}

	public static void add(Activity activity) {
		if (!activities.contains(activity))
			activities.add(activity);
	}	
}
