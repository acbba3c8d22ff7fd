/*
 * Checks that a pod's raw advertisement bytes are recognised and decoded into a Pod's fields. It
 * also checks that a truncated record is refused and leaves the Pod as it was, yet that Pod still
 * gives a status colour and survives a Parcel round trip. record() builds the full record byte by
 * byte, and the second test cuts copies of it short.
 */
package io.midavik.pod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.coldtrak.flashlink.ble.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodAdvertisementTest {

  // A 52-byte advertisement as a pod sends it: id 943 (AF 03 LE) at 23, designator C, MAC, pod
  // time 700000000 LE, -12.5 °C and 48.0 %RH packed in 24 bits, warning "board too hot", status
  // active + synced + battery 11b + button, name "POD-7".
  static byte[] record() {
    byte[] r = new byte[52];
    // Byte 21 is read as the length of the data structure that follows, and 0xFF as its type, the
    // Bluetooth manufacturer-specific data type; 30 spans bytes 22 to 51, the end of the 52-byte
    // array.
    r[21] = 30;
    r[22] = (byte) 0xFF;
    r[23] = (byte) 0xAF;
    r[24] = 0x03;
    r[25] = 0x03;
    byte[] mac = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    System.arraycopy(mac, 0, r, 26, 6);
    byte[] time = {0x00, 0x27, (byte) 0xB9, 0x29};
    System.arraycopy(time, 0, r, 32, 4);
    r[36] = (byte) 0xF8;
    r[37] = 0x31;
    r[38] = (byte) 0xE0;
    r[39] = (byte) 0x80;
    r[40] = 0x7D;
    // Five bytes go to 41..45, and bytes 46 to 51 stay zero.
    byte[] name = "POD-7".getBytes();
    System.arraycopy(name, 0, r, 41, name.length);
    return r;
  }

  @Test
  public void advertisementIsDecodedIntoPod() {
    byte[] record = record();
    assertTrue(Pod.isPodAdvertisement(record));

    Pod pod = new Pod("from device", "11:22:33:44:55:66", -70);
    pod.parseScanRecord(record);

    assertEquals(-12.5f, pod.temperature, 0.001f);
    assertEquals(48.0f, pod.humidity, 0.001f);
    assertEquals(700000000, pod.lastActiveTime);
    assertEquals(Pod.PodDesignator.TRK_1C2_R0, pod.podDesignator);
    assertTrue(pod.isActive());
    assertEquals(Pod.PodState.ACTIVE, pod.podState);
    assertEquals(Pod.BatteryLevel.Battery_level_11b, pod.batteryLevel);
    assertTrue(pod.stateSynced && pod.buttonPressed && !pod.logFull);
    assertTrue(pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot));
    assertFalse(pod.isHealthy());
    assertEquals("POD-7", pod.getTagName());
  }

  @Test
  public void shortRecordIsNoAdvertisementAndLeavesPodAsItWasYetShownAndParcelled() {
    // Only 29 bytes, too short to pass the advertisement check.
    byte[] record = Arrays.copyOf(record(), 29);
    assertFalse(Pod.isPodAdvertisement(record));

    Pod pod = new Pod("from device", "11:22:33:44:55:66", -70);
    // Forty bytes include the id and the time at 32..35, yet the test expects lastActiveTime to
    // stay 0, so the short record is refused as a whole rather than field by field.
    pod.parseScanRecord(Arrays.copyOf(record(), 40));
    assertEquals("from device", pod.getTagName());
    assertEquals(0, pod.lastActiveTime);

    // Such a pod still shows in the list and goes to the next screen in a parcel.
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(context.getColor(R.color.green), pod.getStatusColor(context));
    Parcel parcel = Parcel.obtain();
    pod.writeToParcel(parcel, 0);
    // The read position is moved back to the start, or createFromParcel would read from the end of
    // what was written.
    parcel.setDataPosition(0);
    assertEquals("11:22:33:44:55:66", ((Pod) Pod.CREATOR.createFromParcel(parcel)).address);
  }
}
