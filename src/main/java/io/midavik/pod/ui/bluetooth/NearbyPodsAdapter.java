/*
 * Feeds a list view with nearby pods, one row per pod. Callers fill the list through clear,
 * addOrUpdatePod, removePod and setPods, and each change calls notifyDataSetChanged so the view
 * redraws. getView reuses rows through PodRowHolder, which shows a pod's state, icons, readings
 * and colours. The shared selectionMode decides which rows are crossed out, and it also decides
 * which old entries pruneStalePods removes. pruneStalePods reposts itself every second on the
 * handler.
 */
package io.midavik.pod.ui.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.util.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of pods which are nearby
 */
public class NearbyPodsAdapter extends BaseAdapter {

    private static final String TAG = NearbyPodsAdapter.class.getSimpleName();

    /**
     * Shared formatters. The static block below forces '.' as the decimal separator, so 3.5 always
     * becomes "3.50" and "3.5", even in locales that use a comma.
     */
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    static {
        // The symbols start from the default locale, and only the decimal separator is changed.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        twoDecimalFormat.setDecimalFormatSymbols(otherSymbols);
        oneDecimalFormat.setDecimalFormatSymbols(otherSymbols);
    }

    /**
     * No never crosses out or prunes a row. Yes_Nearby_Pods only affects crossing out in bind,
     * never pruning.
     */
    public enum SelectionMode {
        No,
        Yes_Start_Pod,
        Yes_Stop_pod,
        Yes_Nearby_Pods
    }

    private LayoutInflater inflater;

    /**
     * Stays null until clear, addOrUpdatePod, removePod or setPods runs, and getCount treats null
     * as zero rows. setPods stores the caller's list reference, so this adapter's changes also
     * change that list.
     */
    private List<Pod> pods;
    private SelectionMode selectionMode = SelectionMode.No;

    private Login login;
    private Context context;
    private Handler handler;

