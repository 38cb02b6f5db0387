/*
 * Stand-in for Processing for Android's PApplet (no registry serves Processing for Android). It is
 * a plain renderer over android.graphics with Processing's meaning of each call that the sketch
 * makes: settings(), setup() once, then draw() about 60 times a second on the main looper into a
 * bitmap that keeps what was drawn; touches become mouseX, mouseY, mousePressed and mouseReleased.
 */
package processing.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

public class PApplet {
  public static final int CORNER = 0, CENTER = 3, LEFT = 37, PORTRAIT = 1;

  public int width = 100, height = 100, displayWidth, displayHeight, mouseX, mouseY;

  private Activity activity;
  private Canvas canvas;
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean stroke = true;
  private int imageMode = CORNER, textAlignY;
  private long startMillis;

  public PApplet() {
    fillPaint.setColor(Color.WHITE);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(Color.BLACK);
    strokePaint.setStrokeWidth(1);
  }

  /** Called by PFragment: sizes the sketch to the display, adds its view and starts the frames. */
  public void initSurface(Activity activity, ViewGroup frame) {
    this.activity = activity;
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    onCreate(null);
    settings();
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    View view = new View(activity) {
      @Override
      protected void onDraw(Canvas screen) {
        screen.drawBitmap(bitmap, 0, 0, null);
      }

      @Override
      public boolean onTouchEvent(MotionEvent event) {
        mouseX = (int) event.getX();
        mouseY = (int) event.getY();
        // Only down and up reach the sketch here, and moves just update mouseX and mouseY.
        // Processing for Android also calls mouseDragged while the finger moves.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          mousePressed();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          mouseReleased();
        }
        return true;
      }
    };
    frame.addView(view);
    startMillis = SystemClock.uptimeMillis();
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      boolean setupDone;

