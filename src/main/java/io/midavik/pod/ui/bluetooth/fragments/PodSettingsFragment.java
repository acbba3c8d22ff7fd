/*
 * Shows the connected pod's stored settings and device details from the PodData singleton, with
 * the editable rows enabled or disabled by pod state. onViewCreated takes the header from a
 * PodHomeActivity host and sets its close and buzzer buttons. It binds the rows, applies the icon
 * font and hides the humidity rows for pods whose isDesignatorAOrC is false. Last, it wires the
 * info tips, fills every field and sets which ones are enabled. Thresholds are read in hundredths
 * and shown with one decimal, or as "--" when isOutOfRange rejects them.
 */
package io.midavik.pod.ui.bluetooth.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.toolbar.ProgressHeader;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;

public class PodSettingsFragment extends PodSyncFragment {

    /**
     * The host's header. It stays null when the activity is not a PodHomeActivity, and then no
     * header buttons are set up.
     */
    private ProgressHeader actionBar;
    private TextView podNameInfoText;
    private EditText podNameEdit;
    private TextView loggingIntervalText;
    private TextView alertAfterText;
    private TextView minTempText;
    private TextView maxTempText;
    private TextView minRhText;
    private TextView maxRhText;
    private TextView firmwareRevText;
    private TextView tempCoeffText;
    private TextView rhCoeffText;
    private TextView calibDateText;
    private TextView macAddressText;
    private Switch adaptiveLoggingSwitch;
    private Switch buttonPressedSwitch;
    private LinearLayout calibDateLayout;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PodSettingsFragment() {
    }

    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public void refreshUi() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.pod_settings_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof PodHomeActivity) {
            actionBar = ((PodHomeActivity) getActivity()).getHeader();
        }
        if (actionBar != null) {
            setupButtons();
        }

        TextView podNameIcon = (TextView) view.findViewById(R.id.pod_name_ic_tv);
        TextView loggingIntervalIcon = (TextView) view.findViewById(R.id.logging_interval_ic_tv);
        final TextView adaptiveLoggingIcon = (TextView) view.findViewById(R.id.adaptive_logging_ic_tv);
        TextView loggingDelayIcon = (TextView) view.findViewById(R.id.logging_delay_ic_tv);
        TextView buttonPressedIcon = (TextView) view.findViewById(R.id.button_pressed_ic_tv);
        TextView alertAfterIcon = (TextView) view.findViewById(R.id.alert_after_ic_tv);
        TextView minTempIcon = (TextView) view.findViewById(R.id.min_temp_ic_tv);
        TextView maxTempIcon = (TextView) view.findViewById(R.id.max_temp_ic_tv);
        TextView minRhIcon = (TextView) view.findViewById(R.id.min_rh_ic_tv);
        TextView maxRhIcon = (TextView) view.findViewById(R.id.max_rh_ic_tv);
        TextView firmwareRevIcon = (TextView) view.findViewById(R.id.firmware_rev_ic_tv);
        TextView tempCoeffIcon = (TextView) view.findViewById(R.id.temp_coeffi_ic_tv);
        TextView rhCoeffIcon = (TextView) view.findViewById(R.id.rh_coeffi_ic_tv);
        TextView calibDateIcon = (TextView) view.findViewById(R.id.calib_date_ic_tv);
        TextView macAddressIcon = (TextView) view.findViewById(R.id.mac_address_ic_tv);
        podNameEdit = (EditText) view.findViewById(R.id.pod_name_et);
        loggingIntervalText = (TextView) view.findViewById(R.id.logging_interval_tv);

        alertAfterText = (TextView) view.findViewById(R.id.alert_after_tv);
        minTempText = (TextView) view.findViewById(R.id.min_temp_tv);
        maxTempText = (TextView) view.findViewById(R.id.max_temp_tv);

        minRhText = (TextView) view.findViewById(R.id.min_rh_tv);
        maxRhText = (TextView) view.findViewById(R.id.max_rh_tv);
        macAddressText = (TextView) view.findViewById(R.id.mac_address_tv);
        adaptiveLoggingSwitch = (Switch) view.findViewById(R.id.adaptive_logging_switch);
        buttonPressedSwitch = (Switch) view.findViewById(R.id.button_pressed_switch);

        firmwareRevText = (TextView) view.findViewById(R.id.firmware_rev_tv);
        tempCoeffText = (TextView) view.findViewById(R.id.temp_coeffi_tv);
        rhCoeffText = (TextView) view.findViewById(R.id.rh_coeffi_tv);
        calibDateText = (TextView) view.findViewById(R.id.calib_date_tv);
        calibDateLayout = (LinearLayout) view.findViewById(R.id.calib_date_ll);

        IconFont.applyIconFont(podNameIcon, loggingIntervalIcon, adaptiveLoggingIcon,
                loggingDelayIcon, buttonPressedIcon, alertAfterIcon, minTempIcon,
                maxTempIcon, minRhIcon, maxRhIcon, firmwareRevIcon, tempCoeffIcon,
                rhCoeffIcon, calibDateIcon, macAddressIcon);

        // Pods whose isDesignatorAOrC is false lose both humidity threshold rows and the humidity
        // coefficient row.
        if(!pod.isDesignatorAOrC()) {
            view.findViewById(R.id.min_humid_ll).setVisibility(View.GONE);
            view.findViewById(R.id.max_humid_ll).setVisibility(View.GONE);
            view.findViewById(R.id.rh_coeffi_ll).setVisibility(View.GONE);
        }

        // bindInfoTips assigns podNameInfoText, which setFieldsEnabled uses below, so it must run
        // first. populateFields needs the fields looked up above.
        bindInfoTips(view);

        populateFields();

        // True when the pod is ACTIVE, which setFieldsEnabled turns into disabling the editable
        // fields.
        setFieldsEnabled(Pod.PodState.ACTIVE == pod.podState);
    }

    private void setupButtons() {
        // Only the first two buttons get handlers; the last two icon ids are passed as 0 and their
        // listeners as null.
        actionBar.configure(R.string.fa_close, R.string.fa_bell, R.string.Pod_Settings, 0, 0).setClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSession();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playBuzzer();
                    }
                }, null, null);
    }

    /**
     * Each tip opens a message dialog with a body string and a title. podNameInfoText is kept in a
     * field because setFieldsEnabled also toggles its visibility.
     */
    private void bindInfoTips(View view) {
        podNameInfoText = (TextView) view.findViewById(R.id.pod_name_info_tv);
        TextView adaptiveLoggingInfo = (TextView) view.findViewById(R.id.adaptive_logging_info_tv);
        TextView buttonPressedIcon = (TextView) view.findViewById(R.id.button_pressed_icon_tv);
        TextView alertAfterIcon = (TextView) view.findViewById(R.id.alert_after_icon_tv);

        IconFont.applyIconFont(adaptiveLoggingInfo, buttonPressedIcon, alertAfterIcon);

        podNameInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(),
                        getString(R.string.This_is_how_you_will_identify),
                        getString(R.string.Pod_Name));
            }
        });
        adaptiveLoggingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(),
                        getString(R.string.If_active_logs_are_recorded),
                        getString(R.string.High_Resolution_Logging));
            }
        });
        buttonPressedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(),
                        getString(R.string.Enable_to_store_these_settings),
                        getString(R.string.Button_Press));
            }
        });
        alertAfterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(),
                        getString(R.string.Raise_an_alert_if_the),
                        getString(R.string.Raise_Alert_After));
            }
        });
    }

    /**
     * The flag works inverted. True disables the name, interval, both switches, alert delay and
     * all four threshold fields, and hides the name tip; INVISIBLE keeps its space. False enables
     * them all and shows the tip.
     */
    private void setFieldsEnabled(boolean enabled) {
        podNameEdit.setEnabled(!enabled);
        loggingIntervalText.setEnabled(!enabled);
        adaptiveLoggingSwitch.setEnabled(!enabled);
        buttonPressedSwitch.setEnabled(!enabled);
        alertAfterText.setEnabled(!enabled);
        minTempText.setEnabled(!enabled);
        maxTempText.setEnabled(!enabled);
        minRhText.setEnabled(!enabled);
        maxRhText.setEnabled(!enabled);
        podNameInfoText.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    private void populateFields() {
        // Only the MAC address comes from the pod object; every other value is read from the
        // PodData singleton.
        macAddressText.setText(pod.address);
        podNameEdit.setText(PodData.getInstance().getDeviceName());
        loggingIntervalText.setText(PodData.formatDuration(PodData.getInstance().getLoggingInterval(), true));

        adaptiveLoggingSwitch.setChecked(PodData.getInstance().hasInvalidTriggers(pod));
        buttonPressedSwitch.setChecked(PodData.getInstance().isButtonPressActive());

        // The alert delay uses the same formatDuration as the logging interval, but with its
        // second flag false.
        alertAfterText.setText(PodData.formatDuration(PodData.getInstance().getGracePeriod(), false));

        // The flag true marks a temperature threshold for isOutOfRange. A raw 250 becomes 2.5
        // after the division by 100, then goes through toDisplayTemperature and is shown with one
        // decimal and the unit symbol.
        String minTemp = isOutOfRange(PodData.getInstance().getMinimumTempThreshold(), true) ?
                "--" : NearbyPodsAdapter.oneDecimalFormat.format(podSettings.toDisplayTemperature(PodData.getInstance().getMinimumTempThreshold() / 100f));
        minTempText.setText(Html.fromHtml(minTemp + " " + podSettings.getTempSymbol(getActivity())));

        String maxTemp = isOutOfRange(PodData.getInstance().getMaximumTempThreshold(), true) ?
                "--" : NearbyPodsAdapter.oneDecimalFormat.format(podSettings.toDisplayTemperature(PodData.getInstance().getMaximumTempThreshold() / 100f));
        maxTempText.setText(Html.fromHtml(maxTemp + " " + podSettings.getTempSymbol(getActivity())));

        // Humidity thresholds use the flag false and get no unit conversion, so a raw 4550 shows
        // as "45.5 %".
        String minRh = isOutOfRange(PodData.getInstance().getMinimumHumidThreshold(), false) ?
                "--" : NearbyPodsAdapter.oneDecimalFormat.format((PodData.getInstance().getMinimumHumidThreshold() / 100f));
        minRhText.setText(Html.fromHtml(minRh + " %"));

        String maxRh = isOutOfRange(PodData.getInstance().getMaximumHumidThreshold(), false) ?
                "--" : NearbyPodsAdapter.oneDecimalFormat.format((PodData.getInstance().getMaximumHumidThreshold() / 100f));
        maxRhText.setText(Html.fromHtml(maxRh + " %"));

        firmwareRevText.setText(PodData.getInstance().getFirmwareVersion());
        tempCoeffText.setText(PodData.getInstance().getTemperatureCoefficient());
        rhCoeffText.setText(PodData.getInstance().getHumidityCoefficient());

        // Round-trips the calibration seconds through a Date and back with getTime() / 1000, so
        // the comparison below is in epoch seconds.
        long podCalibDate = DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()).getTime() / 1000;

        // A calibration date earlier than the reference epoch hides the whole calibration row
        // instead of showing a date.
        if( podCalibDate >= DateUtils.getReferenceEpochSeconds()) {
            calibDateText.setText(DateUtils.formatDateOnly(PodData.getInstance().getCalibrationDate()));
        } else {
            calibDateLayout.setVisibility(View.GONE);
        }
    }
}
