/*
 * Shows a synced pod's logged temperature as a line chart with average, minimum and maximum
 * readouts, and does the same for humidity when pod.isDesignatorAOrC() is true. onViewCreated
 * binds and styles both charts. It then calls updateStatsAndCharts, which fills them from the
 * PodData singleton once the host's sync state is Done, and otherwise shows zero points and a
 * no-logs prompt. setupButtons wraps the header's progress listener, so download progress updates
 * the point counts and prompts, and progress above 100 schedules a delayed redraw. onDestroyView
 * gives the header its original listener back, and a single tap on either chart opens
 * FullGraphActivity for that series.
 */
package io.midavik.pod.ui.bluetooth.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;

import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.FullGraphActivity;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.bluetooth.connect.NearbyPodsFragment;
import io.midavik.pod.ui.toolbar.ProgressHeader;
import io.midavik.pod.util.ChartHelper;
import io.midavik.pod.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class GraphFragment extends PodSyncFragment implements OnChartValueSelectedListener {

    private static final String TAG = NearbyPodsFragment.class.getSimpleName();

    private RelativeLayout tempContainer;
    /**
     * Shown or hidden as a whole by updateStatsAndCharts, depending on pod.isDesignatorAOrC(), so
     * the humidity stats and chart disappear together for other pods.
     */
    private RelativeLayout humidContainer;

    private TextView tempPointsText;
    private TextView humidPointsText;
    /**
     * Each no-logs view serves as three prompts: the blue "No logs" badge, a translucent "Tap to
     * enlarge" hint over the chart, or the download percentage while the progress listener runs.
     */
    private TextView tempNoLogsText;
    private TextView humidNoLogsText;

    private TextView avgTempText;
    private TextView minTempText;
    private TextView maxTempText;

    private TextView avgHumidText;
    private TextView minHumidText;
    private TextView maxHumidText;

    private LineChart tempChart;
    private LineChart humidChart;
    // The header's own listener (the activity's download watcher), kept fed while this tab listens.
    private ProgressHeader.ProgressListener headerListener;

    /**
     * Of these callbacks only onChartSingleTapped does anything. It opens the full graph and passes true, the same
     * true/false flag this file uses with PodData to pick temperature over humidity.
     */
    private OnChartGestureListener tempGestureListener = new OnChartGestureListener() {
        public void onChartFling(MotionEvent event, MotionEvent event2, float valueX, float valueY) {
        }

        public void onChartScale(MotionEvent event, float valueX, float valueY) {
        }

        public void onChartLongPressed(MotionEvent event) {
        }

        public void onChartDoubleTapped(MotionEvent event) {
        }

        public void onChartTranslate(MotionEvent event, float valueX, float valueY) {
        }

        public void onChartSingleTapped(MotionEvent event) {
            startActivity(FullGraphActivity.newIntent(getActivity(), true, pod));
        }
    };
    /**
     * Twin of tempGestureListener; its single tap passes false, so the full graph opens on the
     * humidity series.
     */
    private OnChartGestureListener humidGestureListener = new OnChartGestureListener() {
        public void onChartFling(MotionEvent event, MotionEvent event2, float valueX, float valueY) {
        }

        public void onChartScale(MotionEvent event, float valueX, float valueY) {

        }

        public void onChartLongPressed(MotionEvent event) {

        }

        public void onChartDoubleTapped(MotionEvent event) {

        }

        public void onChartTranslate(MotionEvent event, float valueX, float valueY) {

        }

        public void onChartSingleTapped(MotionEvent event) {
            startActivity(FullGraphActivity.newIntent(getActivity(), false, pod));
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public GraphFragment() {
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

        return inflater.inflate(R.layout.graph_fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Handing the header its own listener back stops download progress from reaching this
        // fragment once its views are gone.
        header.setProgressListener(headerListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no header, no buttons or progress hook are installed and headerListener stays null.
        if (header != null) {
            setupButtons();
        }
        tempContainer = (RelativeLayout) view.findViewById(R.id.temp_container_rl);
        tempChart = (LineChart) view.findViewById(R.id.temp_graph_lc);
        // Taps go to the gesture listener; the empty description keeps the chart from drawing a
        // caption.
        tempChart.setOnChartGestureListener(tempGestureListener);
        tempChart.setOnChartValueSelectedListener(this);
        tempChart.setDrawGridBackground(true);
        tempChart.setDescription("");

        // Lets the left axis range follow the data instead of reaching down to zero, so a series
        // between 18 and 24 fills the chart height.
        tempChart.getAxisLeft().setStartAtZero(false);

        tempChart.setExtraRightOffset(6.0f);

        // The right axis draws labels, but the formatter below turns each into spaces, so label
        // width is reserved on the right without any numbers showing.
        tempChart.getAxisRight().setDrawLabels(true);
        tempChart.getAxisRight().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // replaceAll takes a regex, and "." matches every character, so "23.5" becomes
                // four spaces.
                return String.valueOf(value).replaceAll(".", " ");//blank label of the same width
            }
        });
        // The timestamp labels built in updateTempChart appear under the plot.
        tempChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        tempPointsText = (TextView) view.findViewById(R.id.temp_points_tv);
        tempNoLogsText = (TextView) view.findViewById(R.id.temp_no_logs_available_tv);

        avgTempText = (TextView) view.findViewById(R.id.avg_temp_tv);
        minTempText = (TextView) view.findViewById(R.id.min_temp_tv);
        maxTempText = (TextView) view.findViewById(R.id.max_temp_tv);

        humidContainer = (RelativeLayout) view.findViewById(R.id.humid_container_rl);
        humidChart = (LineChart) view.findViewById(R.id.humid_graph_lc);
        humidChart.setOnChartGestureListener(humidGestureListener);
        humidChart.setOnChartValueSelectedListener(this);
        humidChart.setDrawGridBackground(true);
        humidChart.setDescription("");

        humidChart.getAxisLeft().setStartAtZero(false);

        humidChart.setExtraRightOffset(4.0f);
        humidChart.getAxisRight().setDrawLabels(true);
        humidChart.getAxisRight().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf(value).replaceAll(".", " ");//blank label of the same width
            }
        });
        humidChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        humidPointsText = (TextView) view.findViewById(R.id.humid_points_tv);
        humidNoLogsText = (TextView) view.findViewById(R.id.humid_no_logs_available_tv);

        avgHumidText = (TextView) view.findViewById(R.id.avg_humid_tv);
        minHumidText = (TextView) view.findViewById(R.id.min_humid_tv);
        maxHumidText = (TextView) view.findViewById(R.id.max_humid_tv);

        // Runs last because it writes to every view bound above. If the sync has already finished,
        // the charts appear at once; otherwise the no-logs state shows.
        updateStatsAndCharts();
    }

    /**
     * Both prompt views are always made visible; hasData only picks the look. True gives a
     * 60%-opaque white "Tap to enlarge" overlay with black text. False gives the opaque rounded
     * blue "No logs" badge with white text. Alpha is set in both branches, so switching back from
     * the hint restores full opacity.
     */
    private void setPromptVisible(boolean hasData) {
        tempNoLogsText.setVisibility(View.VISIBLE);
        humidNoLogsText.setVisibility(View.VISIBLE);
        if (hasData) {
            tempNoLogsText.setText(R.string.Tap_to_enlarge_Graph);
            tempNoLogsText.setBackgroundColor(Color.WHITE);
            tempNoLogsText.setTextColor(Color.BLACK);
            tempNoLogsText.setAlpha(0.6f);

            humidNoLogsText.setText(R.string.Tap_to_enlarge_Graph);
            humidNoLogsText.setBackgroundColor(Color.WHITE);
            humidNoLogsText.setTextColor(Color.BLACK);
            humidNoLogsText.setAlpha(0.6f);
        } else {
            tempNoLogsText.setText(R.string.No_Logs_Available);
            tempNoLogsText.setBackgroundResource(R.drawable.rounded_blue_rect);
            tempNoLogsText.setTextColor(Color.WHITE);
            tempNoLogsText.setAlpha(1f);

            humidNoLogsText.setText(R.string.No_Logs_Available);
            humidNoLogsText.setBackgroundResource(R.drawable.rounded_blue_rect);
            humidNoLogsText.setTextColor(Color.WHITE);
            humidNoLogsText.setAlpha(1f);
        }
    }

    private void setupButtons() {

        // Click handlers in order: close the session, sound the buzzer, stop the pod, show sharing
        // options.
        header.configure(R.string.fa_close, R.string.fa_bell, R.string.Pod_Graph,
                R.string.fa_stop, R.string.fa_upload).setClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSession();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playBuzzer();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPod();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharingOptions();
            }
        });

        // Saved before replacement so the wrapper below can forward each progress call to it, and
        // so onDestroyView can restore it.
        headerListener = header.getProgressListener();
        header.setProgressListener(new ProgressHeader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Forwarded first so the header's own progress display keeps working while this
                // tab listens.
                if (headerListener != null) headerListener.onProgress(progress);
                if (tempNoLogsText != null) { //views may not be bound yet
                    // The count is the log byte count divided by 6 with integer division, so 1,203
                    // bytes shows 200 points. Both labels get the same figure during download.
                    String tempPoints = String.format(getString(R.string.d_points),
                            PodData.getInstance().getLogByteCount() / 6);
                    tempPointsText.setText(tempPoints);
                    humidPointsText.setText(tempPoints);
                    // Values up to 100 are treated as a download percentage still running; any
                    // value above 100 is treated as finished.
                    if(progress > 100){
                        setPromptVisible(true);
                        // Posting on a view runs the refresh on the UI thread after 500 ms.
                        // updateStatsAndCharts rebuilds the charts only if the sync state is Done
                        // by then.
                        tempPointsText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateStatsAndCharts();
                                tempChart.invalidate();
                                humidChart.invalidate();
                            }
                        }, 500);//force ui update
                    }else {
                        // Progress 42, for example, fills Downloading_s with "42%" in both prompt
                        // labels.
                        String percentage = String.format(getString(R.string.Downloading_s),
                                progress + "%");
                        tempNoLogsText.setText(percentage);
                        humidNoLogsText.setText(percentage);
                    }
                }
            }
        });

        // The header's buttons are enabled only while logging has not started, as on the status tab.
        header.setButtonsEnabled(!podActivity.isLoggingStarted());
    }

    private void updateStatsAndCharts() {
        // Set before the sync check so the humidity block's visibility holds in both branches.
        humidContainer.setVisibility(pod.isDesignatorAOrC() ? View.VISIBLE : View.GONE);
        if (PodHomeActivity.SyncState.Done == podActivity.getSyncState()) {
            setPromptVisible(true);
            // Once synced, counts come from PodData's reading counts, not the byte-based estimate
            // used while downloading.
            tempPointsText.setText(String.format(getString(R.string.d_points), PodData.getInstance().getReadingCount(true)));

            // The array is read as average, minimum, maximum. Each value goes through
            // toDisplayTemperature, is formatted to two decimals, and gets the unit symbol
            // appended.
            float[] tempVals = PodData.getInstance().getAvgMinMaxTemp();
            avgTempText.setText(Html.fromHtml(
                    NearbyPodsAdapter.twoDecimalFormat.format(podSettings.toDisplayTemperature(tempVals[0])) +
                            podSettings.getTempSymbol(getActivity())));
            minTempText.setText(Html.fromHtml(
                    NearbyPodsAdapter.twoDecimalFormat.format(podSettings.toDisplayTemperature(tempVals[1])) +
                            podSettings.getTempSymbol(getActivity())));
            maxTempText.setText(Html.fromHtml(
                    NearbyPodsAdapter.twoDecimalFormat.format(podSettings.toDisplayTemperature(tempVals[2])) +
                            podSettings.getTempSymbol(getActivity())));

            // Min and max backgrounds take the pod's colours for the too-cold and too-hot
            // warnings, so a breach shows on the readout itself.
            minTempText.setBackgroundColor(pod.getWarningColor(Pod.SensorWarning.On_board_thermistor_too_cold));
            maxTempText.setBackgroundColor(pod.getWarningColor(Pod.SensorWarning.On_board_thermistor_too_hot));

            // updateTempChart builds the temperature chart data. The humidity chart is built only
            // for A or C pods, below.
            updateTempChart();

            if(pod.isDesignatorAOrC()) {

                humidPointsText.setText(String.format(getString(R.string.d_points), PodData.getInstance().getReadingCount(false)));

                // Same average, minimum, maximum order as the temperature array, with no unit
                // conversion and "%" appended.
                float[] humidity = PodData.getInstance().getAvgMinMaxHumid();
                avgHumidText.setText(Html.fromHtml(
                        NearbyPodsAdapter.twoDecimalFormat.format(humidity[0]) + "%"));
                minHumidText.setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(humidity[1]) + "%"));
                maxHumidText.setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(humidity[2]) + "%"));

                // Backgrounds take the pod's colours for the too-dry and too-humid warnings.
                minHumidText.setBackgroundColor(pod.getWarningColor(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry));
                maxHumidText.setBackgroundColor(pod.getWarningColor(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid));

                updateHumidChart();
            }
        }else{
            // Not synced: "No logs" badges and zero counts. The humidity count is only touched for
            // A or C pods, whose container is the one shown.
            setPromptVisible(false);

            tempPointsText.setText(String.format(getString(R.string.d_points), 0));

            if(pod.isDesignatorAOrC()) {
                humidPointsText.setText(String.format(getString(R.string.d_points), 0));
            }
        }

    }

    /**
     * Builds one LineData from PodData's temperature series, where x index i carries the label
     * from timestamp i and the value from value i. The timestamp list must have at least as many
     * entries as the value list, since both are read by the same index.
     */
    private void updateTempChart() {

        // Set Timestamps

        List<Long> timestampSeconds = PodData.getInstance().getTimestamps(true);

        List<Float> yValues = PodData.getInstance().getValues(true);


        // Limit lines are set from the unconverted values, before any Fahrenheit conversion below.
        ChartHelper.setLimitLines(getActivity(), podSettings, true, yValues, tempChart,false);

        ArrayList<String> labels = new ArrayList<>();

        for (int i = 0; i < yValues.size(); i++) {
            // Timestamps are in seconds; multiplying by 1000 gives milliseconds, so 1,700,000 s
            // becomes 1,700,000,000 ms before formatting.
            labels.add(DateUtils.shortMinuteFormat.format(timestampSeconds.get(i) * 1000));
        }

        // Set Data


        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // Matched case-insensitively, so "f" also converts. With the Celsius-to-Fahrenheit
        // formula, 25.0 becomes 25 * 9 / 5 + 32 = 77.0.
        if ("F".equalsIgnoreCase(podSettings.temperatureFormat)) {
            for (int i = 0; i < yValues.size(); i++) {
                float celsius = yValues.get(i);
                float fahrenheit = celsius * 9 / 5 + 32;
                // The Entry takes the value first and the x index second, tying it to
                // labels.get(i).
                yVals1.add(new Entry(fahrenheit, i));
            }
        }else{
            for (int i = 0; i < yValues.size(); i++) {
                yVals1.add(new Entry(yValues.get(i), i));
            }
        }


        // create a data set
        LineDataSet set1 = new LineDataSet(yVals1, String.format(getString(R.string.Temperature_in_s), podSettings.getTempSymbol(getActivity())));
        // Plotted on the left axis, the one set not to start at zero; the right axis only carries
        // blank labels.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(getResources().getColor(R.color.temp_ln_color));
        set1.setCircleColor(getResources().getColor(R.color.temp_circle_color));
        set1.setLineWidth(1f);
        // Circle size 0 here, the transparent highlight, and the transparent value text below
        // leave only the line: no point markers, no selection highlight, no per-point numbers.
        set1.setCircleSize(0f);
        set1.setFillAlpha(50);
        set1.setFillColor(getResources().getColor(R.color.temp_fill_color));
        set1.setHighLightColor(Color.TRANSPARENT);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(labels, dataSets);
        // Value labels stay transparent at size 9, so they are laid out but not seen.
        data.setValueTextColor(Color.TRANSPARENT);
        data.setValueTextSize(9f);
        // set data
        tempChart.setData(data);
    }

    /**
     * Same construction as updateTempChart for the humidity series, but without unit conversion.
     */
    private void updateHumidChart() {
        List<Long> timestampSeconds = PodData.getInstance().getTimestamps(false);

        List<Float> yValues = PodData.getInstance().getValues(false);


        // Limit lines use the same raw values that are plotted, since humidity is not converted.
        ChartHelper.setLimitLines(getActivity(), podSettings, false, yValues, humidChart,false);

        ArrayList<String> labels = new ArrayList<>();

        for (int i = 0; i < yValues.size(); i++) {
            // Same seconds-to-milliseconds step as the temperature labels, one label per value
            // index.
            labels.add(DateUtils.shortMinuteFormat.format(timestampSeconds.get(i) * 1000));
        }

        // Set Data


        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        for (int i = 0; i < yValues.size(); i++) {
            yVals1.add(new Entry(yValues.get(i), i));
        }

        // create a data set
        LineDataSet set1 = new LineDataSet(yVals1, getString(R.string.Humidity) + " %s");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(getResources().getColor(R.color.humid_ln_color));
        set1.setCircleColor(getResources().getColor(R.color.humid_circle_color));
        set1.setLineWidth(1f);
        set1.setCircleSize(0f);
        set1.setFillAlpha(50);
        set1.setFillColor(getResources().getColor(R.color.humid_fill_color));
        set1.setHighLightColor(Color.TRANSPARENT);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(labels, dataSets);
        data.setValueTextColor(Color.TRANSPARENT);
        data.setValueTextSize(9f);
        // set data
        humidChart.setData(data);
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {

    }

    @Override
    public void onNothingSelected() {

    }

}
