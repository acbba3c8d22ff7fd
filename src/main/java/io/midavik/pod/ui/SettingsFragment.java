/*
 * Shows the stored account settings and lets the user change alert switches, temperature unit,
 * time zone and the auto-sync toggle and interval. Listeners write each edit into a Login working
 * copy, and onSettingChanged decides whether anything differs from the baselines. Account fields
 * are compared by Login hash against savedSettingsHash, and auto-sync is compared against two
 * snapshot fields. Saving goes through the header Save button or the unsaved-changes dialog.
 * Auto-sync values go straight to SharedPreferences, while account settings go through
 * CloudFetchTask and are stored locally and re-baselined only when its callback reports success.
 */
package io.midavik.pod.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudFetchTask;
import io.midavik.pod.network.tasks.TimeZoneFetchTask;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.User;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.TimeZoneCache;
import io.midavik.pod.util.TimeZoneProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseMidavikFragment {

    private static final String logTag = SettingsFragment.class.getSimpleName();
    private EditText usernameField;
    private EditText emailField;
    private EditText mobileField;
    private Spinner unitSpinner;
    /**
     * Null until a cached list is loaded. When it comes from the cache, index 0 holds the System
     * Default label and the zone ids follow.
     */
    private ArrayList<String> timezones;
    private Spinner timezoneSpinner;
    private Switch autoSyncSwitch;
    private boolean loaded = false;
    private Spinner autoSyncIntervalSpinner;
    /**
     * Baseline auto-sync values, as last loaded or saved; isAutoSyncChanged compares the live
     * views against these fields, not against the preferences.
     */
    private boolean savedAutoSyncToggle;
    private int savedAutoSyncInterval;
    private Switch emailSwitch;
    private Switch smsSwitch;
    private HeaderBar actionBarController;
    /**
     * Working copy that the listeners edit; it is replaced by a fresh read from storage when the
     * user discards changes.
     */
    private Login settings;
    /**
     * Login hash at the last load or save. While it is null, isSettingsChanged reports no change,
     * which keeps view rebinding from counting as an edit.
     */
    private Integer savedSettingsHash;
    /**
     * Created once and reused; setupSettingsSaver replaces its callback each time it runs.
     */
    private CloudFetchTask settingsSaver;

    /**
     * Matches the current provider zone id without regard to case. If no entry matches it falls
     * back to 0, which is the System Default entry when the list came from the cache.
     */
    private int findTimezoneIndex(List<String> zones) {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).equalsIgnoreCase(TimeZoneProvider.getZoneId())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Fills every view from settings. The username, email and mobile fields are disabled, so they
     * only display values.
     */
    private void bindSettingsToViews() {
        usernameField.setText(Login.nullToEmpty(settings.username));
        usernameField.setEnabled(false);

        emailField.setText(Login.nullToEmpty(settings.email));
        emailField.setEnabled(false);

        mobileField.setText(Login.nullToEmpty(settings.mobileNumber));
        mobileField.setEnabled(false);

        if ("BrandAlpha".equalsIgnoreCase("BrandBeta")) {

        }

        emailSwitch.setChecked(settings.alertToEmail);
        updatePhoneDependentViews();

        // "F" in any case selects position 1, and any other value selects position 0 (Celsius),
        // mirroring the unit listener's mapping.
        unitSpinner.setSelection(settings.temperatureFormat.equalsIgnoreCase("F")
                ? 1
                : 0);

        // May trigger a network fetch of the zone list the first time the list is needed.
        List idList = getTimezoneList();
        ArrayAdapter tzAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_custom_row_layout, idList);
        tzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezoneSpinner.setAdapter(tzAdapter);
        // Selected at once, so the layout that follows reports no selection of its own.
        timezoneSpinner.setSelection(findTimezoneIndex(idList), false);
    }

    /**
     * Stores the spinner position, not a time span, and moves the baseline so the new value no
     * longer counts as a change.
     */
    private void saveAutoSyncInterval(int selectedInterval) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        e.putInt("autoSyncIntervalKey", selectedInterval).apply();
        savedAutoSyncInterval = selectedInterval;
    }

    /**
     * Called by every listener. The two parameters are only logged or ignored; the result comes
     * from hasAnyChanges, which is re-evaluated for the Save button, the click blocker's
     * visibility and its listener. While changes exist, a tap on the blocker opens the
     * unsaved-changes dialog; with none, the blocker is hidden and its listener is cleared.
     */
    private void onSettingChanged(String s, boolean b) {
        Log.d("TEST","SET SETTING CHANGED, " + s);
        View cb = ((UserHomeActivity) getActivity()).getClickBlocker();
        actionBarController.setRightButtonVisible(hasAnyChanges());
        cb.setVisibility(hasAnyChanges() ? View.VISIBLE : View.GONE);
        cb.setOnClickListener(hasAnyChanges() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first listener below discards pending edits, and the second saves them the
                // same way the header Save button does.
                DialogHelper.buildTwoButtonDialog(v.getContext(),
                        R.string.Ok,
                        R.string.Save_Now,
                        getString(R.string.Unsaved_Changes),
                        getString(R.string.If_you_leave_this_screen),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Restores the stored auto-sync values. The switch listener fires
                                // again if the state flips, so onSettingChanged re-evaluates.
                                if (isAutoSyncChanged()) {
                                    autoSyncSwitch.setChecked(getSavedAutoSyncToggle());
                                    autoSyncIntervalSpinner.setSelection(getSavedAutoSyncInterval());
                                }

                                if (isSettingsChanged()) {
                                    // The baseline is nulled while the reloaded settings are
                                    // rebound, so listeners fired by the rebinding read as
                                    // unchanged. The hash of the reloaded copy then becomes the
                                    // new baseline.
                                    settings = new Login(getActivity());
                                    savedSettingsHash = null;
                                    bindSettingsToViews();
                                    savedSettingsHash = settings.getLoginHash();
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Auto-sync is written locally first; account settings are sent
                                // only if they changed and the phone number passes validation.
                                boolean autoSyncChanged = isAutoSyncChanged();
                                if (autoSyncChanged) {
                                    saveAutoSyncToggle(autoSyncSwitch.isChecked());
                                    saveAutoSyncInterval(autoSyncIntervalSpinner.getSelectedItemPosition());
                                }

                                if (isSettingsChanged()) {
                                    Log.d("TEST", "HAVE LIVE SETTINGS BEEN CHANGED");
                                    if (validatePhoneNumber()) {
                                        settingsSaver.saveSettings(settings);
                                    }
                                } else {
                                    if (autoSyncChanged) {
                                        DialogHelper.showMessage(getActivity(), getString(R.string.Settings_Saved), "");
                                        setSaveVisible(false);
                                    }
                                }
                            }
                        }
                );
            }
        } : null);
    }

    /**
     * Hides or shows the Save button and the click blocker together, so they stay in step after a
     * save.
     */
    private void setSaveVisible(boolean b) {
        actionBarController.setRightButtonVisible(b);
        ((UserHomeActivity) getActivity()).getClickBlocker().setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the stored auto-sync values and snapshots them as the baseline for isAutoSyncChanged;
     * each save moves the baseline.
     */
    private void loadAutoSyncSettings() {
        autoSyncSwitch.setChecked(getSavedAutoSyncToggle());

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_custom_row_layout, AppConfig.intervalLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoSyncIntervalSpinner.setAdapter(adapter);
        autoSyncIntervalSpinner.setSelection(getSavedAutoSyncInterval());

        savedAutoSyncInterval = getSavedAutoSyncInterval();
        savedAutoSyncToggle = getSavedAutoSyncToggle();
        updateIntervalEnabled(autoSyncSwitch.isChecked());
    }

    /**
     * Looks up the interval title in the activity's view tree rather than the fragment's view, and
     * greys it out together with the spinner.
     */
    private void updateIntervalEnabled(boolean b) {
        autoSyncIntervalSpinner.setEnabled(b);

        // tint the interval title to match the enabled state
        int blue = ContextCompat.getColor(getActivity(), R.color.blue);
        int grey = ContextCompat.getColor(getActivity(), R.color.grey);
        ((TextView) getActivity().findViewById(R.id.auto_sync_interval_title)).setTextColor(b ? blue : grey);
    }

    /**
     * The SMS switch is enabled, and set from settings, only when the number matches
     * Patterns.PHONE; otherwise it is disabled and keeps its current checked state. This runs only
     * during binding.
     */
    private void updatePhoneDependentViews() {
        if (settings.mobileNumber == null || !Patterns.PHONE.matcher(settings.mobileNumber).matches()) {
            smsSwitch.setEnabled(false);
        } else {
            smsSwitch.setEnabled(true);
            smsSwitch.setChecked(settings.alertToMobile);
        }
    }

    /**
     * Writes the toggle asynchronously with apply() and moves the in-memory baseline at once.
     */
    private void saveAutoSyncToggle(boolean b) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        e.putBoolean("autoSyncToggleKey", b).apply();
        savedAutoSyncToggle = b;
    }

    /**
     * Reads the cache once and keeps the result in the field. If the cache is still empty after
     * the fetch, the device's full zone id list is returned uncached and without a System Default
     * entry at index 0.
     */
    private List<String> getTimezoneList() {
        if (timezones == null) {
            if (!loadTimezoneCache()) {
                // No cached list: fetch it, then read the cache again.
                new TimeZoneFetchTask(getContext(), false).fetch();
                if (!loadTimezoneCache()) {
                    return Arrays.asList(TimeZone.getAvailableIDs());
                }
            }
        }

        return timezones;
    }

    /**
     * Expects a JSON object whose "data" array holds zone id strings. TimeZone.getTimeZone maps
     * unknown ids to GMT, so those ids and GMT itself are dropped. For example, "America/Chicago"
     * is kept, but an unrecognised id is skipped. On a JSON error the partial list built so far is
     * kept and true is still returned.
     */
    private boolean loadTimezoneCache() {
        String rawTimezones = TimeZoneCache.getSavedTimezones(getContext());
        if (!TextUtils.isEmpty(rawTimezones)) {
            timezones = new ArrayList<>();
            timezones.add(getString(R.string.System_Default));
            try {
                JSONObject data = new JSONObject(rawTimezones);
                JSONArray jsonTimezones = data.getJSONArray("data");
                TimeZone gmt = TimeZone.getTimeZone("GMT");

                for (int i = 0; i <jsonTimezones.length(); i++) {
                    String id = (String)jsonTimezones.get(i);
                    if (!TimeZone.getTimeZone(id).getID().equals(gmt.getID())) {
                        timezones.add(id);
                    }
                }
            } catch (JSONException e) {
                Log.e(logTag,e.getMessage());
            }

            return true;
        }

        return false;
    }

    /**
     * Each listener copies its new value into settings, then calls onSettingChanged to refresh the
     * Save state.
     */
    private void attachListeners() {
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed text is stored, so surrounding spaces alone don't change the hash.
                settings.mobileNumber = mobileField.getText().toString().trim();
                onSettingChanged("mPhoneEt", true);
            }
        });

        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.alertToEmail = b;
                onSettingChanged("mEmailSwitch", true);
            }
        });

        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.alertToMobile = b;
                onSettingChanged("mSmsSwitch", true);
            }
        });

        autoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The toggle isn't part of settings; its change is detected by isAutoSyncChanged.
                onSettingChanged("syncToggle", true);
                updateIntervalEnabled(b);
            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections are ignored while the spinner is disabled. Position 0 maps to "C" and
                // any other position to "F".
                if (unitSpinner.isEnabled()) {
                    if (i == 0) {
                        settings.temperatureFormat = "C";
                    } else {
                        settings.temperatureFormat = "F";
                    }
                    onSettingChanged("mUnitSpinner", true);
                }
             }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (timezoneSpinner.isEnabled()) {
                    // The zone shown at this position (the list may have been refetched since).
                    String id = (String) adapterView.getItemAtPosition(i);
                    // Position 0 is the System Default entry: it stores the literal string "null"
                    // with offset "0". Other ids have spaces replaced by underscores, and the
                    // (int) cast drops any fraction of the offset, so an offset of -5 is stored as
                    // "-5".
                    if (i > 0) {
                        settings.timeZone = id.replaceAll(" ", "_");
                        int offsetHours = (int)DateUtils.getOffsetHours(id);
                        settings.timeZoneOffset = offsetHours == 0
                            ? "0"
                                : Integer.toString(offsetHours);
                    } else {
                        settings.timeZone = "null";
                        settings.timeZoneOffset = "0";
                    }
                    onSettingChanged("mTimezoneSpinner", true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        autoSyncIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only triggers the change check; the selected position is read again at save
                // time.
                onSettingChanged("syncInterval", true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * A non-empty number must be 10 or 11 characters long. For example, "5551234567" (10) passes,
     * while "555123456" (9) shows the invalid-number dialog and blocks the upload.
     */
    private boolean validatePhoneNumber() {
        boolean valid = true;

        // An account without a mobile number passes, as on the Settings tab of the bottom bar.
        if (!TextUtils.isEmpty(settings.mobileNumber)
                && (settings.mobileNumber.length() < 10 || settings.mobileNumber.length() > 11)) {
            DialogHelper.showMessage(getActivity(), getString(R.string.Invalid_phone_number), "");
            valid = false;
        }
        return valid;
    }

    /**
     * On success the settings are stored locally, the hash baseline moves, Save is hidden and the
     * zone provider is updated. On failure only a toast appears, so the edits stay pending and
     * Save stays visible.
     */
    private void setupSettingsSaver() {
        if (settingsSaver == null) {
            settingsSaver = new CloudFetchTask(getActivity());
        }

        settingsSaver.setCallback(new ApiResponse.Callback() {
            @Override
            public void onResult(boolean success, Object returnData, int error) {
                if (success) {
                    DialogHelper.showMessage(getActivity(), getString(R.string.Settings_Saved), "");
                    settings.save(getActivity());
                    savedSettingsHash = settings.getLoginHash();
                    setSaveVisible(false);
                    TimeZoneProvider.setZone(settings.timeZone, settings.timeZoneOffset);
                } else {
                    Toast.makeText(getActivity(), R.string.Something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean hasAnyChanges() {
        return isSettingsChanged() || isAutoSyncChanged();
    }

    /**
     * The boxed baseline is unboxed for the comparison; a null baseline short-circuits to false.
     */
    private boolean isSettingsChanged() {
        int hash = settings.getLoginHash();
        return (savedSettingsHash != null && savedSettingsHash != hash);
    }

    private boolean isAutoSyncChanged() {
        return autoSyncSwitch.isChecked() != savedAutoSyncToggle
                || autoSyncIntervalSpinner.getSelectedItemPosition() != savedAutoSyncInterval;
    }

    /**
     * Defaults to off when the key has never been written.
     */
    private boolean getSavedAutoSyncToggle() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("autoSyncToggleKey", false);
    }

    /**
     * Defaults to position 0 when the key has never been written.
     */
    private int getSavedAutoSyncInterval() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("autoSyncIntervalKey", 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_settings_fragment, null);
    }

    @Override
    public void onStop() {
        // Disconnects the Bluetooth controller whenever the fragment stops, through the host
        // activity cast in the base class.
        super.getPodComponent().disconnect();
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The header bar is configured only when the host is UserHomeActivity.
        if (getActivity() instanceof UserHomeActivity) {
            actionBarController = ((UserHomeActivity)getActivity()).getUserHeader();
        }

        if (actionBarController != null) {
            // Auto-sync values are saved first. When only auto-sync changed, the confirmation is
            // shown here at once; with account changes, it comes from the saver callback after
            // upload.
            actionBarController
                    .configure(0, R.string.User_Settings, R.string.Save)
                    .setClickListeners(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean autoSyncChanged = isAutoSyncChanged();
                            if (autoSyncChanged) {
                                saveAutoSyncToggle(autoSyncSwitch.isChecked());
                                saveAutoSyncInterval(autoSyncIntervalSpinner.getSelectedItemPosition());
                            }

                            if (isSettingsChanged()) {
                                if (validatePhoneNumber()) {
                                    settingsSaver.saveSettings(settings);
                                }
                            } else {
                                if (autoSyncChanged) {
                                    DialogHelper.showMessage(getActivity(), getString(R.string.Settings_Saved), "");
                                    setSaveVisible(false);
                                }
                            }

                        }
                    });
            // Save stays hidden until an edit makes hasAnyChanges true.
            actionBarController.setRightButtonVisible(false);
        }

        // Settings must be loaded before the views are bound below.
        settings = new Login(getActivity());

        TextView userIcon = (TextView)v.findViewById(R.id.user_ic_tv);
        TextView emailIcon = (TextView)v.findViewById(R.id.email_ic_tv);
        TextView phoneIcon = (TextView)v.findViewById(R.id.mobile_ic_tv);
        TextView unitsIcon = (TextView)v.findViewById(R.id.unit_ic_tv);
        TextView timeZoneIcon = (TextView)v.findViewById(R.id.timezone_ic_tv);
        TextView alertToEmailIcon = (TextView)v.findViewById(R.id.email1_ic_tv);
        TextView alertToPhoneIcon = (TextView)v.findViewById(R.id.sms_ic_tv);
        TextView autoSyncIcon = (TextView)v.findViewById(R.id.auto_sync_icon);
        TextView autoSyncInfo = (TextView)v.findViewById(R.id.auto_sync_info_icon);

        usernameField = (EditText)v.findViewById(R.id.username_et);
        emailField = (EditText)v.findViewById(R.id.email_et);
        mobileField = (EditText)v.findViewById(R.id.mobile_et);
        unitSpinner = (Spinner)v.findViewById(R.id.unit_spinner);
        timezoneSpinner = (Spinner)v.findViewById(R.id.timezone_spinner);
        emailSwitch = (Switch)v.findViewById(R.id.email_switch);
        smsSwitch = (Switch)v.findViewById(R.id.sms_switch);
        autoSyncIntervalSpinner = (Spinner)v.findViewById(R.id.auto_sync_interval_spinner);
        autoSyncSwitch = (Switch)v.findViewById(R.id.auto_sync_switch);

        // The views must be looked up first. Binding happens before listeners are attached, so
        // filling the fields doesn't run the change handlers.
        bindSettingsToViews();
        loadAutoSyncSettings();

        Button logoutButton = (Button)v.findViewById(R.id.logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears the stored user and login preferences, opens the login screen
                // and finishes this activity.
                User.clear(v.getContext());
                Login.clearPreferences(v.getContext());
                startActivity(LoginActivity.createIntent(v.getContext()));
                getActivity().finish();
            }
        });

        IconFont.applyIconFont( autoSyncIcon,
                                autoSyncInfo,
                                userIcon,
                                emailIcon,
                                phoneIcon,
                                unitsIcon,
                                timeZoneIcon,
                                alertToEmailIcon,
                                alertToPhoneIcon,
                                logoutButton);

        setupSettingsSaver();

        attachListeners();

        // The baseline is taken after binding and listener setup, so the values as shown count as
        // unchanged. Spinner callbacks that arrive after layout compare against this hash.
        savedSettingsHash = settings.getLoginHash();

        // Explains auto-sync in a dialog; it changes no setting.
        v.findViewById(R.id.auto_sync_info_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getContext(), getString(R.string.auto_sync_info_dialog_contents), getString(R.string.auto_sync_switch_str));
            }
        });
    }
}
