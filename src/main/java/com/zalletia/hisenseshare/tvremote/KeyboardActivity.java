/*
 * Keeps a soft keyboard open over a text field and mirrors every edit to the TV through
 * RemoteCommands, while Enter and Delete go as key codes. The public static instance points at
 * this screen from onCreate until its own onDestroy.
 */
package com.zalletia.hisenseshare.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.ContextApp;

/**
 * 电视要求输入文字时打开的键盘界面：输入的文字以 CONTENT 发给电视，回车和删除键以 KEYEVENT 发送
 */
public class KeyboardActivity extends Activity {
	public static KeyboardActivity instance;
	private RemoteCommands remoteCommands;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		instance = this;
		remoteCommands = new RemoteCommands((ContextApp) getApplication());
		EditText input = (EditText) findViewById(R.id.et_keyboard);
		input.addTextChangedListener(new TextWatcher() {
			// Holds the length before each change, which afterTextChanged reads: typing "c" after
			// "ab" sends "2 abc".
			int len = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				len = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 与 RemoteMainActivity 相同：原长度、空格、新文字
				remoteCommands.sendContent(len + " " + s.toString(), 0);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up sends, so each press goes out once; the event still reaches super, so the
		// field handles Delete too.
		if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				|| event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
			remoteCommands.sendKeyEvent(event.getKeyCode());
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// A newer screen may already have replaced instance, so it is cleared only while it still
		// points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
