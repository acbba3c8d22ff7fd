/*
 * Shows the live status of one pod: its type, name, address, start time, last sync, current
 * temperature and humidity, a banner, and status rows that either say all is well or list each
 * active sensor warning. onViewCreated binds the views, resets the restart countdown, builds the
 * alert list and then fills the screen through populateViews. Live readings come from
 * NotifyCommand subscriptions queued in readCurrentDataReliable. Notifications reach
 * onCommandEvent, which stores each value in both the CurrentData and PodData singletons before
 * refreshing the readouts. A Handler reruns updateRestartWarning once a minute until onPause
 * clears it, and a local broadcast receiver registered in onViewCreated finishes the host activity
 * on request.
 */
package io.midavik.pod.ui.bluetooth.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.model.Alert;
import io.midavik.pod.model.CurrentData;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.User;
import io.midavik.pod.ui.MidavikBaseActivity;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds on PodSyncFragment and uses the pod, header, podActivity and records fields and the
 * onCommandEvent and onPodSyncDone hooks that come from it.
 */
public class PodStatusFragment extends PodSyncFragment {
    private final static String TAG = PodStatusFragment.class.getSimpleName();
    private ImageView batteryIv;
    /**
     * All of these are bound in onViewCreated and stay null before that, so any method that writes
     * to them must run after the view exists.
     */
    private TextView podNameTv, macAddressTv, podTypeTv, batteryTv, startedDatetimeTv, startedLabelTv, lastSyncedTv, temperatureTv, humidityTv;
    private LinearLayout statusLayout;
    /**
     * Captured in onCreateView so that addStatusRow can inflate rows later.
     */
    private LayoutInflater inflater;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate,
     * and the banner countdown runs there.
     */
    private Handler handler;

    private TextView bannerTv;
    /**
     * Assigned in onAttach; every temperature conversion and threshold string below goes through
     * it.
     */
    private Login login;
    /**
     * The banner countdown in minutes. onViewCreated sets it to Integer.MAX_VALUE so that the
     * first updateRestartWarning call clamps it down to the computed grace.
     */
    private int restartGraceMinutes;

    /**
     * Formatted durations shown in the warning rows. Each keeps this zero text unless buildAlerts
     * finds its matching warning and replaces it.
     */
    private String tooColdText = "00h 00m 00s";
    private String tooHotText = "00h 00m 00s";
    private String tooDryText = "00h 00m 00s";
    private String tooHumidText = "00h 00m 00s";

    /**
     * The header gets close, bell, stop and upload icons around the title, and the four listeners
     * are given in that same icon order.
     */
    private void setupButtons() {
        header.configure(R.string.fa_close, R.string.fa_bell, R.string.Pod_Status, R.string.fa_stop, R.string.fa_upload)
                .setClickListeners(
                        new View.OnClickListener() { @Override public void onClick(View v) { closeSession(); }},
                        new View.OnClickListener() { @Override public void onClick(View v) { playBuzzer(); }},
                        new View.OnClickListener() { @Override public void onClick(View v) { stopPod(); }},
                        new View.OnClickListener() { @Override public void onClick(View v) { showSharingOptions(); }}
                );
        // The header buttons stay disabled while the host activity reports that logging has
        // started.
        header.setButtonsEnabled(!podActivity.isLoggingStarted());
    }

    /**
     * Passes both the raw Celsius reading and its conversion to the user's unit through login, so
     * login has to be set in onAttach before this runs.
     */
    private void updateTemperature(float boardTempC) {
        DateUtils.setFormattedValue(
                temperatureTv, getContext(), boardTempC, login.toDisplayTemperature(boardTempC),
                login.getTempSymbol(getContext()), 2);
    }

