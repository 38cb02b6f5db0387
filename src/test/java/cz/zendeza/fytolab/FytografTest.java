/*
 * Drives the whole app through MainActivity under Robolectric. Helpers start the activity, tap or
 * swipe the decor view, and advance the paused main looper so the sketch draws frames. Others
 * answer permission requests, fake the paired sensor, its RFCOMM socket and the network, and read
 * back the SQLite row and the drawn pixels. Each test walks one flow (permissions, pairing,
 * connecting, sensor messages, settings, offline use) and checks the sketch's fields, what was
 * started or sent, and what reached the screen. Tests that check what survives a restart call
 * finish() and then start() again.
 */
package cz.zendeza.fytolab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Each job run as Android runs it: MainActivity under Robolectric, with taps on the screen. */
@RunWith(RobolectricTestRunner.class)
public class FytografTest {
  /**
   * The tests index into this array in this order: 0, 1, 5 and 6 for the pre-Android 12 subset,
   * and 5 for the denied location. Reordering it breaks them.
   */
  static final String[] PERMISSIONS = {
    "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
    "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
    "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET"};
  /**
   * sensor() must build its socket from this same address to reach the socket the app connects
   * through.
   */
  static final String SENSOR = "00:11:22:33:44:55";

  /**
   * Bluetooth is reported on only after the activity is set up. The 100 ms of frames, about six at
   * PApplet's 16 ms delay, let the sketch draw and react before the test looks.
   */
  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(bluetooth(activity)).setEnabled(true);
    frames(100);
    return activity;
  }

  /**
   * With Robolectric's paused looper, nothing the sketch posts runs until this call. idleFor moves
   * the fake clock forward and runs every frame and post due in that time, so frames(1000) is
   * about 62 frames at 16 ms each.
   */
  static void frames(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * A tap is a swipe whose finger doesn't move.
   */
  static void tap(Activity activity, float x, float y) {
    swipe(activity, x, x, y);
  }

  /** A touch that goes down at fromX and up at toX, at the height y. */
  static void swipe(Activity activity, float fromX, float toX, float y) {
    // Only a down and an up event are sent, with no moves between them, and both go through the
    // decor view to the sketch's View.
    View screen = activity.getWindow().getDecorView();
    long now = SystemClock.uptimeMillis();
    screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
    screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    // 50 ms of frames let draw() act on the release before the next step.
    frames(50);
  }

  static void tapTile(Activity activity, Fytograf.ClassDlazdiceButton tile) {
    // Aims at the tile's centre; the offsets are integer divisions, so they round down.
    tap(activity, tile.x + tile.w / 2, tile.y + tile.h / 2);
  }

  /** Taps the full-width green button near the bottom, as on the permission and pairing pages. */
  static void tapBottomButton(MainActivity activity) {
    // The button is expected piy * 10 above the bottom edge, the same spot whose green the first
    // test checks.
    tap(activity, activity.sketch.width / 2, activity.sketch.height - activity.sketch.piy * 10);
  }

  /** Answers the last permission request, granting all but the one at index denied (-1: none). */
  static void answerPermissions(MainActivity activity, int denied) {
    // The other entries stay 0, which is PERMISSION_GRANTED. Each of them is also granted through
    // the shadow application, so the app finds it granted if it checks again.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      if (i == denied) {
        results[i] = PackageManager.PERMISSION_DENIED;
      } else {
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
      }
    }
    // Called directly, as Android would after the dialog, so the answer reaches the sketch through
    // MainActivity's forwarding.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    frames(100);
  }

  static BluetoothAdapter bluetooth(Activity activity) {
    return activity.getSystemService(BluetoothManager.class).getAdapter();
  }

  static void pairSensor(Activity activity, String name) {
    // setBondedDevices replaces any earlier set, so this sensor becomes the only paired device.
    // Its name is what KetaiBluetooth.connectToDeviceByName matches.
    BluetoothDevice sensor = ShadowBluetoothDevice.newInstance(SENSOR);
    shadowOf(sensor).setName(name);
    shadowOf(bluetooth(activity)).setBondedDevices(Collections.singleton(sensor));
  }

  /** Grants the permissions and walks the pairing wizard with the sensor paired: the connect screen. */
  static MainActivity activated() {
    // The sensor is paired before the taps. Two taps then reach pairing phase 3 and the third
    // leaves for the connect page, as the login test shows step by step.
    MainActivity activity = start();
    tapBottomButton(activity);
    answerPermissions(activity, -1);
    pairSensor(activity, "Fytograf-01");
    for (int tap = 0; tap < 3; tap++) {
      tapBottomButton(activity);
    }
    return activity;
  }

  /** Runs frames until the condition holds, giving the Bluetooth threads real time as well. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // Runs at most 300 rounds of a 10 ms real sleep plus 20 ms of looper time, about 3 s real and
    // 6 s of frames, before the final assertTrue fails. The sleep lets KetaiBluetooth's
    // connect-and-read thread run and post to the main looper.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      frames(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void connect(MainActivity activity) throws InterruptedException {
    // Waits on the sketch's own flag, because KetaiBluetooth connects on a separate thread.
    tapTile(activity, activity.sketch.connectButton);
    until(() -> activity.sketch.deviceConnected);
  }

  /** The socket of the paired sensor: Robolectric hands out one socket, so this is the app's too. */
  static BluetoothSocket sensor(Activity activity) throws IOException {
    // The UUID must equal KetaiBluetooth's SERIAL_PORT for the shadow to hand back the same
    // socket. Its feeder and sink then stand for what the app reads and writes.
    return bluetooth(activity).getRemoteDevice(SENSOR).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
  }

  /** The sensor sends the message; returns once the sketch has read it. */
  static void send(MainActivity activity, String message) throws Exception {
    // receivedText is cleared first so the wait can't pass on an earlier identical message. The
    // closing 50 ms lets frames draw what the message changed.
    activity.sketch.receivedText = "";
    PipedOutputStream feeder = shadowOf(sensor(activity)).getInputStreamFeeder();
    feeder.write(message.getBytes(StandardCharsets.UTF_8));
    feeder.flush();
    until(() -> message.equals(activity.sketch.receivedText));
    frames(50);
  }

  /** What the app has sent to the sensor since the last call. */
  static String received(Activity activity) throws IOException {
    // available() counts only what is already in the pipe, so this reads without blocking. It
    // returns an empty string when the app sent nothing, which the settings test relies on.
    PipedInputStream sink = shadowOf(sensor(activity)).getOutputStreamSink();
    byte[] data = new byte[sink.available()];
    sink.read(data);
    return new String(data, StandardCharsets.UTF_8);
  }

  static void internet(Activity activity, boolean available) {
    // A fresh capabilities object has none, so passing false leaves the active network without
    // internet.
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (available) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  static long stored(Activity activity, String column) {
    // Opens the app's database1.db read-only and reads one column of the row whose id is apdb.
    // column is pasted into the SQL, so it may be an expression such as COUNT(*). longForQuery
    // throws when no row comes back.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("database1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
      return DatabaseUtils.longForQuery(db, "SELECT " + column + " FROM hlavnidata WHERE id = ?", new String[] {"apdb"});
    }
  }

  static Bitmap screen(Activity activity) {
    View screen = activity.getWindow().getDecorView();
    // The decor view is drawn into a fresh bitmap, so it holds what the sketch's view painted from
    // its own bitmap on the last frame.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The screen's rows from top to bottom. */
  static Bitmap rows(Activity activity, int top, int bottom) {
    Bitmap screen = screen(activity);
    // bottom is exclusive and must exceed top, or createBitmap throws.
    return Bitmap.createBitmap(screen, 0, top, screen.getWidth(), bottom - top);
  }

  static boolean blank(Activity activity, int top, int bottom) {
    Bitmap rows = rows(activity, top, bottom);
    // True only if every pixel is opaque pure white; any anti-aliased edge counts as drawn.
    for (int y = 0; y < rows.getHeight(); y++) {
      for (int x = 0; x < rows.getWidth(); x++) {
        if (rows.getPixel(x, y) != Color.WHITE) {
          return false;
        }
      }
    }
    return true;
  }

  /** The centre of the red pixels in the upper half of the screen: the pulsing dot on the model. */
  static PointF dot(Activity activity) {
    Bitmap screen = screen(activity);
    PointF sum = new PointF();
    int count = 0;
    // Only the top half is scanned, so red drawn lower down can't shift the centre. A red minus
    // green above 50 picks reds: opaque pure red scores 255, while any grey, white included,
    // scores 0.
    for (int y = 0; y < screen.getHeight() / 2; y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        int pixel = screen.getPixel(x, y);
        if (Color.red(pixel) - Color.green(pixel) > 50) {
          sum.offset(x, y);
          count++;
        }
      }
    }
    // Fails when no pixel qualifies, which also keeps the division below from dividing by zero.
    assertTrue(count > 0);
    return new PointF(sum.x / count, sum.y / count);
  }

  @Test
  public void startShowsThePermissionExplanationWhoseButtonAsksForThePermissions() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // The battery-optimisation request must be the first activity started at launch, and the null
    // that follows proves nothing else was started.
    Intent battery = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:cz.zendeza.fytolab", battery.getDataString());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // COUNT(*) of 1 means the first start creates exactly one apdb row, and that row has
    // permissions 0.
    assertEquals(1, stored(activity, "COUNT(*)"));
    assertEquals(0, stored(activity, "permissions"));
    assertTrue(sketch.permissionScreen);
    // Samples at an eighth of the width, clear of any centred label, at the height tapBottomButton
    // taps.
    assertEquals(0xFF0A945E, screen(activity).getPixel(sketch.width / 8, (int) (sketch.height - sketch.piy * 10)));

    tapBottomButton(activity);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);

    // Android 6 to 11 know no BLUETOOTH_SCAN, _ADVERTISE or _CONNECT, and would deny them.
    activity.finish();
    MainActivity older = start();
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is static final, so it is changed by reflection for this one tap. The finally
    // restores it so later code sees the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      tapBottomButton(older);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // Indexes 0, 1, 5 and 6 are the two legacy Bluetooth permissions, fine location and internet.
    assertArrayEquals(new String[] {PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[5], PERMISSIONS[6]},
        shadowOf(older).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void grantedPermissionsAreStoredAndStartBluetoothAndThePairingWizard() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    // With Bluetooth off, KetaiBluetooth.start() launches ACTION_REQUEST_ENABLE and returns false,
    // and bt is expected to stay null.
    shadowOf(bluetooth(activity)).setEnabled(false);
    tapBottomButton(activity);
    answerPermissions(activity, -1);
    assertEquals(1, stored(activity, "permissions"));
    Intent enable = shadowOf(activity).peekNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    assertNull(sketch.bt);

    // No activity result is delivered here, so the test expects the sketch to notice on its own
    // frames within 100 ms and create bt.
    shadowOf(bluetooth(activity)).setEnabled(true);
    frames(100);
    assertNotNull(sketch.bt);
    assertEquals(Arrays.asList("Apliakce je aktuální - v. 1.1", "Firmware je aktuální - v. 1.7"), Arrays.asList(sketch.aktualizace).subList(0, 2));
    assertEquals("pairing", sketch.pageID);
    assertEquals(0, sketch.BTpairingPhase);

    // A fresh start reads the stored grant, so it skips the explanation and opens at pairing.
    activity.finish();
    Fytograf next = start().sketch;
    assertFalse(next.permissionScreen);
    assertEquals("pairing", next.pageID);
  }

  @Test
  public void oneDeniedPermissionShowsTheDeniedScreenWhoseButtonAsksAgain() {
    MainActivity activity = start();
    tapBottomButton(activity);
    // Index 5 is ACCESS_FINE_LOCATION.
    answerPermissions(activity, 5);
    assertTrue(activity.sketch.deniedPermissionsScreen);
    assertEquals(0, stored(activity, "permissions"));

    // The second request asks only for the denied permission, since answerPermissions granted the
    // rest.
    tapBottomButton(activity);
    assertFalse(activity.sketch.deniedPermissionsScreen);
    assertArrayEquals(new String[] {PERMISSIONS[5]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void anActivatedAppWithInternetLogsInToTheServerWithOneLine() throws Exception {
    // The test listens on loopback port 5026 before the app starts, so the app's connection finds
    // a listener. try-with-resources closes the port for the next test.
    try (ServerSocket server = new ServerSocket(5026, 5, InetAddress.getLoopbackAddress())) {
      MainActivity activity = start();
      Fytograf sketch = activity.sketch;
      // Pairing and internet are set before the permission answer, because the grant is what the
      // accept below waits on.
      pairSensor(activity, "Fytograf-01");
      internet(activity, true);
      tapBottomButton(activity);
      answerPermissions(activity, -1);
      // accept gives up after 5 s with SocketTimeoutException, failing the test.
      server.setSoTimeout(5000);
      try (Socket client = server.accept()) {
        until(() -> sketch.connected);
        tapBottomButton(activity);
        tapBottomButton(activity);
        assertEquals(3, sketch.BTpairingPhase);
        tapBottomButton(activity);
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
        // The first line must equal the app's own cryptString of fytograf, so the test never needs
        // to know the encoding.
        assertEquals(sketch.cryptString("fytograf"), reader.readLine());
        // After a second of frames nothing more may be waiting, so the login is exactly one line.
        frames(1000);
        assertFalse(reader.ready());
      }
    }
  }

  @Test
  public void withoutInternetNoServerConnectionIsTried() throws Exception {
    try (ServerSocket server = new ServerSocket(5026, 5, InetAddress.getLoopbackAddress())) {
      MainActivity activity = start();
      internet(activity, false);
      tapBottomButton(activity);
      answerPermissions(activity, -1);
      // appInitialized shows the grant was processed, so a missing connection below is not the app
      // being slow.
      assertTrue(activity.sketch.appInitialized);
      // A timeout after half a second is the pass; any accepted connection throws.
      server.setSoTimeout(500);
      try (Socket client = server.accept()) {
        throw new AssertionError("The app connected without internet");
      } catch (SocketTimeoutException expected) {
      }
    }
  }

  @Test
  public void thePairingWizardOpensTheBluetoothSettingsAndActivatesOnceTheSensorIsPaired() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    tapBottomButton(activity);
    answerPermissions(activity, -1);
    tapBottomButton(activity);
    tapBottomButton(activity);
    assertEquals(2, sketch.BTpairingPhase);
    // Cleared so that the next started activity is the one the third tap caused.
    shadowOf(activity).clearNextStartedActivities();
    tapBottomButton(activity);
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(2, sketch.BTpairingPhase);
    // data stays 0 while nothing is paired.
    assertEquals(0, stored(activity, "data"));

    pairSensor(activity, "Fytograf-01");
    // Within 20 ms of frames, with no tap, the wizard must see the bonded sensor, reach phase 3
    // and store data 1.
    frames(20);
    assertEquals(3, sketch.BTpairingPhase);
    assertEquals(1, stored(activity, "data"));
    tapBottomButton(activity);
    assertEquals("connect", sketch.pageID);

    // The stored data makes the next start open on the connect page.
    activity.finish();
    assertEquals("connect", start().sketch.pageID);
  }

  @Test
  public void theConnectScreenConnectsToTheSensorOrComesBackAfterTenSeconds() throws Exception {
    MainActivity activity = activated();
    Fytograf sketch = activity.sketch;
    Fytograf.ClassDlazdiceButton connect = sketch.connectButton;
    // The tile colour at rest; while a connection is awaited the same spot turns white.
    int tile = 0xFFF5F5F5;
    assertEquals(tile, screen(activity).getPixel(connect.x + 3, connect.y + connect.h / 2));
    assertEquals(tile, screen(activity).getPixel(sketch.offlineButton.x + 3, connect.y + connect.h / 2));
    // Something must be drawn between mid-screen and the connect tile, the notices this test
    // names.
    assertFalse("update notices", blank(activity, sketch.height / 2, connect.y));

    // With nothing paired no connection can start, and the sketch must give up after ten seconds:
    // still connecting at 9.9 s, no longer at 10.1 s.
    shadowOf(bluetooth(activity)).setBondedDevices(Collections.emptySet());
    tapTile(activity, connect);
    frames(9900);
    assertTrue(sketch.connecting);
    frames(200);
    assertFalse(sketch.connecting);

    pairSensor(activity, "Fytograf-01");
    // blockConnect holds KetaiBluetooth's thread inside socket.connect(), so the app keeps
    // waiting.
    shadowOf(sensor(activity)).blockConnect();
    tapTile(activity, connect);
    frames(800);
    assertTrue(sketch.waitForConnection);
    assertEquals(Color.WHITE, screen(activity).getPixel(connect.x + 3, connect.y + connect.h / 2));
    // lengthOfRect animates while waiting, so 700 ms later it must differ.
    int dots = sketch.lengthOfRect;
    frames(700);
    assertNotEquals(dots, sketch.lengthOfRect);
    // At 800 + 700 + 8600 = 10,100 ms after the tap, the wait must be over and the tile back to
    // its colour.
    frames(8600);
    assertFalse(sketch.waitForConnection);
    assertEquals(tile, screen(activity).getPixel(connect.x + 3, connect.y + connect.h / 2));

    // Unblocked, the next tap connects and the sketch moves on to the karusel page.
    shadowOf(sensor(activity)).unblockConnect();
    connect(activity);
    frames(50);
    assertEquals("karusel", sketch.pageID);
  }

  @Test
  public void theMainPageRunsTheTutorialThenPlacesTheDotWhereTheSensorSays() throws Exception {
    MainActivity activity = activated();
    Fytograf sketch = activity.sketch;
    connect(activity);
    until(() -> sketch.tutorialStep == 0);
    float handStart = sketch.handX;
    long stepStart = SystemClock.uptimeMillis();
    until(() -> sketch.tutorialStep == 1);
    // The first step lasts one second. The 50 ms slack covers the 20 ms steps of until and the 16
    // ms frames.
    assertEquals(1000, SystemClock.uptimeMillis() - stepStart, 50);
    float handRight = sketch.handX;
    // The hand moves right in step 0 and back left in step 1.
    assertTrue(handRight > handStart);
    until(() -> sketch.tutorialStep == 2);
    assertTrue(sketch.handX < handRight);
    until(() -> !sketch.tutor);
    frames(50);

    assertTrue(sketch.deviceConnected);
    // The band from 60 % to 85 % of the height must hold drawing, which the test calls the time
    // overview.
    assertFalse("time overview", blank(activity, (int) (sketch.height * 0.6f), (int) (sketch.height * 0.85f)));
    PointF centre = dot(activity);
    // For a 5678 message carrying 15 and -10, the test expects the dot to move more than a pixel
    // right and lower on screen.
    send(activity, "5678,15,-10,2");
    PointF moved = dot(activity);
    assertTrue(moved.x > centre.x + 1);
    assertTrue(moved.y > centre.y + 1);
  }

  @Test
  public void sensorMessagesSetAndStoreTheCountersAndTheSoundFlagForTheNextStart() throws Exception {
    MainActivity activity = activated();
    Fytograf sketch = activity.sketch;
    connect(activity);
    frames(4000);
    int overviewTop = (int) (sketch.height * 0.6f), overviewBottom = (int) (sketch.height * 0.85f);
    // The band is captured after four seconds of frames, so only the message below should change
    // it.
    Bitmap overview = rows(activity, overviewTop, overviewBottom);
    // A 8765 message sets the six counters in order, and Q2 and Q5 store the third and sixth of
    // them.
    send(activity, "8765,60,0,300,0,0,5");
    assertArrayEquals(new int[] {60, 0, 300, 0, 0, 5}, sketch.emoStateCounter);
    assertEquals(300, stored(activity, "Q2"));
    assertEquals(5, stored(activity, "Q5"));
    assertFalse(overview.sameAs(rows(activity, overviewTop, overviewBottom)));
    // Malformed input must leave the counters alone: a bare word, a 8765 line with two values, or
    // a 5678 line with one.
    send(activity, "ok");
    send(activity, "8765,7,8");
    send(activity, "5678,1");
    assertArrayEquals(new int[] {60, 0, 300, 0, 0, 5}, sketch.emoStateCounter);

    // A swipe over 80 % of the width, right to left, turns to the page holding SoundButton.
    swipe(activity, sketch.width * 0.9f, sketch.width * 0.1f, sketch.height / 2);
    // The label offers the opposite of the current state: ZAPNOUT while sound is off, VYPNOUT
    // while it is on.
    assertEquals("ZAPNOUT\nzvuk", sketch.SoundButton.textOnButton);
    send(activity, "toneon");
    assertTrue(sketch.toneAllowed);
    assertEquals(1, stored(activity, "toneon"));
    assertEquals("VYPNOUT\nzvuk", sketch.SoundButton.textOnButton);
    send(activity, "toneoff");
    assertEquals(0, stored(activity, "toneon"));
    assertEquals("ZAPNOUT\nzvuk", sketch.SoundButton.textOnButton);

    // This band, from just below removeDBButton to 80 % of the height, is empty until a remove
    // message. It then shows the restart hint, which the next 8765 message clears.
    int hintTop = sketch.removeDBButton.y + sketch.removeDBButton.h + 1, hintBottom = (int) (sketch.height * 0.8f);
    assertTrue(blank(activity, hintTop, hintBottom));
    send(activity, "remove");
    assertArrayEquals(new int[6], sketch.emoStateCounter);
    assertEquals(0, stored(activity, "Q2"));
    assertFalse("restart hint", blank(activity, hintTop, hintBottom));
    send(activity, "8765,1,2,3,4,5,6");
    assertTrue(blank(activity, hintTop, hintBottom));
    send(activity, "toneon");

    // The last counters and toneon must come back on a fresh start, read from the database.
    activity.finish();
    Fytograf next = start().sketch;
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, next.emoStateCounter);
    assertTrue(next.toneAllowed);
  }

  @Test
  public void theSettingsPageSendsOneRequestAtATimeToTheSensor() throws Exception {
    MainActivity activity = activated();
    Fytograf sketch = activity.sketch;
    connect(activity);
    float y = sketch.height / 2;
    // A swipe of 20 % of the width doesn't turn the page; one of 30 % does, in either direction.
    swipe(activity, sketch.width * 0.6f, sketch.width * 0.4f, y);
    assertEquals(0, sketch.karuselPage);
    swipe(activity, sketch.width * 0.6f, sketch.width * 0.3f, y);
    assertEquals(1, sketch.karuselPage);
    swipe(activity, sketch.width * 0.3f, sketch.width * 0.6f, y);
    assertEquals(0, sketch.karuselPage);
    swipe(activity, sketch.width * 0.6f, sketch.width * 0.3f, y);

    // While sound is off the button asks the sensor for toneon.
    tapTile(activity, sketch.SoundButton);
    assertEquals("toneon", received(activity));
    frames(300);
    // While a request is pending, the top row shows the banner colour named in the assertion
    // message.
    assertEquals("Požadavek odeslán...", 0xFFE9F5D9, screen(activity).getPixel(sketch.width / 2, 1));
    // A second request is held back while the first is pending, so nothing is sent.
    tapTile(activity, sketch.removeDBButton);
    assertEquals("", received(activity));
    // After 3 s getNotifyRequestSent is clear again, so the next tap goes out.
    frames(3000);
    assertFalse(sketch.getNotifyRequestSent);
    tapTile(activity, sketch.removeDBButton);
    assertEquals("remove", received(activity));
    frames(3000);
    // Once the sensor confirms toneon, the button asks for toneoff instead.
    send(activity, "toneon");
    tapTile(activity, sketch.SoundButton);
    assertEquals("toneoff", received(activity));

    shadowOf(activity).clearNextStartedActivities();
    // The tap 12 piy above the bottom must open the project page with ACTION_VIEW.
    tap(activity, sketch.width / 2, sketch.height - sketch.piy * 12);
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals("https://www.plantlab.example/elektrofytograf/", page.getDataString());
  }

  @Test
  public void offlineTheMainPageOpensWithoutTheSensorAndALeftSwipeLeavesIt() throws Exception {
    MainActivity activity = activated();
    Fytograf sketch = activity.sketch;
    tapTile(activity, sketch.offlineButton);
    assertEquals("karusel", sketch.pageID);
    frames(4000);
    // After four seconds offline the tutorial is over and no sensor is connected.
    assertFalse(sketch.tutor);
    assertFalse(sketch.deviceConnected);

    // Offline, the same right-to-left swipe that reaches settings when connected returns to the
    // connect page and resets karuselPage to 0.
    swipe(activity, sketch.width * 0.9f, sketch.width * 0.1f, sketch.height / 2);
    assertEquals("connect", sketch.pageID);
    assertEquals(0, sketch.karuselPage);
    tapTile(activity, sketch.offlineButton);
    // Entering offline again restarts the tutorial at step 0.
    assertTrue(sketch.tutor);
    until(() -> sketch.tutorialStep == 0);
  }

  @Test
  public void sensorDataIsIgnoredUntilThePermissionsAreGrantedInThisSession() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    // Called directly, as KetaiBluetooth would call it on the main looper. Before permissions are
    // granted in this session, even toneon is dropped.
    sketch.onBluetoothDataEvent("Fytograf-01", "toneon".getBytes(StandardCharsets.UTF_8));
    assertFalse(sketch.toneAllowed);
    tapBottomButton(activity);
    answerPermissions(activity, -1);
    // After the grant, a 5678 message sets valenceInput from its first value, 15, but leaves the
    // counters and toneAllowed alone.
    sketch.onBluetoothDataEvent("Fytograf-01", "5678,15,-10,2".getBytes(StandardCharsets.UTF_8));
    assertEquals(15, sketch.valenceInput, 0);
    assertArrayEquals(new int[6], sketch.emoStateCounter);
    assertFalse(sketch.toneAllowed);
  }

  @Test
  public void timeStringCountsWholeDaysHoursAndMinutes() {
    Fytograf sketch = new Fytograf();
    // Whole units only: 90061 s is 86400 for a day, 3600 for an hour, 60 for a minute and 1 second
    // dropped, and 59 s gives 0 minutes.
    assertEquals("0 dnů, 0 hodin, 0 minut", sketch.timeString(59));
    assertEquals("0 dnů, 23 hodin, 59 minut", sketch.timeString(86399));
    assertEquals("1 dnů, 1 hodin, 1 minut", sketch.timeString(90061));
  }

  @Test
  public void theOtherCallsDescribeTheDeviceCopyTextAndMeasureTheWindow() {
    Fytograf sketch = start().sketch;
    // The device info is eight fields joined by @, with the manufacturer first and the SDK level
    // fourth.
    String[] info = sketch.getDeviceInfo().split("@");
    assertEquals(8, info.length);
    assertEquals("DeviceManufacturer:" + Build.MANUFACTURER, info[0]);
    assertEquals("SDK Version:" + Build.VERSION.SDK_INT, info[3]);
    sketch.copyToClipboard("5678,15,-10,2");
    ClipboardManager clipboard = sketch.getActivity().getSystemService(ClipboardManager.class);
    assertEquals("5678,15,-10,2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(0, sketch.checkKeyboardHeight(), 0);
  }
}
