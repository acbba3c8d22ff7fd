/*
 * Runs a three-step screen: the user fills in logging settings, picks an inactive pod from a BLE
 * scan, then writes the settings to that pod and registers it with the cloud. setStep switches
 * steps, and each show method rebuilds the header buttons and which views are visible. On Confirm,
 * startSettingsWrite calls requestSettingsRead, onReadEvent starts writeSettingsInPod from the
 * first read, and onWriteRequest marks the write finished when the final write of the chosen
 * branch succeeds. checkActivationDone re-reads until both pod times are known, then
 * activatePodInServer syncs the result. The callbacks share the flags settingsWritten,
 * allValuesRead and activationInProgress and the pod time fields, and each attempt resets them.
 */
package io.midavik.pod.ui.bluetooth.connect;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.model.LocalPod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.TemperatureFormat;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.KeyboardUtil;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ReadingJson;
import io.midavik.pod.util.TimeZoneProvider;
import io.midavik.pod.util.codec.BufferUtils;
import io.midavik.pod.util.codec.HexEncoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.ui.ScannerActivity;

import org.json.JSONArray;

/**
 * <h3>Screen Flow</h3>
 * <ol>
 * <li>entry - 1 of 3 - displays pod settings form: {@link #showFormEntry()}</li>
 * <li>select pod - 2 of 3 {@link #showSelectPod()}. Connection attempted</li>
 * <li>on connect - 3 of 3 {@link #showConfirm()}</li>
 * </ol>
 */
public class StartPodFragment extends PodConnectFragment implements View.OnClickListener {
    protected static final String TAG = StartPodFragment.class.getSimpleName();
    /**
     * The current screen step. onResume, canStepBack, onBackPressed and refreshForm (for the delay
     * label) branch on it, and only the three show methods called by setStep change it.
     */
    private Step step = Step.FormEntry;
    /**
     * values and time units for the logging interval and delay pickers
     */
    private int loggingIntervalIndex = 15;
    /**
     * Spinner positions kept between openings of the interval picker. The default of 15 with unit
     * 0 (minutes) matches the 15 * 60 seconds the picker restores on cancel.
     */
    private int loggingIntervalUnit = 0;
    private int delayIndex = 0;
    /**
     * delayUnit also sets the unit refreshForm uses to format a relative delay. The 20-minute
     * preset in showDelayDialog sets it back to 0, which is minutes.
     */
    private int delayUnit = 0;
    private ScrollView scrollView;
    private TextWatcher podNameWatcher = new PodNameWatcher();
    private View rootView;
    private TextView podNameLabel;
    private TextView bannerText;
    private EditText podNameEdit;
    private TextView podNameInfoText;
    private TextView loggingIntervalText;
    private Switch adaptiveLoggingSwitch;
    private TextView loggingDurationText;
    private TextView loggingDelayLabel;
    private TextView loggingDelayText;
    private Switch buttonPressedSwitch;
    private TextView alertAfterText;
    private TextView minTempText;
    private TextView maxTempText;
    private TextView minRhText;
    private TextView maxRhText;
    private RelativeLayout step2Layout;
    /**
     * Completion gates for the write-then-read sequence. allValuesRead is recomputed on every
     * read. settingsWritten is set by onWriteRequest when the final write succeeds.
     * activationInProgress stops checkActivationDone from running the cloud activation twice.
     */
    private boolean allValuesRead = false;
    private boolean settingsWritten = false;
    private boolean activationInProgress = false;
    /**
     * Pod-clock times in seconds counted from DateUtils.secondsToDate(0), read back from
     * ACTIVATION_TIME and START_LOGGING_TIME. requestSettingsRead zeroes both, so 0 means not read
     * yet, and the check for firmware 140 and up treats only positive values as read.
     */
    private int activeSecondsAfterEpoch = 0;
    private int startSecondsAfterEpoch = 0;
    // Integer.MIN_VALUE means no baseline yet (a pod never activated reads 0).
    private int initialActivationSeconds = Integer.MIN_VALUE;
    /**
     * Accepts 1 to 19 characters that are letters, digits, whitespace, underscores or hyphens.
     * onActivityResult cuts scanned names to the same 19-character limit.
     */
    private Pattern podNamePattern = Pattern.compile("^[a-zA-Z0-9\\s_-]{1,19}$");
    /**
     * The form values. Interval, delay and alert time are in seconds. Temperature and humidity
     * limits are in hundredths, and Short.MAX_VALUE marks a limit as unset.
     */
    private LocalPod settings;
    /**
     * The pod being configured. onServicesDiscovered sets it, and every later step uses it for its
     * address, designator and active state.
     */
    private Pod pod;
    /**
     * Non-null only while the user has chosen an absolute start date and time. writeSettingsInPod
     * then sends that moment instead of a relative delay. Every other delay option sets it back to
     * null.
     */
    private Calendar loggingStartCalendar = null;
    private TemperatureFormat temperatureFormat;
    /**
     * Counts START_LOGGING_TIME reads. Below firmware 140, two reads (one before the write and one
     * after) count as all values read.
     */
    private int readCount = 0;
    /**
     * The logging interval in whole minutes, used only for the duration estimate. refreshForm and
     * the interval picker keep it equal to settings.loggingInterval / 60.
     */
    private int loggingIntervalMinutes = 0;
    /**
     * Stops the date listener acting twice for one pick. showDateOrTimePicker clears it each time
     * the date dialog opens.
     */
    private AtomicBoolean dateHandled = new AtomicBoolean(false);
    private DatePickerDialog.OnDateSetListener dateSetListener = new LoggingDateListener();
    /**
     * Adds the picked time to the date already in loggingStartCalendar and turns the result into a
     * delay in seconds from now.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar now = Calendar.getInstance();
            // If the calendar is null, it is rebuilt from customLoggingTime, the moment
            // LoggingDateListener saved when the date was picked.
            if (loggingStartCalendar == null) {
                loggingStartCalendar = Calendar.getInstance();
                loggingStartCalendar.setTimeInMillis(customLoggingTime);
            }
            loggingStartCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            loggingStartCalendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed, so the start falls on the exact minute picked.
            loggingStartCalendar.set(Calendar.SECOND, 0);
            // A time in the past drops the absolute start and falls back to no delay.
            if (loggingStartCalendar.before(now)) {
                loggingStartCalendar = null;
                settings.loggingDelay = 0;
                refreshForm();
            } else {
                // Example: a start 90 minutes ahead is 5,400,000 ms away, which gives a delay of
                // 5400 seconds.
                settings.loggingDelay = (int) ((loggingStartCalendar.getTimeInMillis() - now.getTimeInMillis()) / 1000f);
                refreshForm();
            }
        }
    };
    /**
     * The picked date in epoch milliseconds, kept so the time listener can rebuild the calendar if
     * it was cleared.
     */
    private long customLoggingTime = 0;
    /**
     * Set in startSettingsWrite. When true, writeSettingsInPod writes the DEFAULT_*
     * characteristics, and onWriteRequest finishes on DEFAULT_GRACE_PERIOD through
     * notifyConfigured instead of activating the pod in the cloud.
     */
    private boolean activateOnButtonPress;

