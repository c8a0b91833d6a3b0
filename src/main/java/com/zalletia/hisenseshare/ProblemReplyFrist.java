/*
 * Static answer screen that inflates activity_frist and only wires the back arrow to finish the
 * activity.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.h3c.android.MagicShare.R;

public class ProblemReplyFrist extends Activity {
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frist);

        // The layout must contain iv_reply_back, otherwise findViewById returns null here.
        backButton = (ImageView) findViewById(R.id.iv_reply_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
