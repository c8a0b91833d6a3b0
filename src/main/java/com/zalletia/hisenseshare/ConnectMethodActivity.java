/*
 * Shows a three-page connection guide in a ViewPager with a row of dot indicators. onCreate
 * inflates each guide layout, fills its HTML-formatted instruction text, and hands the pages to
 * the adapter. It then links dots to pages, and each page change moves the enabled state to the
 * matching dot through selectDot. currentPage is the state shared between the dot setup and page
 * changes.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助页面
 */
public class ConnectMethodActivity extends Activity implements OnClickListener {

	// 当前第几个界面
	private int currentPage;
	// 指导界面的资源id
	private static int[] layoutIds;
	// viewPage
	private ViewPager guidePager;
	// viewPage适配器
	private ViewPagerAdapter pagerAdapter;
	// 装载引导界面的集合
	private List<View> pages;
	// 表示ui界面的点
	private ImageView[] dots;

	private TextView qrConnectText;
	private TextView listConnectText;
	private TextView nfcConnectText;
	private ImageView backButton;
	private ImageView docThreeView;

	/**
	 * 对引导界面的点初始化
	 */
	private void initDots() {
		LinearLayout lineLayout = (LinearLayout) findViewById(R.id.ll);
		dots = new ImageView[layoutIds.length];
		for (int i = 0; i < layoutIds.length; i++) {
			dots[i] = (ImageView) lineLayout.getChildAt(i);
			dots[i].setEnabled(false);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}
		currentPage = 0;
		dots[currentPage].setEnabled(true);
	}

	/**
	 * 取消选中第几个点，选中新的一个点
	 * 
	 * @param position
	 */
	private void selectDot(int position) {
		// Enables the new dot and disables the previous one; selecting the current page changes
		// nothing.
		if (position >= 0 && position <= layoutIds.length) {
			if (currentPage != position) {
				dots[position].setEnabled(true);
				dots[currentPage].setEnabled(false);
				currentPage = position;
			}
		}
	}

	/**
	 * 页面切换监听
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectDot(position);
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * 初始化页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connect_method);
		pages = new ArrayList<View>();
		docThreeView = (ImageView) findViewById(R.id.iv_doc_three);
		// Set before initDots, which sizes the dot array from it.
		layoutIds = new int[] { R.layout.connect_type_one,
				R.layout.connect_type_two, R.layout.connect_type_three };
		docThreeView.setVisibility(View.VISIBLE);

		for (int i = 0; i < layoutIds.length; i++) {
			View view = LayoutInflater.from(this).inflate(layoutIds[i], null);
			if (i == 0) {
				qrConnectText = (TextView) view
						.findViewById(R.id.tv_qrcode_connect);
				qrConnectText.setText(Html.fromHtml(getString(R.string.tv_frist_plus)));
			}
			// With three layouts, these checks give page 1 the list text and page 2 the NFC text,
			// while page 0 gets the QR text above.
			if (i == layoutIds.length - 2) {
				listConnectText = (TextView) view
						.findViewById(R.id.tv_list_connect);
				listConnectText.setText(Html.fromHtml(getString(R.string.tv_connect_list)));
			}
			if (i == layoutIds.length - 1) {
				nfcConnectText = (TextView) view
						.findViewById(R.id.tv_nfc_connect);
				nfcConnectText.setText(Html.fromHtml(getString(R.string.tv_nfc_connect)));
			}
			pages.add(view);
		}

		guidePager = (ViewPager) findViewById(R.id.vp_guide);
		pagerAdapter = new ViewPagerAdapter(pages);
		guidePager.setAdapter(pagerAdapter);
		guidePager.addOnPageChangeListener(new PageChangeListener());
		// Runs after the pager is built; from then on, selection events keep the dots in step with
		// the pages.
		initDots();

		backButton = (ImageView) findViewById(R.id.iv_back);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
