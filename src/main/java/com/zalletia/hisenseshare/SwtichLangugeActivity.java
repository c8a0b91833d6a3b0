/*
 * Lets the user pick one of two interface languages from a list. The choice is stored in the
 * shared AppConstants.language value and applied to the app resources. Every activity registered
 * in AppConstants.activities is then finished and the main client screen is started fresh, so it
 * builds its views again under the new configuration.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.h3c.android.MagicShare.R;

import java.util.Locale;

public class SwtichLangugeActivity extends Activity {

	private ListView	languageList;
	private String[]	languageNames	= new String[2];

	/**
	 * Builds the locale from the stored language code, makes it the process default and pushes it
	 * into the resources configuration. Screens that are already open are finished rather than
	 * updated, and only the newly started client screen picks up the change.
	 */
	public void applyLanguage() {
		Locale myLocale = new Locale(AppConstants.language);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		Resources res = getResources();
		res.updateConfiguration(config, res.getDisplayMetrics());
		// 更改语言,去清除所有栈中的Activity
		for (Activity activity : AppConstants.activities) {
			activity.finish();
		}
		startActivity(new Intent(this, HisenseClientActivity.class));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		// Registering here means that a later language change also finishes this screen.
		AppConstants.activities.add(this);
		setFinishOnTouchOutside(true);
		languageNames[0] = this.getString(R.string.zh);
		languageNames[1] = this.getString(R.string.en);
		languageList = (ListView) findViewById(R.id.lv_language);
		languageList = (ListView) findViewById(R.id.lv_language);
		languageList.setAdapter(new ArrayAdapter<String>(this, R.layout.language_item, languageNames));
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 maps to "zh" and position 1 to "en", matching the order in which
				// languageNames was filled. Any other position returns without applying anything.
				switch (position) {
				case 0:
					AppConstants.language = "zh";
					break;
				case 1:
					AppConstants.language = "en";
					break;

				default:
					return;
				}
				applyLanguage();
			}
		});
	}

}
