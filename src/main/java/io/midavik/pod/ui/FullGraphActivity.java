/*
 * Shows a full-screen line chart of temperature or humidity history taken from the PodData
 * singleton while watching the Bluetooth connection timeout. onCreate reads the graph type and Pod
 * from the Intent, loads unit settings through Login, builds the header and chart, then calls
 * renderGraph. renderGraph pulls timestamps and values, adds limit lines, converts to Fahrenheit
 * when that unit is set, and installs the data. onResume resets the CommandExecutor countdown and
 * registers a ConnectionMonitor plus this activity as BLE listener; onPause removes both. The
 * monitor shows a keep-connected dialog on warning and a dropped-connection message at zero, and
 * exitToHome tears down the connection and returns to UserHomeActivity.
 */
package io.midavik.pod.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.CommandExecutor;
import io.midavik.pod.bluetooth.command.CommandRequest;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.ui.toolbar.ProgressHeader;
import io.midavik.pod.util.ChartHelper;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FullGraphActivity extends MidavikBaseActivity implements BleEventListener {

    private ProgressHeader headerBar;
    private LineChart chart;
    private boolean temperatureGraph;

    private TextView selectedValueView;
    /**
     * Every gesture callback is empty; the listener is attached but reacts to nothing.
     */
    private OnChartGestureListener gestureListener = new OnChartGestureListener() {
        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {

        }

        @Override
        public void onChartScale(MotionEvent me, float velocityX, float velocityY) {

        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        }

        @Override
        public void onChartTranslate(MotionEvent me1, float distanceX, float distanceY) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {

        }
    };
    /**
     * Attached in onCreate but then replaced by the later setOnChartValueSelectedListener call
     * there, so these empty callbacks are not the ones that run.
     */
    private OnChartValueSelectedListener valueSelectedListener = new OnChartValueSelectedListener() {

        @Override
        public void onNothingSelected() {

        }

        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

        }
    };

    private Login unitFormat;
    private Pod pod;

    /**
     * Kept as a field so the selection listener can map an entry's x index back to its time. The
     * values are seconds, multiplied by 1000 before formatting.
     */
    private List<Long> timestamps;

    public static Intent newIntent(Context context, boolean temperatureGraph, Pod pod) {
        Intent intent = new Intent(context, FullGraphActivity.class);
        intent.putExtra("temperatureGraph", temperatureGraph);
        intent.putExtra("pod", pod);
        return intent;
    }

    private void setupHeader() {
        headerBar.configure(R.string.fa_close, 0,
                temperatureGraph ? R.string.Temperature_Graph : R.string.Humidity_Graph,
                0, 0).setClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null, null, null);
    }

    private Calendar calendar = Calendar.getInstance();

    /**
     * The temperature argument picks the data series and colours. The temperatureGraph field
     * decides the limit-line mode, Fahrenheit conversion and title; onCreate passes the field, so
     * both agree.
     */
    private void renderGraph(boolean temperature) {

        // Prepare the data points
        timestamps = (temperature)
                ? PodData.getInstance().getTimestamps(true)
                : PodData.getInstance().getTimestamps(false);
        final List<Float> values = (temperature)
                ? PodData.getInstance().getValues(true)
                : PodData.getInstance().getValues(false);

        // Receives the stored values before any Fahrenheit conversion below.
        ChartHelper.setLimitLines(this, unitFormat, this.temperatureGraph, values, chart, true);

        // Format the labels on the x-axis
        ArrayList<String> labels = new ArrayList<>();
        String label;
        // Entries use the same index i as these labels, so each value is paired with the timestamp
        // at the same position in the two PodData lists.
        for(int i = 0; i < timestamps.size(); i++) {
            label = DateUtils.shortMinuteFormat.format(timestamps.get(i) * 1000L);
            labels.add(label);
        }

        // Format the values
        ArrayList<Entry> entries = new ArrayList<>();
        float entryValue;
        // Conversion applies only to a temperature graph whose format is "F", ignoring case. For
        // example, 20 °C becomes 20*9/5+32 = 68 °F; otherwise values are plotted as stored.
        if(temperatureGraph && "F".equalsIgnoreCase(unitFormat.temperatureFormat)) {
            for (int i = 0; i < values.size(); i++) {
                entryValue = (values.get(i)*9f/5f)+32f; // CtoF
                entries.add(new Entry(entryValue, i));
            }
        } else {
            for(int i = 0; i < values.size(); i++) {
                entries.add(new Entry(values.get(i), i));
            }
        }

        String setTitle = temperatureGraph
                ? String.format(getString(R.string.Temperature_in_s), unitFormat.getTempSymbol(this))
                : getString(R.string.Humidity) + " %";

        // Set the definition for this dataset
        LineDataSet dataSet = new LineDataSet(entries, setTitle);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(getResources().getColor(temperature ? R.color.temp_ln_color : R.color.humid_ln_color));
        dataSet.setCircleColor(getResources().getColor(temperature ? R.color.temp_circle_color : R.color.humid_circle_color));
        dataSet.setLineWidth(1f);
        // A circle size of 0 hides point markers; the line is drawn smoothed, with its area filled
        // at alpha 50 of 255.
        dataSet.setCircleSize(0f);
        dataSet.setFillAlpha(50);
        dataSet.setFillColor(getResources().getColor(temperature ? R.color.temp_fill_color : R.color.humid_fill_color));
        dataSet.setHighLightColor(getResources().getColor(temperature ? R.color.temp_ln_color : R.color.humid_ln_color));
        dataSet.setDrawFilled(true);
        dataSet.setDrawCubic(true);

        // Build the datasets required for the graph
        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        // Build the line data
        LineData lineData = new LineData(labels, dataSets);
        // Colour 0 is fully transparent, so per-point value text is not visible.
        lineData.setValueTextColor(0);
        lineData.setValueTextSize(9f);
        chart.setData(lineData);
    }

    /**
     * Only onDisconnected among the BLE callbacks does anything; the rest are empty.
     */
    @Override
    public void onAdapterStateChanged(int adapterState) {}

    @Override
    public void onNotificationEvent(NotifyCommand notification) {}
    @Override
    public void onReadEvent(ReadCommand descriptor) {}
    @Override
    public void onCommandEvent(CharacteristicData characteristicData) {}

    @Override
    public void onWriteRequest(WriteCommand writeCommand) {}

    @Override
    public void onPodFound(Pod pod) {}

    @Override
    public void onPodUpdated(Pod device) {}

    @Override
    public void onConnected() {}

    private AlertDialog connectionDialog;
    /**
     * onWarning creates the countdown dialog, and onTick refreshes its message each tick until the
     * count reaches zero, when the drop is reported.
     */
    public class ConnectionMonitor implements CommandExecutor.CountdownListener {

        /**
         * Ensures the drop message is shown once per expiry; onWarning clears it so a later expiry
         * can report again.
         */
        boolean dropReported = false;

        @Override
        public void onTick(int remaining) {

            // At zero or below, any open countdown dialog is cancelled before the dropped message
            // appears, and confirming that message leaves via exitToHome.
            if(remaining <= 0) {
                if(!dropReported) {
                    dropReported = true;
                    if(connectionDialog != null && connectionDialog.isShowing()) connectionDialog.cancel();

                    DialogHelper.showMessage(FullGraphActivity.this,
                            getString(R.string.Please_ensure_you_are),
                            getString(R.string.Connection_Dropped), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitToHome();
                        }
                    });
                }
            } else {
                if(connectionDialog != null && connectionDialog.isShowing()) {
                    connectionDialog.setMessage(buildKeepConnectedText());
                }
            }
        }

        @Override
        public void onWarning() {
            Log.d("TEST", "ON TIMEOUT PARTIAL");
            dropReported = false;

            connectionDialog = DialogHelper
                    .buildTwoButtonDialog(FullGraphActivity.this,
                            R.string.Extend_Time,
                            R.string.Ok,
                            getString(R.string.Connection_Timeout),
                            buildKeepConnectedText(),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // SEND COMMAND TO RESET TIMEOUT
                            CommandRequest request = new CommandRequest(pod.address,
                                    GattUuids.CharacteristicId.TIMEOUT_RESET, 1, null);
                            CommandExecutor.getInstance().execute(request);
                            CommandExecutor.getInstance().reset(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(connectionDialog != null && connectionDialog.isShowing()) {
                                connectionDialog.cancel();
                            }
                        }
                    });
        }
    }

    @Override
    public void onPodLost(Pod pod) {}

    @Override
    public void onDisconnected() {
        exitToHome();
    }

    @Override
    public void onBluetoothError(ConnectionError error) {

    }

    @Override
    public void onServicesDiscovered() {

    }

    private String buildKeepConnectedText() {
        // Inserts the executor's remaining seconds into the localized keep-connected text; onTick
        // calls it to refresh the dialog.
        return String.format(getString(R.string.Keep_Pod_connected_d), CommandExecutor.getInstance().getRemainingSeconds());
    }

    /**
     * Cancels an open dialog, resets the executor with false, disconnects, then starts
     * UserHomeActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing home instance in the task is
     * brought forward with the activities above it closed.
     */
    protected void exitToHome() {
        if(connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.cancel();
        }
        CommandExecutor.getInstance().reset(false);
        getAppComponent().disconnect();
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_graph_activity);

        // The graph defaults to temperature when the extra is missing.
        temperatureGraph = getIntent().getBooleanExtra("temperatureGraph", true);
        pod = getIntent().getParcelableExtra("pod");

        // Login supplies the temperature format and symbol that renderGraph and the selection text
        // read.
        unitFormat = new Login(this);

        // Set up the header for this screen
        headerBar = new ProgressHeader(findViewById(R.id.header_rl));
        setupHeader();
        selectedValueView = (TextView) findViewById(R.id.sel_val_tv);
        selectedValueView.setTextColor(getResources().getColor(temperatureGraph ? R.color.temp_ln_color : R.color.humid_ln_color));

        // Load the chart
        chart = (LineChart) findViewById(R.id.graph_lc);
        chart.setExtraRightOffset(20f);
        chart.setLogEnabled(true);
        chart.setOnChartGestureListener(gestureListener);
        chart.setOnChartValueSelectedListener(valueSelectedListener);
        chart.setDrawGridBackground(true);

        chart.setDescription("");
        chart.getAxisLeft().setStartAtZero(false);
        chart.setHovered(true);
        chart.setHighlightEnabled(true);

        // disable the right labels
        chart.getAxisRight().setDrawLabels(true);
        // String.replaceAll treats "." as a regex matching any character, so every character
        // becomes a space; "12.5" turns into four spaces, so right-axis labels take up room but
        // show nothing.
        chart.getAxisRight().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return String.valueOf(v).replaceAll(".", " ");
            }
        });

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            /**
             * Called when a value has been selected inside the chart.
             *
             * @param e The selected Entry
             * @param dataSetIndex The index in the datasets array of the data object
             *                     the Entrys DataSet is in.
             * @param h The corresponding highlight object that contains information
             *          about the highlighted position such as dataSetIndex, ...
             */
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                selectedValueView.setVisibility(View.VISIBLE);
                // The entry's x index selects the matching timestamp, formatted with the
                // month-name pattern.
                String label = DateUtils.monthNameFormat.format(timestamps.get(e.getXIndex()) * 1000L);
                if(temperatureGraph) {
                    // Math.round(v*100)/100.0 keeps two decimals; for example 68.456 becomes
                    // 6845.6, rounds to 6846, and shows as 68.46. The value is already in
                    // Fahrenheit when that unit is set, while humidity is shown unrounded with
                    // "%RH".
                    selectedValueView.setText(label + "\nValue: " + (Math.round(e.getVal()*100f)/100.0) + unitFormat.getTempSymbol(FullGraphActivity.this));
                } else {
                    selectedValueView.setText(label + "\nValue: "+ e.getVal() + "%RH");
                }
            }

            /**
             * Called when nothing has been selected or an "un-select" has been made.
             */
            @Override
            public void onNothingSelected() {
                selectedValueView.setVisibility(View.INVISIBLE);
            }
        });

        // Render the graph from latest pod data
        renderGraph(temperatureGraph);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the countdown listener and BLE listener stops ticks and events from reaching
        // this activity while it is paused.
        CommandExecutor.getInstance().setCountdownListener(null);
        getAppComponent().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown is reset before a fresh ConnectionMonitor is attached, so each resume
        // starts with a new monitor whose dropReported is false.
        CommandExecutor.getInstance().reset(true);
        CommandExecutor.getInstance().setCountdownListener(new ConnectionMonitor());
        getAppComponent().addListener(this);
    }
}
