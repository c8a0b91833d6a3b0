/*
 * Four-page first-run guide. Each layout in guideLayouts is inflated into a ViewPager page, and a
 * row of dot images below the pager marks the current page. Swiping or tapping a dot moves the
 * page and the dot together. The enter button on the last page, or pausing the screen at all,
 * stores first_open as false and closes the guide.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalletia.escreen.util.PreferenceHelper;
import com.h3c.android.MagicShare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 页面滑动切换实现 - 实现过程比较简单 1.定义多个页面 2.定义页面切换的适配器 3.Viewpager 页面切换监听事件
 *
 */
public class WelcomeGuideActivity extends Activity implements View.OnClickListener {

	/** ViewPager对象 */
	private ViewPager viewPager;
	/** ViewPager 适配器 */
	private ViewPagerAdapter adapter;
	/** 底部小点数组 */
	private ImageView[] dots;
	/** 虚拟多个滑动页面 */
	private List<View> pages;
	/**
	 * This order is the page order. The dots are the first guideLayouts.length children of the dot
	 * row, so that row must hold at least that many ImageViews.
	 */
	private static final int[] guideLayouts = new int[] { R.layout.guide_view1, R.layout.guide_view2,
			R.layout.guide_view3, R.layout.guide_view4 };
	/** 当前滑动页面对应的序标 */
	private int currentPage;
	private Button enterButton;

	private void goToHome() {
		PreferenceHelper.putBoolean(this, "first_open", false);
		finish();
	}

	/**
	 * 切换页面对应的小点
	 * 
	 * @param position
	 */
	private void selectDot(int position) {
		// Enables the new dot and then disables the old one. A dot tap calls this from onClick,
		// and the pager calls it from onPageSelected; whichever runs second finds currentPage
		// already equal and does nothing.
		if (position >= 0 && position <= guideLayouts.length && currentPage != position) {

			dots[position].setEnabled(true);
			dots[currentPage].setEnabled(false);

			currentPage = position;
		}
	}

	/**
	 * 初始化底部小点
	 */
	private void initDots() {

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);

		dots = new ImageView[guideLayouts.length];

		// 循环取得小点图片
		for (int i = 0; i < guideLayouts.length; i++) {
			dots[i] = (ImageView) linearLayout.getChildAt(i);
			dots[i].setEnabled(false);// 都设为未选中
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
		}
		currentPage = 0;
		dots[currentPage].setEnabled(true);// 设置为选中状态
	}

	private void showPage(int toPage) {
		if (toPage >= 0 && toPage < guideLayouts.length) {
			viewPager.setCurrentItem(toPage);
		}
	}

	@Override
	public void onClick(View v) {
		// The enter button's tag is the string "enter", while dots carry Integer tags, so equals
		// is false for dots and the cast below is reached only for them.
		if (v.getTag().equals("enter")) {
			goToHome();
		} else {
			int position = (Integer) v.getTag();
			showPage(position);
			selectDot(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		pages = new ArrayList<View>();
		for (int i = 0; i < guideLayouts.length; ++i) {
			// Only the last page holds the enter button, so it is looked up and wired only there.
			View view = LayoutInflater.from(this).inflate(guideLayouts[i], null);
			if (i == guideLayouts.length - 1) {
				enterButton = (Button) view.findViewById(R.id.btn_enter);
				enterButton.setTag("enter");
				enterButton.setOnClickListener(this);
			}
			pages.add(view);
		}
		viewPager = (ViewPager) findViewById(R.id.vp_guide);
		adapter = new ViewPagerAdapter(pages);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new PageChangeListener());

		// 初始化底部小点
		initDots();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing for any reason, such as leaving the app, also marks the guide as seen and closes
		// it.
		PreferenceHelper.putBoolean(this, "first_open", false);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			selectDot(position);
		}
	}
}
