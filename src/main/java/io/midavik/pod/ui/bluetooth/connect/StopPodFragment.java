/*
 * Drives the stop flow for a pod: a scan list of nearby pods, a BLE sequence that halts logging
 * and downloads the stored logs, a read-only summary form, a cloud upload, and sharing of the
 * result. Tapping an active pod connects to it. On service discovery a stop-logging write of 1 is
 * queued, and its success triggers a full settings read. That read starts temperature log
 * notifications, and for A or C designator pods humidity ones, which are collected into a byte
 * buffer. When the downloads end, stop logging is written again with 0 and the form appears; the
 * header's right button then uploads the readings and, after a successful sync, writes
 * SHIPMENT_ACTIVE to 0. The steps share state through the pod field, the log counters and buffer,
 * the synced and downloadError flags and the PodData singleton, and each step depends on what the
 * previous one stored there.
 */
package io.midavik.pod.ui.bluetooth.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Alert;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodDebugInfo;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.download.FileDownloader;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.BaseMidavikFragment;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.util.ByteArrayBuilder;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ReadingJson;
import io.midavik.pod.util.ServerFeatures;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits podAdapter, listView, homeControls, connectDialog, login, latitude, longitude,
 * killRequested, connectionDropAllowed and the connection helpers from its superclasses. Both
 * screens live in one inflated layout, and setScreen switches between them by visibility.
 */
