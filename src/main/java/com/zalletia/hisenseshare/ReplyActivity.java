/*
 * Shows one of three layout sections and its matching title, chosen by the "data_number" intent
 * extra; a back image closes the screen. onCreate must inflate the layout and run initViews before
 * showTitleForNumber, because showTitleForNumber writes to the view fields that initViews fills.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

public class ReplyActivity extends Activity {
	private LinearLayout	firstLayout;
	private LinearLayout	twoLayout;
	private LinearLayout	threeLayout;
	private ImageView		replyBackView;
	private String			dataNumber;
	private TextView		titleView;

	/**
	 * 设置标题的显示
	 */
	private void showTitleForNumber() {
		// A missing extra, or any value other than "one", "two" or "three", leaves every section
		// at its layout-defined visibility and the title unchanged.
		dataNumber = getIntent().getStringExtra("data_number");
		if (dataNumber != null) {
			if (dataNumber.equals("one")) {
				firstLayout.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.re_title_one));
			} else if (dataNumber.equals("two")) {
				twoLayout.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.re_title_two));
			} else if (dataNumber.equals("three")) {
				threeLayout.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.re_title_three));
			}
		}
	}

	/**
	 * Only the first three sections, the back image and the title are kept in fields, since those
	 * are the views used after setup.
	 */
	private void initViews() {
		firstLayout = (LinearLayout) findViewById(R.id.ll_frist);
		twoLayout = (LinearLayout) findViewById(R.id.ll_two);
		threeLayout = (LinearLayout) findViewById(R.id.ll_three);
		LinearLayout fourLayout = (LinearLayout) findViewById(R.id.ll_four);
		LinearLayout fiveLayout = (LinearLayout) findViewById(R.id.ll_five);
		LinearLayout sixLayout = (LinearLayout) findViewById(R.id.ll_six);
		LinearLayout sevenLayout = (LinearLayout) findViewById(R.id.ll_seven);
		replyBackView = (ImageView) findViewById(R.id.iv_reply_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		// The back image ends this activity, returning to whatever screen started it.
		replyBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		initViews();
		showTitleForNumber();
	}
}