    /**
     * Appends one styled row to statusLayout and never removes any, so callers have to clear the
     * layout first to avoid duplicate rows, as populateViews does.
     */
    private void addStatusRow(int backgroundId, int title, String desc) {
        // Bring in the new row layout...
        View newRow = inflater.inflate(R.layout.pod_status_row, null);

        // Set the background style of the status row...
        newRow.setBackgroundResource(backgroundId);

        TextView symbolTv = (TextView) newRow.findViewById(R.id.symbol_tv);
        TextView textTv = (TextView) newRow.findViewById(R.id.title_tv);
        TextView descTv = (TextView) newRow.findViewById(R.id.desc_tv);

        // The symbol text below comes from fa_ string resources, which are shown with the icon
        // font applied here.
        IconFont.applyIconFont(symbolTv);

        // Set the proper symbol for the status row
        if (backgroundId == R.drawable.green_rounded_bg) {
            symbolTv.setText(R.string.fa_check);
        } else if (backgroundId == R.drawable.blue_rounded_bg) {
            symbolTv.setText(R.string.fa_sun_o);
        } else if (backgroundId == R.drawable.red_rounded_bg) {
            symbolTv.setText(R.string.fa_certificate);
        } else if (backgroundId == R.drawable.orange_rounded_bg) {
            symbolTv.setText(R.string.fa_star_o);
        } else if (backgroundId == R.drawable.gray_rounded_bg) {
            symbolTv.setText(R.string.fa_star);
        } else {
            // Any other background falls back to the same check glyph as the green row.
            symbolTv.setText(R.string.fa_check);
        }

        // Set the title and description for the status row
        textTv.setText(title);
        // The description is parsed as HTML, so entity references and markup inside the formatted
        // strings are rendered rather than shown literally.
        descTv.setText(Html.fromHtml(desc));

        // Add all our pieces to the row...
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels.
        int margin = (int) this.getResources().getDimension(R.dimen.space_mid);
        lp.setMargins(0, 0, 0, margin);
        // The row was inflated with a null parent, so its root layout_ attributes are dropped, and
        // these explicit params supply full width, wrapped height and the bottom gap.
        statusLayout.addView(newRow, lp);
    }

    /**
     * Humidity needs no unit conversion, so the same value is passed as both the raw and the
     * display value.
     */
    private void updateHumidity(float rh) {
        // &#37; is the HTML character reference for "%".
        DateUtils.setFormattedValue(humidityTv, getContext(), rh, rh, "&#37;RH", 2);
    }