public class StopPodFragment extends PodConnectFragment {
    protected static final String TAG = StopPodFragment.class.getSimpleName();
    /**
     * Compared with each notification's UUID in onCommandEvent; a notification that matches
     * neither this nor the humidity UUID is logged and dropped.
     */
    private static final UUID temperatureLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.TEMPERATURE_LOG);
    private static final UUID humidityLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY_LOG);
    private ScrollView step1Scroll;
    private RelativeLayout step2Layout;
    private View rootView;
    /**
     * Runs StopRunnable after a log finishes. onCommandEvent clears this handler's queue before
     * posting, so at most one StopRunnable waits at a time.
     */
    private Handler notifyHandler = new Handler();
    private TextView podNameInfoTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One layout carries both the form (step 1) and the pod list (step 2). It is inflated
        // without a parent, so the fragment manager attaches it.
        return inflater.inflate(R.layout.stop_pod_fragment, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the pod connection and hides the refresh button, which only the
        // pod list uses.
        resetConnection();
        homeControls.refreshButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh button comes back only on the pod list. On the form a pod is already chosen,
        // so scanning is stopped instead.
        if (screen == Screen.SelectPod) {
            homeControls.refreshButton.setVisibility(View.VISIBLE);
        }
        if (screen.equals(Screen.FormEntry)) {
            getPodComponent().stopScan();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start returns to the pod list, which also restarts scanning. This relies on the
        // views bound in onViewCreated, which the fragment lifecycle runs before onStart.
        setScreen(Screen.SelectPod);
        podAdapter.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // homeControls is only assigned here when the host is UserHomeActivity. setScreen, onPause
        // and onResume use it without a check, and buildSyncRequest casts the activity, so the
        // fragment needs that host.
        if (getActivity() instanceof UserHomeActivity) {
            homeControls = ((UserHomeActivity) getActivity()).getUserHeader();
        }

        TextView podNameIcon = (TextView) view.findViewById(R.id.pod_name_ic_tv);
        TextView podStartedIcon = (TextView) view.findViewById(R.id.pod_started_ic_tv);
        TextView loggingIntervalIcon = (TextView) view.findViewById(R.id.logging_interval_ic_tv);
        TextView adaptiveLoggingIcon = (TextView) view.findViewById(R.id.adaptive_logging_ic_tv);
        TextView loggingDelayIcon = (TextView) view.findViewById(R.id.logging_delay_ic_tv);
        TextView buttonPressedIcon = (TextView) view.findViewById(R.id.button_pressed_ic_tv);
        TextView alertAfterIcon = (TextView) view.findViewById(R.id.alert_after_ic_tv);
        TextView minTempIcon = (TextView) view.findViewById(R.id.min_temp_ic_tv);
        TextView maxTempIcon = (TextView) view.findViewById(R.id.max_temp_ic_tv);
        TextView minRhIcon = (TextView) view.findViewById(R.id.min_rh_ic_tv);
        TextView maxRhIcon = (TextView) view.findViewById(R.id.max_rh_ic_tv);
        TextView firmwareRevIcon = (TextView) view.findViewById(R.id.firmware_rev_ic_tv);
        TextView tempCoeffiIcon = (TextView) view.findViewById(R.id.temp_coeffi_ic_tv);
        TextView rhCoeffiIcon = (TextView) view.findViewById(R.id.rh_coeffi_ic_tv);
        TextView calibDateIcon = (TextView) view.findViewById(R.id.calib_date_ic_tv);

        step1Scroll = (ScrollView) view.findViewById(R.id.step_1_sv);
        podNameEdit = (EditText) view.findViewById(R.id.pod_name_et);
        podStartedTv = (TextView) view.findViewById(R.id.pod_started_tv);
        loggingIntervalTv = (TextView) view.findViewById(R.id.logging_interval_tv);
        loggingDelayTv = (TextView) view.findViewById(R.id.logging_delay_tv);
        alertAfterTv = (TextView) view.findViewById(R.id.alert_after_tv);
        minTempTv = (TextView) view.findViewById(R.id.min_temp_tv);
        maxTempTv = (TextView) view.findViewById(R.id.max_temp_tv);
        minRhTv = (TextView) view.findViewById(R.id.min_rh_tv);
        maxRhTv = (TextView) view.findViewById(R.id.max_rh_tv);
        adaptiveLoggingSwitch = (Switch) view.findViewById(R.id.adaptive_logging_switch);
        buttonPressedSwitch = (Switch) view.findViewById(R.id.button_pressed_switch);
        firmwareRevTv = (TextView) view.findViewById(R.id.firmware_rev_tv);
        tempCoeffiTv = (TextView) view.findViewById(R.id.temp_coeffi_tv);
        rhCoeffiTv = (TextView) view.findViewById(R.id.rh_coeffi_tv);
        calibDateTv = (TextView) view.findViewById(R.id.calib_date_tv);
        calibDateLayout = (LinearLayout) view.findViewById(R.id.calib_date_ll);

        step2Layout = (RelativeLayout) view.findViewById(R.id.step_2_rl);

        IconFont.applyIconFont(podNameIcon, podStartedIcon, loggingIntervalIcon,
                adaptiveLoggingIcon, loggingDelayIcon, buttonPressedIcon, alertAfterIcon,
                minTempIcon, maxTempIcon, minRhIcon, maxRhIcon, firmwareRevIcon, tempCoeffiIcon,
                rhCoeffiIcon, calibDateIcon);

        // Puts the shared adapter into its stop-pod selection mode for this screen.
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Stop_pod);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Pod pod = podAdapter.getPod(position);
                // Only pods whose podState is ACTIVE can be stopped. Tapping any other pod shows
                // an error dialog, and no connection is made.
                if (Pod.PodState.ACTIVE == pod.podState) {
                    // The humidity phase leaves logBuffer set, and prepareLogBuffer does nothing
                    // while logBuffer or remainingBytes is set. Clearing the log state here is
                    // what lets a new download start.
                    resetLogState();
                    // Cleared before resetConnection so that the disconnect caused by dropping an
                    // earlier connection is ignored, as in cancelFormEntry.
                    connectionDropAllowed = false;
                    resetConnection();
                    // The connect is posted 50 ms later, so it runs on a later pass of the message
                    // loop after the reset above has returned.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectToPod(pod);
                        }
                    }, 50);
                } else {
                    DialogHelper.showMessage(
                            getActivity(),
                            getString(R.string.You_may_only_stop),
                            getString(R.string.Invalid_Pod));
                }
            }
        });
    }

    @Override
    protected boolean isAutoConnect() {
        // Returns true to the superclass. The stop sequence itself begins in onServicesDiscovered
        // once the pod's services are found.
        return true;
    }

    /*
     * Updates the behavior of the two screens managed here
     */
    private void setScreen(Screen screen) {
        // Both cases store the new screen in the field, swap the visible half of the layout and
        // reconfigure the header buttons. The field is later read by onResume, cancelFormEntry and
        // isFormEntry.
        switch (screen) {
            case FormEntry:
                this.screen = Screen.FormEntry;
                step1Scroll.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                homeControls.refreshButton.setVisibility(View.GONE);
                // The right header button shows an upload icon once synced is true and a stop icon
                // before that, matching what its click handler below does in each state.
                homeControls.configure(
                        R.string.fa_arrow_left,
                        R.string.Stop_Pod,
                        synced ? R.string.fa_upload : R.string.fa_stop)
                        .setClickListeners(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Going back drops the connection while ignoring the resulting
                                // disconnect, then returns to the list, which restarts scanning.
                                connectionDropAllowed = false;
                                resetConnection();
                                setScreen(Screen.SelectPod);
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Before a sync the button runs confirmStop; after a successful
                                // upload it opens the sharing choices instead.
                                if (synced) {
                                    showShareOptions();
                                } else {
                                    confirmStop();
                                }
                            }
                        });
                homeControls.setRightEnabled(true);

                // populateForm reads pod and PodData, so this case is only reached after the
                // settings read: from SelectPodListener, StopRunnable and the SHIPMENT_ACTIVE
                // write handler. bindInfoClickHandlers must run before setFormEnabled, because it
                // assigns podNameInfoTv, which setFormEnabled uses.
                bindInfoClickHandlers(rootView);
                populateForm();
                // The parameter is named disabled. Passing true turns every input off and hides
                // the name info icon, so the form is read-only.
                setFormEnabled(true);

                // The connect dialog is reset and the download progress dialog closed once the
                // form is up.
                connectDialog.reset();
                dismissProgressDialog();
                break;

            case SelectPod:
                this.screen = Screen.SelectPod;
                step1Scroll.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                homeControls.refreshButton.setVisibility(View.VISIBLE);
                homeControls.configure(0, R.string.Stop_Pod, 0).setClickListeners(null, null);
                // The list is cleared and the adapter reattached before a new scan, so pods from
                // an earlier scan are not shown.
                podAdapter.clear();
                listView.setAdapter(podAdapter);
                getPodComponent().startScan();
                updateEmptyState();
                break;
        }
    }

    /*
     * Sets up the info icons of the form and the help dialogs they open
     */
    private void bindInfoClickHandlers(View view) {
        // Kept as a field, unlike the other three info views, because setFormEnabled changes its
        // visibility.
        podNameInfoTv = (TextView) view.findViewById(R.id.pod_name_info_tv);
        TextView adaptiveLoggingInfoTv = (TextView) view.findViewById(R.id.adaptive_logging_info_tv);
        TextView buttonPressedInfoTv = (TextView) view.findViewById(R.id.button_pressed_icon_tv);
        TextView alertAfterInfoTv = (TextView) view.findViewById(R.id.alert_after_icon_tv);

        IconFont.applyIconFont(podNameInfoTv, adaptiveLoggingInfoTv, buttonPressedInfoTv, alertAfterInfoTv);

        // Each of the four info icons opens a message dialog with its help text, using the field's
        // name as the title.
        podNameInfoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.showMessage(
                        view.getContext(),
                        getString(R.string.This_is_how_you_will_identify),
                        getString(R.string.Pod_Name));
            }
        });

        adaptiveLoggingInfoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.showMessage(
                        view.getContext(),
                        getString(R.string.If_active_logs_are_recorded),
                        getString(R.string.High_Resolution_Logging));
            }
        });

        buttonPressedInfoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.showMessage(
                        view.getContext(),
                        getString(R.string.Enable_to_store_these_settings),
                        getString(R.string.Button_Press));
            }
        });

        alertAfterInfoTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DialogHelper.showMessage(
                        view.getContext(),
                        getString(R.string.Raise_an_alert_if_the),
                        getString(R.string.Raise_Alert_After));
            }
        });
    }

    /*
     * Writes the stop logging characteristic of the given Pod
     */
    private void sendStopLogging(boolean isHighResolution, Pod pod) {

        // The value 1 or 0 written here is what onWriteRequest later reads to decide the next
        // step.
        getPodComponent().enqueueCommands(new BleCommand[]{new WriteCommand(
                pod.address,
                GattUuids.CharacteristicId.STOP_LOGGING,
                isHighResolution ? 1 : 0,
                BluetoothGattCharacteristic.FORMAT_UINT8,
                true)});
        // Every enqueue in this class is followed by startSync, here and in sendShipmentCommand,
        // requestTemperatureLog and StopRunnable.
        getPodComponent().startSync();
    }

    protected void confirmStop() {

        // A failed log download blocks stopping. The user only sees the error, and neither
        // confirmation dialog below opens.
        if (hasDownloadError()) {
            DialogHelper.showMessage(
                    getActivity(),
                    getString(R.string.Log_Download_Error),
                    getString(R.string.Error));

        } else {

            // A lastActiveTime in the past gets the plain confirmation. Otherwise the pod has not
            // started yet, and a delayed-start warning is shown instead. Either confirmation runs
            // stopPodNow.
            if (DateUtils.isInPast(pod.lastActiveTime)) {

                DialogHelper.buildTwoButtonDialog(
                        getActivity(),
                        getString(R.string.Stop_Pod),
                        getString(R.string.Are_you_sure_stop_Pod),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                stopPodNow();
                            }
                        });

            } else {

                DialogHelper.buildTwoButtonDialog(
                        getActivity(),
                        R.string.Stop,
                        getString(R.string.Delayed_Started_Pod),
                        getString(R.string.This_Pod_has_not_started),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                stopPodNow();
                            }
                        },
                        null);
            }
        }
    }

    protected void stopPodNow() {
        /*
         * Stop Pod and upload to cloud
         */
        final int errorCount = PodData.getInstance().removeInvalidReadings(pod);
        // Readings were removed as invalid, so the user must acknowledge before uploading. The
        // upload is then sent with the error flag set, as log condition 1.
        if (errorCount > 0) {

            /*
             * Confirm sync to Cloud if any invalid readings
             */
            getActivity().runOnUiThread(new Runnable() {

                // Posted with runOnUiThread so the dialog is built on the UI thread. The upload
                // starts only from the dialog's button, with the error flag set.
                @Override
                public void run() {
                    DialogHelper.showMessage(
                            getActivity(),
                            getString(R.string.Some_of_the_Pod_reading),
                            getString(R.string.Error_Code_201),
                            false,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    uploadToCloud(true);
                                }
                            });
                }
            });
        } else {
            // With no invalid readings, the upload starts at once with log condition 0.
            uploadToCloud(false);
        }
    }

    protected void showShareOptions() {

        // Uses the same download-error gate as confirmStop, so nothing can be shared after a
        // failed stop-logging write.
        if (hasDownloadError()) {

            DialogHelper.showMessage(
                    getActivity(),
                    getString(R.string.Log_Download_Error),
                    getString(R.string.Error));

        } else {

            DialogHelper.showListDialog(
                    getActivity(),
                    R.string.Select_Sharing_Option,
                    new DialogHelper.ItemListener() {

                        @Override
                        public void onItemSelected(int position, String title) {

                            final String queryPart;
                            // The time zone offset is added as an offset query to the PDF and CSV
                            // report URLs only when the server supports time zones for the user's
                            // zone. The tracking link never carries it.
                            if (ServerFeatures.supportsTimeZone(login.timeZone)) {
                                queryPart = "?offset=" + DateUtils.getTimeZoneOffset();
                            } else {
                                queryPart = "";
                            }

                            // The positions follow the three labels passed after the listener: 0
                            // is the tracking link, 1 the PDF and 2 the CSV.
                            switch (position) {
                                case 0:
                                    // The tracking text names the pod and appends the cloud URL's
                                    // pods route with the tracking id. It goes out as plain text
                                    // through shareText, not as a file.
                                    String msg = "Check out my Pod "+ pod.getTagName() +" with the following tracking link\n\n";
                                    msg += AppConfig.cloudUrl + "#/pods/" + pod.trackingId;
                                    shareText(msg, false);
                                    break;
                                case 1:
                                    downloadAndShare(AppConfig.reportApiUrl + "api/v0.6/pdf/" + pod.trackingId + queryPart, buildFileName(".pdf"));
                                    break;
                                case 2:
                                    downloadAndShare(AppConfig.reportApiUrl + "package/logdownload/" + pod.trackingId + queryPart, buildFileName(".csv"));
                                    break;
                            }
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }
                    },
                    getString(R.string.Share_Tracking_Link),
                    getString(R.string.Share_PDF),
                    getString(R.string.Share_CSV));
        }
    }

    private String buildFileName(String ext) {
        // Joins trackingId, tag name and the current time formatted with fileNameFormat. For
        // tracking id 42 and tag A1 the name is Pod_42_A1_, then the formatted time, then the
        // extension. The extension, .pdf or .csv, later lets shareFile pick the MIME type.
        String fileName = "Pod_" + pod.trackingId + "_" + pod.getTagName() + "_" + DateUtils.fileNameFormat.format(new Date());
        return fileName + ext;
    }

    public boolean hasDownloadError() {
        // Set true by a failed stop-logging write of 1, and set false after each successful,
        // allowed settings read in SelectPodListener.
        return downloadError;
    }

    protected void downloadAndShare(String url, final String fileName) {
        // The downloader shows its own progress message while the report is fetched.
        FileDownloader downloader = new FileDownloader(getActivity());
        downloader.setMessage(getString(R.string.Downloading));
        downloader.setListener(new FileDownloader.DownloadListener() {

            @Override
            public void onStart(String filePath) {
                // no op
            }

            @Override
            public void onProgress(String filePath, int progress) {
                // no op
            }

            @Override
            public void onComplete(String url, final File file, long length) {
                // When the download completes, the saved file goes to shareFile, which picks the
                // MIME type from the file name.
                if (null != fileName && fileName.endsWith(".csv")) {
                    shareFile(file);
                } else {
                    shareFile(file);
                }
            }
        });
        // The report is written to the root of external storage under the name built by
        // buildFileName.
        downloader.download(url, new File(Environment.getExternalStorageDirectory(), fileName), false);
    }

    protected void shareFile(File file) {
        // A multi-item send that carries a single URI; the chooser lets the user pick the target
        // app.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "Pod " + pod.getTagName() + " Report");
        // Any name ending in .csv is sent as text/csv, and everything else as application/pdf.
        intent.setType(file.getName().endsWith(".csv") ? "text/csv" : "application/pdf");

        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(file));

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(intent, "Send File Using:"));
    }

    protected void shareText(String msg, boolean isPdf) {
        // isPdf picks the chooser title; the only caller here passes false.
        String label = isPdf ? "Send CSV using:" : "Send text using:";

        // The SMS intent is the chooser's main intent, with the message placed in sms_body.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", null));
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.putExtra("sms_body", msg);

        // only used to find the installed e-mail apps
        Uri uri = Uri.fromParts("mailto", "share@mail.example", null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);

        // The mailto intent is only used to query which activities handle email. Each match then
        // gets its own SENDTO intent bound to that package and carrying the message, and these are
        // added as extra chooser entries.
        List<ResolveInfo> queriedEmailIntents = getActivity().getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Sized to the query result, so each resolved email app fills one slot. With no email apps
        // the array is empty, and only the SMS main intent is offered.
        Parcelable[] intentArray = new Parcelable[queriedEmailIntents.size()];

        int i = 0;
        for (ResolveInfo rInfo : queriedEmailIntents) {
            Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            iIntent.setPackage(rInfo.activityInfo.packageName);
            iIntent.putExtra(Intent.EXTRA_EMAIL, "Pod " + pod.getTagName());
            iIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            iIntent.putExtra(Intent.EXTRA_TEXT, msg);
            intentArray[i++] = iIntent;
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

        chooserIntent.putExtra(Intent.EXTRA_INTENT, smsIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, label);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivity(chooserIntent);
    }

    /**
     * Callback for the full settings read that starts after the stop-logging write of 1 succeeds.
     * It stores the pod that was read back and decides whether to download logs or show the form
     * at once.
     */
    private class SelectPodListener implements PodConnectFragment.ReadResultCallback {
        @Override
        public void onResult(boolean readSuccess, Pod selectedPod) {

            // The field is replaced before the success check, so every later step uses the pod
            // object returned by the read.
            pod = selectedPod;

            // Pending timeouts are cancelled because the read has answered, whether or not it
            // succeeded.
            cancelTimeouts();

            if (readSuccess) {
                // A new stop has not been uploaded yet, so the form will offer stopping again
                // rather than sharing.
                synced = false;
                // When isAllowed is false, the connection is dropped with its disconnect ignored,
                // and the connect and progress dialogs are closed without any message.
                if(MidavikApplication.isAllowed(getContext())) {
                    // A positive log byte count starts the temperature download through
                    // requestLogData(true). That download ends in StopRunnable, which shows the
                    // form.
                    if (PodData.getInstance().getLogByteCount() > 0) {
                        requestLogData(true);
                    } else {
                        // 101 is outside 0 to 100, so updateProgress closes the progress dialog
                        // instead of showing a percentage.
                        updateProgress(101);
                        // no logs to download, show the form right away
                        setScreen(Screen.FormEntry);
                    }
                    // Clears any download error left from an earlier pod, so the header actions
                    // work for this one.
                    setDownloadError(false);
                } else {
                    resetConnection();
                    connectionDropAllowed = false;
                    connectDialog.reset();
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * errorExists becomes the log condition of both the sensors and the request: 1
     * after invalid readings were removed, 0 otherwise.
     */
    protected void uploadToCloud(final boolean errorExists) {

        // Taken before the request goes out, so the sync time saved on success is the moment the
        // upload began.
        final long syncTime = Calendar.getInstance().getTimeInMillis();

        // Builds the payload with event id 3 from the readings and thresholds now held in PodData.
        final PodInfo info = buildSyncRequest(3, pod.trackingId, errorExists ? 1 : 0);
        info.setLogCondition(errorExists ? 1 : 0);

        // One task is kept so that the stop-time resend below goes through it and reaches the same
        // callback.
        final CloudSyncTask task = new CloudSyncTask(getActivity());
        task.setLoadingMessageId(R.string.Syncing_with_Cloud);
        task.setCallback(new ApiResponse.Callback() {

            @Override
            public void onResult(boolean success, Object data, int responseCode) {
                if (success) {
                    // Success sets synced, records the sync time and queues SHIPMENT_ACTIVE 0. The
                    // form and the success dialog follow when that write succeeds in
                    // onWriteRequest.
                    synced = true;

                    // record the last sync time
                    User.setLastSync(getActivity(), pod, syncTime);
                    sendShipmentCommand();
                    podAdapter.clear();

                } else {

                    String message;
                    // A String error body becomes the message; anything else falls back to the
                    // generic sync error text.
                    if (data != null && data instanceof String) {
                        message = (String) data;
                    } else {
                        message = getString(R.string.Pod_has_synced_error);
                    }

                    // When the server reports the stop time as already set, the same request is
                    // resent with a stop logging time of 0. Its reply comes back to this same
                    // callback.
                    if (message.startsWith("Stop time has already been set")) {
                        info.setStopLoggingTime(0L);
                        task.syncPods(new PodInfo[]{info});
                    } else {
                        // Other errors show a Retry dialog. Retry goes through
                        // handleRepeatedErrors first, and if that opened the kill dialog, the
                        // upload is not repeated.
                        DialogHelper.buildTwoButtonDialog(
                                getActivity(),
                                R.string.Retry,
                                getString(R.string.Error),
                                message,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        if (!handleRepeatedErrors()) {
                                            uploadToCloud(errorExists);
                                        }
                                    }
                                },
                                null);
                    }
                }
            }
        });

        // The first send; the callback above handles every reply, including the resends.
        task.syncPods(new PodInfo[]{info});
    }

    /**
     * Reads the static failure counters shared through BaseMidavikFragment without changing them.
     * Returns true only when it has shown the kill dialog, which tells the caller to skip its
     * retry.
     */
    private boolean handleRepeatedErrors() {
        boolean errorsHandled = false;
        // The dialog is shown once syncFailureCount plus failedRequestCount reaches 3, for example
        // 2 + 1.
        if ((BaseMidavikFragment.syncFailureCount + BaseMidavikFragment.failedRequestCount) >= 3) {
            // Only one of the two button listeners is set, and it runs killPod; the other button
            // just closes the dialog.
            DialogHelper.buildTwoButtonDialog(getActivity(),
                    R.string.Ok,
                    R.string.Kill_Pod,
                    getString(R.string.Extended_Server_Error_Title),
                    getString(R.string.Extended_Server_Error_Message),
                    null,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            killPod();
                        }
                    });
            errorsHandled = true;
        }
        return errorsHandled;
    }

    private void killPod() {

        // Set before the shipment write below, so the SHIPMENT_ACTIVE result handler already sees
        // it.
        killRequested = true;

        // Invalid readings are removed and the sync time recorded before any upload. Here
        // SHIPMENT_ACTIVE is written before the upload, while stopPodNow's path writes it only
        // after a successful sync.
        final int count = PodData.getInstance().removeInvalidReadings(pod);

        User.setLastSync(
                getActivity(),
                pod,
                Calendar.getInstance().getTimeInMillis());

        sendShipmentCommand();

        // Follows the same confirm-then-upload path as stopPodNow. If that upload succeeds,
        // uploadToCloud queues SHIPMENT_ACTIVE 0 once more.
        if (count > 0) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DialogHelper.showMessage(
                            getActivity(),
                            getString(R.string.Some_of_the_Pod_reading),
                            getString(R.string.Error_Code_201),
                            false,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    uploadToCloud(true);
                                }
                            });
                }
            });
        } else {
            uploadToCloud(false);
        }
    }

    /**
     * Writes 0 to SHIPMENT_ACTIVE on the current pod. Its success or failure is handled in
     * onWriteRequest.
     */
    private void sendShipmentCommand() {
        // stopSync before the enqueue and startSync after it bracket the single SHIPMENT_ACTIVE
        // write.
        getPodComponent().stopSync();
        getPodComponent().enqueueCommands(new BleCommand[]{new WriteCommand(
                pod.address,
                GattUuids.CharacteristicId.SHIPMENT_ACTIVE,
                0,
                BluetoothGattCharacteristic.FORMAT_UINT8,
                true)});
        getPodComponent().startSync();
    }

    /**
     * Returns null for a healthy pod, and setAlerts receives that null as is. Otherwise it adds
     * one Alert per active warning: first argument 1 for the two temperature warnings, 2 for the
     * two humidity ones, with the time beyond that threshold taken from PodData.
     */
    private List<Alert> buildAlertList() {

        List<Alert> list = null;

        if (!pod.isHealthy()) {

            list = new ArrayList<>();

            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {
                int timeInAlert = PodData.getInstance().getTimeSpentColdTemp();
                list.add(new Alert(1, Alert.TYPE_TEMP_LOW, timeInAlert));
            }
            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {
                int timeInAlert = PodData.getInstance().getTimeSpentHotTemp();
                list.add(new Alert(1, Alert.TYPE_TEMP_HIGH, timeInAlert));
            }
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {
                int timeInAlert = PodData.getInstance().getTimeUnderThresholdRh();
                list.add(new Alert(2, Alert.TYPE_HUMIDITY_LOW, timeInAlert));
            }
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {
                int timeInAlert = PodData.getInstance().getTimeOverThresholdRh();
                list.add(new Alert(2, Alert.TYPE_HUMIDITY_HIGH, timeInAlert));
            }
        }

        return list;
    }

    private JSONObject buildPodInfoJson(Pod pod, int logCount) {
        String phoneModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Stays 1.0 if the package lookup fails; the exception is only printed.
        String appVersion = "1.0";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int shipmentResets = PodData.getInstance().getShipmentResetCount();
        int powerResets = PodData.getInstance().getOverallResetCount();
        String firmwareVersion = PodData.getInstance().getFirmwareVersion();
        int batteryLevelRaw = PodData.getInstance().getBatteryLevel();
        // Phone model and manufacturer are joined with a space. The last value is a battery level
        // computed from the pod and the count of temperature readings passed in, next to the raw
        // level from PodData.
        PodDebugInfo podInfo = new PodDebugInfo(
                phoneModel + " " + manufacturer,
                appVersion,
                shipmentResets,
                powerResets,
                firmwareVersion,
                batteryLevelRaw,
                PodDebugInfo.calculateBatteryLevel(pod, logCount));
        return podInfo.toJson();
    }

    /**
     * The min and max start at 100 and -200, so an empty reading list shows those two seeds after
     * unit conversion, an average of 0 and a count of 0. For readings 2.5, 4.0 and 5.5 the result
     * is min 2.5, average 4.0, max 5.5 and count 3.
     */
    private void showTemperatureStats(View view) {
        List<Float> tempValues = PodData.getInstance().getValues(true);
        float min = 100f;
        float max = -200f;
        double sum = 0;
        for (float value : tempValues) {
            min = (value < min) ? value : min;
            max = (value > max) ? value : max;
            sum += value;
        }
        float avg = tempValues.size() > 0 ? (float) (sum / tempValues.size()) : 0f;

        TextView tempMinTv = (TextView) view.findViewById(R.id.temp_min_tv);
        // Each figure is converted to the user's unit, formatted with two decimals and followed by
        // the temperature symbol, parsed as HTML.
        tempMinTv.setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(min)) + login.getTempSymbol(getActivity())));

        TextView tempAvgTv = (TextView) view.findViewById(R.id.temp_avg_tv);
        tempAvgTv.setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(avg)) + login.getTempSymbol(getActivity())));

        TextView tempMaxTv = (TextView) view.findViewById(R.id.temp_max_tv);
        tempMaxTv.setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(max)) + login.getTempSymbol(getActivity())));

        TextView tempCountTv = (TextView) view.findViewById(R.id.temp_count_tv);
        tempCountTv.setText(String.valueOf(tempValues.size()));
    }

    private void showStatusIcons(View view, Pod pod) {

        IconFont.applyIconFont(
                view.findViewById(R.id.status_cold_ic_tv),
                view.findViewById(R.id.status_dry_ic_tv),
                view.findViewById(R.id.status_hot_ic_tv),
                view.findViewById(R.id.status_humid_ic_tv),
                view.findViewById(R.id.status_ok_ic_tv));

        // The status heading is shown whenever this runs; populateForm calls it only when
        // hasHumidityData is true.
        view.findViewById(R.id.pod_status_tv).setVisibility(View.VISIBLE);
        View layout = view.findViewById(R.id.status_ok_ll);
        if (pod.isHealthy()) {

            layout.setVisibility(View.VISIBLE);

        } else {

            // On the OK layout itself, findViewById matches the view's own id, so this hides the
            // OK row.
            layout.findViewById(R.id.status_ok_ll).setVisibility(View.GONE);

            // Each warning flag reveals its own row, with the time from PodData formatted as a
            // duration. Several rows can show at once.
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {

                int time = PodData.getInstance().getTimeOverThresholdRh();
                view.findViewById(R.id.status_humid_ll).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.status_humid_tv);
                tv.setText(getString(R.string.reported_more, DateUtils.formatDuration(time)));
            }

            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {

                int time = PodData.getInstance().getTimeUnderThresholdRh();
                view.findViewById(R.id.status_dry_ll).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.status_dry_tv);
                tv.setText(getString(R.string.reported_more, DateUtils.formatDuration(time)));
            }

            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {

                int time = PodData.getInstance().getTimeSpentHotTemp();
                view.findViewById(R.id.status_hot_ll).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.status_hot_tv);
                tv.setText(getString(R.string.reported_more, DateUtils.formatDuration(time)));
            }

            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {

                int time = PodData.getInstance().getTimeSpentColdTemp();
                view.findViewById(R.id.status_cold_ll).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.status_cold_tv);
                tv.setText(getString(R.string.reported_more, DateUtils.formatDuration(time)));
            }
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // A lost connection returns to the pod list and restarts scanning, whichever screen was
        // showing.
        setScreen(Screen.SelectPod);
    }

    /**
     * Service discovery here is where the stop sequence starts. Stop logging is written with value
     * 1, and a successful write makes onWriteRequest read the pod through SelectPodListener.
     * That reading then starts the log download, and StopRunnable finally writes value 0.
     */
    @Override
    public void onServicesDiscovered() {
        connectDialog.reset();
        // The PodData singleton is cleared so that values from a previously read pod cannot carry
        // into this stop.
        PodData.getInstance().resetInstance();

        /*
         * Send the stop logging command if disconnected already!
         *
         * For a user to complete a stop operation, the exact sequence is
         * 1) select pod
         * 2) download high resolution logs
         * 3) sync to cloud
         *
         * If the activity stops the connection now by disconnection or by
         * onPause, we need to reset the stop logging write value
         */
        sendStopLogging(true, getCurrentPod());

        // The stop-logging write is queued before the superclass handler runs.
        super.onServicesDiscovered();
    }

    private void showHumiditySummary(View view, Pod pod) {

        // Humidity figures are shown only for A or C designator pods. The min and max start at 100
        // and 0, and the values are shown with String.valueOf, without the temperature figures'
        // rounding.
        if (pod.isDesignatorAOrC()) {

            List<Float> humidValues = PodData.getInstance().getValues(false);
            float min = 100f;
            float max = 0f;
            double sum = 0;
            for (float value : humidValues) {
                min = (value < min) ? value : min;
                max = (value > max) ? value : max;
                sum += value;
            }
            float avg = humidValues.size() > 0 ? (float) (sum / humidValues.size()) : 0f;

            view.findViewById(R.id.humidity_summary_frame).setVisibility(View.VISIBLE);

            TextView humidMinTv = (TextView) view.findViewById(R.id.humid_min_tv);
            humidMinTv.setText(String.valueOf(min));

            TextView humidAvgTv = (TextView) view.findViewById(R.id.humid_avg_tv);
            humidAvgTv.setText(String.valueOf(avg));

            TextView humidMaxTv = (TextView) view.findViewById(R.id.humid_max_tv);
            humidMaxTv.setText(String.valueOf(max));

            TextView humidCountTv = (TextView) view.findViewById(R.id.humid_count_tv);
            humidCountTv.setText(String.valueOf(humidValues.size()));
        }
    }

    /**
     * The read-only form's text fields, filled in populateForm and switched on or off in
     * setFormEnabled.
     */
    private TextView loggingDelayTv, // hours only spinner
            loggingIntervalTv,
            alertAfterTv, // hours
            minTempTv,
            maxTempTv,
            minRhTv,
            maxRhTv,
            podStartedTv,
            firmwareRevTv,
            tempCoeffiTv,
            rhCoeffiTv,
            calibDateTv;
    private LinearLayout calibDateLayout;
    private Switch adaptiveLoggingSwitch,
            buttonPressedSwitch;
    private EditText podNameEdit;

    /**
     * Collects the notification payloads of one log. It is created in prepareLogBuffer, set to
     * null after the temperature log, and cleared by resetLogState.
     */
    private ByteArrayBuilder logBuffer;

    /**
     * -1 means no log is being collected. prepareLogBuffer sets it to the byte count of the log
     * about to arrive, and onCommandEvent counts it down and restores -1 when the log is done.
     */
    private int remainingBytes = -1;
    /**
     * totalCount is the byte total across both logs, used for the progress bar; pendingTotal
     * counts down over both phases. For 120 temperature and 80 humidity bytes, both start at 200.
     */
    private int totalCount = 0;
    private int pendingTotal = 0;
    /**
     * Set from the settings read in SelectPodListener, and read by the form, upload, share and
     * write code.
     */
    private Pod pod;

    /**
     * Tracked apart from the layout's visibility, so onResume and cancelFormEntry know which
     * screen is up.
     */
    private Screen screen = Screen.SelectPod;

    private enum Screen {
        FormEntry, SelectPod
    }

    /*
     * True if the Pod stop informatio has been sync'ed to cloud
     */
    private boolean synced = false;

    /*
     * Keeps track of unrecoverable log download errors
     */
    private boolean downloadError = false;

    public void setDownloadError(boolean downloadError) {
        this.downloadError = downloadError;
    }

    /**
     * Values from 0 to 100 update the progress dialog text with a percent sign. Any other value,
     * such as the 101 callers pass, closes the dialog.
     */
    public void updateProgress(int progress) {
        if (progress >= 0 && progress <= 100) {
            // update the progress
            String msg = String.format(getString(R.string.Downloading_s), progress + "%");
            showProgress(msg);
        } else {
            dismissProgressDialog();
        }
    }

    public void cancelFormEntry() {
        // Acts only on the form screen; on the pod list it does nothing.
        if (screen.equals(Screen.FormEntry)) {

            connectionDropAllowed = false; // ignore the disconnect event
            resetConnection();

            setScreen(Screen.SelectPod);
        }
    }

    public boolean isFormEntry() {
        return screen.equals(Screen.FormEntry);
    }

    /**
     * Passing false only closes the progress dialog. The humidity log is requested by StopRunnable
     * instead.
     */
    protected void requestLogData(boolean isTemperature) {

        if (isTemperature) {

            requestTemperatureLog();

        } else {

            updateProgress(101);
        }
    }

    public void requestTemperatureLog() {

        // Enabling notifications on TEMPERATURE_LOG starts the log transfer, and each chunk
        // arrives in onCommandEvent.
        getPodComponent().enqueueCommands(
                new NotifyCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG, 1, true));
        getPodComponent().startSync();
    }

    final Handler uiHandler = new Handler();
    final UUID temperatureUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.TEMPERATURE_LOG);
    final UUID humidityUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY_LOG);

    private void prepareLogBuffer(boolean isTemperature) {

        // Returns early while a buffer exists or a count is pending, so only the first
        // notification of each log sets things up.
        if (remainingBytes != -1 || null != logBuffer) {
            return;
        }

        /*
         * If temperature or temperature-humidity Pod, check if logging events are available
         */
        if (isTemperature) {
            remainingBytes = PodData.getInstance().getLogByteCount();
            // A zero count only closes the progress dialog and leaves logBuffer null.
            if (remainingBytes == 0) {

                updateProgress(101);

            } else {

                logBuffer = new ByteArrayBuilder(remainingBytes);

                if (pod.isDesignatorAOrC()) {

                    /*
                     * Add the humidity count to determine the total count
                     */
                    totalCount = remainingBytes + PodData.getInstance().getHumidityLogByteCount();

                } else {

                    totalCount = remainingBytes;
                }
                // pendingTotal starts equal to totalCount. With 120 temperature and 80 humidity
                // bytes, both are 200, and the temperature log ends at 60 percent.
                pendingTotal = totalCount;
            }
        } else {

            // The humidity phase sizes a new buffer but keeps totalCount and pendingTotal from the
            // temperature phase, so the progress bar continues where it stopped.
            remainingBytes = PodData.getInstance().getHumidityLogByteCount();
            logBuffer = new ByteArrayBuilder(remainingBytes);
        }
    }

    @Override
    public void onCommandEvent(CharacteristicData characteristic) {

        boolean isTemperature = false;

        if (characteristic.uuid.equals(temperatureLogUuid)) {

            isTemperature = true;
            Logger.debug(TAG, "Got a temperature notification");

        } else if (characteristic.uuid.equals(humidityLogUuid)) {

            isTemperature = false;
            Logger.debug(TAG, "Got a humidity notification");

        } else {
            Logger.debug(TAG, "notification UUID matches neither temp or humidity log characteristic UUID: " + characteristic.uuid);
            return;
        }

        // The buffer is prepared before the append, which sets the expected byte count from
        // PodData on the first chunk of each log.
        prepareLogBuffer(isTemperature);
        logBuffer.append(characteristic.value);
        // Both counters drop by the chunk's length.
        pendingTotal -= characteristic.value.length;
        remainingBytes -= characteristic.value.length;

        /*
         * Update the download progress bar
         */
        final int percentage = (totalCount - pendingTotal) * 100 / totalCount;
        // For example, with totalCount 200 and pendingTotal 180 after a 20-byte chunk, this gives
        // (200 - 180) * 100 / 200 = 10 percent. Integer division rounds down.
        updateProgress(percentage);

        // A log is complete once its count reaches zero or below. Its readings are parsed from the
        // buffer and stored in PodData for the matching sensor.
        if (remainingBytes <= 0) {

            remainingBytes = -1;

            PodData.getInstance().setReadings(logBuffer.getReadings(isTemperature), isTemperature);
            if (isTemperature) {
                // Only the temperature buffer is dropped here; the humidity buffer stays until
                // resetLogState.
                logBuffer = null;
            }

            // Any pending StopRunnable is removed before a new one is posted 65 ms later with the
            // finished log's isTemperature flag.
            notifyHandler.removeCallbacksAndMessages(null);
            notifyHandler.postDelayed(new StopRunnable(pod, isTemperature), 65);
        }
    }

    @Override
    public void onWriteRequest(WriteCommand command) {
        Logger.debug(TAG, "onCommandExecuted success=" + command.getSuccess() + ", " + command);

        if (command.matchesCharacteristic(GattUuids.CharacteristicId.STOP_LOGGING)) {

            if (command.getSuccess()) {
                // The written value tells the two stop-logging writes apart: 1 comes from
                // onServicesDiscovered, and 0 from StopRunnable after the downloads.
                if (((Integer) command.getData()).intValue() == 1) {
                    // When the first write succeeds, the full settings read starts, and
                    // SelectPodListener handles its result. A successful 0 write needs no further
                    // step.
                    super.readFullSettings(getCurrentPod().address, new SelectPodListener());
                }
            } else if (((Integer) command.getData()).intValue() == 1) {
                // A failed first write marks the download as failed, which makes confirmStop and
                // showShareOptions refuse until a later settings read clears the flag. The
                // connection is then dropped with its disconnect ignored.
                DialogHelper.showMessage(
                        getActivity(),
                        getString(R.string.Log_Download_Error),
                        getString(R.string.Error));
                setDownloadError(true);
                connectionDropAllowed = false;
                resetConnection();
            } else {
                // A failed 0 write shows an error dialog whose button queues SHIPMENT_ACTIVE 0
                // through sendShipmentCommand.
                DialogHelper.showMessage(
                        getActivity(),
                        getString(R.string.Unable_to_start_logging),
                        getString(R.string.Error),
                        true,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                sendShipmentCommand();
                            }
                        });
            }

        } else if (command.matchesCharacteristic(GattUuids.CharacteristicId.SHIPMENT_ACTIVE)) {

            // Success always moves to the form. The killRequested flag, set only by killPod, decides
            // whether the pod-killed message or the normal stopped message is shown, and it is
            // cleared after use.
            if (command.getSuccess()) {
                setScreen(Screen.FormEntry);
                if (killRequested) {
                    killRequested = false;
                    DialogHelper.showMessage(
                            getActivity(),
                            getString(R.string.Pod_Killed_Message),
                            getString(R.string.Pod_Killed_Title));
                } else {
                    DialogHelper.showMessage(
                            getActivity(),
                            getString(R.string.Pod_has_synced_and_stopped),
                            getString(R.string.Success));
                }
            } else {
                // A failed shipment write shows an error and leaves the current screen and the
                // synced flag as they are.
                DialogHelper.showMessage(
                        getActivity(),
                        getString(R.string.Unable_to_write_settings),
                        getString(R.string.Error));
            }
        }
    }

    /**
     * Posted by onCommandEvent after each finished log. It either chains the humidity download or
     * ends the stop sequence.
     */
    private class StopRunnable implements Runnable {

        /**
         * Receives the isTemperature flag of the log that just finished: true after the
         * temperature log, false after the humidity log.
         */
        private boolean humidityLog;
        private Pod pod;

        public StopRunnable(Pod p, boolean requestHumidity) {
            humidityLog = requestHumidity;
            pod = p;
        }

        @Override
        public void run() {

            /*
             * If this is a temp-humidity Pod and not a temp only Pod
             */
            if (humidityLog && pod.isDesignatorAOrC()) {

                // After the temperature log of an A or C pod, humidity notifications are enabled.
                // Their chunks return to onCommandEvent, which then posts another StopRunnable
                // with false.
                getPodComponent().enqueueCommands(
                        new NotifyCommand(pod.address, GattUuids.CharacteristicId.HUMIDITY_LOG, 1, true));
                getPodComponent().startSync();

            } else {

                // Otherwise, for a temperature-only pod or once humidity is done, the progress
                // dialog closes, the stop-logging 0 write is queued and the form is shown.
                updateProgress(101);

                /*
                 * Send the stop logging write command
                 */
                sendStopLogging(false, pod);

                setScreen(Screen.FormEntry);
            }
        }
    }

    private final Handler notifyHandler2 = new Handler();

    /**
     * Puts the download counters and buffer back to their idle values; called before each new
     * connection from the list.
     */
    private void resetLogState() {
        remainingBytes = -1;
        totalCount = 0;
        pendingTotal = 0;
        logBuffer = null;
    }

    /**
     * Every input takes the negation of the argument, and the name info icon is made invisible
     * rather than removed, so the layout keeps its space.
     */
    private void setFormEnabled(boolean disabled) {

        podNameEdit.setEnabled(!disabled);
        podStartedTv.setEnabled(!disabled);
        loggingIntervalTv.setEnabled(!disabled);
        adaptiveLoggingSwitch.setEnabled(!disabled);
        loggingDelayTv.setEnabled(!disabled);
        buttonPressedSwitch.setEnabled(!disabled);
        alertAfterTv.setEnabled(!disabled);
        minTempTv.setEnabled(!disabled);
        maxTempTv.setEnabled(!disabled);
        minRhTv.setEnabled(!disabled);
        maxRhTv.setEnabled(!disabled);

        podNameInfoTv.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Requires pod to be set and PodData to be filled by the settings read and log download;
     * called only from setScreen(FormEntry).
     */
    private void populateForm() {
        podNameEdit.setText(PodData.getInstance().getDeviceName());
        podStartedTv.setText(DateUtils.formatUtcSeconds(pod.lastActiveTime));
        loggingIntervalTv.setText(PodData.formatDuration(PodData.getInstance().getLoggingInterval(), true));
        adaptiveLoggingSwitch.setChecked(PodData.getInstance().hasInvalidTriggers(pod));
        buttonPressedSwitch.setChecked(pod.buttonPressed);
        alertAfterTv.setText(PodData.formatDuration(PodData.getInstance().getGracePeriod(), false));

        // Thresholds are stored as hundredths, and Short.MAX_VALUE marks an unset one, shown as
        // --. For -550 the text is -5.5 converted into the user's unit with one decimal.
        String minValue = (Short.MAX_VALUE == PodData.getInstance().getMinimumTempThreshold()) ? "--" : NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(PodData.getInstance().getMinimumTempThreshold() / 100f));
        minTempTv.setText(Html.fromHtml(minValue + " " + login.getTempSymbol(getActivity())));

        String maxValue = (Short.MAX_VALUE == PodData.getInstance().getMaximumTempThreshold()) ? "--" : NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(PodData.getInstance().getMaximumTempThreshold() / 100f));
        maxTempTv.setText(Html.fromHtml(maxValue + " " + login.getTempSymbol(getActivity())));

        // Humidity thresholds use the same hundredths scale and unset marker, without unit
        // conversion; 4550 shows as 45.5 %.
        String minRhValue = (Short.MAX_VALUE == PodData.getInstance().getMinimumHumidThreshold()) ? "--" : NearbyPodsAdapter.oneDecimalFormat.format(PodData.getInstance().getMinimumHumidThreshold() / 100f);
        minRhTv.setText(Html.fromHtml(minRhValue + " %"));

        String maxRhValue = (Short.MAX_VALUE == PodData.getInstance().getMaximumHumidThreshold()) ? "--" : NearbyPodsAdapter.oneDecimalFormat.format(PodData.getInstance().getMaximumHumidThreshold() / 100f);
        maxRhTv.setText(Html.fromHtml(maxRhValue + " %"));

        firmwareRevTv.setText(PodData.getInstance().getFirmwareVersion());
        tempCoeffiTv.setText(PodData.getInstance().getTemperatureCoefficient());
        rhCoeffiTv.setText(PodData.getInstance().getHumidityCoefficient());

        // The calibration date is in seconds. It is converted to a Date and back to seconds to
        // compare with the current time.
        if (DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()).getTime() / 1000 > DateUtils.currentTimeSeconds()) {
            // show the calibration date while it lies in the future
            calibDateTv.setText(DateUtils.formatDateOnly(PodData.getInstance().getCalibrationDate()));
            calibDateLayout.setVisibility(View.VISIBLE);
        } else {
            // hide the calibration date field
            calibDateLayout.setVisibility(View.GONE);
        }

        // always true in this build, so the humidity rows stay hidden
        Boolean hideHumidityControls = "ExampleBrand".equalsIgnoreCase("ExampleBrand");

        // Each of these three rows needs an A or C designator pod and a false hide flag.
        rootView.findViewById(R.id.min_humid_ll).setVisibility(pod.isDesignatorAOrC() && !hideHumidityControls ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.max_humid_ll).setVisibility(pod.isDesignatorAOrC() && !hideHumidityControls ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.rh_coeffi_ll).setVisibility(pod.isDesignatorAOrC() && !hideHumidityControls ? View.VISIBLE : View.GONE);

        IconFont.applyIconFont(
                rootView.findViewById(R.id.temp_min_ic_tv),
                rootView.findViewById(R.id.temp_avg_ic_tv),
                rootView.findViewById(R.id.temp_max_ic_tv),
                rootView.findViewById(R.id.temp_count_ic_tv));

        IconFont.applyIconFont(
                rootView.findViewById(R.id.humid_min_ic_tv),
                rootView.findViewById(R.id.humid_avg_ic_tv),
                rootView.findViewById(R.id.humid_max_ic_tv),
                rootView.findViewById(R.id.humid_count_ic_tv));

        // An earlier pod's status block is hidden first, so only this pod's warnings show.
        for (int id : new int[] {R.id.pod_status_tv, R.id.status_hot_ll, R.id.status_cold_ll, R.id.status_dry_ll, R.id.status_humid_ll}) {
            rootView.findViewById(id).setVisibility(View.GONE);
        }
        // The status block is shown only when hasHumidityData is true; otherwise it stays hidden
        // by the loop above.
        if (hasHumidityData()) {
            showStatusIcons(rootView, pod);
        }

        showTemperatureStats(rootView);
        showHumiditySummary(rootView, pod);
    }

    /**
     * True when either temperature threshold is set, or when a humidity threshold is set and above
     * zero. Set temperature thresholds alone are enough, and a humidity threshold of 0 counts as
     * unset.
     */
    private boolean hasHumidityData() {
        PodData podData = PodData.getInstance();
        return (podData.getMaximumTempThreshold() != Short.MAX_VALUE
                || podData.getMinimumTempThreshold() != Short.MAX_VALUE
                || (podData.getMinimumHumidThreshold() != Short.MAX_VALUE && podData.getMinimumHumidThreshold() > 0)
                || (podData.getMaximumHumidThreshold() != Short.MAX_VALUE && podData.getMaximumHumidThreshold() > 0));
    }

    /*
     * Builds the cloud sync request from the settings and readings read from the Pod
     */
    public PodInfo buildSyncRequest(int eventId, String trackingId, int logCondition) {

        // Uses the same hundredths scale as the form; an unset Short.MAX_VALUE threshold becomes
        // 327.67 here.
        float minTemp = PodData.getInstance().getMinimumTempThreshold() / 100f;
        float maxTemp = PodData.getInstance().getMaximumTempThreshold() / 100f;
        JSONArray tempCoeffi = ReadingJson.toJsonArray(PodData.getInstance().getTemperatureCoefficientRaw());

        // Computes the same min, max and average as the form and stores them back in PodData
        // through setAvgMinMaxTemp. Readings 2.0, 4.0 and 6.0 give min 2.0, max 6.0 and average
        // 4.0.
        List<Float> tempValues = PodData.getInstance().getValues(true);
        float minTempValue = 100f;
        float maxTempValue = -200f;
        double sum = 0;
        for (float value : tempValues) {
            minTempValue = (value < minTempValue) ? value : minTempValue;
            maxTempValue = (value > maxTempValue) ? value : maxTempValue;
            sum += value;
        }
        float avgTempValue = tempValues.size() > 0 ? (float) (sum / tempValues.size()) : 0f;
        PodData.getInstance().setAvgMinMaxTemp(avgTempValue, minTempValue, maxTempValue);

        List<Sensor> sensors = new ArrayList<>();
        // The temperature sensor is built with id 1, and the humidity one below with id 3. Both
        // carry the logCondition argument and the pod's hasInvalidTriggers flag.
        Sensor temperatureSensor = new Sensor(
                1,
                PodData.getInstance().hasInvalidTriggers(pod),
                pod.temperature,
                minTemp,
                maxTemp,
                logCondition,
                tempCoeffi,
                avgTempValue,
                minTempValue,
                maxTempValue,
                ReadingJson.readingsToJson(tempValues));
        sensors.add(temperatureSensor);

        // Only A or C designator pods get a humidity sensor. Its statistics start from 100 and 0
        // and are saved with setAvgMinMaxHumid.
        if (pod.isDesignatorAOrC()) {

            float minRh = PodData.getInstance().getMinimumHumidThreshold() / 100f;
            float maxRh = PodData.getInstance().getMaximumHumidThreshold() / 100f;

            List<Float> rhValues = PodData.getInstance().getValues(false);
            float minRhValue = 100f;
            float maxRhValue = 0f;
            double rhSum = 0;
            for (float value : rhValues) {
                minRhValue = (value < minRhValue) ? value : minRhValue;
                maxRhValue = (value > maxRhValue) ? value : maxRhValue;
                rhSum += value;
            }
            float avgRhValue = rhValues.size() > 0 ? (float) (rhSum / rhValues.size()) : 0f;
            PodData.getInstance().setAvgMinMaxHumid(avgRhValue, minRhValue, maxRhValue);

            JSONArray rhCoeffi = ReadingJson.toJsonArray(PodData.getInstance().getHumidityCoefficientRaw());
            Sensor humiditySensor = new Sensor(
                    3,
                    PodData.getInstance().hasInvalidTriggers(pod),
                    pod.humidity,
                    minRh,
                    maxRh,
                    logCondition,
                    rhCoeffi,
                    avgRhValue,
                    minRhValue,
                    maxRhValue,
                    ReadingJson.readingsToJson(PodData.getInstance().getValues(false)));
            sensors.add(humiditySensor);
        }

        // The current time in seconds fills both time slots of the request.
        long timeInSeconds = Calendar.getInstance().getTimeInMillis() / 1000L;
        int gracePeriod = PodData.getInstance().getGracePeriod();
        int loggingInterval = PodData.getInstance().getLoggingInterval();

        // The activity cast needs UserHomeActivity as host. Only the temperature log's timestamps
        // are sent, and latitude and longitude are inherited fields.
        PodInfo podInfo = new PodInfo(
                ((UserHomeActivity) getActivity()).getCurrentUser(),
                trackingId,
                eventId,
                timeInSeconds,
                timeInSeconds,
                latitude,
                longitude,
                PodData.getInstance().getDeviceName(),
                "Pod info sync Android",
                pod.getPodDesignatorNumber(),
                gracePeriod,
                loggingInterval,
                pod.address,
                Sensor.toJsonArray(sensors, eventId),
                ReadingJson.timestampsToJson(PodData.getInstance().getTimestamps(true)),
                buildPodInfoJson(pod, tempValues.size()));

        // Alerts are null for a healthy pod, as buildAlertList returns.
        podInfo.setAlerts(buildAlertList());

        // The activation method is 2 when the button-press start is active, otherwise 1.
        podInfo.setActivationMethod(PodData.getInstance().isButtonPressActive() ? 2 : 1);

        return podInfo;
    }
}
