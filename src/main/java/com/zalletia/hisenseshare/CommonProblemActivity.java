/*
 * Shows a list of three frequently asked question titles and opens ReplyActivity for the tapped
 * one, passing which question it was through the "data_number" extra. The activity registers on
 * the default EventBus in onCreate and unregisters in onDestroy. It closes itself when an
 * EventMessage with data 1 arrives on the main thread.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.core.event.EventMessage;

/**
 * 常用问题页面
 */
public class CommonProblemActivity extends Activity implements OnClickListener {

	private ListView questionList;
	private ImageView backButton;
	private String[] questions;

	/**
	 * 设置问题列表，并点击后查看具体内容
	 */
	public void setupQuestions(){
		// Filled before the adapter is set, since getCount and getView read this array.
		questions =new String[]{getString(R.string.re_title_one),getString(R.string.re_title_two),
				getString(R.string.re_title_three)};
		QuestionAdapter questionAdapter = new QuestionAdapter();
		questionList.setAdapter(questionAdapter);
		
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = null;

				// Positions 0, 1 and 2 map to "one", "two" and "three"; any other position opens
				// nothing.
				switch (position)
				{
					case 0:
						intent = new Intent(CommonProblemActivity.this, ReplyActivity.class);
						intent.putExtra("data_number", "one");
						startActivity(intent);
						break;
					case 1:
						intent = new Intent(CommonProblemActivity.this, ReplyActivity.class);
						intent.putExtra("data_number", "two");
						startActivity(intent);
						break;
					case 2:
						intent = new Intent(CommonProblemActivity.this, ReplyActivity.class);
						intent.putExtra("data_number", "three");
						startActivity(intent);
						break;

				}
			}
		});
		
	}


	/**
	 * 初始化view控件
	 */
	public void bindViews(){
		questionList = (ListView)findViewById(R.id.lv_question_list);
		
		backButton = (ImageView)findViewById(R.id.iv_back);
		
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_problem);
		// Paired with unregister in onDestroy, so the bus stops delivering to a destroyed
		// activity.
		EventBus.getDefault().register(this);
		// bindViews comes first because setupQuestions needs questionList.
		bindViews();
		setupQuestions();

	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * 收到值为1的事件时关闭页面
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMessage event) {
		if ((int) event.getData() == 1) {
			finish();
		}
	}


	/**
	 * FAQ list adapter
	 */
	class QuestionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return questions.length;
		}

		@Override
		public Object getItem(int position) {
			return questions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on each call and sets the title for that position.
			View view = View.inflate(getApplicationContext(), R.layout.questionlist_item_plus, null);
			TextView textView = (TextView)view.findViewById(R.id.tv_question_title);
			textView.setText(questions[position]);

			return view;
		}
	}
}