    /**
     * Refreshes every label from pod, PodData and User and rebuilds the status rows. It is called
     * from onViewCreated, after a successful sync, and from the post in refreshUi.
     */
    private void populateViews() {
        Logger.debug(TAG, "initWithData activity="+this.getActivity()+", "+PodData.getInstance());

        // If we're displaying then let's populate the UI with data...
        if (this.getActivity() != null) {

            // compute the warning and setup banner if necessary...
            updateRestartWarning();

            // Update the pod type label...
            switch (this.pod.getPodDesignatorNumber()) {
                case 1:
                    this.podTypeTv.setText(R.string.POD_RH);
                    break;
                case 2:
                    this.podTypeTv.setText(R.string.POD);
                    break;
                case 3:
                    this.podTypeTv.setText(R.string.POD_One90_RH);
                    break;
                case 4:
                    this.podTypeTv.setText(R.string.POD_One90);
                    break;
                case 5:
                    this.podTypeTv.setText(R.string.POD_PROBE);
                    break;
                case 6:
                    this.podTypeTv.setText(R.string.POD_CRYO);
                    break;
            }

            this.macAddressTv.setText(this.pod.address);

            // Hide the humidity reading for pods without a humidity sensor...
            if(!pod.isDesignatorAOrC()) {
                humidityTv.setVisibility(View.GONE);
            }

            // This is the name of the pod used to identify it...
            this.podNameTv.setText(PodData.getInstance().getDeviceName());

            // Update the started timestamp...
            this.startedDatetimeTv.setText(DateUtils.formatUtcSeconds(this.pod.lastActiveTime));
            // A start time that is still in the future shows the "starting at" label instead of
            // "started".
            if(DateUtils.isInPast(this.pod.lastActiveTime)) {
                this.startedLabelTv.setText(R.string.STARTED);
            } else {
                this.startedLabelTv.setText(R.string.STARTING_AT);
            }

            // If the pod has been synced then update that timestamp as well...
            long lastUploadedTime = User.getLastSync(getActivity(), this.pod);
            // A value of zero or less means the pod has no recorded upload, so the label keeps its
            // layout text.
            if(lastUploadedTime > 0) {
                this.lastSyncedTv.setText(DateUtils.formatUtc(lastUploadedTime));
            }

            // Update the current temperature readings...
            updateTemperature(PodData.getInstance().getCurrentBoardTemperature());

            // Update the humidity display...
            updateHumidity(PodData.getInstance().getCurrentHumidity());

            // If a one-time pod is expended, show the expended banner...
            showExpendedBanner();

            // Rebuild the status rows...
            statusLayout.removeAllViews();
            // A healthy pod gets at most one all-good row, and only once its start time has
            // passed. Before that, no rows are shown.
            if(pod.isHealthy()) {

                if(DateUtils.isInPast(pod.lastActiveTime)) {
                    // We don't have any warnings so tell them everything is good!
                    String desc = null;

                    // A threshold equal to Short.MAX_VALUE counts as unset, so a kind has limits
                    // when either bound is set. For example, min = Short.MAX_VALUE and max = 80
                    // gives hasTempLimits true, and the sentence later takes the "below" branch.
                    boolean hasTempLimits = !(PodData.getInstance().getMinimumTempThreshold() == Short.MAX_VALUE && PodData.getInstance().getMaximumTempThreshold() == Short.MAX_VALUE);
                    boolean hasRhLimits = !(PodData.getInstance().getMinimumHumidThreshold() == Short.MAX_VALUE && PodData.getInstance().getMaximumHumidThreshold() == Short.MAX_VALUE);

                    // Pods without humidity, or with no humidity limits, get a temperature
                    // sentence. Humidity pods with humidity limits get a combined or humidity-only
                    // sentence. A pod with no temperature limits in the first path leaves desc
                    // null and gets no row.
                    if (!pod.isDesignatorAOrC() || !hasRhLimits) {
                        if (hasTempLimits) {
                            if (PodData.getInstance().getMinimumTempThreshold() != Short.MAX_VALUE && PodData.getInstance().getMaximumTempThreshold() != Short.MAX_VALUE) {
                                // Both bounds are set. The lower bound text comes from
                                // formatFromModel and the upper from formatSecondaryFromModel,
                                // matching the above and below branches that follow.
                                desc = String.format(
                                        getString(R.string.Temperature_remained_between),
                                        DateUtils.formatFromModel(login, this.getActivity()), DateUtils.formatSecondaryFromModel(login, this.getActivity()),
                                        pod.getTimeSinceStart());
                            } else if (PodData.getInstance().getMinimumTempThreshold() != Short.MAX_VALUE) {
                                desc = String.format(
                                        getString(R.string.s_remained_above_s),
                                        getString(R.string.Temperature), DateUtils.formatFromModel(login, this.getActivity()), pod.getTimeSinceStart());
                            } else if (PodData.getInstance().getMaximumTempThreshold() != Short.MAX_VALUE) {
                                desc = String.format(
                                        getString(R.string.s_remained_below_s),
                                        getString(R.string.Temperature), DateUtils.formatSecondaryFromModel(login, this.getActivity()), pod.getTimeSinceStart());
                            }
                        }

                    } else {
                        // The combined sentence takes only the elapsed time and no threshold
                        // values.
                        if (hasTempLimits && hasRhLimits) {
                            desc = String.format(getString(R.string.Temperature_and_Humidity_normal), pod.getTimeSinceStart());
                        } else if(hasRhLimits) {
                            // The same rule as for temperature applies: the primary percent is the
                            // lower bound and the secondary percent is the upper bound.
                            if (PodData.getInstance().getMinimumHumidThreshold() != Short.MAX_VALUE && PodData.getInstance().getMaximumHumidThreshold() != Short.MAX_VALUE) {
                                desc = String.format(
                                        getString(R.string.Humidity_remained_between),
                                        DateUtils.formatPrimaryPercent(this.getActivity()), DateUtils.formatSecondaryPercent(this.getActivity()), pod.getTimeSinceStart());
                            } else if (PodData.getInstance().getMinimumHumidThreshold() != Short.MAX_VALUE) {
                                desc = String.format(
                                        getString(R.string.s_remained_above_s),
                                        getString(R.string.Humidity), DateUtils.formatPrimaryPercent(this.getActivity()), pod.getTimeSinceStart());
                            } else if (PodData.getInstance().getMaximumHumidThreshold() != Short.MAX_VALUE) {
                                desc = String.format(
                                        getString(R.string.s_remained_below_s),
                                        getString(R.string.Humidity), DateUtils.formatSecondaryPercent(this.getActivity()), pod.getTimeSinceStart());
                            }
                        }
                    }

                    // A row is added only when one of the branches above built a sentence.
                    if (!TextUtils.isEmpty(desc)) addStatusRow(R.drawable.green_rounded_bg, R.string.All_Good, desc);

                }
            }else {
                // If we're here, then the pod is in a bad state and we can just display the various warnings...
                if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {
                    //Its too hot in this pod
                    addStatusRow(
                            R.drawable.red_rounded_bg,
                            R.string.Too_Hot,
                            String.format(getString(R.string.Temperature_reported_hotter), DateUtils.formatSecondaryFromModel(login, this.getActivity()), tooHotText));
                }

                if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {
                    //Its too cold in this pod
                    addStatusRow(
                            R.drawable.blue_rounded_bg,
                            R.string.Too_Cold,
                            String.format(getString(R.string.Temperature_reported_colder), DateUtils.formatFromModel(login, this.getActivity()), tooColdText));
                }

                if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {
                    //Its too dry in this pod
                    addStatusRow(
                            R.drawable.orange_rounded_bg,
                            R.string.Too_Dry,
                            String.format(getString(R.string.Humidity_reported_less), DateUtils.formatPrimaryPercent(this.getActivity()), tooDryText));
                }

                if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {
                    //Its too humid in this pod
                    addStatusRow(
                            R.drawable.gray_rounded_bg,
                            R.string.Too_Humid,
                            String.format(getString(R.string.Humidity_reported_more), DateUtils.formatSecondaryPercent(this.getActivity()), tooHumidText));
                }
            }
        }
    }

