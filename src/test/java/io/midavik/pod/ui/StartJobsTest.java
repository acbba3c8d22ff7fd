package io.midavik.pod.ui;

import static io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure.StartPodConfigureActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure.StartPodConfirmActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure.StartPodScanActivity;
import io.midavik.pod.model.Pod;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartJobsTest extends ScreenTestBase {

  /** Picks the two spinners' positions in the dialog a row opened and taps Done. */
  static void spinners(int left, int right) {
    Dialog d = dialog();
    PhoneHost.idle();
    ((Spinner) d.findViewById(R.id.left_spinner)).setSelection(left);
    ((Spinner) d.findViewById(R.id.right_spinner)).setSelection(right);
    tap(d.findViewById(R.id.done_btn));
  }

  /** Step 1 done: step 2 lists the pod whose button is held, refresh clear of Back; tapping it connects, reads and opens step 3. */
  static StartPodConfirmActivity stepsTwoAndThree(StartPodConfigureActivity form) throws Exception {
    tap(form, R.id.right_tv);
    StartPodScanActivity step2 = next(form);
    idle(2);
    assertTrue(step2.findViewById(R.id.refresh_button).getLeft() > step2.findViewById(R.id.left_tv).getRight());
    ListView list = step2.findViewById(R.id.generic_lv);
    assertEquals(1, list.getCount());
    tapRow(list, 0);
    idle(1);
    return next(step2);
  }

  static FakePod inactivePod() {
    return FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY, new float[] {20f, 50f})
        .set(SHIPMENT_ACTIVE, 0).showButtonPressed(true);
  }

  @Test
  public void startsAPodInThreeSteps() throws Exception {
    FakePod pod = inactivePod();
    StartPodConfigureActivity configure = next(tap(loggedIn(), R.id.start_pod_tab));
    tap(configure, R.id.right_tv);
    assertEquals(configure.getString(R.string.Incomplete_pod_dialog_descr), alertText());
    tap(configure, R.id.pod_name_ll);
    shadowOf(alert()).clickOnItem(1);
    Intent scan = shadowOf(configure).getNextStartedActivityForResult().intent;
    shadowOf(configure).receiveResult(scan, Activity.RESULT_OK,
        new Intent().putExtra("SCAN_RESULT", " \u0007Truck 7 long barcode text\n"));
    assertEquals("Truck 7 long barcod", text(configure, R.id.pod_name_tv));
    tap(configure, R.id.logging_interval_ll);
    spinners(5, 0);
    tap(configure, R.id.max_temp_ll);
    spinners(208, 0);
    StartPodConfirmActivity step3 = stepsTwoAndThree(configure);
    tap(step3, R.id.right_tv);
    idle(3);
    assertEquals(step3.getString(R.string.Your_Pod_has_been_activated), alertText());
    assertEquals("Truck 7 long barcod", pod.text(DEVICE_NAME));
    assertEquals(300, pod.get(LOG_PERIOD));
    assertEquals(800, pod.get(MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD));
    assertEquals(1, pod.get(SHIPMENT_ACTIVE));
    Pod started = step3.getIntent().getParcelableExtra("connectedPod");
    String session = started.generateSessionId((int) pod.get(START_LOGGING_TIME));
    until(() -> server.session(session) != null);
    assertEquals("Truck 7 long barcod", server.session(session).get("name").getAsString());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(StartPodConfigureActivity.class.getName(),
        shadowOf(step3).getNextStartedActivity().getComponent().getClassName());
  }

  /** Step 1 with only a name, then steps 2 and 3. */
  static StartPodConfirmActivity namedAndConnected() throws Exception {
    StartPodConfigureActivity form = next(tap(loggedIn(), R.id.start_pod_tab));
    tap(form, R.id.pod_name_ll);
    shadowOf(alert()).clickOnItem(0);
    type(form, R.id.pod_name_et, "Truck 9");
    return stepsTwoAndThree(form);
  }

  @Test
  public void aPodNeverActivatedIsWrittenOnceAndActivated() throws Exception {
    inactivePod().set(ACTIVATION_TIME, 0);
    StartPodConfirmActivity step3 = namedAndConnected();
    tap(step3, R.id.right_tv);
    idle(1); // the write, then a second on, the activation read
    assertEquals(step3.getString(R.string.Your_Pod_has_been_activated), alertText());
  }

  @Test
  public void anOlderPodStartsOnASecondConfirmAfterAFailedWrite() throws Exception {
    FakePod pod = inactivePod().set(FIRMWARE_REVISION_NO, "1.3.9").refuse(GRACE_PERIOD_ALERT_AFTER);
    StartPodConfirmActivity step3 = namedAndConnected();
    tap(step3, R.id.right_tv);
    idle(2); // a refused write is sent twice, 150 to 649 ms apart, before it fails
    assertEquals(step3.getString(R.string.Unable_to_write_settings), alertText());
    pod.allow(GRACE_PERIOD_ALERT_AFTER);
    tap(step3, R.id.right_tv);
    idle(2);
    assertEquals(step3.getString(R.string.Your_Pod_has_been_activated), alertText());
    Pod started = step3.getIntent().getParcelableExtra("connectedPod");
    String session = started.generateSessionId((int) pod.get(START_LOGGING_TIME));
    until(() -> server.session(session) != null);
    assertNotNull(server.session(session));
  }

  @Test
  public void theFormRefusesEachBrokenRule() throws Exception {
    Activity nearby = loggedIn();
    tap(nearby.findViewById(R.id.start_pod_tab));
    StartPodConfigureActivity form = rotate(next(nearby));
    tap(form, R.id.pod_name_ll);
    shadowOf(alert()).clickOnItem(0);
    type(form, R.id.pod_name_et, "Truck*7");
    tap(form, R.id.right_tv);
    assertEquals(form.getString(R.string.Pod_Name_can_only_have), alertText());
    type(form, R.id.pod_name_et, "Truck 7");
    tap(form, R.id.logging_interval_ll);
    spinners(0, 0);
    tap(form, R.id.right_tv);
    assertEquals(form.getString(R.string.Logging_interval_should_be), alertText());
    tap(form, R.id.logging_interval_ll);
    spinners(19, 1);
    tap(form, R.id.min_temp_ll);
    spinners(210, 0);
    tap(form, R.id.max_temp_ll);
    spinners(205, 0);
    tap(form, R.id.right_tv);
    assertEquals(String.format(form.getString(R.string.s_should_not_be_ge_s), form.getString(R.string.Min_Temp_Allowed),
        form.getString(R.string.Max_Temp_Allowed)), alertText());
    tap(form, R.id.max_temp_ll);
    spinners(215, 0);
    tap(form, R.id.right_tv);
    assertEquals(form.getString(R.string.Please_ensure_you_set), alertText());
    tap(form, R.id.logging_interval_ll);
    spinners(5, 0);
    tap(form, R.id.logging_delay_ll);
    shadowOf(alert()).clickOnItem(3);
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    DatePickerDialog date = (DatePickerDialog) dialog();
    date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
    tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
    TimePickerDialog time = (TimePickerDialog) dialog();
    time.updateTime(9, 30);
    tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
    tap(form, R.id.logging_interval_ll);
    spinners(19, 1);
    tap(form, R.id.right_tv);
    assertEquals(form.getString(R.string.Please_ensure_you_set), alertText());
    assertNull(shadowOf(form).peekNextStartedActivity());
    tap(form, R.id.logging_interval_ll);
    spinners(5, 0);
    tap(form, R.id.button_pressed_switch);
    tap(form, R.id.right_tv);
    assertEquals(form.getString(R.string.Button_Press_activation_is_not), alertText());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(form.getString(R.string.No_Delay), text(form, R.id.logging_delay_tv));
    tap(form, R.id.right_tv);
    assertTrue(next(form) instanceof StartPodScanActivity);
  }

  @Test
  public void aButtonStartLeavesTheSettingsInThePodAndALostLinkIsTold() throws Exception {
    FakePod pod = inactivePod();
    StartPodConfigureActivity form = next(tap(loggedIn(), R.id.start_pod_tab));
    tap(form, R.id.pod_name_ll);
    shadowOf(alert()).clickOnItem(0);
    type(form, R.id.pod_name_et, "Truck 8");
    tap(form, R.id.button_pressed_switch);
    StartPodConfirmActivity step3 = stepsTwoAndThree(form);
    tap(step3, R.id.right_tv);
    idle(2);
    assertEquals(step3.getString(R.string.Pod_configured_successfully), alertText());
    assertEquals("Truck 8", pod.text(DEFAULT_NAME));
    assertEquals(0, pod.get(SHIPMENT_ACTIVE));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(StartPodConfigureActivity.class.getName(),
        shadowOf(step3).getNextStartedActivity().getComponent().getClassName());
    tap(step3, R.id.right_tv);
    assertEquals(step3.getString(R.string.Connection_lost), ShadowToast.getTextOfLatestToast());
    assertTrue(step3.isFinishing());
  }
}
