/*
 * Stand-in for Processing for Android's PFragment (no registry serves Processing for Android): it
 * puts a sketch into the activity's view, where the sketch draws and takes touches.
 */
package processing.android;

import android.app.Activity;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment {
  private final PApplet sketch;

  public PFragment(PApplet sketch) {
    this.sketch = sketch;
  }

  public void setView(ViewGroup frame, Activity activity) {
    sketch.initSurface(activity, frame);
  }
}
