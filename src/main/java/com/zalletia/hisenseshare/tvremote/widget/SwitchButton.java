/*
 * CompoundButton flips its checked state on each click; setClickable makes sure this view takes
 * clicks at all.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态，背景随状态变化
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
