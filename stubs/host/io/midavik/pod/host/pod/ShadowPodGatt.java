// Stands in for the phone's Bluetooth stack on a link to the stand-in pod: Robolectric's ShadowBluetoothGatt, with
// reads, writes and client-configuration writes carried to the FakePod in range at the link's address.
package io.midavik.pod.host.pod;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Each call falls back to Robolectric's own shadow when FakePod.at finds no pod; otherwise it
 * gives false while disconnected, else the pod's result.
 */
@Implements(BluetoothGatt.class)
public class ShadowPodGatt extends ShadowBluetoothGatt {
  @RealObject
  private BluetoothGatt gatt;

  @Implementation
  @Override
  protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
    FakePod pod = FakePod.at(gatt);
    return pod == null ? super.readCharacteristic(characteristic) : isConnected() && pod.read(gatt, characteristic);
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    FakePod pod = FakePod.at(gatt);
    return pod == null ? super.writeCharacteristic(characteristic) : isConnected() && pod.write(gatt, characteristic);
  }

  @Implementation
  @Override
  protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
    FakePod pod = FakePod.at(gatt);
    return pod == null ? super.writeDescriptor(descriptor) : isConnected() && pod.writeDescriptor(gatt, descriptor);
  }
}
