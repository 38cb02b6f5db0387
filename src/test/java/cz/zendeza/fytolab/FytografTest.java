package cz.zendeza.fytolab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Each job run as Android runs it: MainActivity under Robolectric, with taps on the screen. */
@RunWith(RobolectricTestRunner.class)
public class FytografTest {
  static final String[] PERMISSIONS = {
    "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
    "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
    "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET"};

  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(bluetooth(activity)).setEnabled(true);
    frames(100);
    return activity;
  }

  static void frames(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static void tap(Activity activity, float x, float y) {
    View screen = activity.getWindow().getDecorView();
    long now = SystemClock.uptimeMillis();
    screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    frames(50);
  }

  /** Taps the full-width green button near the bottom, as on the permission and pairing pages. */
  static void tapBottomButton(MainActivity activity) {
    tap(activity, activity.sketch.width / 2, activity.sketch.height - activity.sketch.piy * 10);
  }

  /** Answers the last permission request, granting all but the one at index denied (-1: none). */
  static void answerPermissions(MainActivity activity, int denied) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      if (i == denied) {
        results[i] = PackageManager.PERMISSION_DENIED;
      } else {
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
      }
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    frames(100);
  }

  static BluetoothAdapter bluetooth(Activity activity) {
    return activity.getSystemService(BluetoothManager.class).getAdapter();
  }

  static void pairSensor(Activity activity, String name) {
    BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(sensor).setName(name);
    shadowOf(bluetooth(activity)).setBondedDevices(Collections.singleton(sensor));
  }

  static void internet(Activity activity, boolean available) {
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (available) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  static long stored(Activity activity, String column) {
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("database1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
      return DatabaseUtils.longForQuery(db, "SELECT " + column + " FROM hlavnidata WHERE id = ?", new String[] {"apdb"});
    }
  }

  static Bitmap screen(Activity activity) {
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void startShowsThePermissionExplanationWhoseButtonAsksForThePermissions() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    Intent battery = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:cz.zendeza.fytolab", battery.getDataString());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(1, stored(activity, "COUNT(*)"));
    assertEquals(0, stored(activity, "permissions"));
    assertTrue(sketch.permissionScreen);
    assertEquals(0xFF0A945E, screen(activity).getPixel(sketch.width / 8, (int) (sketch.height - sketch.piy * 10)));

    tapBottomButton(activity);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
  }

  @Test
  public void grantedPermissionsAreStoredAndStartBluetoothAndThePairingWizard() {
    MainActivity activity = start();
    Fytograf sketch = activity.sketch;
    shadowOf(bluetooth(activity)).setEnabled(false);
    tapBottomButton(activity);
    answerPermissions(activity, -1);
    assertEquals(1, stored(activity, "permissions"));
    Intent enable = shadowOf(activity).peekNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    assertNull(sketch.bt);

    shadowOf(bluetooth(activity)).setEnabled(true);
    frames(100);
    assertNotNull(sketch.bt);
    assertEquals(Arrays.asList("Apliakce je aktuální - v. 1.1", "Firmware je aktuální - v. 1.7"), Arrays.asList(sketch.aktualizace).subList(0, 2));
    assertEquals("pairing", sketch.pageID);
    assertEquals(0, sketch.BTpairingPhase);

    activity.finish();
    Fytograf next = start().sketch;
    assertFalse(next.permissionScreen);
    assertEquals("pairing", next.pageID);
  }

  @Test
  public void oneDeniedPermissionShowsTheDeniedScreenWhoseButtonAsksAgain() {
    MainActivity activity = start();
    tapBottomButton(activity);
    answerPermissions(activity, 5);
    assertTrue(activity.sketch.deniedPermissionsScreen);
    assertEquals(0, stored(activity, "permissions"));

    tapBottomButton(activity);
    assertFalse(activity.sketch.deniedPermissionsScreen);
    assertArrayEquals(new String[] {PERMISSIONS[5]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void anActivatedAppWithInternetLogsInToTheServerWithOneLine() throws Exception {
    try (ServerSocket server = new ServerSocket(5026, 5, InetAddress.getLoopbackAddress())) {
      MainActivity activity = start();
      Fytograf sketch = activity.sketch;
      pairSensor(activity, "Fytograf-01");
      internet(activity, true);
      tapBottomButton(activity);
      answerPermissions(activity, -1);
      server.setSoTimeout(5000);
      try (Socket client = server.accept()) {
        for (int i = 0; i < 500 && !sketch.connected; i++) {
          Thread.sleep(10);
        }
        tapBottomButton(activity);
        tapBottomButton(activity);
        assertEquals(3, sketch.BTpairingPhase);
        tapBottomButton(activity);
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
        assertEquals(sketch.cryptString("fytograf"), reader.readLine());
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
      assertTrue(activity.sketch.appInitialized);
      server.setSoTimeout(500);
      try (Socket client = server.accept()) {
        throw new AssertionError("The app connected without internet");
      } catch (SocketTimeoutException expected) {
      }
    }
  }
}
