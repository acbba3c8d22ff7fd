package io.midavik.pod;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.StringValue;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;

import java.util.Arrays;

import org.junit.Test;

/** The rules the Bluetooth jobs rest on: read-back verification, missing characteristics, scan cycles, log cleaning. */
public class PodRulesTest extends PodTestBase {

  @Test
  public void aReadBackThatDiffersIsRetriedThenFailsAndDropsTheQueue() {
    connect();
    pod.keep(LOG_PERIOD);
    run(write(LOG_PERIOD, 300, 34).setVerify(true), write(STOP_LOGGING, 0, 17));
    assertEquals(1, results.size());
    assertFalse(lastResult().getSuccess());
    assertEquals(3, lastResult().getAttempts());
    assertEquals(600, pod.get(LOG_PERIOD));
    assertEquals(0, pod.get(STOP_LOGGING));
  }

  @Test
  public void aCharacteristicThePodLacksFailsWithoutRetry() {
    pod.lack(CALIBRATION_DATE);
    connect();
    run(read(FIRMWARE_REVISION_NO, new StringValue()), read(CALIBRATION_DATE, new IntValue()));
    idle(5);
    assertEquals(2, results.size());
    assertTrue(results.get(0).getSuccess());
    assertFalse(results.get(1).getSuccess());
    assertEquals(1, results.get(1).getAttempts());
  }

  @Test
  public void theScannerKeepsAPodThroughShortGapsAndLosesItAfterMoreThanMaxRetriesCycles() {
    app.startScan();
    idle(1);
    pod.outOfRange();
    idle(60); // three 20 s cycles end unseen: not more than MAX_RETRIES
    assertTrue(lost.isEmpty());
    int updates = updated.size();
    pod.inRange();
    idle(1);
    assertEquals(1, found.size());
    assertTrue(updated.size() > updates);
    pod.outOfRange();
    idle(100);
    assertEquals(1, lost.size());
    pod.inRange();
    idle(1);
    assertEquals(2, found.size());
  }

  @Test
  public void aLogWithInvalidReadingsKeepsOnlyTheValidOnes() {
    int last = (int) pod.get(START_LOGGING_TIME) + 1800;
    pod.reading(last + 600, 250f, 50f).reading(last + 1200, 5f, 120f).reading(last - 300, 5f, 50f)
        .reading(last + 1800, 6f, 50f);
    Pod seen = connect();
    download();
    PodData data = PodData.getInstance();
    assertEquals(7, data.getReadingCount(true));
    assertEquals(3, data.removeInvalidReadings(seen));
    assertEquals(Arrays.asList(4.5f, 5.25f, 5.5f, 6f), data.getValues(true));
    assertEquals(Arrays.asList(55f, 54.5f, 53f, 50f), data.getValues(false));
  }
}
