/*
 * Dialog-style screen whose only wired control is the "no" button, which closes it; touching
 * outside the window closes it as well.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.h3c.android.MagicShare.R;

public class VersionUpdateActivity extends Activity implements View.OnClickListener {

	private Button noButton;

	private void bindViews() {
		/***** 映射以及绑定事件 */
		noButton = (Button) findViewById(R.id.update_no);
		noButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the no button registers this listener, so any other id does nothing.
		switch (id) {
		case R.id.update_no:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(true);
		setContentView(R.layout.activity_version_update);
		bindViews();
	}
}
