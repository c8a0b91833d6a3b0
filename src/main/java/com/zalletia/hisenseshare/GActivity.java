/*
 * Finishes itself as soon as it is created, showing nothing.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;

public class GActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
