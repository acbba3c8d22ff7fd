// Stands in for the physical Bluetooth LE logger pod, a device that is not here: it advertises, takes a connection
// and serves its GATT table through Robolectric's Bluetooth shadows, all from the state its caller gave or the app wrote.
package io.midavik.pod.host.pod;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FakePod {
  /** Designators (low nibble of advertisement byte 25): A logs temperature and humidity, B temperature only. */
  public static final int TEMP_HUMIDITY = 1;
  public static final int TEMP_ONLY = 2;
  /** Unix seconds of 2000-01-01 00:00 UTC, where pod time starts. */
  public static final long POD_EPOCH = 946684800L;
  /** Unset threshold and "log on every period" trigger, as the pod keeps them. */
  public static final int UNSET = 32767;
  public static final int NO_TRIGGER = 12700;

  private static final int CHUNK = 20;
  private static final int RADIO_MS = 1000;
  /** Each service, then its characteristics as "GattUuids short code:value size in bytes" (s: text). */
  private static final String[] GATT = {
      "1800 2A00:s", "180A 2A26:s",
      "FE00 FE02:2 FE08:4 FE09:4 FE0A:1 FE0B:0 FE0C:4",
      "FE10 FE12:4 FE13:4 FE14:1",
      "FE20 FE25:20 FD3D:20 FE29:10 FE2A:4 FE2E:2 FE2F:1",
      "FE30 FE34:2 FE35:2 FE37:4 FE39:2 FE3A:1 FE3D:s FE3E:2 FE3F:2 FD32:1 FD35:2 FD36:2 FD37:2 FD38:1 FD39:2 FD3A:1",
      "FE40 FE48:2 FE49:4 FE4A:1 FE4C:4 FD3B:2 FD3C:1",
      "FE50 FE51:2 FE52:0 FE53:4 FE57:4 FE58:4",
      "FE80 FE81:2 FE82:2 FE83:2 FE84:2 FE85:2 FE86:2 FE87:s FE88:2 FE89:2 FE8A:4 FE8B:4"};
  /** Button-activation defaults and the live settings a button press moves them into. */
  private static final CharacteristicId[][] DEFAULTS = {
      {DEFAULT_UPPER_TEMPERATURE_THRESHOLD, MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD},
      {DEFAULT_LOWER_TEMPERATURE_THRESHOLD, MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD},
      {DEFAULT_UPPER_RH_THRESHOLD, MAXIMUM_HUMIDITY_THRESHOLD}, {DEFAULT_LOWER_RH_TTHRESHOLD, MINIMUM_HUMIDITY_THRESHOLD},
      {DEFAULT_TEMPERATULE_LOG_TRIGGER, TEMPERATURE_LOG_TRIGGER}, {DEFAULT_RH_LOG_TRIGGER, HUMIDITY_LOG_TRIGGER},
      {DEFAULT_NAME, DEVICE_NAME}, {DEFAULT_LOG_PERIOD, LOG_PERIOD}, {DEFAULT_POLLING_PERIOD, SENSOR_POLL_PERIOD},
      {DEFAULT_GRACE_PERIOD, GRACE_PERIOD_ALERT_AFTER}};
  private static final Map<String, FakePod> IN_RANGE = new HashMap<>();

  public final String mac;
  public final int designator;
  private final Map<UUID, byte[]> memory = new LinkedHashMap<>();
  private final Map<UUID, UUID> serviceOf = new HashMap<>();
  private final Set<UUID> lacking = new HashSet<>();
  private final Set<UUID> refusing = new HashSet<>();
  private final Set<UUID> keeping = new HashSet<>();
  private final Set<UUID> silent = new HashSet<>();
  private final Set<BluetoothGattCharacteristic> live = new LinkedHashSet<>();
  /** Stored readings: pod seconds, °C×100, %RH×100. */
  private final List<int[]> log = new ArrayList<>();
  private final Handler radio = new Handler(Looper.getMainLooper());
  private BluetoothGatt link;
  private boolean advertising;
  private boolean armed;
  private boolean expended;
  private boolean buttonShown;
  private long clockSetAt;

  public FakePod(String name, String mac, int designator, String firmware) {
    this.mac = mac;
    this.designator = designator;
    for (String service : GATT) {
      String[] entries = service.split(" ");
      for (int i = 1; i < entries.length; i++) {
        String[] entry = entries[i].split(":");
        serviceOf.put(uuid(entry[0]), uuid(entries[0]));
        memory.put(uuid(entry[0]), new byte[entry[1].equals("s") ? 0 : Integer.parseInt(entry[1])]);
      }
    }
    set(DEVICE_NAME, name).set(FIRMWARE_REVISION_NO, firmware);
  }

  /**
   * One pod in range that has been logging since its first reading: its clock at the phone's time, one reading
   * ({°C, %RH}) every ten minutes up to now, the last one also its current values (none: 0), thresholds unset.
   */
  public static FakePod inRange(String name, String mac, int designator, float[]... readings) {
    int now = (int) (System.currentTimeMillis() / 1000 - POD_EPOCH);
    int first = now - 600 * readings.length;
    FakePod pod = new FakePod(name, mac, designator, "1.4.1").set(TIME, now).set(BATTERY_LEVEL, 200)
        .set(LOG_PERIOD, 600).set(SHIPMENT_ACTIVE, 1).set(ACTIVATION_TIME, first).set(START_LOGGING_TIME, first)
        .set(CALIBRATION_DATE, first).set(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, UNSET)
        .set(MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, UNSET).set(MAXIMUM_HUMIDITY_THRESHOLD, UNSET)
        .set(MINIMUM_HUMIDITY_THRESHOLD, UNSET).set(TEMPERATURE_LOG_TRIGGER, NO_TRIGGER)
        .set(HUMIDITY_LOG_TRIGGER, NO_TRIGGER);
    for (int i = 0; i < readings.length; i++) {
      pod.reading(first + 600 * (i + 1), readings[i][0], readings[i][1]);
    }
    if (readings.length > 0) {
      pod.measure(readings[readings.length - 1][0], readings[readings.length - 1][1]);
    }
    return pod.inRange();
  }

  // ---- state, as the caller gives it

  public FakePod set(CharacteristicId id, long value) {
    byte[] cell = new byte[memory.get(CharacteristicId.toUuid(id)).length];
    for (int i = 0; i < cell.length; i++) {
      cell[i] = (byte) (value >> (8 * i));
    }
    return set(id, cell);
  }

  public FakePod set(CharacteristicId id, String text) {
    return set(id, text.getBytes(StandardCharsets.UTF_8));
  }

  public FakePod set(CharacteristicId id, byte[] bytes) {
    store(CharacteristicId.toUuid(id), bytes.clone());
    return this;
  }

  /** A stored reading, appended to the log. */
  public FakePod reading(int podSeconds, float temperature, float humidity) {
    log.add(new int[] {podSeconds, Math.round(temperature * 100), Math.round(humidity * 100)});
    return this;
  }

  /** What the sensors read now. */
  public FakePod measure(float temperature, float humidity) {
    return set(CURRENT_BOARD_TEMPERATURE, Math.round(temperature * 100)).set(HUMIDITY, Math.round(humidity * 100));
  }

  /** The pod has no such characteristic (from its next connection on). */
  public FakePod lack(CharacteristicId id) {
    lacking.add(CharacteristicId.toUuid(id));
    return this;
  }

  /** Writes to it are answered with a GATT error. */
  public FakePod refuse(CharacteristicId id) {
    refusing.add(CharacteristicId.toUuid(id));
    return this;
  }

  /** Writes to it are taken again. */
  public FakePod allow(CharacteristicId id) {
    refusing.remove(CharacteristicId.toUuid(id));
    return this;
  }

  /** Writes to it are acknowledged but its value stays (a cell the pod does not let the app change). */
  public FakePod keep(CharacteristicId id) {
    keeping.add(CharacteristicId.toUuid(id));
    return this;
  }

  /** Its log sends nothing once switched on (a pod that stops sending mid-download). */
  public FakePod mute(CharacteristicId id) {
    silent.add(CharacteristicId.toUuid(id));
    return this;
  }

  /** The value it holds, read as a signed little-endian number. */
  public long get(CharacteristicId id) {
    byte[] cell = value(CharacteristicId.toUuid(id));
    long number = 0;
    for (int i = cell.length - 1; i >= 0; i--) {
      number = (number << 8) | (cell[i] & 0xff);
    }
    int shift = 64 - 8 * Math.max(1, cell.length);
    return number << shift >> shift;
  }

  public String text(CharacteristicId id) {
    return new String(value(CharacteristicId.toUuid(id)), StandardCharsets.UTF_8);
  }

  /** The button on the pod: it takes the button-activation defaults as its settings and starts after their delay. */
  public void pressButton() {
    for (CharacteristicId[] pair : DEFAULTS) {
      store(CharacteristicId.toUuid(pair[1]), value(CharacteristicId.toUuid(pair[0])));
    }
    set(SHIPMENT_ACTIVE, 1).set(STOP_LOGGING, 0);
    activate(now() + (int) get(DEFAULT_DELAY_TIME));
  }

  /** The status bit a pod advertises while its button is held, without starting it. */
  public FakePod showButtonPressed(boolean on) {
    buttonShown = on;
    return this;
  }

  // ---- the radio

  public FakePod inRange() {
    IN_RANGE.put(mac, this);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    shadowOf(device).setName(text(DEVICE_NAME));
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    if (!advertising) {
      advertising = true;
      radio.post(advertiser);
    }
    return this;
  }

  public void outOfRange() {
    advertising = false;
    radio.removeCallbacks(advertiser);
  }

  static FakePod at(BluetoothGatt gatt) {
    return IN_RANGE.get(gatt.getDevice().getAddress());
  }

  private final Runnable advertiser = new Runnable() {
    @Override
    public void run() {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // Hands each advertisement to every registered LeScanCallback, with the same fixed signal
      // strength of -60 every second, where Android passes a callback started with service UUIDs
      // only matching devices and reports the signal strength as measured.
      for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
        scan.onLeScan(adapter.getRemoteDevice(mac), -60, scanRecord());
      }
      radio.postDelayed(this, RADIO_MS);
    }
  };

  /** Flags, the FE00 service UUID, then manufacturer data (company 0x03AF) from byte 21 to 51. */
  private byte[] scanRecord() {
    ByteBuffer record = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
    UUID service = uuid("FE00");
    record.put(new byte[] {2, 0x01, 0x06, 17, 0x07}).putLong(service.getLeastSignificantBits())
        .putLong(service.getMostSignificantBits());
    record.put((byte) 30).put((byte) 0xFF).putShort((short) 943).put((byte) designator);
    for (String part : mac.split(":")) {
      record.put((byte) Integer.parseInt(part, 16));
    }
    record.putInt((int) get(START_LOGGING_TIME));
    int tenths = (Math.round(get(CURRENT_BOARD_TEMPERATURE) / 10f) & 0xFFF) << 12
        | Math.round(get(HUMIDITY) / 10f) & 0xFFF;
    record.put((byte) (tenths >> 16)).put((byte) (tenths >> 8)).put((byte) tenths);
    long temperature = get(CURRENT_BOARD_TEMPERATURE);
    long humidity = get(HUMIDITY);
    record.put((byte) ((beyond(temperature, MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, 1) ? 0x80 : 0)
        | (beyond(temperature, MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, -1) ? 0x40 : 0)
        | (beyond(humidity, MAXIMUM_HUMIDITY_THRESHOLD, 1) ? 0x04 : 0)
        | (beyond(humidity, MINIMUM_HUMIDITY_THRESHOLD, -1) ? 0x02 : 0)));
    int state = get(SHIPMENT_ACTIVE) == 1 ? 0x60 : expended ? 0x40 : 0;
    record.put((byte) (state | (get(BATTERY_LEVEL) & 0xFF) >> 6 << 2 | (buttonShown ? 1 : 0)));
    byte[] name = value(CharacteristicId.toUuid(DEVICE_NAME));
    record.put(name, 0, Math.min(11, name.length));
    return record.array();
  }

  private boolean beyond(long value, CharacteristicId threshold, int side) {
    long limit = get(threshold);
    return limit != UNSET && Long.compare(value, limit) == side;
  }

  private void accept(BluetoothGatt gatt) {
    if (!advertising) {
      return;
    }
    link = gatt;
    live.clear();
    Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    for (Map.Entry<UUID, UUID> entry : serviceOf.entrySet()) {
      if (lacking.contains(entry.getKey())) {
        continue;
      }
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(entry.getKey(),
          BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
              | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
      characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.clientConfigUuid),
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      services.computeIfAbsent(entry.getValue(),
          uuid -> new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY))
          .addCharacteristic(characteristic);
    }
    for (BluetoothGattService service : services.values()) {
      shadowOf(gatt).addDiscoverableService(service);
    }
    radio.post(() -> shadowOf(gatt).notifyConnection(mac));
  }

  boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    radio.post(() -> {
      byte[] value = value(characteristic.getUuid());
      characteristic.setValue(value);
      callback(gatt).onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
    });
    return true;
  }

  boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    UUID uuid = characteristic.getUuid();
    byte[] value = characteristic.getValue().clone();
    radio.post(() -> {
      boolean refused = refusing.contains(uuid);
      if (!refused && !keeping.contains(uuid)) {
        store(uuid, value);
        arm(uuid);
      }
      callback(gatt).onCharacteristicWrite(gatt, characteristic,
          refused ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
    });
    return true;
  }

  /** The client configuration: the logs stream once switched on, current values every second while on. */
  boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
    boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    radio.post(() -> {
      callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
      UUID uuid = characteristic.getUuid();
      if (!on) {
        live.remove(characteristic);
      } else if (uuid.equals(CharacteristicId.toUuid(TEMPERATURE_LOG)) || uuid.equals(CharacteristicId.toUuid(HUMIDITY_LOG))) {
        byte[] bytes = silent.contains(uuid) ? new byte[0] : logBytes(uuid.equals(CharacteristicId.toUuid(TEMPERATURE_LOG)));
        for (int at = 0; at < bytes.length; at += CHUNK) {
          byte[] chunk = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + CHUNK));
          radio.post(() -> send(gatt, characteristic, chunk));
        }
      } else if (live.add(characteristic) && live.size() == 1) {
        radio.postDelayed(poller, RADIO_MS);
      }
    });
    return true;
  }

  private final Runnable poller = new Runnable() {
    @Override
    public void run() {
      if (!live.isEmpty() && shadowOf(link).isConnected()) {
        for (BluetoothGattCharacteristic characteristic : live) {
          send(link, characteristic, value(characteristic.getUuid()));
        }
        radio.postDelayed(this, RADIO_MS);
      }
    }
  };

  private void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    if (shadowOf(gatt).isConnected()) {
      characteristic.setValue(value);
      callback(gatt).onCharacteristicChanged(gatt, characteristic, value);
    }
  }

  private static BluetoothGattCallback callback(BluetoothGatt gatt) {
    return shadowOf(gatt).getGattCallback();
  }

  // ---- the pod's own workings

  /**
   * Writing SHIPMENT_ACTIVE 1 arms the pod; the STOP_LOGGING 0 that follows activates it. Writing it 0 ends the
   * shipment: the pod is expended from then on.
   */
  private void arm(UUID written) {
    if (written.equals(CharacteristicId.toUuid(SHIPMENT_ACTIVE))) {
      armed = get(SHIPMENT_ACTIVE) == 1;
      expended |= !armed;
    } else if (written.equals(CharacteristicId.toUuid(STOP_LOGGING)) && armed && get(STOP_LOGGING) == 0) {
      armed = false;
      activate(Math.max((int) get(DELAY_LOGGING), now()));
    }
  }

  private void activate(int startLogging) {
    set(ACTIVATION_TIME, now()).set(START_LOGGING_TIME, startLogging);
  }

  /** The clock runs from the last time it was set, on the phone's clock. */
  private int now() {
    byte[] time = memory.get(CharacteristicId.toUuid(TIME));
    return ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).getInt()
        + (int) ((SystemClock.uptimeMillis() - clockSetAt) / 1000);
  }

  private void store(UUID uuid, byte[] value) {
    memory.put(uuid, value);
    if (uuid.equals(CharacteristicId.toUuid(TIME))) {
      clockSetAt = SystemClock.uptimeMillis();
    }
  }

  private byte[] value(UUID uuid) {
    ByteBuffer number = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    if (uuid.equals(CharacteristicId.toUuid(TIME))) {
      return number.putInt(now()).array();
    } else if (uuid.equals(CharacteristicId.toUuid(LOG_BYTE_COUNT))) {
      return number.putInt(logBytes(true).length).array();
    } else if (uuid.equals(CharacteristicId.toUuid(HUMIDITY_LOG_BYTE_COUNT))) {
      return number.putInt(logBytes(false).length).array();
    }
    return memory.get(uuid).clone();
  }

  /** Temperature log: per reading uint32 pod seconds and int16 °C×100; humidity log (A pods): int16 %RH×100, empty on B pods. */
  private byte[] logBytes(boolean temperature) {
    int size = temperature ? 6 : designator == TEMP_HUMIDITY ? 2 : 0;
    ByteBuffer bytes = ByteBuffer.allocate(log.size() * size).order(ByteOrder.LITTLE_ENDIAN);
    for (int[] reading : log) {
      if (temperature) {
        bytes.putInt(reading[0]).putShort((short) reading[1]);
      } else if (size > 0) {
        bytes.putShort((short) reading[2]);
      }
    }
    return bytes.array();
  }

  private static UUID uuid(String shortCode) {
    return UUID.fromString("0000" + shortCode + "-0000-1000-8000-00805f9b34fb");
  }
}
