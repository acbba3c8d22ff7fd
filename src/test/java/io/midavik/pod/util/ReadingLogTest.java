/*
 * Builds temperature and humidity logs from raw bytes or Reading lists and loads them into the
 * PodData singleton. It then checks that removeInvalidReadings drops bad or out-of-order readings
 * from both lists together.
 */
package io.midavik.pod.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.Reading;

import org.junit.Test;

public class ReadingLogTest {

  @Test
  public void temperatureAndHumidityLogsGiveReadingsWithoutInvalidOnes() {
    // Temperature log: per record uint32 LE pod seconds, then int16 LE °C x100. Record 2 is too
    // hot, record 4's humidity is above 100 % and record 5 goes back in time.
    int t0 = 700000000;
    ByteBuffer temp = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
    temp.putInt(t0).putShort((short) 2150);
    temp.putInt(t0 + 60).putShort((short) 25000);
    temp.putInt(t0 + 120).putShort((short) -525);
    temp.putInt(t0 + 180).putShort((short) 1900);
    temp.putInt(t0 + 90).putShort((short) 1800);
    ByteBuffer humid = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
    humid.putShort((short) 4500).putShort((short) 4600).putShort((short) 4700)
        .putShort((short) 10100).putShort((short) 4900);

    // PodData is a singleton, so it is reset before each use to clear readings left by other
    // tests.
    PodData.getInstance().resetInstance();
    PodData data = PodData.getInstance();
    ByteArrayBuilder tempLog = new ByteArrayBuilder(30);
    // The 30 bytes are fed in chunks of 20 and 10, so record 4 (bytes 18 to 23) is split across
    // the two appends.
    tempLog.append(Arrays.copyOfRange(temp.array(), 0, 20));
    tempLog.append(Arrays.copyOfRange(temp.array(), 20, 30));
    data.setReadings(tempLog.getReadings(true), true);
    ByteArrayBuilder humidLog = new ByteArrayBuilder(10);
    humidLog.append(humid.array());
    // Humidity is five uint16 LE values of percent x100, one per temperature record.
    data.setReadings(humidLog.getReadings(false), false);

    Pod pod = new Pod("POD-7", "11:22:33:44:55:66", -70);
    pod.podDesignator = Pod.PodDesignator.TRK_1A2_R0;
    // Three readings are dropped: record 2 (250.00 °C), record 4 (101.00 %) and record 5 (t0+90,
    // before t0+180). Records 1 and 3 remain in both lists.
    assertEquals(3, data.removeInvalidReadings(pod));

    // Pod seconds are turned into Unix seconds through DateUtils.secondsToDate.
    long unix0 = DateUtils.secondsToDate(t0).getTime() / 1000;
    assertEquals(2, data.tempReadings.size());
    assertEquals(unix0, data.tempReadings.get(0).timestamp);
    assertEquals(21.5f, data.tempReadings.get(0).value, 0.001f);
    assertEquals(unix0 + 120, data.tempReadings.get(1).timestamp);
    assertEquals(-5.25f, data.tempReadings.get(1).value, 0.001f);
    assertEquals(45f, data.humidReadings.get(0).value, 0.001f);
    assertEquals(47f, data.humidReadings.get(1).value, 0.001f);
  }

  @Test
  public void aReadingBeforeTheFirstLetsNoLaterOutOfOrderOneThrough() {
    // Minutes after the first reading: 0, 2, one before the first, then 1 (out of order) and 3.
    long t = 1700000000L;
    // Both designators must give the same count of 1 and keep only minutes 0, 2 and 3.
    for (Pod.PodDesignator designator : new Pod.PodDesignator[] {Pod.PodDesignator.TRK_1A2_R0, Pod.PodDesignator.TRK_1B2_R0}) {
      PodData.getInstance().resetInstance();
      PodData data = PodData.getInstance();
      List<Reading> temps = new ArrayList<>();
      List<Reading> humids = new ArrayList<>();
      for (long minute : new long[] {0, 2, -1, 1, 3}) {
        temps.add(new Reading(t + 60 * minute, 20f));
        humids.add(new Reading(t + 60 * minute, 50f));
      }
      data.setReadings(temps, true);
      data.setReadings(humids, false);
      Pod pod = new Pod("POD-7", "11:22:33:44:55:66", -70);
      pod.podDesignator = designator;
      assertEquals(1, data.removeInvalidReadings(pod));
      assertEquals(Arrays.asList(t, t + 120, t + 180), data.getTimestamps(true));
    }
  }
}
