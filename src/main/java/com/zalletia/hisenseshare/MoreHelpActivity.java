/*
 * Shows one of four dialog-style panels (more help, about, clear cache, update prompt) chosen by
 * the launching intent's 'data' extra. onCreate builds the views, shows that panel, registers for
 * EventBus messages so that data 1 closes the screen, and then creates the UpdateChecker the
 * update button needs. Most panel buttons close the activity at once. Clearing the cache instead
 * closes it after half a second, and only when the size read back starts with '0'.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.update.UpdateChecker;
import com.h3c.android.MagicShare.R;

import app.core.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreHelpActivity extends Activity implements View.OnClickListener{
    private RelativeLayout moreLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout cleanLayout;
    private RelativeLayout updateLayout;
    private String dataType;
    private TextView versionText;
    private Button cleanNoButton;
    private Button cleanOkButton;
    private Button updateNoButton;
    private Button updateOkButton;
    private Button knowButton;
    private ImageView deleteIcon;
    private RelativeLayout scheduleFinishLayout;
    private UpdateChecker updateChecker;
    /**
     * 
    * @Description: 点击事件
    */
	@Override
	public void onClick(View v) {
		// The delete icon and the clean 'no' button share one exit, as do 'know' and update 'no'.
		switch (v.getId()) {
		case R.id.iv_delete:
		case R.id.clean_no:
            finish();
            break;
		// Hides the clean panel, clears the cache and reads the size back; only a size text
		// starting with '0' shows the finished panel and closes after 500 ms, otherwise the
		// activity stays open with no panel shown. Exceptions are caught and ignored.
		case R.id.clean_ok:
            cleanLayout.setVisibility(View.GONE);
            try {
                CacheUtils.clearCache(this);
                String cacheSize = CacheUtils.getCacheSize(this);
                if(cacheSize.startsWith("0")){
                    scheduleFinishLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                        	MoreHelpActivity.this.finish();
                        }

                    }, 500);
                }

            } catch (Exception e) {

            }
            break;
		case R.id.bt_know:
		case R.id.update_no:
			finish();
			break;
		case R.id.update_ok:
			// Starts the update check with this activity as context, then closes immediately.
			updateChecker.checkUpdate(this);
			finish();
			break;
		}
		
	}
	
	  @SuppressLint("NewApi") @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A touch outside the window closes the activity.
			setFinishOnTouchOutside(true);
			setContentView(R.layout.activity_more_help);
			initViews();
			showPage();
			EventBus.getDefault().register(this);
			// Created after showPage; only the update_ok click uses it.
			updateChecker = new UpdateChecker();
		}
	  
	  @Override
	  protected void onDestroy() {
			EventBus.getDefault().unregister(this);
			super.onDestroy();
		}
	  @Subscribe(threadMode = ThreadMode.MAIN)
		public void onEvent(EventMessage msg) {
			if((int)msg.getData() == 1){
				finish();
			}
		}

	/*
	 * 初始化各个控件
	 */
	private void initViews() {
		moreLayout = (RelativeLayout)findViewById(R.id.rl_help_more);		
		aboutLayout = (RelativeLayout)findViewById(R.id.rl_about);
		versionText = (TextView)findViewById(R.id.tv_version_name);

		deleteIcon = (ImageView) findViewById(R.id.iv_delete);
		deleteIcon.setOnClickListener(this);


		cleanLayout = (RelativeLayout)findViewById(R.id.rl_clean);
		cleanNoButton = (Button)findViewById(R.id.clean_no);
		cleanNoButton.setOnClickListener(this);
		cleanOkButton = (Button)findViewById(R.id.clean_ok);
		cleanOkButton.setOnClickListener(this);

		RelativeLayout scheduleLayout = (RelativeLayout)findViewById(R.id.rl_schedule);
		scheduleFinishLayout = (RelativeLayout)findViewById(R.id.rl_schedule_finish);
		ProgressBar pb = (ProgressBar)findViewById(R.id.pb_schedule);
		knowButton = (Button)findViewById(R.id.bt_know);
		knowButton.setOnClickListener(this);
		
		updateLayout = (RelativeLayout)findViewById(R.id.rl_update);
		updateOkButton = (Button)findViewById(R.id.update_ok);
		updateOkButton.setOnClickListener(this);
		updateNoButton = (Button)findViewById(R.id.update_no);
		updateNoButton.setOnClickListener(this);
	}
	
	/**
	 * 
	* @Description: 根据传递过来的参数显示对应的界面内容,data属于标识
	*/
	private void showPage(){
		// An empty or unknown data value makes no panel visible; the about panel appends this
		// package's version name to the version_name text.
		Intent intent = getIntent();
		dataType = intent.getStringExtra("data");
		
        if (!TextUtils.isEmpty(dataType)) {
            if (dataType.equals("more")) {
                moreLayout.setVisibility(View.VISIBLE);
            } else if (dataType.equals("about")) {
                aboutLayout.setVisibility(View.VISIBLE);
                versionText.setText(getText(R.string.version_name)
                        + getAppVersion());
            } else if (dataType.equals("clean")) {
                cleanLayout.setVisibility(View.VISIBLE);
            } else if (dataType.equals("update")) {
            	updateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Looks up this package's versionName through PackageManager and returns null if the lookup
	 * throws.
	 */
	private String getAppVersion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			return packInfo.versionName;// 版本名
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
