package com.common.zxing.view;

import b.e.a.o;
import b.e.a.p;

/**
 * Receives each point reported through the single-letter callback interface and passes it to the
 * viewfinder for drawing.
 */
public final class ViewfinderCallback implements p {

  private final ViewfinderView viewfinder;

  public ViewfinderCallback(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void a(o point) {
    viewfinder.addPossibleResultPoint(point);
  }

}
