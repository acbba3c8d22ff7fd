/*
 * Shows climate history from the application's model in a pannable, zoomable line chart, with one
 * series for upper and one for lower values per timestamp. On first creation it builds a date-time
 * x axis with a fixed default range, a number y axis and the two series. Two buttons then re-plot
 * either the recent records or the full list. The chart title shows the fixed date range after a
 * plot; while the user pans or zooms it switches to a generic title, and when motion stops it
 * shows the range on screen.
 */
package io.midavik.pod.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.coldtrak.flashlink.ble.R;
import com.shinobicontrols.charts.Axis;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.ClimateHistory;
import io.midavik.pod.model.TimedRange;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class PanAndZoomActivity extends Activity implements ShinobiChart.OnAxisMotionStateChangeListener {

    /**
     * Fixed for the activity's life: it is both the x axis default range and the range shown in
     * the title after each plot, whatever dates the records cover.
     */
    private final DateRange dateRange;
    private ClimateHistory dataSource;

    public PanAndZoomActivity() {

        // The calendar starts at midnight on 1 January 2005; set changes only the date, so the end
        // is midnight at the start of 31 December 2010.
        GregorianCalendar gregorianCalendar = new GregorianCalendar(2005, Calendar.JANUARY, 1);
        Date startDate = gregorianCalendar.getTime();
        gregorianCalendar.set(2010, Calendar.DECEMBER, 31);
        Date endDate = gregorianCalendar.getTime();
        dateRange = new DateRange(startDate, endDate);
    }

    /**
     * Panning and zooming by gesture both carry on with momentum after the finger lifts.
     */
    private void applyAxisSettings(final DateTimeAxis xAxis) {

        xAxis.setDefaultRange(dateRange);
        xAxis.enableGesturePanning(true);
        xAxis.enableGestureZooming(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableMomentumZooming(true);
    }

    private void updateChartTitle(final ShinobiChart chart, final DateRange dateRange) {

        // Update the chart's title with the new range of data
        DateFormat dateFormat = DateFormat.getDateInstance();
        // Uses the default locale's medium date format; in a US English locale the range reads
        // like Jan 1, 2005 to Dec 31, 2010.
        String title = String.format(
                "%s    %s to %s",
                "Max and Min Temperature (Monthly Mean), Durham Weather Station    ",
                dateFormat.format(dateRange.getMinimum()),
                dateFormat.format(dateRange.getMaximum()));
        chart.setTitle(title);
    }

    /**
     * Needs the two series added in onCreate: index 0 is the red upper series and index 1 the blue
     * lower one; an empty list leaves both series with no points.
     */
    private void plotData(List<TimedRange> records, ShinobiChart shinobiChart){
        // Create two data adapters, to place the max and min data in separately
        SimpleDataAdapter<Date, Double> maxAdapter = new SimpleDataAdapter<Date, Double>();
        SimpleDataAdapter<Date, Double> minAdapter = new SimpleDataAdapter<Date, Double>();
        for(TimedRange record : records) {
            maxAdapter.add(new DataPoint<Date, Double>(record.getTimestamp(), record.getUpper()));
            minAdapter.add(new DataPoint<Date, Double>(record.getTimestamp(), record.getLower()));
        }
        shinobiChart.getSeries().get(0).setDataAdapter(maxAdapter);
        shinobiChart.getSeries().get(1).setDataAdapter(minAdapter);
        // The title uses the fixed dateRange, not the span of the records just plotted.
        updateChartTitle(shinobiChart, dateRange);
    }

    @Override
    public void onAxisMotionStateChange(Axis<?, ?> axis) {
        // Y axis motion is ignored; the cast below holds because the x axis is a DateTimeAxis.
        if (axis == axis.getChart().getXAxis()) {
            // Check if the panning has stopped - update the title if so
            if (axis.getMotionState() == Axis.MotionState.STOPPED) {
                // Update the chart's title with the new range of data
                updateChartTitle(axis.getChart(), (DateRange) axis.getCurrentDisplayedRange());
            } else {
                // Instead set the title to something generic to let the user know
                // data is being shown but not the range.
                // Do within an else, so we don't keep overwriting the title with the same string
                axis.getChart().setTitle("Max and Min Temperature (Monthly Mean), Durham Weather Station    ");
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.pan_and_zoom_activity);

        // Get the ShinobiChart from the fragment and the data source from the application
        final ChartFragment fragment = (ChartFragment) getFragmentManager().findFragmentById(R.id.chart);
        final ShinobiChart chart = fragment.getShinobiChart();
        // The model comes from the application, so both buttons plot from the same source.
        dataSource = ((MidavikApplication) getApplication()).getModel();

        ((Button) findViewById(R.id.btn_regular_data)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click replaces the data adapters of both series rather than adding points
                // to them.
                plotData(dataSource.getRecentRecords(), chart);
            }
        });

        ((Button) findViewById(R.id.btn_extended_data)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plotData(dataSource.getRecords(), chart);
            }
        });

        // Register for AxisMotionStateChange events, on every creation: a retained chart would
        // otherwise still report to the activity it outlived
        chart.setOnAxisMotionStateChangeListener(this);

        // Only do initial configuration if the bundle is null, i.e. this activity
        // is being run for the first time
        if (bundle == null) {

            chart.setLicenseKey(
                    "YOUR_SHINOBI_LICENSE_KEY");

            // Create the DateTimeaxis and configure it for panning and zooming
            DateTimeAxis xAxis = new DateTimeAxis();
            applyAxisSettings(xAxis);
            chart.addXAxis(xAxis);


            // Create the yAxis for the chart
            final NumberAxis yAxis = new NumberAxis();
            chart.addYAxis(yAxis);



            // Create a Series to display the max and min data and add it to the chart
            final LineSeries maxSeries = new LineSeries();
            ((LineSeriesStyle) maxSeries.getStyle()).setLineColor(Color.RED);
            // The order of adding fixes the series indexes that plotData relies on.
            chart.addSeries(maxSeries);
            final LineSeries minSeries = new LineSeries();
            ((LineSeriesStyle) minSeries.getStyle()).setLineColor(Color.BLUE);
            chart.addSeries(minSeries);

            // Recent records are shown first; on recreation with a saved bundle this whole block
            // is skipped and nothing is re-plotted here.
            plotData(dataSource.getRecentRecords(), chart);
            // Load the data into the chart and set the title
        }
    }
}