    /**
     * Offers 0 to 90 in minutes or hours. Each entry's text equals its index, so leftValue is also
     * the chosen number.
     */
    private void showCustomDelayPicker() {
        String[] units = new String[]{getString(R.string.Minutes), getString(R.string.Hours)};
        String[] values = new String[91];
        for (int i = 0; i < values.length; ++i) {
            values[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Custom_Delay, 0, values, delayIndex, units, delayUnit, new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                loggingStartCalendar = null;
                delayIndex = leftValue;
                delayUnit = rightUnits;
                // Example: 3 with hours gives 3 * 3600 = 10800 seconds of delay.
                int unitsFactor = (rightUnits == 0) ? 60 : 60 * 60;
                settings.loggingDelay = leftValue * unitsFactor;
                // The label is set here directly, not through refreshForm, so it shows the unit
                // the user just picked.
                loggingDelayText.setText(values[leftValue] + " " + units[rightUnits]);
            }

            @Override
            public void onCancel() {
                // Cancelling clears any delay, including one set earlier, not just the pending
                // choice.
                loggingStartCalendar = null;
                settings.loggingDelay = 0;
                refreshForm();
            }
        });
    }


    /**
     * The same 0 to 90 minutes-or-hours choice as the delay picker, stored as seconds in
     * settings.alertAfter. Its spinner positions are kept in static fields of LocalPod, so they
     * outlive this fragment.
     */
    private void showAlertAfterPicker() {
        String[] units = new String[]{getString(R.string.Minutes), getString(R.string.Hours)};
        String[] values = new String[91];
        for (int i = 0; i < values.length; ++i) {
            values[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Alert_After, 0,
                values, LocalPod.alertAfterValueSelection,
                units, LocalPod.alertAfterUnitSelection,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                LocalPod.alertAfterValueSelection = leftValue;
                LocalPod.alertAfterUnitSelection = rightUnits;
                // Example: 45 minutes gives 45 * 60 = 2700 seconds.
                int unitsFactor = (rightUnits == 0) ? 60 : 60 * 60;
                settings.alertAfter = leftValue * unitsFactor;
                alertAfterText.setText(values[leftValue] + " " + units[rightUnits]);
            }

            @Override
            public void onCancel() {
                // Cancel resets both spinner positions and the alert time to zero.
                LocalPod.alertAfterValueSelection = 0;
                LocalPod.alertAfterUnitSelection = 0;
                settings.alertAfter = 0;
                refreshForm();
            }
        });
    }




    /**
     * Lists whole percent from 0 to 100 and one decimal digit from 0 to 9, and stores the choice
     * in hundredths of a percent.
     */
    private void showMinHumidityPicker() {
        String[] decimals = new String[10];
        for (int i = 0; i < decimals.length; ++i) {
            decimals[i] = Integer.toString(i);
        }

        String[] temps = new String[101];
        for (int i = 0; i < temps.length; ++i) {
            temps[i] = Integer.toString(i);
        }


        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Min_RH_Allowed, R.string.Dot,
                temps, LocalPod.minHumidSelection,
                decimals, LocalPod.minHumidDecimalSelection,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                LocalPod.minHumidSelection = leftValue;
                LocalPod.minHumidDecimalSelection = rightUnits;

                int decimal = Integer.parseInt(decimals[rightUnits]);
                int temp = Integer.parseInt(temps[leftValue]);
                // Example: 45 and 3 give (45 * 10 + 3) * 10 = 4530, which refreshForm shows as
                // 45.3.
                int rh = temp * 10 + decimal;
                rh *= 10;

                settings.minHumidAllowed = rh;
                refreshForm();
            }


            @Override
            public void onCancel() {
                // Cancel removes the limit by storing the Short.MAX_VALUE marker and puts the
                // spinner back at 50.
                LocalPod.minHumidSelection = 50;
                LocalPod.minHumidDecimalSelection = 0;
                settings.minHumidAllowed = Short.MAX_VALUE;
                refreshForm();
            }
        });
    }

    /**
     * Works like the minimum humidity picker but writes settings.maxHumidAllowed and its own
     * spinner positions.
     */
    private void showMaxHumidityPicker() {
        String[] decimals = new String[10];
        for (int i = 0; i < decimals.length; ++i) {
            decimals[i] = Integer.toString(i);
        }

        String[] temps = new String[101];
        for (int i = 0; i < temps.length; ++i) {
            temps[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Max_RH_Allowed, R.string.Dot,
                temps, LocalPod.maxHumidSelection,
                decimals, LocalPod.maxHumidDecimalSelection,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                LocalPod.maxHumidSelection = leftValue;
                LocalPod.maxHumidDecimalSelection = rightUnits;

                int decimal = Integer.parseInt(decimals[rightUnits]);
                int temp = Integer.parseInt(temps[leftValue]);
                // Example: 80 and 0 give 8000, shown as 80.0.
                int rh = temp * 10 + decimal;
                rh *= 10;

                settings.maxHumidAllowed = rh;
                refreshForm();
            }

            @Override
            public void onCancel() {
                LocalPod.maxHumidSelection = 50;
                LocalPod.maxHumidDecimalSelection = 0;
                // Cancel stores the Short.MAX_VALUE marker, so the maximum is unset and shows as
                // "--".
                settings.maxHumidAllowed = Short.MAX_VALUE;
                refreshForm();
            }
        });
    }


    /**
     * Builds whole-degree choices in the login's display unit. Fahrenheit lists -328 to 212 (541
     * values, built as i - 360 from i = 32). Celsius lists -200 to 100 (301 values). The spinner
     * positions stored in LocalPod are indexes into this list, not degrees.
     */
    private String[] temperatureOptions() {
        String[] temps;
        if ("F".equalsIgnoreCase(login.temperatureFormat)) {
            temps = new String[541];
            for (int i = 32, j = 0; j < temps.length; i += 1, ++j) {
                temps[j] = Integer.toString(i - 360);
            }
        } else {
            temps = new String[301];
            for (int i = -200, j = 0; j < temps.length; i += 1, ++j) {
                temps[j] = Integer.toString(i);
            }
        }
        return temps;
    }

    /**
     * Turns a whole display degree plus one decimal digit into a stored limit in hundredths,
     * converting the value through login.fromDisplayTemperature.
     */
    private void showMinTempPicker() {
        String[] decimals = new String[10];
        for (int i = 0; i < decimals.length; ++i) {
            decimals[i] = Integer.toString(i);
        }

        final String[] temps = temperatureOptions();
        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Min_Temp_Allowed, R.string.Dot,
                temps, LocalPod.minTempSelection,
                decimals, LocalPod.minTempDecimalSelection,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                LocalPod.minTempSelection = leftValue;
                LocalPod.minTempDecimalSelection = rightUnits;
                int decimal = Integer.parseInt(decimals[rightUnits]);
                int temp = Integer.parseInt(temps[leftValue]);
                // Example: -5 and 3 give -50, then -53 once the sign is applied, then -530. The
                // value -530 / 100f = -5.3 display degrees goes to fromDisplayTemperature, and
                // that result times 100 is stored.
                temp *= 10;
                // decimals follow the sign of the whole degrees
                int sign = temp < 0 ? -1 : 1;
                temp += sign * decimal;
                temp *= 10;
                float tempC = login.fromDisplayTemperature(temp / 100f);
                tempC *= 100;
                // The cast truncates toward zero, so any fraction of a hundredth left by the unit
                // conversion is dropped.
                int tempCint = (int) tempC;

                settings.minTempAllowed = tempCint;
                refreshForm();
            }

            @Override
            public void onCancel() {
                // Cancel removes the limit with the Short.MAX_VALUE marker and resets the spinner
                // position to login.getMaxTempLimit().
                LocalPod.minTempSelection = login.getMaxTempLimit();
                LocalPod.minTempDecimalSelection = 0;
                settings.minTempAllowed = Short.MAX_VALUE;
                refreshForm();
            }
        });
    }

    /**
     * Works like the minimum temperature picker but writes settings.maxTempAllowed and its own
     * spinner positions.
     */
    private void showMaxTempPicker() {
        String[] decimals = new String[10];
        for (int i = 0; i < decimals.length; ++i) {
            decimals[i] = Integer.toString(i);
        }

        final String[] temps = temperatureOptions();
        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Max_Temp_Allowed, R.string.Dot,
                temps, LocalPod.maxTempSelection,
                decimals, LocalPod.maxTempDecimalSelection,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                LocalPod.maxTempSelection = leftValue;
                LocalPod.maxTempDecimalSelection = rightUnits;

                int decimal = Integer.parseInt(decimals[rightUnits]);
                int temp = Integer.parseInt(temps[leftValue]);
                temp *= 10;
                // decimals follow the sign of the whole degrees
                int sign = temp < 0 ? -1 : 1;
                temp += sign * decimal;
                temp *= 10;
                float tempC = login.fromDisplayTemperature(temp / 100f);
                tempC *= 100;
                int tempCint = (int) tempC;

                settings.maxTempAllowed = tempCint;
                refreshForm();
            }


            @Override
            public void onCancel() {
                // Cancel removes the maximum with the Short.MAX_VALUE marker.
                LocalPod.maxTempSelection = login.getMaxTempLimit();
                LocalPod.maxTempDecimalSelection = 0;
                settings.maxTempAllowed = Short.MAX_VALUE;
                refreshForm();
            }
        });
    }


    /**
     * Step 1 shows the editable form, hides the pod list and stops scanning. The header's right
     * arrow moves on only when validateForm passes.
     */
    private void showFormEntry() {
        tintLabels(R.color.blue);
        step = Step.FormEntry;
        Logger.info(TAG, "resumed Midavik Start Pod screen " + step);
        scrollView.setVisibility(View.VISIBLE);
        step2Layout.setVisibility(View.GONE);
        homeControls.configure(0, R.string.Start_Pod_1_3, R.string.fa_arrow_right)
                .setClickListeners(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validateForm()) {
                            setStep(Step.SelectPod);
                        }
                    }
                });

        homeControls.refreshButton.setVisibility(View.GONE);
        bindClickListeners(rootView);
        bindInfoIcons(rootView);
        // Passing false makes the inputs editable. In setFormEnabled, true disables them.
        setFormEnabled(false);
        showBanner(0, 0);
        refreshForm();
        getPodComponent().stopScan();

        // These rows are shown again here because showConfirm hides them when the pod's
        // isDesignatorAOrC is false.
        rootView.findViewById(R.id.min_humid_ll).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.max_humid_ll).setVisibility(View.VISIBLE);
    }

    /**
     * Step 2 hides the form, empties the adapter and starts a fresh scan. Tapping an inactive pod
     * (handled in onViewCreated) starts the connection, and onServicesDiscovered later moves to
     * Confirm.
     */
    private void showSelectPod() {
        step = Step.SelectPod;
        Logger.info(TAG, "resumed Midavik Start Pod screen " + step);
        scrollView.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);
        homeControls.configure(R.string.fa_arrow_left, R.string.Start_Pod_2_3, 0)
                .setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setStep(Step.FormEntry);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        homeControls.refreshButton.setVisibility(View.VISIBLE);
        // Clearing before setAdapter drops pods found in an earlier scan, so only new results are
        // listed.
        podAdapter.clear();
        listView.setAdapter(podAdapter);
        getPodComponent().startScan();
        updateEmptyState();
        showBanner(0, 0);
    }

    /**
     * Step 3 shows the form read-only, with warnings for the connected pod. Confirm starts the
     * write sequence, and the back arrow drops the connection and returns to the pod list.
     */
    private void showConfirm() {
        tintLabels(R.color.black);
        step = Step.Confirm;
        Logger.info(TAG, "resumed Midavik Start Pod screen " + step);
        scrollView.setVisibility(View.VISIBLE);
        step2Layout.setVisibility(View.GONE);
        homeControls.configure(R.string.fa_arrow_left, R.string.Start_Pod_3_3, R.string.Confirm)
                .setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectionDropAllowed = false;
                        resetConnection();
                        setStep(Step.SelectPod);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSettingsWrite();
                    }
                });
        homeControls.refreshButton.setVisibility(View.GONE);

        getPodComponent().stopScan();

        // setStep has already enabled the right button, so updateWarnings may disable it when the
        // firmware cannot do button-press activation.
        updateWarnings();
        bindInfoIcons(rootView);
        refreshForm();
        setFormEnabled(true);

        if (!pod.isDesignatorAOrC()) {
            rootView.findViewById(R.id.min_humid_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.max_humid_ll).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the banner for the confirm step. Each showBanner call replaces the text and colour of
     * the previous one, so later checks win. An active pod's warning overrides all others, and the
     * hardware range warnings override the humidity one.
     */
    private void updateWarnings() {
        if (settings == null) {
            return;
        }
        homeControls.rightTv.setEnabled(true);

        if (settings.buttonPress) {
            // Button-press activation needs firmware above 140. At 140 or below, the banner says
            // so and Confirm is disabled.
            if (PodData.getInstance().getFirmwareVersionInt() <= 140) {
                showBanner(R.string.This_Pod_does_not_support, R.color.red);
                homeControls.rightTv.setEnabled(false);
            } else {
                showBanner(R.string.Your_settings_will_be_stored, R.color.lt_blue);
            }
        } else {
            showBanner(R.string.Please_verify_that_your, R.color.lt_blue);
        }

        if ((settings.minHumidAllowed != Short.MAX_VALUE || settings.maxHumidAllowed != Short.MAX_VALUE)
                && !pod.isDesignatorAOrC()) {
            showBanner(R.string.Humidity_settings_will_not, R.color.orange);
        }

        // For designator numbers below 5, a limit above 6000 and up to 10000 hundredths, or below
        // -2000 and down to -20000, gets a range warning. Short.MAX_VALUE lies outside both
        // ranges, so unset limits never warn.
        if (pod.getPodDesignatorNumber() < 5) {
            if (settings.minTempAllowed > (60 * 100) && settings.minTempAllowed <= (100 * 100)) {
                showBanner(R.string.Temp_threshold_too_high_for_hardware, R.color.orange);
            }
            if (settings.maxTempAllowed > (60 * 100) && settings.maxTempAllowed <= (100 * 100)) {
                showBanner(R.string.Temp_threshold_too_high_for_hardware, R.color.orange);
            }
            if (settings.minTempAllowed < (-20 * 100) && settings.minTempAllowed >= (-200 * 100)) {
                showBanner(R.string.Temp_threshold_too_low_for_hardware, R.color.orange);
            }
            if (settings.maxTempAllowed < (-20 * 100) && settings.maxTempAllowed >= (-200 * 100)) {
                showBanner(R.string.Temp_threshold_too_low_for_hardware, R.color.orange);
            }
        }

        if (pod.isActive()) {
            showBanner(R.string.One90_start_warning, R.color.blood_red);
        }
    }

    /**
     * Queues every GATT write for one activation, then starts the component's sync. The pod clock
     * is queued first. The button-press branch writes the DEFAULT_* characteristics and ends with
     * DEFAULT_GRACE_PERIOD. The other branch writes the live characteristics and ends with
     * STOP_LOGGING. onWriteRequest treats success of those final writes as the end of the
     * sequence.
     */
    private void writeSettingsInPod() {
        Logger.debug(TAG, "writeSettingsInPod activateOnButtonPress=" + activateOnButtonPress
                + ", " + settings);

        // Cleared so a read arriving during this pass cannot meet the settingsWritten &&
        // allValuesRead condition before the new writes finish.
        settingsWritten = false;

        // write the current Pod time
        int epochSeconds;
        long distantPast = DateUtils.secondsToDate(0).getTime();
        long now = new Date().getTime();
        // Pod time is counted in seconds from DateUtils.secondsToDate(0), not from the Unix epoch.
        // DELAY_LOGGING and the times read back use the same base.
        epochSeconds = (int) ((now / 1000) - (distantPast / 1000));

        getPodComponent().enqueueCommands(
                new WriteCommand(pod.address, GattUuids.CharacteristicId.TIME, epochSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, true)
        );


        // Button-press branch: the settings go to DEFAULT_* characteristics, and no
        // SHIPMENT_ACTIVE or STOP_LOGGING write is sent.
        if (activateOnButtonPress) {
            getPodComponent().enqueueCommands(
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_LOWER_TEMPERATURE_THRESHOLD, settings.minTempAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_UPPER_TEMPERATURE_THRESHOLD, settings.maxTempAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.ADVERTISING_INTERVAL, 4000, BluetoothGattCharacteristic.FORMAT_UINT16, true)
            );

            // Humidity thresholds are written only when isDesignatorAOrC is true. updateWarnings
            // shows a banner when such a pod would ignore humidity settings.
            if (pod.isDesignatorAOrC()) {
                getPodComponent().enqueueCommands(
                        new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_LOWER_RH_TTHRESHOLD, settings.minHumidAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                        new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_UPPER_RH_THRESHOLD, settings.maxHumidAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true)
                );
            }
            // Example: with adaptive logging on, the temperature trigger gets 50, otherwise 12700.
            // The humidity trigger gets 300 only when adaptive logging is on and the pod is A or
            // C.
            getPodComponent().enqueueCommands(
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_DELAY_TIME, settings.loggingDelay, BluetoothGattCharacteristic.FORMAT_SINT32, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_TEMPERATULE_LOG_TRIGGER, settings.adaptiveLogging ? 50 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_RH_LOG_TRIGGER, (settings.adaptiveLogging && pod.isDesignatorAOrC()) ? 300 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_NAME, settings.name, 0, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_LOG_PERIOD, settings.loggingInterval, BluetoothGattCharacteristic.FORMAT_SINT16, true).setVerify(true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_POLLING_PERIOD, 30, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEFAULT_GRACE_PERIOD, settings.alertAfter, BluetoothGattCharacteristic.FORMAT_SINT32, true)
            );
        } else {
            // Live branch: name, triggers and polling go to the characteristics in current use.
            // Then come the start time, thresholds and log period, and finally the activation
            // writes.
            getPodComponent().enqueueCommands(
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEVICE_NAME, settings.name, 0, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.DEVICE_NAME_SETTINGS, settings.name, 0, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG_TRIGGER, settings.adaptiveLogging ? 50 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.HUMIDITY_LOG_TRIGGER, (settings.adaptiveLogging && pod.isDesignatorAOrC()) ? 300 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.SENSOR_POLL_PERIOD, 30, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.ADVERTISING_INTERVAL, 4000, BluetoothGattCharacteristic.FORMAT_UINT16, true)
            );

            // Both cases write an absolute pod time. It is either the chosen calendar moment minus
            // the DateUtils base, or the current pod time plus the relative delay.
            if (loggingStartCalendar != null) {
                long loggingDelay = (loggingStartCalendar.getTimeInMillis() - DateUtils.secondsToDate(0).getTime()) / 1000;
                Logger.debug(TAG, "writeSettingsInPod loggingDelay=" + (int) loggingDelay);
                getPodComponent().enqueueCommands(
                        new WriteCommand(pod.address, GattUuids.CharacteristicId.DELAY_LOGGING, (int) loggingDelay, BluetoothGattCharacteristic.FORMAT_SINT32, false)
                );
            } else {
                // Example: a 20-minute delay with pod time E writes E + 1200.
                getPodComponent().enqueueCommands(
                        new WriteCommand(pod.address, GattUuids.CharacteristicId.DELAY_LOGGING, settings.loggingDelay + epochSeconds, BluetoothGattCharacteristic.FORMAT_SINT32, false)
                );
            }


            // Unset limits reach the pod as Short.MAX_VALUE, the same marker the form uses.
            getPodComponent().enqueueCommands(
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.GRACE_PERIOD_ALERT_AFTER, settings.alertAfter, BluetoothGattCharacteristic.FORMAT_SINT32, true),

                    new WriteCommand(pod.address, GattUuids.CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD,
                            (Short.MAX_VALUE == settings.minTempAllowed) ? Short.MAX_VALUE : settings.minTempAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true),

                    new WriteCommand(pod.address, GattUuids.CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD,
                            (Short.MAX_VALUE == settings.maxTempAllowed) ? Short.MAX_VALUE : settings.maxTempAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true)
            );

            if (pod.isDesignatorAOrC()) {
                getPodComponent().enqueueCommands(
                        new WriteCommand(pod.address, GattUuids.CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD,
                                (Short.MAX_VALUE == settings.minHumidAllowed) ? Short.MAX_VALUE : settings.minHumidAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true),

                        new WriteCommand(pod.address, GattUuids.CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD,
                                (Short.MAX_VALUE == settings.maxHumidAllowed) ? Short.MAX_VALUE : settings.maxHumidAllowed, BluetoothGattCharacteristic.FORMAT_SINT16, true));
            }
            // STOP_LOGGING is the last write in this branch. Its success is what onWriteRequest
            // uses to set settingsWritten.
            getPodComponent().enqueueCommands(
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.LOG_PERIOD, settings.loggingInterval, BluetoothGattCharacteristic.FORMAT_SINT16, true).setVerify(true),

                    // the shipment is finally active
                    new WriteCommand(pod.address, GattUuids.CharacteristicId.SHIPMENT_ACTIVE, 1, BluetoothGattCharacteristic.FORMAT_UINT8, true)
                    , new WriteCommand(pod.address, GattUuids.CharacteristicId.STOP_LOGGING, 0, BluetoothGattCharacteristic.FORMAT_UINT8, true)
            );
        }


        getPodComponent().startSync();
    }

    /**
     * Entry point of the Confirm button. Resets the per-attempt state. If the pod is still
     * connected, it shows progress, arms a 25-second failure toast and reads the pod's times.
     * Writing starts later, from onReadEvent.
     */
    private void startSettingsWrite() {
        activationInProgress = false;
        // Integer.MIN_VALUE makes the next ACTIVATION_TIME read the new baseline that triggers the
        // write.
        initialActivationSeconds = Integer.MIN_VALUE;
        readCount = 0;

        // If the link has dropped, the user goes back to the pod list instead of starting a write.
        if (!isPodConnected()) {
            setStep(Step.SelectPod);
            super.showToast(R.string.Connection_lost);
        } else {
            showProgressResource(R.string.Writing_settings_in_Pod);
            showDelayedToast(R.string.Unable_to_write_settings, 25000L);
            // Only firmware above 140 with the button-press switch on stores settings for button
            // activation. The banner in updateWarnings has already disabled Confirm for the other
            // combination.
            activateOnButtonPress = (PodData.getInstance().getFirmwareVersionInt() > 140) && (settings.buttonPress);
            // Nothing is written here. The write starts from onReadEvent once the first
            // requested value has been read.
            requestSettingsRead();
        }
    }


    /**
     * check if everything is written and read; when yes, activate the pod in the server
     */
    private void checkActivationDone() {
        // Activates in the cloud once settings are written and both times are read.
        // activationInProgress stays true afterwards, so repeated read callbacks cannot start a
        // second activation until startSettingsWrite clears it.
        if (settingsWritten && allValuesRead && !activationInProgress) {
            activationInProgress = true;
            // The dialog and sync run on the UI thread because this method is reached from BLE
            // read and write callbacks.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    settingsWritten = false;// reset so we don't enter here again after putting the Pod to the server
                    allValuesRead = false;// also reset this
                    readCount = 0;


                    activatePodInServer();

                    DialogHelper.showMessage(getActivity(),
                            getString(R.string.Your_Pod_has_been_activated),
                            getString(R.string.Success), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing the success message drops the connection to the configured
                            // pod.
                            resetConnection();
                            connectionDropAllowed = false;
                        }
                    });
                }
            });
        } else if (settingsWritten && !allValuesRead) {
            // Settings are on the pod but a time is still missing, so the times are read again
            // after one second. Button-press handling is switched off first, so a
            // DEFAULT_GRACE_PERIOD write result no longer ends the sequence.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activateOnButtonPress = false;
                    requestSettingsRead();
                }
            }, 1000L);
        }
    }

    /**
     * Put the activated pod in the server
     */
    private void activatePodInServer() {
        // Builds a PodInfo from the form, the pod's calibration data and the times read back, and
        // hands it to CloudSyncTask. If the request is deferred, SyncFailedCallback reports it.
        CloudSyncTask task = new CloudSyncTask(getActivity());
        task.setLoadingMessageId(R.string.Syncing_with_Cloud);
        task.getApiClient().setOfflineHandler(new SyncFailedCallback());

        // build temperature and threshold information
        List<Sensor> sensors = new ArrayList<>();
        JSONArray tempCalibrationCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getTemperatureCoefficientRaw());
        // Limits are sent in degrees by dividing hundredths by 100. An unset Short.MAX_VALUE limit
        // is sent as 327.67.
        sensors.add(new Sensor(1, settings.adaptiveLogging, 0f, settings.minTempAllowed / 100f,
                settings.maxTempAllowed / 100f, 0f,
                tempCalibrationCoefficients, 0f, 0f, 0f, new JSONArray()));

        // A second sensor entry with the humidity limits and coefficients is added only when
        // isDesignatorAOrC is true.
        if (pod.isDesignatorAOrC()) {
            JSONArray humCalibrationCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getHumidityCoefficientRaw());
            sensors.add(new Sensor(3, settings.adaptiveLogging, 0f, settings.minHumidAllowed / 100f,
                    settings.maxHumidAllowed / 100f, 0f,
                    humCalibrationCoefficients, 0f, 0f, 0f, new JSONArray()));
        }


        long nowSeconds = Calendar.getInstance().getTimeInMillis() / 1000;


        long activationSeconds;
        long startDate;
        // From firmware 140, the activation and start times read from the pod are converted to
        // Unix seconds. Older firmware uses the phone's current time for activation.
        if (PodData.getInstance().getFirmwareVersionInt() >= 140) {
            activationSeconds = DateUtils.secondsToDate(activeSecondsAfterEpoch).getTime() / 1000;
            startDate = DateUtils.secondsToDate(startSecondsAfterEpoch).getTime() / 1000;
        } else {
            startDate = DateUtils.secondsToDate(startSecondsAfterEpoch).getTime() / 1000;
            if (loggingStartCalendar != null) {
                // When an absolute start was chosen, loggingDelay is set to the pod's start time
                // minus the chosen moment, in seconds.
                settings.loggingDelay = (int) ((DateUtils.secondsToDate(startSecondsAfterEpoch).getTime() - loggingStartCalendar.getTimeInMillis()) / 1000);
            }
            activationSeconds = nowSeconds;
        }

        Logger.debug(TAG, "activatePodInServer " + settings);
        // The cast assumes the host activity is UserHomeActivity.
        User user = ((UserHomeActivity) getActivity()).getCurrentUser();
        // The session id is derived from the pod's start time, so it depends on the
        // START_LOGGING_TIME read.
        PodInfo podJson = new PodInfo(user, pod.generateSessionId(startSecondsAfterEpoch),
                1, nowSeconds, startDate,
                latitude, longitude, settings.name, null,
                pod.getPodDesignatorNumber(),
                settings.alertAfter,
                settings.loggingInterval,
                pod.address,
                Sensor.toJsonArray(sensors, 1),
                new JSONArray(), PodHomeActivity.buildInfoJson(getActivity(), pod, 0));
        podJson.setCalibrationDate(DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()));
        podJson.setActivationTime(activationSeconds);
        task.sync(podJson);

    }

    /**
     * Writes the picked date into loggingStartCalendar, which showDelayDialog created, then opens
     * the time picker once.
     */
    private class LoggingDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day change here. Hour and minute keep the values the calendar
            // already had.
            loggingStartCalendar.set(year, monthOfYear, dayOfMonth);
            Logger.debug(TAG, "onDateSet mCustomLoggingCal=" + loggingStartCalendar.getTime());
            // prevent onDateSet() from being called twice
            if (!dateHandled.getAndSet(true)) {
                customLoggingTime = loggingStartCalendar.getTimeInMillis();
                showDateOrTimePicker(view.getContext(), 1);
            }
        }
    }


    /**
     * Used after settings were stored for button-press activation. On the handler's thread it
     * disconnects and reports success, and OK returns to the form.
     */
    private void notifyConfigured() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getPodComponent().disconnect();
                DialogHelper.showMessage(getActivity(), getString(R.string.Pod_configured_successfully),
                        getString(R.string.Success), false, new FormEntryClickListener());
            }
        });
    }








    /**
     * A resId of 0 hides the banner. resColor is a colour resource id.
     */
    private void showBanner(int resId, int resColor) {
        if (resId > 0) {
            bannerText.setVisibility(View.VISIBLE);
            bannerText.setText(resId);
            bannerText.setBackgroundColor(getResources().getColor(resColor));
        } else {
            bannerText.setVisibility(View.GONE);
        }
    }

    /**
     * opens the date picker (section 0) or the time picker (section 1) for the logging start
     */
    private void showDateOrTimePicker(Context context, int section) {
        switch (section) {
            case 0:
                dateHandled.set(false);
                DatePickerDialog picker = new DatePickerDialog(context, dateSetListener,
                        loggingStartCalendar.get(Calendar.YEAR),
                        loggingStartCalendar.get(Calendar.MONTH),
                        loggingStartCalendar.get(Calendar.DATE));
                picker.show();
                break;
            case 1:
                // The false argument selects a 12-hour clock.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener,
                        loggingStartCalendar.get(Calendar.HOUR_OF_DAY),
                        loggingStartCalendar.get(Calendar.MINUTE), false);
                timePickerDialog.show();
                break;
        }
    }

    /**
     * Every form row routes to onClick, which opens the picker for that row.
     */
    private void bindClickListeners(View rootView) {
        rootView.findViewById(R.id.pod_name_ll).setOnClickListener(this);
        rootView.findViewById(R.id.logging_interval_ll).setOnClickListener(this);
        rootView.findViewById(R.id.logging_delay_ll).setOnClickListener(this);
        rootView.findViewById(R.id.alert_after_ll).setOnClickListener(this);
        rootView.findViewById(R.id.min_temp_ll).setOnClickListener(this);
        rootView.findViewById(R.id.max_temp_ll).setOnClickListener(this);
        rootView.findViewById(R.id.min_humid_ll).setOnClickListener(this);
        rootView.findViewById(R.id.max_humid_ll).setOnClickListener(this);
    }

    /**
     * Re-enables the header's right button before every step, so a disable by updateWarnings does
     * not carry over.
     */
    private void setStep(Step next) {
        homeControls.rightTv.setEnabled(true);
        switch (next) {
            case FormEntry:
                showFormEntry();
                break;
            case SelectPod:
                showSelectPod();
                break;
            case Confirm:
                showConfirm();
                break;
            default:
        }
    }

    /**
     * The flag is inverted: true disables every input and hides the name info icon, which makes
     * the confirm step read-only. false makes the entry step editable.
     */
    private void setFormEnabled(boolean isEnabled) {
        podNameLabel.setEnabled(!isEnabled);
        podNameEdit.setEnabled(!isEnabled);
        loggingIntervalText.setEnabled(!isEnabled);
        adaptiveLoggingSwitch.setEnabled(!isEnabled);
        loggingDelayText.setEnabled(!isEnabled);
        buttonPressedSwitch.setEnabled(!isEnabled);
        alertAfterText.setEnabled(!isEnabled);
        minTempText.setEnabled(!isEnabled);
        maxTempText.setEnabled(!isEnabled);
        minRhText.setEnabled(!isEnabled);
        maxRhText.setEnabled(!isEnabled);
        loggingDurationText.setEnabled(!isEnabled);
        podNameInfoText.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);


        rootView.findViewById(R.id.pod_name_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.logging_duration_estimate_tv).setEnabled(!isEnabled);
        rootView.findViewById(R.id.logging_interval_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.logging_delay_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.alert_after_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.min_temp_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.max_temp_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.min_humid_ll).setEnabled(!isEnabled);
        rootView.findViewById(R.id.max_humid_ll).setEnabled(!isEnabled);
    }

    /**
     * Also assigns podNameInfoText, which setFormEnabled uses. Both showFormEntry and showConfirm
     * call this method before setFormEnabled.
     */
    private void bindInfoIcons(View rootView) {
        podNameInfoText = (TextView) rootView.findViewById(R.id.pod_name_info_tv);
        TextView adaptiveLoggingInfoTv = (TextView) rootView.findViewById(R.id.adaptive_logging_info_tv);
        TextView buttonPressedInfoTv = (TextView) rootView.findViewById(R.id.button_pressed_icon_tv);
        TextView alertAfterInfoTv = (TextView) rootView.findViewById(R.id.alert_after_icon_tv);
        TextView loggingInfoTv = (TextView) rootView.findViewById(R.id.logging_duration_estimate_info_icon);

        IconFont.applyIconFont(podNameInfoText, adaptiveLoggingInfoTv, buttonPressedInfoTv, alertAfterInfoTv);

        loggingInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.estimated_logging_duration_dialog_info), getString(R.string.estimated_logging_duration_dialog_title));
            }
        });

        podNameInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.This_is_how_you_will_identify), getString(R.string.Pod_Name));
            }
        });

        adaptiveLoggingInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.If_active_logs_are_recorded), getString(R.string.High_Resolution_Logging));
            }
        });

        buttonPressedInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Enable_to_store_these_settings), getString(R.string.Button_Press));
            }
        });

        alertAfterInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Raise_an_alert_if_the), getString(R.string.Raise_Alert_After));
            }
        });
    }

    /**
     * Blue labels mark the editable entry step and black labels the read-only confirm step.
     */
    private void tintLabels(int colorId) {
        ((TextView) getActivity().findViewById(R.id.pod_name_text_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.logging_interval_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.adaptive_logging_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.logging_delay_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.button_pressed_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.alert_after_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.min_temp_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.max_temp_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.min_rh_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
        ((TextView) getActivity().findViewById(R.id.max_rh_txt_tv)).setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    /**
     * Runs the checks in order and shows a message for the first one that fails. Returns true only
     * if all pass, and then hides the keyboard.
     */
    private boolean validateForm() {
        boolean isValid = false;
        Calendar now = Calendar.getInstance();
        // Emptiness is tested on the raw text and the pattern on the trimmed settings.name. A name
        // of only spaces passes the first check but fails the pattern, because trimming leaves it
        // empty.
        if (podNameEdit.getText().toString().isEmpty()) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Incomplete_pod_dialog_descr),
                    getString(R.string.Incomplete_Pod_dialog_title));
        } else if (!podNamePattern.matcher(settings.name).matches()) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Pod_Name_can_only_have),
                    getString(R.string.Invalid_Pod_Name));
        } else if (settings.loggingInterval < 1) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Logging_interval_should_be), null);

        } else if (!settings.isLimitUnset(true, true) &&
                settings.minTempAllowed / 100f < -200f) {

            // The -200 and 100 bounds are passed through toDisplayTemperature, so the message
            // shows them in the user's unit.
            String template = getString(R.string.s_should_not_be_less_than_s);
            template = String.format(template, getString(R.string.Min_Temp_Allowed),
                    login.toDisplayTemperature(-200f)
                            + login.getTempSymbol(getActivity()));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(true, true) &&
                settings.minTempAllowed / 100f > 100f) {
            String template = getString(R.string.s_should_not_be_greater_than_s);
            template = String.format(template, getString(R.string.Min_Temp_Allowed),
                    login.toDisplayTemperature(100f)
                            + login.getTempSymbol(getActivity()));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isTempLimitUnset() && (settings.minTempAllowed >= settings.maxTempAllowed)) {
            // Min must be strictly below max when both are set. Equal limits are rejected.
            String template = getString(R.string.s_should_not_be_ge_s);
            template = String.format(template, getString(R.string.Min_Temp_Allowed),
                    getString(R.string.Max_Temp_Allowed));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(true, false) &&
                settings.maxTempAllowed / 100f < -200f) {
            String template = getString(R.string.s_should_not_be_less_than_s);
            template = String.format(template, getString(R.string.Max_Temp_Allowed),
                    login.toDisplayTemperature(-200f)
                            + login.getTempSymbol(getActivity()));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(true, false) &&
                settings.maxTempAllowed / 100f > 100f) {
            String template = getString(R.string.s_should_not_be_greater_than_s);
            template = String.format(template, getString(R.string.Max_Temp_Allowed),
                    login.toDisplayTemperature(100f)
                            + login.getTempSymbol(getActivity()));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(false, true) && settings.minHumidAllowed / 100f < 0f) {
            String template = getString(R.string.s_should_not_be_less_than_s);
            template = String.format(template, getString(R.string.Min_RH_Allowed), "0%");
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(false, true) && settings.minHumidAllowed / 100f > 100f) {
            String template = getString(R.string.s_should_not_be_greater_than_s);
            template = String.format(template, getString(R.string.Min_RH_Allowed), "100%");
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isHumidLimitUnset()
                && (settings.minHumidAllowed >= settings.maxHumidAllowed)) {
            String template = getString(R.string.s_should_not_be_ge_s);
            template = String.format(template, getString(R.string.Min_RH_Allowed),
                    getString(R.string.Max_RH_Allowed));
            DialogHelper.showMessage(getActivity(), template, null);

        } else if (!settings.isLimitUnset(false, false) && settings.maxHumidAllowed / 100f > 100f) {
            String template = getString(R.string.s_should_not_be_greater_than_s);
            template = String.format(template, getString(R.string.Max_RH_Allowed), "100%");
            DialogHelper.showMessage(getActivity(), template, null);
        } else {
            // 45 * 24 * 60 = 64800 seconds, because loggingInterval is in seconds. An absolute
            // start is checked only while the interval is within that bound.
            if (loggingStartCalendar != null && settings.loggingInterval <= (45 * 24 * 60)) {
                if (loggingStartCalendar.before(now)) {
                    DialogHelper.showMessage(getActivity(), getString(R.string.Please_select_future_date_time),
                            getString(R.string.Invalid_Logging_Delay));
                    // A start in the past is replaced with now and validation fails, so the user
                    // has to pick again.
                    loggingStartCalendar.setTime(now.getTime());
                } else if (settings.buttonPress) {
                    DialogHelper.showMessage(getActivity(),
                            getString(R.string.Button_Press_activation_is_not),
                            getString(R.string.Invalid_Delay_Settings),
                            false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK clears the absolute start, so the next attempt can proceed with
                            // button press and no delay.
                            settings.loggingDelay = 0;
                            loggingStartCalendar = null;
                            refreshForm();
                        }
                    });
                } else {
                    refreshForm();
                    isValid = true;
                }
            } else if (settings.loggingInterval > (45 * 24 * 60)) {
                // An interval above 64800 seconds fails validation whether or not a start time was
                // chosen.
                DialogHelper.showMessage(getActivity(), getString(R.string.Please_ensure_you_set),
                        getString(R.string.Invalid_Logging_Interval));
            } else {
                isValid = true;
            }
        }
        if (isValid) {
            KeyboardUtil.hideKeyboard(podNameEdit);
        }

        return isValid;
    }

    /**
     * Called only when adaptive logging is off and the interval is positive. For example, 60
     * minutes computes 1666 days, which is capped to 540.
     */
    private int computeLoggingDays() {
        // The estimate is loggingIntervalMinutes * 40000 / 1440,
        // capped at 540: 15 minutes gives 416 days. At the 90-hour maximum (5400 minutes),
        // 216000000 still fits in an int.
        int days = (loggingIntervalMinutes * 40 * 1000) / 60 / 24;
        if (days > (90 * 6)) {
            days = (90 * 6);
        }
        return days;
    }

    private void updateDurationText() {
        // Adaptive logging makes the log rate vary, so no estimate is shown and the field reads
        // "---".
        if (!adaptiveLoggingSwitch.isChecked() && loggingIntervalMinutes > 0) {
            loggingDurationText.setText(String.format(Locale.getDefault(), "%d %s", computeLoggingDays(), getString(R.string.days_str)));
        } else {
            loggingDurationText.setText("---");
        }
    }

    /**
     * Repaints every field from settings and re-attaches both switch listeners. Pickers that
     * change several values call it, and the delay label depends on the current step.
     */
    private void refreshForm() {
        podNameEdit.addTextChangedListener(podNameWatcher);
        // Setting the text fires PodNameWatcher, which trims the name into settings and updates
        // the label.
        podNameEdit.setText(settings.name);
        podNameEdit.setVisibility(View.GONE);
        podNameLabel.setVisibility(View.VISIBLE);
        // A zero or negative interval shows "0 minutes" and sets the minutes used by the estimate
        // to 0, which hides the estimate.
        if (settings.loggingInterval > 0) {
            loggingIntervalText.setText(PodData.formatDurationShort(getContext(), settings.loggingInterval, loggingIntervalUnit));

            loggingIntervalMinutes = settings.loggingInterval / 60;
        } else {
            loggingIntervalMinutes = 0;
            loggingIntervalText.setText(String.format("0 %s", getString(R.string.minutes_str)));
        }
        adaptiveLoggingSwitch.setChecked(settings.adaptiveLogging);
        updateDurationText();
        loggingDelayLabel.setText(R.string.Logging_Delay);
        // Three delay displays: an absolute start (full zoned date on Confirm, short time
        // elsewhere), a relative duration in the last chosen unit, or No Delay.
        if (settings.loggingDelay > 0) {
            if (loggingStartCalendar != null) {
                if (step == Step.Confirm) {
                    loggingDelayLabel.setText(R.string.Starting_At);
                    loggingDelayText.setText(DateUtils.zoneLongDateFormat.format(loggingStartCalendar.getTime()));
                } else {
                    loggingDelayText.setText(DateUtils.minuteFormat.format(loggingStartCalendar.getTime()));
                }
            } else {
                loggingDelayText.setText(PodData.formatDurationShort(getContext(), settings.loggingDelay, delayUnit));
            }
        } else {
            loggingDelayText.setText(R.string.No_Delay);
        }
        buttonPressedSwitch.setChecked(settings.buttonPress);
        // Alert times under one minute are shown as 0 minutes.
        if (settings.alertAfter < 60) {
            alertAfterText.setText("0 " + getString(R.string.minutes_str));
        } else {
            alertAfterText.setText(PodData.formatDurationShort(getContext(), settings.alertAfter, LocalPod.alertAfterUnitSelection));
        }
        // The Short.MAX_VALUE marker shows as "--". Other values are converted from hundredths of
        // a degree to the display unit with one decimal.
        String text = (Short.MAX_VALUE == settings.minTempAllowed ? "--"
                : "" + NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(settings.minTempAllowed / 100f)));
        minTempText.setText(Html.fromHtml(text + " " + login.getTempSymbol(getActivity())));
        text = (Short.MAX_VALUE == settings.maxTempAllowed ? "--"
                : "" + NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(settings.maxTempAllowed / 100f)));
        maxTempText.setText(Html.fromHtml(text + " " + login.getTempSymbol(getActivity())));
        text = (Short.MAX_VALUE == settings.minHumidAllowed ? "--"
                : "" + NearbyPodsAdapter.oneDecimalFormat.format(settings.minHumidAllowed / 100f));
        minRhText.setText(Html.fromHtml(text + " &#37;RH"));
        text = (Short.MAX_VALUE == settings.maxHumidAllowed ? "--"
                : "" + NearbyPodsAdapter.oneDecimalFormat.format(settings.maxHumidAllowed / 100f));
        maxRhText.setText(Html.fromHtml(text + " &#37;RH"));
        // The listeners are attached after setChecked, so setting the switch here does not
        // re-enter them.
        adaptiveLoggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.adaptiveLogging = isChecked;
                updateDurationText();
            }
        });


        buttonPressedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.buttonPress = isChecked;
            }
        });
    }

    /**
     * Keeps settings.name equal to the trimmed edit text, and shows "Required" in grey on the
     * label when the name is empty.
     */
    private class PodNameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            settings.name = podNameEdit.getText().toString().trim();
            String newText = TextUtils.isEmpty(settings.name) ? getString(R.string.Required) : settings.name;
            podNameLabel.setText(newText);
            podNameLabel.setTextColor(TextUtils.isEmpty(settings.name) ? Color.LTGRAY : Color.BLACK);
        }
    }

    /**
     * Option 0 swaps the label for the edit field and opens the keyboard. Option 1 starts the
     * barcode scanner with request code 2021, which onActivityResult handles.
     */
    private void showNameDialog() {
        DialogHelper.showListDialog(getActivity(), R.string.Enter_Pod_Name, new DialogHelper.ItemListener() {
            @Override
            public void onItemSelected(int index, String item) {
                if (index == 0) {
                    podNameLabel.setVisibility(View.GONE);
                    podNameEdit.setVisibility(View.VISIBLE);
                    podNameEdit.requestFocus();
                    // The cursor goes to the end of the existing name.
                    if (podNameEdit.getText().length() > 0) {
                        podNameEdit.setSelection(podNameEdit.getText().length());
                    }
                    KeyboardUtil.toggleKeyboard(getActivity());
                } else if (1 == index) { // scan
                    Intent i = ScannerActivity.newIntent(getActivity());
                    startActivityForResult(i, 2021);
                }
            }

            @Override
            public void onCancel() {
            }

        }, getString(R.string.Custom_Name), getString(R.string.Scan_Barcode));
    }

    /**
     * The same 0 to 90 minutes-or-hours picker as the delay, writing the interval in seconds and
     * updating the duration estimate.
     */
    private void showIntervalPicker() {
        String[] units = new String[]{getString(R.string.Minutes), getString(R.string.Hours)};
        String[] values = new String[91];
        for (int i = 0; i < values.length; ++i) {
            values[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Logging_Interval, 0, values, loggingIntervalIndex, units, loggingIntervalUnit,
                new DialogHelper.TwoSpinnerListener() {
            @Override
            public void onDone(int leftValue, int rightUnits) {
                loggingIntervalIndex = leftValue;
                loggingIntervalUnit = rightUnits;
                int unitsFactor = (rightUnits == 0) ? 60 : 60 * 60;
                // The interval is stored in seconds: 2 hours gives 7200, and loggingIntervalMinutes
                // becomes 120.
                settings.loggingInterval = leftValue * unitsFactor;
                loggingIntervalText.setText(values[leftValue] + " " + units[rightUnits]);
                loggingIntervalMinutes = settings.loggingInterval / 60;
                updateDurationText();
            }

            @Override
            public void onCancel() {
                // Cancel restores the 15-minute default, 900 seconds.
                settings.loggingInterval = 15 * 60;
                refreshForm();
            }

        });
    }

    /**
     * Offers four delays: none, 20 minutes, a custom duration, or a calendar date and time. The
     * first three clear any absolute start.
     */
    private void showDelayDialog() {
        DialogHelper.showListDialog(getActivity(), R.string.Select_Logging_Delay, new DialogHelper.ItemListener() {
            @Override
            public void onItemSelected(int index, String item) {
                if (index == 0) {
                    loggingStartCalendar = null;
                    settings.loggingDelay = 0;
                    refreshForm();
                } else if (1 == index) { // 20 minutes
                    loggingStartCalendar = null;
                    settings.loggingDelay = 20 * 60;
                    delayUnit = 0;
                    refreshForm();
                } else if (2 == index) { // custom
                    loggingStartCalendar = null;
                    showCustomDelayPicker();
                } else if (3 == index) { // date and time
                    // The start calendar uses TimeZoneProvider's zone. The relative delay is
                    // cleared because the date and time pickers set it later.
                    loggingStartCalendar = Calendar.getInstance(TimeZoneProvider.getZone());
                    settings.loggingDelay = 0;// reset it, we could have other option selected before
                    showDateOrTimePicker(getActivity(), 0);
                }
            }

            @Override
            public void onCancel() {
            }

        }, getString(R.string.No_Delay), getString(R.string.twienty_Minute_Delay),
                getString(R.string.Custom_Delay), getString(R.string.Custom_Date_Time));
    }


    /**
     * Handles the two time reads that requestSettingsRead queues. The first read of an attempt
     * starts writeSettingsInPod, later reads fill in the times, and allValuesRead is recomputed
     * each time before checking for completion.
     */
    @Override
    public void onReadEvent(ReadCommand readCommand) {
        super.onReadEvent(readCommand);
        int fwInt = PodData.getInstance().getFirmwareVersionInt();
        boolean isYellowGen = fwInt >= 140;
        byte[] rawBytes = readCommand.getFormat().getBytes();

        // Only the first four bytes are used. When BufferUtils returns null, the time is taken as
        // 0.
        ByteBuffer buf = BufferUtils.toByteBuffer(rawBytes, 0, 4);

        if (readCommand.matchesCharacteristic(GattUuids.CharacteristicId.START_LOGGING_TIME)) {
            startSecondsAfterEpoch = (null != buf) ? buf.getInt() : 0;
            readCount++;
            // Below firmware 140 there is no ACTIVATION_TIME read, so the start-time read triggers
            // the write instead, but only before settings are written.
            if (!isYellowGen && !settingsWritten) {
                writeSettingsInPod();
            }
        } else if (readCommand.matchesCharacteristic(GattUuids.CharacteristicId.ACTIVATION_TIME)) {
            int activationSeconds = (null != buf) ? buf.getInt() : 0;
            Logger.debug(TAG, "onBleRead activation time: " + activationSeconds
                    + " | initialActivationMillis: " + initialActivationSeconds);
            // The first activation-time read after startSettingsWrite records a baseline and
            // starts the write. A later value that differs becomes activeSecondsAfterEpoch. A
            // later value equal to the baseline only re-checks completion.
            if (initialActivationSeconds == Integer.MIN_VALUE) {
                initialActivationSeconds = activationSeconds;
                writeSettingsInPod();
            } else {
                if (activationSeconds != initialActivationSeconds) {
                    activeSecondsAfterEpoch = activationSeconds;
                } else {
                    checkActivationDone();
                }
            }
        }

        // We need to read both values, then activate the pod in the server
        if (isYellowGen) {
            // Firmware 140 and up needs both times to be positive. Older firmware needs two
            // start-time reads: the first starts the write, and the one checkActivationDone
            // requests one second later completes it.
            allValuesRead = (activeSecondsAfterEpoch > 0) && (startSecondsAfterEpoch > 0);
        } else {
            allValuesRead = (readCount == 2);
        }

        Logger.debug(TAG, "onBleRead characteristic: " + readCommand.getCharacteristic().name()
                + " | uuid=" + readCommand.getUuid() + ", base16=" + HexEncoder.toHexString(rawBytes)
                + ", mAllValuesRead=" + allValuesRead + ", mSettingsWritten=" + settingsWritten
                + ", mStartSecAft1J00=" + startSecondsAfterEpoch
                + ", mActiveSecAft1J00=" + activeSecondsAfterEpoch);

        // Settings written plus all values read is the completion state. cancelTimeouts runs
        // first, then checkActivationDone activates the pod.
        if (allValuesRead && settingsWritten) {
            cancelTimeouts();
            checkActivationDone();
        }

    }

    /**
     * A successful STOP_LOGGING write ends the live branch, and a successful DEFAULT_GRACE_PERIOD
     * write ends the button-press branch only while activateOnButtonPress is set. Any failed write
     * stops the attempt with an error message.
     */
    @Override
    public void onWriteRequest(WriteCommand writeCommand) {
        Logger.debug(TAG, "onCommandExecuted success=" + writeCommand.getSuccess() + ", "
                + writeCommand);

        if (writeCommand.getSuccess()) {
            if (writeCommand.matchesCharacteristic(GattUuids.CharacteristicId.STOP_LOGGING)) {
                settingsWritten = true;
                cancelTimeouts();
                checkActivationDone();
            } else if (writeCommand.matchesCharacteristic(GattUuids.CharacteristicId.DEFAULT_GRACE_PERIOD)) {
                if (activateOnButtonPress) {
                    settingsWritten = true;
                    cancelTimeouts();
                    dismissProgressDialog();
                    notifyConfigured();
                }
            }
        } else {
            // Failures are reported on the UI thread because this callback comes from the BLE
            // layer.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelTimeouts();
                    dismissProgressDialog();
                    DialogHelper.showMessage(getActivity(), getString(R.string.Unable_to_write_settings), null);
                }
            });
        }
    }

    @Override
    protected boolean isAutoConnect() {
        return true;
    }

    /**
     * A dropped link always sends the user back to the form, whatever step was showing.
     */
    @Override
    public void onDisconnected() {
        super.onDisconnected();
        setStep(Step.FormEntry);
    }

    /**
     * Reads the pod's basic settings before moving on.
     */
    @Override
    public void onServicesDiscovered() {
        Logger.info(TAG, "onGattServicesDiscovered dismissing progress dialog");
        dismissProgressDialog();
        // The pod's basic settings are read before moving on. Only a successful read that
        // MidavikApplication.isAllowed accepts reaches the confirm step.
        pod = getCurrentPod();
        readBasicSettings(pod.address, new ReadResultCallback() {
            @Override
            public void onResult(boolean pass, Pod podLatestReading) {
                if (pass) {
                    if (MidavikApplication.isAllowed(getContext())) {
                        setStep(Step.Confirm);
                    } else {
                        // When not allowed, the connection is dropped and the connect progress
                        // stops.
                        resetConnection();
                        connectionDropAllowed = false;
                        connectDialog.reset();
                        dismissProgressDialog();
                    }
                }
            }
        });

        // The superclass runs only after pod has been set and the read has been requested.
        super.onServicesDiscovered();

    }

    /**
     * Stops the sync, queues the time reads and starts the sync again. Zeroing the two times first
     * makes allValuesRead false until fresh values arrive.
     */
    public void requestSettingsRead() {
        allValuesRead = false;
        activeSecondsAfterEpoch = 0;
        startSecondsAfterEpoch = 0;
        getPodComponent().stopSync();
        if (PodData.getInstance().getFirmwareVersionInt() >= 140) {
            // From firmware 140, ACTIVATION_TIME is queued before START_LOGGING_TIME.
            getPodComponent().enqueueCommands(
                    new ReadCommand(pod.address, GattUuids.CharacteristicId.ACTIVATION_TIME, new IntValue()),
                    new ReadCommand(pod.address, GattUuids.CharacteristicId.START_LOGGING_TIME, new IntValue())
            );
        } else {
            getPodComponent().enqueueCommands(
                    new ReadCommand(pod.address, GattUuids.CharacteristicId.START_LOGGING_TIME, new IntValue())
            );
        }
        getPodComponent().startSync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2021 comes from the barcode option in showNameDialog.
        switch (requestCode) {
            case 2021:
                if (resultCode == Activity.RESULT_OK) {
                    data.getStringExtra("SCAN_RESULT_TYPE");
                    String scan = data.getStringExtra("SCAN_RESULT");
                    if (null != scan) {
                        // Control characters become spaces before trimming, and the result is cut
                        // to the 19 characters the name pattern allows.
                        scan = scan.replaceAll("\\p{C}", " ").trim();
                        if (scan.length() > 19) {
                            scan = scan.substring(0, 19);
                        }
                    }
                    // Setting the text fires PodNameWatcher, which stores the scanned name in
                    // settings.
                    podNameEdit.setText(scan);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.ZBar_scan_canceled), Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pod_name_ll:
                showNameDialog();
                break;
            case R.id.min_humid_ll:
                showMinHumidityPicker();
                break;
            case R.id.max_humid_ll:
                showMaxHumidityPicker();
                break;
            case R.id.logging_interval_ll:
                showIntervalPicker();
                break;
            case R.id.logging_delay_ll:
                showDelayDialog();
                break;
            case R.id.alert_after_ll:
                showAlertAfterPicker();
                break;
            case R.id.min_temp_ll:
                showMinTempPicker();
                break;
            case R.id.max_temp_ll:
                showMaxTempPicker();
                break;
        }
    }

    /**
     * The view is inflated without a parent. onViewCreated then binds all the fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.start_pod_fragment, null);
    }

    /**
     * Leaving the screen drops the connection and returns to the form, so a resumed screen never
     * keeps a stale pod.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetConnection();
        setStep(Step.FormEntry);
        homeControls.refreshButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // Scanning continues on resume only while the pod list is showing.
        super.onResume();
        if (step.equals(Step.FormEntry) || step.equals(Step.Confirm)) {
            getPodComponent().stopScan();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Saves the form values so a new LocalPod built in onViewCreated starts from them.
     */
    @Override
    public void onStop() {
        settings.save(getActivity().getApplicationContext());
        super.onStop();
    }

    /**
     * Binds views, builds the login, settings and temperature format, sets up the pod list tap
     * handler, and starts at the form step. setStep must come last because the show methods use
     * the views bound here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getActivity() instanceof UserHomeActivity) {
            homeControls = ((UserHomeActivity) getActivity()).getUserHeader();
        }
        login = new Login(getActivity());
        settings = new LocalPod(view.getContext());
        temperatureFormat = new TemperatureFormat(getActivity());
        // When TemperatureFormat.setFormat returns true for the login's format, the saved limits
        // are reset through resetLimits.
        if (temperatureFormat.setFormat(getActivity(), login.temperatureFormat)) {
            settings.resetLimits(login);
        }
        TextView podNameIcon = (TextView) view.findViewById(R.id.pod_name_ic_tv);
        TextView loggingIntervalIcon = (TextView) view.findViewById(R.id.logging_interval_ic_tv);
        TextView loggingDurationIcon = (TextView) view.findViewById(R.id.logging_duration_estimate_ic_tv);
        TextView loggingDurationInfoIcon = (TextView) view.findViewById(R.id.logging_duration_estimate_info_icon);
        TextView adaptiveLoggingIcon = (TextView) view.findViewById(R.id.adaptive_logging_ic_tv);
        TextView loggingDelayIcon = (TextView) view.findViewById(R.id.logging_delay_ic_tv);
        TextView buttonPressedIcon = (TextView) view.findViewById(R.id.button_pressed_ic_tv);
        TextView alertAfterIcon = (TextView) view.findViewById(R.id.alert_after_ic_tv);
        TextView minTempIcon = (TextView) view.findViewById(R.id.min_temp_ic_tv);
        TextView maxTempIcon = (TextView) view.findViewById(R.id.max_temp_ic_tv);
        TextView minRHIcon = (TextView) view.findViewById(R.id.min_rh_ic_tv);
        TextView maxRHIcon = (TextView) view.findViewById(R.id.max_rh_ic_tv);
        TextView fwRevIcon = (TextView) view.findViewById(R.id.firmware_rev_ic_tv);
        TextView tempCoeffIcon = (TextView) view.findViewById(R.id.temp_coeffi_ic_tv);
        TextView rhCoeffIcon = (TextView) view.findViewById(R.id.rh_coeffi_ic_tv);
        TextView dcIcon = (TextView) view.findViewById(R.id.calib_date_ic_tv);

        scrollView = (ScrollView) view.findViewById(R.id.step_1_sv);
        podNameLabel = (TextView) view.findViewById(R.id.pod_name_tv);
        bannerText = (TextView) view.findViewById(R.id.step1_banner_tv);
        podNameEdit = (EditText) view.findViewById(R.id.pod_name_et);
        loggingIntervalText = (TextView) view.findViewById(R.id.logging_interval_tv);
        loggingDelayLabel = (TextView) view.findViewById(R.id.logging_delay_txt_tv);
        loggingDelayText = (TextView) view.findViewById(R.id.logging_delay_tv);
        alertAfterText = (TextView) view.findViewById(R.id.alert_after_tv);
        minTempText = (TextView) view.findViewById(R.id.min_temp_tv);
        maxTempText = (TextView) view.findViewById(R.id.max_temp_tv);
        minRhText = (TextView) view.findViewById(R.id.min_rh_tv);
        maxRhText = (TextView) view.findViewById(R.id.max_rh_tv);
        loggingDurationText = (TextView) view.findViewById(R.id.logging_duration_estimate_tv);
        adaptiveLoggingSwitch = (Switch) view.findViewById(R.id.adaptive_logging_switch);
        buttonPressedSwitch = (Switch) view.findViewById(R.id.button_pressed_switch);
        step2Layout = (RelativeLayout) view.findViewById(R.id.step_2_rl);

        IconFont.applyIconFont(podNameIcon, loggingIntervalIcon,
                loggingDurationInfoIcon, loggingDurationIcon,
                adaptiveLoggingIcon, loggingDelayIcon, buttonPressedIcon,
                alertAfterIcon, minTempIcon, maxTempIcon, minRHIcon, maxRHIcon,
                fwRevIcon, tempCoeffIcon, rhCoeffIcon, dcIcon);

        // The list offers pods for starting. Tapping one either connects to it or explains why it
        // cannot be started.
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Start_Pod);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Pod tapped = podAdapter.getPod(position);
                Logger.info(TAG, "user tapped on pod " + tapped.getTagName()
                        + " with MAC " + tapped.address);
                // Only pods in the INACTIVE state can be started. Any existing connection is
                // reset, and the new connection starts 50 ms later on the list's message queue.
                if (Pod.PodState.INACTIVE == tapped.podState) {
                    connectionDropAllowed = false;
                    resetConnection();
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StartPodFragment.super.connectToPod(tapped);
                        }
                    }, 50);

                } else {
                    DialogHelper.showMessage(getActivity(), getString(R.string.You_may_only_start),
                            getString(R.string.Invalid_Pod));
                }


            }
        });
        setStep(Step.FormEntry);
    }


    /**
     * True after the form step, where back returns to the step before.
     */
    public boolean canStepBack() {
        return step.equals(Step.SelectPod) || step.equals(Step.Confirm);
    }


    /**
     * Back from the pod list returns to the form. Back from Confirm first drops the connection,
     * then returns to the pod list.
     */
    public void onBackPressed() {
        connectionDropAllowed = false;
        if (step.equals(Step.SelectPod)) {
            setStep(Step.FormEntry);
        } else if (step.equals(Step.Confirm)) {
            resetConnection();
            setStep(Step.SelectPod);
        }
    }

    private enum Step {
        FormEntry, SelectPod, Confirm
    }

    /**
     * Called when the cloud sync is deferred. It tells the user the pod is not synced, and OK
     * returns to the form.
     */
    private class SyncFailedCallback implements ApiClient.OfflineListener {
        @Override
        public void onRequestDeferred(int requestId, ApiClient request) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Pod_is_not_synced),
                    getString(R.string.Sync_Unsuccessful), false, new FormEntryClickListener());
        }
    }

    /**
     * Returns to the form step, used after success or sync messages are dismissed.
     */
    private class FormEntryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setStep(Step.FormEntry);
        }
    }
}
