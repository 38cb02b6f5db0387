/*
 * Renders the app's first three seconds under Robolectric on a 360 by 800 dp xhdpi screen, which
 * is 720 by 1600 pixels. It then writes the decor view to target/screen.png for viewing by eye,
 * and asserts nothing.
 */
package cz.zendeza.fytolab;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app as Android would, runs its frames for a few seconds and saves the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class StartApp {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Three seconds of looper time run about 187 frames at PApplet's 16 ms delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      FytografTest.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The screen is in target/screen.png");
  }
}
