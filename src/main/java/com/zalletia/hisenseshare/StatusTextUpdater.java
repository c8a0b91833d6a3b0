/*
 * Shows the text as a short-duration Toast in one call.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short status message.
 */
public class StatusTextUpdater {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
