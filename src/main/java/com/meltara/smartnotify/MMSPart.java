package com.meltara.smartnotify;

import android.graphics.Bitmap;

/**
 * One part of an MMS message, holding text or a decoded image.
 */
public class MMSPart {
  String partId;
  int type;
  String text;
  Bitmap image;
}
