/*
 * Holds one MMS part: its id, numeric type, text or image.
 */
package com.meltara.smartnotify;

import android.graphics.Bitmap;

public class MMSPart {
  public String partId;
  public int type;
  public String text;
  public Bitmap image;
}
