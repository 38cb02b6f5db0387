/*
 * Stand-in for Processing for Android's PImage (no registry serves Processing for Android): an
 * android.graphics.Bitmap with its size, scaled by resize. Only what the sketch calls.
 */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
  public int width, height;
  Bitmap bitmap;

  PImage(Bitmap bitmap) {
    this.bitmap = bitmap;
    width = bitmap.getWidth();
    height = bitmap.getHeight();
  }

  /**
   * Unlike Processing, a zero width or height is not kept proportional here.
   */
  public void resize(int w, int h) {
    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
    width = w;
    height = h;
  }
}
