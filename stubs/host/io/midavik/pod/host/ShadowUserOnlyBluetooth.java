// Stands in for a phone on which only the user turns Bluetooth on: from Android 13 on, BluetoothAdapter.enable()
// fails for an app that targets it, as this one does, where Robolectric's adapter turns on at any request.
package io.midavik.pod.host;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowUserOnlyBluetooth extends ShadowBluetoothAdapter {
  @Implementation
  @Override
  protected boolean enable() {
    return false;
  }
}