      @Override
      public void run() {
        if (activity.isDestroyed()) {
          return;
        }
        if (!setupDone) {
          setupDone = true;
          setup();
        }
        draw();
        view.invalidate();
        handler.postDelayed(this, 1000 / 60);
      }
    });
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  public void settings() {
  }

  public void setup() {
  }

  public void draw() {
  }

  public void mousePressed() {
  }

  public void mouseReleased() {
  }

  public Activity getActivity() {
    return activity;
  }

  public void fullScreen() {
    width = displayWidth;
    height = displayHeight;
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  public void orientation(int which) {
    // Only PORTRAIT is applied in this stub; Processing also honours LANDSCAPE.
    if (which == PORTRAIT) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  public int millis() {
    return (int) (SystemClock.uptimeMillis() - startMillis);
  }

  public PImage loadImage(String filename) {
    // This stub reads only from the assets folder, while Processing's loadImage also loads from an
    // http URL.
    try (InputStream in = activity.getAssets().open(filename)) {
      return new PImage(BitmapFactory.decodeStream(in));
    } catch (IOException e) {
      println("Could not load the image " + filename);
      return null;
    }
  }

  /** The lines of the file at the URL, or null when it can't be read. */
  public String[] loadStrings(String url) {
    // Only a URL works in this stub: a plain file name throws MalformedURLException and gives
    // null. Processing's loadStrings also reads a file from the sketch's assets.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
      return reader.lines().toArray(String[]::new);
    } catch (IOException e) {
      return null;
    }
  }

  public void link(String url) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  // A value 0-255 with no alpha bits is a grey; anything else is ARGB.
  private static int color(int c) {
    return (c & 0xFF000000) == 0 && c <= 255 ? Color.rgb(c, c, c) : c;
  }

  private static int color(int c, float alpha) {
    return (color(c) & 0x00FFFFFF) | ((int) Math.max(0, Math.min(255, alpha)) << 24);
  }

  public void background(int c) {
    canvas.drawColor(color(c));
  }

  public void fill(int c) {
    fillPaint.setColor(color(c));
  }

  public void fill(int c, float alpha) {
    fillPaint.setColor(color(c, alpha));
  }

  public void stroke(int c) {
    stroke = true;
    strokePaint.setColor(color(c));
  }

  public void noStroke() {
    stroke = false;
  }

  public void strokeWeight(float weight) {
    strokePaint.setStrokeWidth(weight);
  }

  public void rect(float x, float y, float w, float h) {
    rect(x, y, w, h, 0);
  }

  public void rect(float x, float y, float w, float h, float r) {
    RectF rect = new RectF(x, y, x + w, y + h);
    rect.sort();
    canvas.drawRoundRect(rect, r, r, fillPaint);
    if (stroke) {
      canvas.drawRoundRect(rect, r, r, strokePaint);
    }
  }

  public void ellipse(float x, float y, float w, float h) {
    RectF oval = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    canvas.drawOval(oval, fillPaint);
    if (stroke) {
      canvas.drawOval(oval, strokePaint);
    }
  }

  public void line(float x1, float y1, float x2, float y2) {
    if (stroke) {
      canvas.drawLine(x1, y1, x2, y2, strokePaint);
    }
  }

  public void imageMode(int mode) {
    imageMode = mode;
  }

  public void image(PImage img, float x, float y) {
    if (imageMode == CENTER) {
      x -= img.width / 2f;
      y -= img.height / 2f;
    }
    canvas.drawBitmap(img.bitmap, x, y, null);
  }

  public void textSize(float size) {
    fillPaint.setTextSize(size);
  }

  public void textAlign(int alignX) {
    textAlign(alignX, 0);
  }

  public void textAlign(int alignX, int alignY) {
    // RIGHT is not handled in this stub and draws left-aligned, whereas Processing aligns it to
    // the right.
    fillPaint.setTextAlign(alignX == CENTER ? Paint.Align.CENTER : Paint.Align.LEFT);
    textAlignY = alignY;
  }

  public float textWidth(String text) {
    return fillPaint.measureText(text);
  }

  public float textAscent() {
    return -fillPaint.ascent();
  }

  public float textDescent() {
    return fillPaint.descent();
  }

  /** Each "\n" starts a new line; vertical CENTER centres the block on y, else y is the baseline. */
  public void text(String text, float x, float y) {
    String[] lines = text.split("\n", -1);
    float leading = (textAscent() + textDescent()) * 1.275f;
    if (textAlignY == CENTER) {
      y += (textAscent() - textDescent()) / 2 - (lines.length - 1) * leading / 2;
    }
    for (String line : lines) {
      canvas.drawText(line, x, y, fillPaint);
      y += leading;
    }
  }

  public static void println(String what) {
    System.out.println(what);
  }

  public static int parseInt(float what) {
    return (int) what;
  }

  /** Like Processing: a fraction is cut off, and text that is no number gives 0. */
  public static int parseInt(String what) {
    try {
      int dot = what.indexOf('.');
      return Integer.parseInt(dot < 0 ? what : what.substring(0, dot));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static float parseFloat(int what) {
    return what;
  }

  /** Like Processing: text that is no number gives NaN. */
  public static float parseFloat(String what) {
    try {
      return Float.parseFloat(what);
    } catch (NumberFormatException e) {
      return Float.NaN;
    }
  }

  public static String[] splitTokens(String value, String delim) {
    StringTokenizer tokens = new StringTokenizer(value, delim);
    String[] pieces = new String[tokens.countTokens()];
    for (int i = 0; i < pieces.length; i++) {
      pieces[i] = tokens.nextToken();
    }
    return pieces;
  }

  public static String[] concat(String[] a, String[] b) {
    String[] both = new String[a.length + b.length];
    System.arraycopy(a, 0, both, 0, a.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    return both;
  }

  public static float map(float value, float start1, float stop1, float start2, float stop2) {
    return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
  }

  public static float lerp(float start, float stop, float amt) {
    return start + (stop - start) * amt;
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }

  public static int max(int a, int b) {
    return Math.max(a, b);
  }

  /** Processing's desktop launcher. On Android, MainActivity starts the sketch. */
  public static void main(String[] args) {
    // This only prints and needs a sketch name in args[0], whereas Processing's main launches the
    // named sketch.
    println("On Android, MainActivity starts the sketch " + args[0] + ".");
  }
}
