/*
 * Shows a logger's start settings, held in a LocalPod, and in editable mode lets the user change
 * them through dialogs. onCreate reads the editable flag and, in read-only mode, the pod from the
 * host activity; onCreateView then calls initViews, which creates the settings and draws them
 * through refreshSettingsUi. Each dialog callback writes a value in seconds or hundredths into
 * settings and redraws the affected text. The logging delay is either a plain duration or an
 * absolute start time: a date picker leads to a time picker, and the chosen time is turned into
 * seconds of delay. validate checks the settings and reports only the first failure, onResume
 * shows warning banners in read-only mode, and onStop saves the settings.
 */
package io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.model.LocalPod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.TemperatureFormat;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.connect.StartPodFragment;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.KeyboardUtil;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.TimeZoneProvider;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.ui.ScannerActivity;

public class StartPodConfigureFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the simple name of StartPodFragment rather than this class, so the debug lines in
     * CustomDateListener carry that tag.
     */
    protected static final String logTag = StartPodFragment.class.getSimpleName();
    private Context context;
    private View rootView;

    /**
     * Supplies the chosen temperature format and converts between stored and displayed
     * temperatures. It also supplies the unit symbol and the index used when a temperature limit
     * is cancelled.
     */
    private Login converter;
    private TemperatureFormat temperatureFormat;
    private HeaderBar headerController; //header

    private TextView bannerText;

    // config edit and text views
    private TextView podNameInfoText;
    private TextView podNameText;
    private ScrollView scrollView;
    private EditText podNameEdit;
    private TextView loggingIntervalText;
    private TextView loggingDelayLabel;
    private TextView loggingDelayText;
    private TextView alertAfterText;
    private TextView minTempText;
    private TextView maxTempText;
    private TextView minRhText;
    private TextView maxRhText;
    private TextView durationText;
    private Switch adaptiveLoggingSwitch;
    private Switch buttonPressedSwitch;

    /**
     * Created in initViews. Every dialog callback and switch listener writes into it,
     * refreshSettingsUi reads it, and onStop saves it.
     */
    public LocalPod settings;
    /**
     * Assigned only in read-only mode, from StartPodConfirmActivity. showWarnings dereferences it,
     * which is why that method runs only when editable is false.
     */
    private Pod pod;
    /**
     * Accepts 1 to 19 characters, each an ASCII letter, digit, whitespace, underscore or hyphen.
     * The 19-character cut applied to scanned barcodes in onActivityResult matches this upper
     * bound.
     */
    private Pattern namePattern = Pattern.compile("^[a-zA-Z0-9\\s_-]{1,19}$");
    /**
     * Cleared each time the date picker is opened and set by CustomDateListener, so the time
     * picker opens only once for each date selection.
     */
    private AtomicBoolean dateSetPending = new AtomicBoolean(false);
    /**
     * Milliseconds of the date picked in the date dialog. The time listener rebuilds
     * customLoggingCal from this value if the calendar was cleared in between.
     */
    private long customDateMillis = 0;
    /**
     * A single watcher instance, attached to podNameEdit in refreshSettingsUi.
     */
    private TextWatcher nameWatcher = new PodNameWatcher();
    /**
     * Spinner entries are the strings "0" to "90", so index 15 opens the interval dialog on 15.
     * Unit index 0 is minutes and 1 is hours.
     */
    private int loggingIntervalIndex = 15; // initial values for when the dialogs first open
    private int loggingUnitIndex = 0;
    private int delayValueIndex = 0;
    private int delayUnitIndex = 0;
    /**
     * When non-null, the delay is an absolute start time, and refreshSettingsUi and validate
     * branch on it. When null, settings.loggingDelay is read as a plain duration in seconds.
     */
    public Calendar customLoggingCal = null;
    /**
     * Read from the "isFragmentEditable" argument in onCreate. It decides whether rows are
     * clickable, which colours are used and whether warnings are shown.
     */
    private boolean editable = false;

    /**
     * The logging interval in whole minutes, kept in step with settings.loggingInterval; it drives
     * the duration estimate.
     */
    private int loggingMinutes = 0;

    private DatePickerDialog.OnDateSetListener dateSetListener = new CustomDateListener();

    /**
     * Applies the picked hour and minute to the date already in customLoggingCal, or rebuilds the
     * calendar from customDateMillis if it is null. A future time becomes a delay in seconds; for
     * example, 90 minutes ahead gives 5,400,000 ms / 1000 = 5400.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int hour, int min) {
            // The current time is taken before the calendar is adjusted, so the comparison below
            // and the delay arithmetic use the same instant.
            Calendar nowCal = Calendar.getInstance();
            if (customLoggingCal == null) {
                customLoggingCal = Calendar.getInstance();
                customLoggingCal.setTimeInMillis(customDateMillis);
            }
            customLoggingCal.set(Calendar.HOUR_OF_DAY, hour);
            customLoggingCal.set(Calendar.MINUTE, min);
            // Seconds are zeroed, so picking the current minute usually lands just before now and
            // is handled as a past time.
            customLoggingCal.set(Calendar.SECOND, 0);

            // A past time clears the start time and sets no delay, rather than storing a negative
            // delay.
            if (customLoggingCal.before(nowCal)) { // selected time has passed
                customLoggingCal = null; // reset date
                settings.loggingDelay = 0;
                refreshSettingsUi();
            } else {
                // The float division is truncated by the int cast, dropping any fraction of a
                // second.
                settings.loggingDelay = (int) ((customLoggingCal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000f);
                refreshSettingsUi();
            }
        }
    };

    /**
     * Colours the label column: initViews passes blue in editable mode and black in read-only
     * mode.
     */
    private void setTextColors(int color) {
        ((TextView) rootView.findViewById(R.id.pod_name_text_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.logging_interval_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.adaptive_logging_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.logging_delay_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.button_pressed_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.alert_after_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.min_temp_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.max_temp_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.min_rh_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
        ((TextView) rootView.findViewById(R.id.max_rh_txt_tv)).setTextColor(ContextCompat.getColor(context, color));
    }

    /**
     * Opens the date picker for 0 and the time picker for 1; any other value does nothing. Both
     * are seeded from customLoggingCal, so it must be non-null. showDelayDialog sets it before
     * asking for the date, and the date listener runs before the time picker is opened.
     */
    private void showPicker(Context context, int picker) {
        switch (picker) {
            case 0: // date picker
                // Reset so the next onDateSet is allowed to open the time picker.
                dateSetPending.set(false);
                DatePickerDialog dateDialog = new DatePickerDialog(context, dateSetListener, customLoggingCal.get(Calendar.YEAR),
                        customLoggingCal.get(Calendar.MONTH), customLoggingCal.get(Calendar.DAY_OF_MONTH));
                dateDialog.show();
                break;
            case 1: // time picker
                TimePickerDialog timeDialog = new TimePickerDialog(context, timeSetListener,
                        customLoggingCal.get(Calendar.HOUR_OF_DAY), customLoggingCal.get(Calendar.MINUTE), false);
                timeDialog.show();
                break;
        }
    }

    /**
     * The argument is inverted: true disables every value, row and switch, and false enables them.
     * initViews passes false in editable mode and true in read-only mode. The name info icon is
     * made invisible when fields are disabled.
     */
    private void setFieldsEnabled(boolean enable) {
        podNameText.setEnabled(!enable);
        podNameEdit.setEnabled(!enable);
        loggingIntervalText.setEnabled(!enable);
        adaptiveLoggingSwitch.setEnabled(!enable);
        loggingDelayText.setEnabled(!enable);
        buttonPressedSwitch.setEnabled(!enable);
        alertAfterText.setEnabled(!enable);
        minTempText.setEnabled(!enable);
        maxTempText.setEnabled(!enable);
        minRhText.setEnabled(!enable);
        maxRhText.setEnabled(!enable);
        durationText.setEnabled(!enable);

        podNameInfoText.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);

        rootView.findViewById(R.id.pod_name_ll).setEnabled(!enable);
        rootView.findViewById(R.id.logging_duration_estimate_tv).setEnabled(!enable);
        rootView.findViewById(R.id.logging_interval_ll).setEnabled(!enable);
        rootView.findViewById(R.id.logging_delay_ll).setEnabled(!enable);
        rootView.findViewById(R.id.alert_after_ll).setEnabled(!enable);
        rootView.findViewById(R.id.min_temp_ll).setEnabled(!enable);
        rootView.findViewById(R.id.max_temp_ll).setEnabled(!enable);
        rootView.findViewById(R.id.min_humid_ll).setEnabled(!enable);
        rootView.findViewById(R.id.max_humid_ll).setEnabled(!enable);
    }

    /**
     * Needs rootView to be inflated already, because every lookup goes through it. It creates
     * converter and settings, binds the views, applies the icon font, wires the info icons, draws
     * the settings, and then applies the editable or read-only look.
     */
    private void initViews() {
        context = getActivity();
        converter = new Login(context);
        settings = new LocalPod(context);

        temperatureFormat = new TemperatureFormat(context);
        // When setFormat returns true, the stored limits are reset through resetLimits before they
        // are first drawn.
        if (temperatureFormat.setFormat(context, converter.temperatureFormat)) {
            settings.resetLimits(converter);
        }
        // The header bar lives in the activity layout, so it is looked up on the activity rather
        // than on rootView.
        headerController = new HeaderBar(getActivity().findViewById(R.id.header_rl));

        TextView podNameIconTv = (TextView) rootView.findViewById(R.id.pod_name_ic_tv);
        TextView loggingIntervalIconTv = (TextView) rootView.findViewById(R.id.logging_interval_ic_tv);
        TextView loggingDurationEstimateIconTv = (TextView) rootView.findViewById(R.id.logging_duration_estimate_ic_tv);
        TextView loggingDurationEstimateInfoIcon = (TextView) rootView.findViewById(R.id.logging_duration_estimate_info_icon);
        TextView adaptiveLoggingIconTv = (TextView) rootView.findViewById(R.id.adaptive_logging_ic_tv);
        TextView loggingDelayIconTv = (TextView) rootView.findViewById(R.id.logging_delay_ic_tv);
        TextView buttonPressedIconTv = (TextView) rootView.findViewById(R.id.button_pressed_ic_tv);
        TextView alertAfterIconTv = (TextView) rootView.findViewById(R.id.alert_after_ic_tv);
        TextView minTempIconTv = (TextView) rootView.findViewById(R.id.min_temp_ic_tv);
        TextView maxTempIconTv = (TextView) rootView.findViewById(R.id.max_temp_ic_tv);
        TextView minRhIconTv = (TextView) rootView.findViewById(R.id.min_rh_ic_tv);
        TextView maxRhIconTv = (TextView) rootView.findViewById(R.id.max_rh_ic_tv);
        TextView firmwareRevIconTv = (TextView) rootView.findViewById(R.id.firmware_rev_ic_tv);
        TextView tempCoeffiIconTv = (TextView) rootView.findViewById(R.id.temp_coeffi_ic_tv);
        TextView rhCoeffiIconTv = (TextView) rootView.findViewById(R.id.rh_coeffi_ic_tv);
        TextView calibDateIconTv = (TextView) rootView.findViewById(R.id.calib_date_ic_tv);
        scrollView = (ScrollView) rootView.findViewById(R.id.step_1_sv);

        podNameText = (TextView) rootView.findViewById(R.id.pod_name_tv);
        bannerText = (TextView) rootView.findViewById(R.id.step1_banner_tv);
        podNameEdit = (EditText) rootView.findViewById(R.id.pod_name_et);
        loggingIntervalText = (TextView) rootView.findViewById(R.id.logging_interval_tv);
        loggingDelayLabel = (TextView) rootView.findViewById(R.id.logging_delay_txt_tv);
        loggingDelayText = (TextView) rootView.findViewById(R.id.logging_delay_tv);
        alertAfterText = (TextView) rootView.findViewById(R.id.alert_after_tv);
        minTempText = (TextView) rootView.findViewById(R.id.min_temp_tv);
        maxTempText = (TextView) rootView.findViewById(R.id.max_temp_tv);
        minRhText = (TextView) rootView.findViewById(R.id.min_rh_tv);
        maxRhText = (TextView) rootView.findViewById(R.id.max_rh_tv);
        durationText = (TextView) rootView.findViewById(R.id.logging_duration_estimate_tv);
        adaptiveLoggingSwitch = (Switch) rootView.findViewById(R.id.adaptive_logging_switch);
        buttonPressedSwitch = (Switch) rootView.findViewById(R.id.button_pressed_switch);


        IconFont.applyIconFont(podNameIconTv, loggingIntervalIconTv, loggingDurationEstimateInfoIcon, loggingDurationEstimateIconTv, adaptiveLoggingIconTv,
                loggingDelayIconTv, buttonPressedIconTv, alertAfterIconTv, minTempIconTv, maxTempIconTv, minRhIconTv, maxRhIconTv,
                firmwareRevIconTv, tempCoeffiIconTv, rhCoeffiIconTv, calibDateIconTv);

        scrollView.setVisibility(View.VISIBLE);

        // Must run before setFieldsEnabled, because it assigns podNameInfoText, which
        // setFieldsEnabled changes.
        setInfoClickListeners();
        refreshSettingsUi();

        // Row click listeners are attached only in editable mode, so in read-only mode tapping a
        // row opens no dialog. showBanner(0, 0) hides the banner.
        if (editable) {
            setTextColors(R.color.blue);
            setOnClickListeners();
            showBanner(0, 0);
            setFieldsEnabled(false);
        } else {
            setTextColors(R.color.black);
            setFieldsEnabled(true);
        }
    }

    /**
     * All eight row containers are routed to onClick, which maps each view id to its dialog.
     */
    private void setOnClickListeners() {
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
     * The info icons are wired in both modes, since they only explain settings and do not change
     * them. This is also where the podNameInfoText field gets assigned.
     */
    private void setInfoClickListeners() {
        podNameInfoText = (TextView) rootView.findViewById(R.id.pod_name_info_tv);
        TextView adaptiveLoggingInfoTv = (TextView) rootView.findViewById(R.id.adaptive_logging_info_tv);
        TextView buttonPressedIconTv = (TextView) rootView.findViewById(R.id.button_pressed_icon_tv);
        TextView alertAfterIconTv = (TextView) rootView.findViewById(R.id.alert_after_icon_tv);
        TextView loggingDurationEstimateInfoIcon = (TextView) rootView.findViewById(R.id.logging_duration_estimate_info_icon); // pod duration info icon

        IconFont.applyIconFont(podNameInfoText, adaptiveLoggingInfoTv, buttonPressedIconTv, alertAfterIconTv);
        // setup onclick handlers
        // pod duration estimate info
        loggingDurationEstimateInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.estimated_logging_duration_dialog_info),
                        getString(R.string.estimated_logging_duration_dialog_title));
            }
        });
        // pod name info
        podNameInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.This_is_how_you_will_identify), getString(R.string.Pod_Name));
            }
        });
        // adaptive logging info
        adaptiveLoggingInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.If_active_logs_are_recorded), getString(R.string.High_Resolution_Logging));
            }
        });
        buttonPressedIconTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Enable_to_store_these_settings), getString(R.string.Button_Press));
            }
        });
        alertAfterIconTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Raise_an_alert_if_the), getString(R.string.Raise_Alert_After));
            }
        });
    }

    /**
     * Multiplies the interval in minutes by 40000 and converts minutes to days with integer
     * division, capping the result at 540. For example, 15 minutes gives 600,000 minutes, which is
     * 416 days; 60 minutes gives 1666 days, capped to 540. The largest interval, 90 hours, is 5400
     * minutes, and the product of 216,000,000 still fits in an int.
     */
    private int estimateDays() {
        int minutes = loggingMinutes * 40000;
        int days = minutes / 60 / 24;

        // max of 540 days
        if (days > 540) {
            days = 540;
        }
        return days;
    }

    private void updateDurationText() {
        // With adaptive logging on, or with no interval, no estimate is shown.
        if (adaptiveLoggingSwitch.isChecked() || loggingMinutes <= 0) {
            durationText.setText("---");
        } else {
            String days = String.format(Locale.getDefault(), "%d %s", estimateDays(), getString(R.string.days_str));
            durationText.setText(days);
        }

    }

    /**
     * Redraws every field from settings and is called after most dialog results. The watcher is
     * attached before setText so that setting the name also fills podNameText through
     * PodNameWatcher.
     */
    private void refreshSettingsUi() {
        podNameEdit.addTextChangedListener(nameWatcher);
        podNameEdit.setText(settings.name);

        // pod name
        podNameEdit.setVisibility(View.GONE);
        podNameText.setVisibility(View.VISIBLE);

        // logging interval
        if (settings.loggingInterval > 0) {
            loggingIntervalText.setText(PodData.formatDurationShort(context, settings.loggingInterval, loggingUnitIndex));
            loggingMinutes = (settings.loggingInterval / 60);
        } else {
            loggingMinutes = 0;
            loggingIntervalText.setText(String.format("0 %s", getString(R.string.minutes_str)));
        }

        // adaptive logging
        adaptiveLoggingSwitch.setChecked(settings.adaptiveLogging);
        updateDurationText();

        // logging delay
        loggingDelayLabel.setText(R.string.Logging_Delay); // set label in case we are coming from a time-based delay (starting at)

        // There are three cases: an absolute start time, a plain duration, or no delay. Read-only
        // mode shows an absolute start with the "Starting At" label and a zoned long date;
        // editable mode shows only minuteFormat and keeps the "Logging Delay" label.
        if (settings.loggingDelay > 0) {
            if (customLoggingCal != null) {
                if (!editable) {
                    loggingDelayLabel.setText(R.string.Starting_At);
                    loggingDelayText.setText(DateUtils.zoneLongDateFormat.format(customLoggingCal.getTime()));
                } else {
                    loggingDelayText.setText(DateUtils.minuteFormat.format(customLoggingCal.getTime()));
                }
            } else {
                loggingDelayText.setText(PodData.formatDurationShort(context, settings.loggingDelay, delayUnitIndex));
            }
        } else {
            loggingDelayText.setText(R.string.No_Delay);
        }

        // button press and alert after
        buttonPressedSwitch.setChecked(settings.buttonPress);

        // alertAfter is in seconds, and anything under 60 is shown as zero minutes.
        if (settings.alertAfter < 60) {
            alertAfterText.setText("0 " + getString(R.string.minutes_str));
        } else {
            // The unit shown comes from the static LocalPod.alertAfterUnitSelection, which
            // showAlertAfterDialog writes.
            alertAfterText.setText(PodData.formatDurationShort(context, settings.alertAfter, LocalPod.alertAfterUnitSelection));
        }

        String minTempStr, maxTempStr, minRhStr, maxRhStr;
        // Short.MAX_VALUE marks a limit as unset and is shown as "--". Other values are
        // hundredths; for example, 2550 becomes 25.5 before conversion to the display unit.
        if (Short.MAX_VALUE == settings.minTempAllowed) {
            minTempStr = "--";
        } else {
            minTempStr = NearbyPodsAdapter.oneDecimalFormat.format(converter.toDisplayTemperature(settings.minTempAllowed / 100f));
        }
        minTempText.setText(Html.fromHtml(minTempStr + " " + converter.getTempSymbol(context)));

        if (Short.MAX_VALUE == settings.maxTempAllowed) {
            maxTempStr = "--";
        } else {
            maxTempStr = NearbyPodsAdapter.oneDecimalFormat.format(converter.toDisplayTemperature(settings.maxTempAllowed / 100f));
        }
        maxTempText.setText(Html.fromHtml(maxTempStr + " " + converter.getTempSymbol(context)));

        if (Short.MAX_VALUE == settings.minHumidAllowed) {
            minRhStr = "--";
        } else {
            // Humidity needs no unit conversion: 4550 hundredths is shown as 45.5 %RH.
            minRhStr = NearbyPodsAdapter.oneDecimalFormat.format(settings.minHumidAllowed / 100f);
        }
        // "&#37;" is the HTML entity for a percent sign, which is needed because the text passes
        // through Html.fromHtml.
        minRhText.setText(Html.fromHtml(minRhStr + " " + "&#37;RH"));

        if (Short.MAX_VALUE == settings.maxHumidAllowed) {
            maxRhStr = "--";
        } else {
            maxRhStr = NearbyPodsAdapter.oneDecimalFormat.format(settings.maxHumidAllowed / 100f);
        }
        maxRhText.setText(Html.fromHtml(maxRhStr + " " + "&#37;RH"));

        // The switch listeners write straight into settings. adaptiveLogging also refreshes the
        // estimate, because updateDurationText blanks it while adaptive logging is on.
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
     * Option 0 swaps the label for the edit field, puts the cursor at the end of any existing name
     * and toggles the keyboard. Option 1 starts a barcode scan with request code 2021, which
     * onActivityResult matches.
     */
    private void showPodNameDialog() {
        DialogHelper.showListDialog(getActivity(), R.string.Enter_Pod_Name, new DialogHelper.ItemListener() {
            @Override
            public void onItemSelected(int which, String text) {

                if (0 == which) {
                    podNameText.setVisibility(View.GONE);
                    podNameEdit.setVisibility(View.VISIBLE);
                    podNameEdit.requestFocus();
                    if (podNameEdit.getText().length() > 0) {
                        podNameEdit.setSelection(podNameEdit.getText().length());
                    }
                    KeyboardUtil.toggleKeyboard(getActivity());
                } else if (1 == which) {
                    Intent launchBarcodeActivity = ScannerActivity.newIntent(getActivity());
                    startActivityForResult(launchBarcodeActivity, 2021);
                }

            }

            @Override
            public void onCancel() {

            }
        }, getString(R.string.Custom_Name), getString(R.string.Scan_Barcode));
    }

    /**
     * Offers 0 to 90 in minutes or hours and stores the interval as seconds. For example, index 2
     * with hours gives 7200 seconds and loggingMinutes 120. The chosen indexes are kept so the
     * dialog reopens on the same choice.
     */
    private void showLoggingIntervalDialog() {
        final String[] units = {getString(R.string.Minutes), getString(R.string.Hours)};
        final String[] content = new String[91];
        for (int i = 0; i < content.length; i++) {
            content[i] = Integer.toString(i);
        }
        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Logging_Interval, 0, content, loggingIntervalIndex,
                units, loggingUnitIndex, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {

                        // we save the selected indexes so our dialog can show the same selection when reshown
                        loggingIntervalIndex = contentSelection;
                        loggingUnitIndex = unitSelection;

                        int multFactor = (unitSelection == 0) ? 60 : 3600; // mult factor = seconds value of minutes/hours
                        settings.loggingInterval = multFactor * contentSelection;

                        // The text is built from the spinner labels here, instead of through
                        // PodData.formatDurationShort as in refreshSettingsUi.
                        loggingIntervalText.setText(content[contentSelection] + " " + units[unitSelection]);
                        loggingMinutes = settings.loggingInterval / 60;
                        updateDurationText();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling sets the interval back to 900 seconds but leaves
                        // loggingIntervalIndex and loggingUnitIndex unchanged.
                        settings.loggingInterval = 15 * 60; // 15 mins default
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * The four options, in order, are: no delay, a 20-minute delay, a custom duration, and an
     * absolute date and time.
     */
    private void showDelayDialog() {
        DialogHelper.showListDialog(getActivity(), R.string.Select_Logging_Delay, new DialogHelper.ItemListener() {
            @Override
            public void onItemSelected(int which, String text) {
                if (0 == which) {
                    // no delay
                    customLoggingCal = null;
                    settings.loggingDelay = 0;
                    refreshSettingsUi();
                } else if (1 == which) {
                    // twenty min delay
                    customLoggingCal = null;
                    // Stored as 1200 seconds. Resetting the unit index makes refreshSettingsUi
                    // format it in minutes.
                    settings.loggingDelay = 20 * 60;
                    delayUnitIndex = 0; // reset selected index to minutes
                    refreshSettingsUi();
                } else if (2 == which) {
                    // custom delay
                    customLoggingCal = null;
                    // The calendar is cleared before the custom duration dialog opens, so its
                    // result is read as a duration.
                    showCustomDelayDialog();
                } else if (3 == which) {
                    //custom or Preset Date and time
                    customLoggingCal = Calendar.getInstance(TimeZoneProvider.getZone());
                    settings.loggingDelay = 0;
                    showPicker(getActivity(), 0);
                }
            }

            @Override
            public void onCancel() {

            }
        }, getString(R.string.No_Delay), getString(R.string.twienty_Minute_Delay), getString(R.string.Custom_Delay),
                getString(R.string.Custom_Date_Time));
    }

    /**
     * Uses the same 0 to 90 minutes-or-hours spinners as the interval dialog and stores the delay
     * in seconds; for example, 3 hours gives 10,800. onDone sets the text directly without calling
     * refreshSettingsUi, and cancelling resets to no delay.
     */
    private void showCustomDelayDialog() {
        final String[] units = {getString(R.string.Minutes), getString(R.string.Hours)};
        final String[] content = new String[91];
        for (int i = 0; i < content.length; i++) {
            content[i] = Integer.toString(i);
        }
        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Custom_Delay, 0, content, delayValueIndex, units, delayUnitIndex,
                new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        customLoggingCal = null;

                        // we save the selected indexes so our dialog can show the same selection when reshown
                        delayValueIndex = contentSelection;
                        delayUnitIndex = unitSelection;

                        int multFactor = (unitSelection == 0) ? 60 : 3600; // mult factor = seconds value of minutes/hours
                        settings.loggingDelay = multFactor * contentSelection;

                        loggingDelayText.setText(content[contentSelection] + " " + units[unitSelection]);
                    }

                    @Override
                    public void onCancel() {
                        // reset to no delay
                        customLoggingCal = null;
                        settings.loggingDelay = 0;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * The alert delay is chosen like the other durations, for example 30 minutes gives 1800
     * seconds. The spinner indexes are kept in static LocalPod fields, so they are shared by every
     * instance of this fragment.
     */
    private void showAlertAfterDialog() {
        final String[] units = {getString(R.string.Minutes), getString(R.string.Hours)};
        final String[] content = new String[91];
        for (int i = 0; i < content.length; i++) {
            content[i] = Integer.toString(i);
        }
        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Alert_After, 0, content, LocalPod.alertAfterValueSelection,
                units, LocalPod.alertAfterUnitSelection, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        LocalPod.alertAfterValueSelection = contentSelection;
                        LocalPod.alertAfterUnitSelection = unitSelection;

                        int multFactor = (unitSelection == 0) ? 60 : 3600; // mult factor = seconds value of minutes/hours
                        settings.alertAfter = multFactor * contentSelection;

                        alertAfterText.setText(content[contentSelection] + " " + units[unitSelection]);
                    }

                    @Override
                    public void onCancel() {
                        // reset to no alert delay
                        LocalPod.alertAfterValueSelection = 0;
                        LocalPod.alertAfterUnitSelection = 0;
                        settings.alertAfter = 0;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * The whole part comes from buildTempOptions and the tenths digit from 0 to 9. The result is
     * converted from the display unit to the stored unit, then kept in hundredths and truncated.
     */
    private void showMinTempDialog() {
        final String[] units = new String[10];
        for (int i = 0; i < units.length; i++) {
            units[i] = Integer.toString(i);
        }
        String[] content = buildTempOptions();

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Min_Temp_Allowed, R.string.Dot, content, LocalPod.minTempSelection,
                units, LocalPod.minTempDecimalSelection, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        // use spinners to track selection
                        LocalPod.minTempSelection = contentSelection;
                        LocalPod.minTempDecimalSelection = unitSelection;
                        int tenths, whole;
                        tenths = Integer.parseInt(units[unitSelection]);
                        whole = Integer.parseInt(content[contentSelection]);
                        // tenths digit takes the sign of the whole part, value in hundredths of a degree
                        int hundredths = ((whole < 0 ? -1 : 1) * tenths + whole * 10) * 10;
                        hundredths = (int) (converter.fromDisplayTemperature(hundredths / 100f) * 100f);
                        settings.minTempAllowed = hundredths;
                        refreshSettingsUi();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling clears the limit to the Short.MAX_VALUE sentinel and moves
                        // the spinner to the index returned by converter.getMaxTempLimit().
                        LocalPod.minTempSelection = converter.getMaxTempLimit();
                        LocalPod.minTempDecimalSelection = 0;
                        settings.minTempAllowed = Short.MAX_VALUE;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * Works like showMinTempDialog, but writes maxTempAllowed and the LocalPod max-temperature
     * spinner indexes.
     */
    private void showMaxTempDialog() {
        final String[] units = new String[10];
        for (int i = 0; i < units.length; i++) {
            units[i] = Integer.toString(i);
        }
        final String[] content = buildTempOptions();

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Max_Temp_Allowed, R.string.Dot, content, LocalPod.maxTempSelection,
                units, LocalPod.maxTempDecimalSelection, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        // use spinners to track selection
                        LocalPod.maxTempSelection = contentSelection;
                        LocalPod.maxTempDecimalSelection = unitSelection;
                        int tenths, whole;
                        tenths = Integer.parseInt(units[unitSelection]);
                        whole = Integer.parseInt(content[contentSelection]);
                        // tenths digit takes the sign of the whole part, value in hundredths of a degree
                        int hundredths = ((whole < 0 ? -1 : 1) * tenths + whole * 10) * 10;
                        hundredths = (int) (converter.fromDisplayTemperature(hundredths / 100f) * 100f);
                        settings.maxTempAllowed = hundredths;
                        refreshSettingsUi();
                    }

                    @Override
                    public void onCancel() {
                        LocalPod.maxTempSelection = converter.getMaxTempLimit();
                        LocalPod.maxTempDecimalSelection = 0;
                        settings.maxTempAllowed = Short.MAX_VALUE;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * Builds the whole-degree choices for the current format. Fahrenheit has 541 entries, 32 + i -
     * 360, running from -328 at index 0 to 212 at index 540. Otherwise there are 301 entries from
     * -200 to 100.
     */
    private String[] buildTempOptions() {
        String[] content;

        if ("F".equalsIgnoreCase(converter.temperatureFormat)) {
            // -328 through 212
            content = new String[541];
            for (int i = 0; i < content.length; i++) {
                content[i] = Integer.toString(32 + i - 360);
            }
        } else {
            // assume its Celsius
            // 200 below zero through 100 above zero, zero at index 200
            content = new String[301];
            for (int i = 0; i < content.length; i++) {
                content[i] = Integer.toString(i - 200);
            }
        }
        return content;
    }

    /**
     * Whole percentages 0 to 100 plus a tenths digit, stored in hundredths. For example, 45 and 5
     * gives 10*(5+450) = 4550. Picking 100 and 9 gives 10090, which validate rejects as over 100.
     * Cancelling clears the limit to the sentinel and moves the spinner back to 50.
     */
    private void showMinRhDialog() {
        final String[] units = new String[10];
        for (int i = 0; i < units.length; i++) {
            units[i] = Integer.toString(i);
        }
        final String[] content = new String[101];
        for (int i = 0; i < content.length; i++) {
            content[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Min_RH_Allowed, R.string.Dot, content, LocalPod.minHumidSelection,
                units, LocalPod.minHumidDecimalSelection, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        // use spinners to track selection
                        LocalPod.minHumidSelection = contentSelection;
                        LocalPod.minHumidDecimalSelection = unitSelection;
                        int tenths, whole;
                        tenths = Integer.parseInt(units[unitSelection]);
                        whole = Integer.parseInt(content[contentSelection]);
                        int hundredths = 10 * (tenths + (10 * whole));
                        settings.minHumidAllowed = hundredths;
                        refreshSettingsUi();
                    }

                    @Override
                    public void onCancel() {
                        // spinner back to 50%RH, limit cleared
                        LocalPod.minHumidSelection = 50;
                        LocalPod.minHumidDecimalSelection = 0;
                        settings.minHumidAllowed = Short.MAX_VALUE;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * Works like showMinRhDialog, but writes maxHumidAllowed and the LocalPod max-humidity spinner
     * indexes.
     */
    private void showMaxRhDialog() {
        final String[] units = new String[10];
        for (int i = 0; i < units.length; i++) {
            units[i] = Integer.toString(i);
        }
        final String[] content = new String[101];
        for (int i = 0; i < content.length; i++) {
            content[i] = Integer.toString(i);
        }

        DialogHelper.showTwoSpinnerDialog(getActivity(), R.string.Max_RH_Allowed, R.string.Dot, content, LocalPod.maxHumidSelection,
                units, LocalPod.maxHumidDecimalSelection, new DialogHelper.TwoSpinnerListener() {
                    @Override
                    public void onDone(int contentSelection, int unitSelection) {
                        // use spinners to track selection
                        LocalPod.maxHumidSelection = contentSelection;
                        LocalPod.maxHumidDecimalSelection = unitSelection;
                        int tenths, whole;
                        tenths = Integer.parseInt(units[unitSelection]);
                        whole = Integer.parseInt(content[contentSelection]);
                        int hundredths = 10 * (tenths + (10 * whole));
                        settings.maxHumidAllowed = hundredths;
                        refreshSettingsUi();
                    }

                    @Override
                    public void onCancel() {
                        // spinner back to 50%RH, limit cleared
                        LocalPod.maxHumidSelection = 50;
                        LocalPod.maxHumidDecimalSelection = 0;
                        settings.maxHumidAllowed = Short.MAX_VALUE;
                        refreshSettingsUi();
                    }
                });
    }

    /**
     * Each showBanner call replaces the previous text and colour, so when several conditions hold,
     * the last one checked is the one shown; an active pod overrides every other warning. The
     * header's right button is enabled first and disabled only for a button-press start on
     * firmware 140 or lower.
     */
    private void showWarnings() {
        if (settings != null) {
            headerController.setRightEnabled(true);
            if (settings.buttonPress) {
                if (PodData.getInstance().getFirmwareVersionInt() <= 140) {
                    showBanner(R.string.This_Pod_does_not_support, R.color.red);
                    headerController.setRightEnabled(false);
                } else {
                    showBanner(R.string.Your_settings_will_be_stored, R.color.lt_blue);
                }
            } else {
                showBanner(R.string.Please_verify_that_your, R.color.lt_blue);
            }
            // Either humidity limit being set counts, because unset limits hold Short.MAX_VALUE.
            if ((settings.minHumidAllowed != Short.MAX_VALUE || settings.maxHumidAllowed != Short.MAX_VALUE) && !pod.isDesignatorAOrC()) {
                showBanner(R.string.Humidity_settings_will_not, R.color.orange);
            }
            // Limits are in hundredths, so this catches a limit above 60.00 and up to 100.00 on
            // designators below 5. The upper bound keeps the 32767 sentinel out.
            if (pod.getPodDesignatorNumber() < 5 && ((settings.minTempAllowed > 6000 && settings.minTempAllowed <= 10000) || (settings.maxTempAllowed > 6000 && settings.maxTempAllowed <= 10000))) {
                showBanner(R.string.Temp_threshold_too_high_for_hardware, R.color.orange);
            }
            // The low-side check covers limits below -20.00 down to -200.00, on the same
            // designators.
            if (pod.getPodDesignatorNumber() < 5 && ((settings.minTempAllowed < -2000 && settings.minTempAllowed >= -20000) || (settings.maxTempAllowed < -2000 && settings.maxTempAllowed >= -20000))) {
                showBanner(R.string.Temp_threshold_too_low_for_hardware, R.color.orange);
            }
            if (pod.isActive()) {
                showBanner(R.string.One90_start_warning, R.color.blood_red);
            }
        }
    }

    /**
     * A message id of 0 or less hides the banner; otherwise both the text and the background
     * colour are applied.
     */
    public void showBanner(int msgId, int bgId) {
        if (msgId > 0) {
            bannerText.setVisibility(View.VISIBLE);
            bannerText.setText(msgId);
            bannerText.setBackgroundColor(getResources().getColor(bgId));
        } else {
            bannerText.setVisibility(View.GONE);
        }
    }

    /**
     * The checks form one else-if chain, so only the first failing rule shows a message; true is
     * returned only if none fails, and then the keyboard is hidden. Emptiness is checked on the
     * raw edit text, while the pattern is matched against settings.name, which the watcher trims.
     */
    public boolean validate() {
        Calendar nowCal = Calendar.getInstance();
        boolean result = true;

        if (podNameEdit.getText().toString().isEmpty()) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Incomplete_pod_dialog_descr), getString(R.string.Incomplete_Pod_dialog_title));
            result = false;
        } else if (!namePattern.matcher(settings.name).matches()) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Pod_Name_can_only_have)
                    , getString(R.string.Invalid_Pod_Name));
            result = false;
        } else if (settings.loggingInterval < 1) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Logging_interval_should_be), null);
            result = false;
        } else if (!settings.isLimitUnset(true, true) && (settings.minTempAllowed / 100f) < -200) {
            String message = String.format(getString(R.string.s_should_not_be_less_than_s), getString(R.string.Min_Temp_Allowed),
                    ((converter.toDisplayTemperature(-200f)) + converter.getTempSymbol(context)));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isLimitUnset(true, true) && (settings.minTempAllowed / 100f) > 100f) {
            String message = String.format(getString(R.string.s_should_not_be_greater_than_s),
                    getString(R.string.Min_Temp_Allowed), (converter.toDisplayTemperature(100f)) + converter.getTempSymbol(context));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isTempLimitUnset() && (settings.minTempAllowed >= settings.maxTempAllowed)) {
            String message = String.format(getString(R.string.s_should_not_be_ge_s),
                    getString(R.string.Min_Temp_Allowed), getString(R.string.Max_Temp_Allowed));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isLimitUnset(true, false) && (settings.maxTempAllowed / 100f) < -200) {
            String message = String.format(getString(R.string.s_should_not_be_less_than_s),
                    getString(R.string.Max_Temp_Allowed), (converter.toDisplayTemperature(-200f)) + converter.getTempSymbol(context));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isLimitUnset(true, false) && (settings.maxTempAllowed / 100f) > 100) {
            String message = String.format(getString(R.string.s_should_not_be_greater_than_s),
                    getString(R.string.Max_Temp_Allowed), converter.toDisplayTemperature(100f) + converter.getTempSymbol(context));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        }
        // Min and Max Humidity Values
        else if (!settings.isLimitUnset(false, true) && (settings.minHumidAllowed / 100f) < 0) {
            String message = String.format(getString(R.string.s_should_not_be_less_than_s), getString(R.string.Min_RH_Allowed), "0%");
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isLimitUnset(false, true) && (settings.minHumidAllowed / 100f) > 100f) {
            String message = String.format(getString(R.string.s_should_not_be_greater_than_s), getString(R.string.Min_RH_Allowed), "100%");
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isHumidLimitUnset() && (settings.minHumidAllowed >= settings.maxHumidAllowed)) {
            String message = String.format(getString(R.string.s_should_not_be_ge_s), getString(R.string.Min_RH_Allowed), getString(R.string.Max_RH_Allowed));
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (!settings.isLimitUnset(false, false) && (settings.maxHumidAllowed / 100f) > 100) {
            String message = String.format(getString(R.string.s_should_not_be_greater_than_s), getString(R.string.Max_RH_Allowed), "100%");
            DialogHelper.showMessage(getActivity(), message, null);
            result = false;
        } else if (customLoggingCal != null && settings.loggingInterval <= (60 * 60 * 18)) {
            if (customLoggingCal.before(nowCal)) {
                DialogHelper.showMessage(getActivity(), getString(R.string.Please_select_future_date_time), getString(R.string.Invalid_Logging_Delay));
                result = false;
                customLoggingCal.setTime(nowCal.getTime());
            } else if (settings.buttonPress) {
                DialogHelper.showMessage(getActivity(), getString(R.string.Button_Press_activation_is_not), getString(R.string.Invalid_Delay_Settings), false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                settings.loggingDelay = 0;
                                customLoggingCal = null;
                                refreshSettingsUi();
                            }
                        });
                result = false;
            } else {
                // A future start time passes, and the redraw recomputes the delay text from the
                // calendar.
                refreshSettingsUi();
            }
        } else if (settings.loggingInterval > (60 * 60 * 18)) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Please_ensure_you_set), getString(R.string.Invalid_Logging_Interval));
            result = false;
        }

        if (result) {
            KeyboardUtil.hideKeyboard(podNameEdit);
        }
        return result;
    }

    /**
     * Handles the barcode scan started from showPodNameDialog. Control characters become spaces,
     * the result is trimmed and cut to 19 characters to fit namePattern, and setText then updates
     * settings.name through the watcher.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        switch (requestCode) {
            case 2021: // barcode scan
                if (resultCode == Activity.RESULT_OK) {
                    dataIntent.getStringExtra("SCAN_RESULT_TYPE");
                    String barcodeValue = dataIntent.getStringExtra("SCAN_RESULT");
                    // A missing scan result skips the filtering, and null is passed to setText.
                    if (barcodeValue != null) {
                        String filtered = barcodeValue.replaceAll("\\p{C}", " ");
                        filtered = filtered.trim();
                        if (filtered.length() > 19) {
                            filtered = filtered.substring(0, 19);
                        }
                        barcodeValue = filtered;
                    }
                    podNameEdit.setText(barcodeValue);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.ZBar_scan_canceled), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reached only in editable mode, since setOnClickListeners is called only then; each row id
     * opens its dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pod_name_ll:
                showPodNameDialog();
                break;
            case R.id.min_humid_ll:
                showMinRhDialog();
                break;
            case R.id.max_humid_ll:
                showMaxRhDialog();
                break;
            case R.id.logging_interval_ll:
                showLoggingIntervalDialog();
                break;
            case R.id.logging_delay_ll:
                showDelayDialog();
                break;
            case R.id.alert_after_ll:
                showAlertAfterDialog();
                break;
            case R.id.min_temp_ll:
                showMinTempDialog();
                break;
            case R.id.max_temp_ll:
                showMaxTempDialog();
                break;
        }
    }

    /**
     * Requires an arguments bundle containing "isFragmentEditable". In read-only mode the host
     * activity must be a StartPodConfirmActivity, or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        editable = getArguments().getBoolean("isFragmentEditable");
        if (!editable) {
            pod = ((StartPodConfirmActivity) getActivity()).pod;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        rootView = inflater.inflate(R.layout.start_pod_configure_fragment, null);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Warnings depend on pod, which is set only in read-only mode.
        if (!editable) {
            showWarnings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves on every stop, so any value changed through the dialogs is persisted even if
        // validate was never called.
        settings.save(this.getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the picked date on customLoggingCal, keeping its time of day. The pending flag makes
     * sure the time picker opens, and customDateMillis is captured, only on the first onDateSet
     * after the date dialog is shown.
     */
    private class CustomDateListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            customLoggingCal.set(year, month, day);
            Logger.debug(logTag, "onDateSet mCustomLoggingCal=" + customLoggingCal.getTime());

            // only open the time picker once per date selection
            if (!dateSetPending.getAndSet(true)) {
                customDateMillis = customLoggingCal.getTimeInMillis();
                showPicker(view.getContext(), 1);
            }
        }
    }

    /**
     * Keeps settings.name equal to the trimmed edit text. When the name is empty, the label shows
     * the "Required" text in light grey; otherwise it shows the name in black.
     */
    private class PodNameWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable edt) {
            settings.name = podNameEdit.getText().toString().trim();
            String str = TextUtils.isEmpty(settings.name) ? getString(R.string.Required) : settings.name;
            podNameText.setText(str);
            podNameText.setTextColor(TextUtils.isEmpty(settings.name) ? 0xFFCCCCCC : 0xFF000000);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
