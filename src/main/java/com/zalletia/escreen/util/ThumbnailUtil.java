package com.zalletia.escreen.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * 音乐封面的缩略图。
 */
public class ThumbnailUtil
{
  private static final int SIZE = 300;

  /** Centre-crops the cover to a SIZE x SIZE square. */
  public static Bitmap createThumbnail(Bitmap source)
  {
    return ThumbnailUtils.extractThumbnail(source, SIZE, SIZE);
  }
}
