package com.common.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Receives each point the decoder reports and passes it to the
 * viewfinder for drawing.
 */
public final class ViewfinderCallback implements ResultPointCallback {

  private final ViewfinderView viewfinder;

  public ViewfinderCallback(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinder.addPossibleResultPoint(point);
  }

}
