/*
 * Stand-in for Ketai's KetaiBluetooth (no registry serves Ketai): serial-port (RFCOMM) connections
 * to paired devices over android.bluetooth. Each connection is read on its own thread, and each
 * chunk that arrives is handed to the sketch's onBluetoothDataEvent(String, byte[]) on the main
 * looper.
 */
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

public class KetaiBluetooth {
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  static final int REQUEST_ENABLE_BT = 3;

  private final PApplet parent;
  private final BluetoothAdapter adapter;
  private final Method onBluetoothDataEvent;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<String, BluetoothSocket> connected = new ConcurrentHashMap<>();

  public KetaiBluetooth(PApplet parent) {
    this.parent = parent;
    adapter = ((BluetoothManager) parent.getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    try {
      onBluetoothDataEvent = parent.getClass().getMethod("onBluetoothDataEvent", String.class, byte[].class);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("The sketch has no onBluetoothDataEvent(String, byte[])", e);
    }
  }

  /** True when Bluetooth is on; otherwise asks the user to turn it on and answers false. */
  public boolean start() {
    if (adapter.isEnabled()) {
      return true;
    }
    parent.getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
      start();
    }
  }

  public ArrayList<String> getPairedDeviceNames() {
    ArrayList<String> names = new ArrayList<String>();
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      names.add(device.getName());
    }
    return names;
  }

  /** Connects on its own thread; false when no paired device has that name. */
  public boolean connectToDeviceByName(String name) {
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      if (name.equals(device.getName())) {
        new Thread(() -> connectAndRead(name, device)).start();
        return true;
      }
    }
    return false;
  }

  private void connectAndRead(String name, BluetoothDevice device) {
    try {
      BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
      socket.connect();
      connected.put(name, socket);
      InputStream in = socket.getInputStream();
      byte[] buffer = new byte[1024];
      for (int count; (count = in.read(buffer)) > 0; ) {
        byte[] data = Arrays.copyOf(buffer, count);
        main.post(() -> {
          try {
            onBluetoothDataEvent.invoke(parent, name, data);
          } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
          }
        });
      }
    } catch (IOException e) {
      PApplet.println("Bluetooth connection to " + name + " ended: " + e.getMessage());
    }
    connected.remove(name);
  }

  public ArrayList<String> getConnectedDeviceNames() {
    return new ArrayList<String>(connected.keySet());
  }

  /** Writes the data to every connected device. */
  public void broadcast(byte[] data) {
    for (Map.Entry<String, BluetoothSocket> device : connected.entrySet()) {
      try {
        device.getValue().getOutputStream().write(data);
      } catch (IOException e) {
        PApplet.println("Could not send to " + device.getKey() + ": " + e.getMessage());
      }
    }
  }
}
