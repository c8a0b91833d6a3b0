/*
 * Accepts a Context when built and a TextView on each call, and changes neither of them.
 */
package com.zalletia.hisenseshare.tvremote;

import android.content.Context;
import android.widget.TextView;

public final class TextViewStyler {
    public TextViewStyler(Context context) {
    }

    public void applyStyle(TextView textView) {
        // No styling is applied.
    }
}
