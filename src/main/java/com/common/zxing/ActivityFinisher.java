/*
 * Closes the activity it was built with when a dialog using it as click or cancel listener is
 * clicked on any button or cancelled, so both ways out of the dialog end that screen.
 */
package com.common.zxing;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * @description:Finishes an activity.
 */
public final class ActivityFinisher implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  private final Activity activity;

  public ActivityFinisher(Activity activity) {
    this.activity = activity;
  }

  private void finish() {
    activity.finish();
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    finish();
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    finish();
  }

}
