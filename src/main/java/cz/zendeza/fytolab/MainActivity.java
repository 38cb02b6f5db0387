/*
 * An empty FrameLayout is set as the content view before PFragment attaches the sketch to it. The
 * activity then keeps no state but the sketch, which draws, takes touches and gets the results
 * passed on below.
 */
package cz.zendeza.fytolab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import processing.android.PFragment;

/** The start: puts the Fytograf sketch full screen into this activity and hands it the results. */
public class MainActivity extends Activity {
  Fytograf sketch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout frame = new FrameLayout(this);
    setContentView(frame);
    sketch = new Fytograf();
    new PFragment(sketch).setView(frame, this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // sketch is set in onCreate, which Android runs before either callback.
    sketch.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    sketch.onActivityResult(requestCode, resultCode, data);
  }
}
