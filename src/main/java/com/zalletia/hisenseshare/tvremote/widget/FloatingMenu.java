/*
 * One shared floating button window. init builds the button and its window params; show attaches
 * it to the WindowManager the first time and makes it visible; hide only hides it; dismiss
 * detaches it. init must run before show or the listener setters, and added keeps addView and
 * removeView to one call each.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.h3c.android.MagicShare.R;
import com.zalletia.hisenseshare.LabeledImageButton;

/**
 * 悬浮菜单：工具栏收起后浮在屏幕右侧的一个按钮，点击后恢复工具栏
 */
public class FloatingMenu {
    private static FloatingMenu instance;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView menuView;
    private boolean added;

    public static synchronized FloatingMenu getInstance() {
        if (instance == null) {
            instance = new FloatingMenu();
        }
        return instance;
    }

    /** 为当前界面建立悬浮按钮，图标为 iconId；此前的按钮先移除 */
    public void init(Context context, int iconId) {
        // Runs first so the old button is removed through the old WindowManager before both fields
        // are replaced.
        dismiss();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        menuView = new LabeledImageButton(context, null);
        menuView.setContentDescription(context.getString(R.string.remote_tools));
        menuView.setImageResource(iconId);
        // Not focusable, so key input stays with the screen behind it.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // With TOP gravity, this puts the button's top edge at mid-screen, for example 960 on a
        // 1920-pixel display.
        layoutParams.y = context.getResources().getDisplayMetrics().heightPixels / 2;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        // The same object that show passes to addView.
        return layoutParams;
    }

    public void setOnMenuClickListener(View.OnClickListener listener) {
        menuView.setOnClickListener(listener);
    }

    public void setOnMenuTouchListener(View.OnTouchListener listener) {
        menuView.setOnTouchListener(listener);
    }

    public void show() {
        if (!added) {
            windowManager.addView(menuView, layoutParams);
            added = true;
        }
        menuView.setVisibility(View.VISIBLE);
    }

    /** 只隐藏，按钮仍在窗口中，位置可以继续更新 */
    public void hide() {
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        if (added) {
            windowManager.removeView(menuView);
            added = false;
        }
    }
}
