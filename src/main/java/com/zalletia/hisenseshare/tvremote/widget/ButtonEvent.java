/*
 * Ten remote buttons, each holding the Android key code sent for it; OK sends the D-pad centre
 * key.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.view.KeyEvent;

/**
 * 遥控器按键：布局属性 RemoteButton 写的名字，对应发给电视的 Android 按键码
 */
public enum ButtonEvent {
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    OK(KeyEvent.KEYCODE_DPAD_CENTER),
    HOME(KeyEvent.KEYCODE_HOME),
    BACK(KeyEvent.KEYCODE_BACK),
    MENU(KeyEvent.KEYCODE_MENU),
    VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
    VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN);

    /**
     * Fixed per constant at its declaration, not taken from the ordinal.
     */
    private final int buttonCode;

    ButtonEvent(int buttonCode) {
        this.buttonCode = buttonCode;
    }

    public int getButtonCode() {
        return buttonCode;
    }
}