    public NearbyPodsAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Used in bind to convert temperatures for display and to pick the temperature symbol.
        this.login = new Login(context);
        // The no-argument Handler binds to the looper of the thread that builds the adapter, so
        // pruning runs on that thread.
        this.handler = new Handler();

    }

    /**
     * Removes stale pods that don't fit the current selection mode
     */
    private void pruneStalePods() {
        if (pods != null) {
            List<Pod> podsToRemove = null;
            long now = System.currentTimeMillis();
            for (Pod pod : pods) {
                // A pod goes once 2.5 s have passed since its last addOrUpdatePod, in Start mode
                // when it is not INACTIVE, and in Stop mode when it is not ACTIVE. For example, an
                // ACTIVE pod last updated at t=0 in Yes_Start_Pod mode is removed at the first
                // pass after t=2500. These are the same pods bind crosses out in those modes.
                if (now - pod.addedTimestamp > 2500L
                        && (selectionMode == SelectionMode.Yes_Start_Pod && Pod.PodState.INACTIVE != pod.podState
                        || selectionMode == SelectionMode.Yes_Stop_pod && Pod.PodState.ACTIVE != pod.podState)) {
                    // The list is created only when something is stale, and removal waits until
                    // the loop ends so the list is not changed while it is being iterated.
                    if (podsToRemove == null) {
                        podsToRemove = new ArrayList<>();
                    }
                    podsToRemove.add(pod);
                }
            }
            if (podsToRemove != null) {
                // removeAll matches by equals, so every entry equal to a stale pod goes. The view
                // is notified only when something was removed.
                pods.removeAll(podsToRemove);
                notifyDataSetChanged();
            }
        }

        // Reposts whether or not pods is null, so once started the loop keeps running every
        // second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pruneStalePods();
            }
        }, 1000); // prune every second
    }

    public Pod getPod(int position) {
        return pods.get(position);
    }


    public void clear() {
        if (pods == null) {
            pods = new ArrayList<Pod>();
        }
        pods.clear();
        notifyDataSetChanged();
    }

    public void addOrUpdatePod(Pod pod) {
        if (pods == null) {
            pods = new ArrayList<Pod>();
        }
        // The timestamp is refreshed before the list lookup, so the stored entry always carries
        // the time of its latest update, and pruning measures from it.
        pod.addedTimestamp = System.currentTimeMillis();
        // contains and indexOf rely on Pod.equals. For [A,B,C] and a new B' equal to B: idx=1, B
        // is removed, and B' is inserted at 1, giving [A,B',C].
        if (pods.contains(pod)) {
            // replace the old pod entry
            int idx = pods.indexOf(pod);
            pods.remove(pod);
            pods.add(idx, pod); // add at the same position in the list so updates will not bounce the view
        } else {
            // add the pod to the end
            pods.add(pod);
        }
        notifyDataSetChanged();
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setPods(List<Pod> pods) {
        this.pods = pods;
        notifyDataSetChanged();
    }

    public boolean containsPod(Pod pod) {
        if (pods != null) {
            return pods.contains(pod);
        } else {
            return false;
        }
    }

    public void removePod(Pod pod) {
        if (pods == null) {
            // The list is created only so remove has something to act on. notifyDataSetChanged
            // runs even if nothing matched.
            pods = new ArrayList<Pod>();
        }
        pods.remove(pod);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pods == null ? 0 : pods.size();
    }

    @Override
    public Object getItem(int position) {
        return getPod(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids shift when earlier pods are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PodRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nearby_pods_row, null);
            holder = new PodRowHolder(convertView);
            // The holder is kept in the view's tag, so recycled rows skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (PodRowHolder) convertView.getTag();
        }
        holder.bind(getPod(position));

        return convertView;
    }

    /**
     * A non-static inner class, so bind can read the adapter's selectionMode, context and login.
     */
    private class PodRowHolder {

        private RelativeLayout rowLayout;
        private ImageView rssiView;
        private ImageView batteryView;
        private TextView titleView;
        private TextView addressView;
        private TextView activityView;
        private TextView crossView;
        private TextView temperatureView;
        private TextView humidityView;
        private LinearLayout readingsLayout;

        private PodRowHolder(View parentView) {
            this.rowLayout = (RelativeLayout) parentView.findViewById(R.id.row_rl);
            this.rssiView = (ImageView) parentView.findViewById(R.id.rssi_iv);
            this.batteryView = (ImageView) parentView.findViewById(R.id.battery_iv);
            this.titleView = (TextView) parentView.findViewById(R.id.title_tv);
            this.addressView = (TextView) parentView.findViewById(R.id.address_tv);
            this.activityView = (TextView) parentView.findViewById(R.id.activity_tv);
            this.crossView = (TextView) parentView.findViewById(R.id.cross_tv);
            this.temperatureView = (TextView) parentView.findViewById(R.id.temperature_tv);
            this.humidityView = (TextView) parentView.findViewById(R.id.humidity_tv);
            this.readingsLayout = (LinearLayout) parentView.findViewById(R.id.readings_ll);
        }

        private void bind(Pod pod) {
            rowLayout.setBackgroundResource(pod.getBackgroundResource());

            rssiView.setImageResource(pod.getRssiIcon());
            batteryView.setImageResource(pod.getStatusIcon(false));

            titleView.setText(pod.getTagName());
            addressView.setText(pod.address);
            activityView.setTextColor(pod.getStatusColor(activityView.getContext()));

            // The states split three ways: INACTIVE, EXPENDED, and every other state, which shows
            // the activity text and readings.
            if (Pod.PodState.INACTIVE.equals(pod.podState)) {
                activityView.setText(R.string.Inactive);
                temperatureView.setText(R.string.No_Values___);
                humidityView.setText(R.string.No_Values___);
            } else if (Pod.PodState.EXPENDED.equals(pod.podState)) {
                // The text is the Inactive string, then the separator string, then the Expended
                // string.
                String expendedText = context.getString(R.string.Inactive) + context.getString(R.string.separator) + context.getString(R.string.Expended);
                activityView.setText(expendedText);
                temperatureView.setText(R.string.No_Values___);
                humidityView.setText(R.string.No_Values___);
            } else {
                StringBuilder activeSb = new StringBuilder();
                // The prefix depends on whether the start lies ahead. Either way getTimeSinceStart
                // follows after a space.
                if (pod.isStartInFuture()) {
                    activeSb.append(MidavikApplication.getAppContext().getText(R.string.Starting_in));
                } else {
                    activeSb.append(MidavikApplication.getAppContext().getText(R.string.Active));
                }
                activeSb.append(" ").append(pod.getTimeSinceStart());
                String activityText = activeSb.toString();
                // The suffix is added only for active pods. A full log overrides the days count,
                // and a negative count shows the time-exceeded text.
                if (pod.isActive()) {
                    String separator = context.getString(R.string.separator);
                    long daysLeft = pod.getDaysLeft();
                    if (pod.logFull){
                        activityText += separator + context.getString(R.string.log_full);
                    }else{
                        if (daysLeft < 0) {
                            activityText += separator + context.getString(R.string.One90_logging_time_exceeded);
                        } else {
                            // daysLeft is passed as the format argument, so 12 days left fills the
                            // One90_days_left string with 12.
                            activityText += separator + String.format(context.getString(R.string.One90_days_left), daysLeft);
                        }
                    }
                }

                activityView.setText(activityText);
                // A temperature above 200 is shown as no value. Otherwise the raw value and the
                // converted display value go to setFormattedValue together with the user's symbol.
                if (pod.temperature > 200.0F) {
                    DateUtils.showNoValues(context, temperatureView);
                } else {
                    DateUtils.setFormattedValue(temperatureView, context, pod.temperature, login.toDisplayTemperature(pod.temperature), login.getTempSymbol(context), 1);
                }
                // Humidity counts as valid only from 0 to 100 inclusive.
                if (pod.humidity < 0 || pod.humidity > 100.0F) {
                    DateUtils.showNoValues(context, humidityView);
                } else {
                    // '&#37;' is the HTML character reference for '%'.
                    DateUtils.setFormattedValue(humidityView, context, pod.humidity, pod.humidity, "&#37;RH", 1);
                }
            }
            // Runs after every branch, so humidity stays hidden for any pod that is not designator
            // A or C, whatever its state.
            humidityView.setVisibility(pod.isDesignatorAOrC() ? View.VISIBLE : View.GONE);

            temperatureView.setTextColor(pod.getButtonColor(temperatureView.getContext()));
            humidityView.setTextColor(pod.getButtonColor(humidityView.getContext()));


            // Start mode crosses out any pod that is not INACTIVE. Stop and Nearby modes cross out
            // any pod that is not ACTIVE.
            boolean cross = (selectionMode == SelectionMode.Yes_Start_Pod && pod.podState != Pod.PodState.INACTIVE) ||
                    (selectionMode == SelectionMode.Yes_Stop_pod && pod.podState != Pod.PodState.ACTIVE) ||
                    (selectionMode == SelectionMode.Yes_Nearby_Pods && pod.podState != Pod.PodState.ACTIVE);
            crossView.setVisibility(cross ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the readings' space, so crossed rows keep their
            // height.
            readingsLayout.setVisibility(cross ? View.INVISIBLE : View.VISIBLE);

        }

    }

}