    /**
     * Reads the live CurrentData values rather than PodData. Humidity is only refreshed for pods
     * whose humidity view was left visible.
     */
    private void updateCurrentReadings() {
        updateTemperature(CurrentData.getInstance().getBoardTemperature());
        if(pod.isDesignatorAOrC()){
            updateHumidity(CurrentData.getInstance().getHumidity());
        }
    }

    /**
     * For an ACTIVE pod, derives the grace minutes, counts them down by one and shows a yellow
     * banner with the remaining values and an hours-and-minutes breakdown. It then schedules
     * itself to run again in one minute.
     */
    private void updateRestartWarning() {
        // This also runs from a delayed post, so it checks attachment before getString and
        // getResources are reached.
        if(!isAdded()) {
            // not attached to activity, can't get at resources
            Logger.warn(TAG, "Fragment is not attached, but somehow computeOne90RestartWarning got called");
            return;
        }

        // The pod must report isActive and also be in the ACTIVE state.
        if(!pod.isActive() || !pod.podState.equals(Pod.PodState.ACTIVE)) {
            // only pods in the ACTIVE state get a warning banner
            return;
        }

        // Grace is getDeviceStatus minus getCumulativeLoggingMinutes, and the log line below
        // reports it as minutes.
        int grace = PodData.getInstance().getDeviceStatus()
                - PodData.getInstance().getCumulativeLoggingMinutes();
        // The countdown can only fall. For example, a stored Integer.MAX_VALUE against a grace of
        // 125 becomes 125, and a later grace of 130 leaves the stored value as it was.
        if(restartGraceMinutes > grace) {
            // grace remaining should only ever count down
            restartGraceMinutes = grace;
        }

        // Count down one minute per call
        restartGraceMinutes--;

        Logger.debug(TAG, "Current pod is one-time use and has " + grace
                + " minutes left in its restart grace period");

        // The first number shown in the banner is getDeviceMode minus getDeviceFlag.
        int remainingMinutes = PodData.getInstance().getDeviceMode()
                - PodData.getInstance().getDeviceFlag();

        // Both values must stay positive for the banner to show. For example, 124 minutes splits
        // into 2 hours and 4 minutes.
        if (restartGraceMinutes > 0 && remainingMinutes > 0) {
            int minutesRemainder = restartGraceMinutes % 60;
            int hoursRemaining = restartGraceMinutes / 60;

            String text = String.format(getString(R.string.One90_stop_warning), remainingMinutes,
                    hoursRemaining, minutesRemainder);
            bannerTv.setText(text);
            bannerTv.setBackgroundColor(this.getResources().getColor(R.color.yellow));
            bannerTv.setVisibility(View.VISIBLE);

            Logger.debug(TAG, "Showing banner text: " + text);

            // queue to update readable time once per minute, in place of any update still pending
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRestartWarning();
                }
            }, 60*1000);
        } else {
            Logger.debug(TAG, "Current one-time pod's restart grace period has run out: hiding banner");
            // Nothing is reposted on this path, so the countdown stops until some other caller
            // runs the method again.
            bannerTv.setVisibility(View.GONE);
        }
    }

    /**
     * For an active pod in the EXPENDED state, swaps the banner to red text and overwrites the
     * battery and temperature labels.
     */
    private void showExpendedBanner() {
        if (this.pod.isActive() && this.pod.podState.equals(Pod.PodState.EXPENDED)) {
            this.bannerTv.setText(getString(R.string.One90_pod_expended));
            this.bannerTv.setBackgroundColor(this.getResources().getColor(R.color.blood_red));
            this.bannerTv.setVisibility(View.VISIBLE);
            this.batteryTv.setText(R.string.Expended);
            this.temperatureTv.setText(R.string.No_Values___);
        }
    }

    /**
     * Rebuilds the inherited records list from the pod's current warnings, using durations taken
     * from PodData, and caches each duration's formatted text for the warning rows. It must run
     * before populateViews, which is the order onViewCreated uses.
     */
    private void buildAlerts() {
        records = new ArrayList<Alert>();

        if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)){
            //Its too cold in this pod
            int timeColdAfterReset = PodData.getInstance().getTimeSpentColdTemp();
            // Temperature alerts carry 1 as their first argument, and humidity alerts carry 2.
            records.add(new Alert(1, Alert.TYPE_TEMP_LOW, timeColdAfterReset));
            tooColdText = DateUtils.formatDuration(timeColdAfterReset);
        }
        if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)){
            //Its too hot in this pod
            int timeHotAfterReset = PodData.getInstance().getTimeSpentHotTemp();
            records.add(new Alert(1, Alert.TYPE_TEMP_HIGH, timeHotAfterReset));
            tooHotText = DateUtils.formatDuration(timeHotAfterReset);
        }
        if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)){
            //Its too dry in this pod
            int timeDryAfterReset = PodData.getInstance().getTimeUnderThresholdRh();
            records.add(new Alert(2, Alert.TYPE_HUMIDITY_LOW, timeDryAfterReset));
            tooDryText = DateUtils.formatDuration(timeDryAfterReset);
        }
        if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)){
            //Its too humid in this pod
            int timeHumidAfterReset = PodData.getInstance().getTimeOverThresholdRh();
            records.add(new Alert(2, Alert.TYPE_HUMIDITY_HIGH, timeHumidAfterReset));
            tooHumidText = DateUtils.formatDuration(timeHumidAfterReset);
        }
    }

    /**
     * Matches the notification's UUID against the two readings this screen subscribes to. The
     * value goes into both CurrentData for the live readouts and PodData for later populateViews
     * calls. Any other UUID is only passed on to super.
     */
    @Override
    public void onCommandEvent(CharacteristicData update) {
        Logger.debug(TAG, "received notification: "+update);

        if (GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE).equals(update.uuid)) {
            CurrentData.getInstance().setBoardTemperature(update.value);
            PodData.getInstance().setCurrentBoardTemperature(update.value);
        } else if (GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY).equals(update.uuid)) {
            CurrentData.getInstance().setHumidity(update.value);
            PodData.getInstance().setCurrentHumidity(update.value);
        }

        // Views are refreshed only while attached, but the stored values above are kept either
        // way.
        if (this.getActivity() != null) {
            updateCurrentReadings();
        }

        Logger.debug(TAG, "readCurrentData "+CurrentData.getInstance());

        super.onCommandEvent(update);
    }

    /**
     * When loading finishes, the reading subscriptions are queued again. A true value does nothing
     * here.
     */
    @Override
    public void setLoading(boolean loading) {
        if (!loading) {
            readCurrentDataReliable(true);
        }
    }

    /**
     * Only a successful sync repopulates the screen, so a failed one leaves the earlier values in
     * place.
     */
    @Override
    public void onPodSyncDone(boolean success, long lastSyncTime) {
        if(success) {
            populateViews();
        }
        super.onPodSyncDone(success, lastSyncTime);
    }

    /**
     * The flag is passed unchanged into every NotifyCommand. startSync comes after enqueueing, so
     * the queued commands are included in the run it starts.
     */
    public void readCurrentDataReliable(boolean readOrStop) {

        Logger.debug(TAG, "readCurrentDataReliable "+this.pod);

        // Humidity pods subscribe to both humidity and board temperature, and all other pods
        // subscribe to temperature only.
        if (this.pod.isDesignatorAOrC()) {
            // This pod type has readable humidity and temperature sensor values...
            super.getPodComponent().enqueueCommands(
                    new NotifyCommand(pod.address, GattUuids.CharacteristicId.HUMIDITY,
                            readOrStop),
                    new NotifyCommand(pod.address, GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE,
                            readOrStop)
            );
        } else {
            // This pod type has a temperature sensor that we can read from.
            super.getPodComponent().enqueueCommands(
                    new NotifyCommand(pod.address, GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE, readOrStop)
            );
        }
        super.getPodComponent().startSync();
    }

    /**
     * An unhealthy pod with a bound view gets a full repopulate, posted to podTypeTv's queue so it
     * runs on the view's thread. Healthy pods only get their readings resubscribed.
     */
    @Override
    public void refreshUi() {
        if (!pod.isHealthy() && podTypeTv != null) {
            podTypeTv.post(new Runnable() {
                @Override
                public void run() {
                    populateViews();
                }
            });
        }

        readCurrentDataReliable(true);
    }

    @Override
    public void onAttach(Context context) {
        // login is created here, before any views are populated.
        super.onAttach(context);
        // login must exist before the views are populated, because every temperature and threshold
        // is formatted through it.
        login = new Login(context);
    }

    /**
     * Seeds CurrentData from the last stored PodData readings, so the live readouts start from
     * known values before any notification arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentData.getInstance().setBoardTemperature(PodData.getInstance().getCurrentBoardTemperature());
        CurrentData.getInstance().setHumidity(PodData.getInstance().getCurrentHumidity());
        handler = new Handler();
    }

    /**
     * The layout is inflated with a null container and returned, and the fragment framework
     * attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hold a reference to our inflater for building status rows...
        this.inflater = inflater;

        // Inflate the pod status view...
        return inflater.inflate(R.layout.pod_status_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the close receiver that onViewCreated registered. The null check covers a fragment
     * whose view was never created.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(closeReceiver);
        }
    }

    /**
     * The countdown restarts only when updateRestartWarning runs again, for example through
     * populateViews.
     */
    @Override
    public void onPause() {
        // Stop the pending banner updates
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Readings are subscribed on start only once the host activity's sync state is Done.
     */
    @Override
    public void onStart() {
        if (this.podActivity.getSyncState() == PodHomeActivity.SyncState.Done) {
            this.readCurrentDataReliable(true);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The order here matters: views are bound first, then the countdown is reset, then buildAlerts
     * runs before populateViews so the rows get their durations, and only then is the receiver
     * registered.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header may be absent, and in that case no buttons are configured.
        if(this.header != null) {
            setupButtons();
        }

        this.bannerTv = (TextView) view.findViewById(R.id.pod_status_banner);
        this.podTypeTv = (TextView) view.findViewById(R.id.pod_type_label_tv);
        this.podNameTv = (TextView)view.findViewById(R.id.pod_name_tv);
        this.startedLabelTv = (TextView)view.findViewById(R.id.started_label_tv);
        this.startedDatetimeTv = (TextView)view.findViewById(R.id.started_datetime_tv);
        this.lastSyncedTv = (TextView)view.findViewById(R.id.last_synced_datetime_tv);
        this.temperatureTv = (TextView)view.findViewById(R.id.temperature_tv);
        this.humidityTv = (TextView)view.findViewById(R.id.humidity_tv);
        this.batteryTv = (TextView)view.findViewById(R.id.battery_tv);
        this.batteryIv = (ImageView)view.findViewById(R.id.battery_iv);
        this.statusLayout = (LinearLayout)view.findViewById(R.id.status_ll);
        this.macAddressTv = (TextView)view.findViewById(R.id.pod_mac_address_tv);

        // Active pods show their days left, and others show the battery level, for example 85
        // formatted by "%d%%" as "85%".
        if(pod.isActive()){
            this.batteryTv.setText(String.format(Locale.getDefault(), getString(R.string.One90_days_left), pod.getDaysLeft()));
        } else {
            this.batteryTv.setText(String.format(Locale.getDefault(), "%d%%", PodData.getInstance().getBatteryLevel()));
        }

        this.batteryIv.setImageResource(pod.getStatusIcon(true));

        restartGraceMinutes = Integer.MAX_VALUE;

        buildAlerts();
        populateViews();


        // Intent Filter and local broadcast receiver for closing the fragment.
        IntentFilter closeFilter = new IntentFilter("io.midavik.pod.ui.MidavikFragment.ACTION_CLOSE_FRAGMENT");

        // The manager is looked up through the application context rather than the view's context.
        localBroadcastManager = LocalBroadcastManager.getInstance(
                view.getContext().getApplicationContext());
        localBroadcastManager.registerReceiver(closeReceiver, closeFilter);

    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * On the close action, disconnects the app component when the host is a MidavikBaseActivity
     * and then finishes the whole host activity, not just this fragment.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            switch(action) {
                case "io.midavik.pod.ui.MidavikFragment.ACTION_CLOSE_FRAGMENT": {
                    // getActivity returns null once the fragment is detached, and in that case
                    // nothing is done.
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        if (activity instanceof MidavikBaseActivity) {
                            MidavikBaseActivity baseActivity = (MidavikBaseActivity) activity;
                            // MidavikBaseActivity hosts get their app component shut down before
                            // the activity finishes.
                            baseActivity.getAppComponent().disconnect();
                        }

                        activity.finish();
                    }
                }
            }
        }
    };
}
