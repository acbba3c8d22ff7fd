/*
 * Adds minimum and maximum threshold lines to a chart's left axis. It then widens the axis so both
 * the plotted values and the lines fit, with a 2.5-unit margin. Thresholds come from PodData as
 * fixed-point hundredths, and a threshold equal to Short.MAX_VALUE means that line is not drawn.
 * For temperature, values and thresholds are first converted to the login's display units.
 */
package io.midavik.pod.util;

import android.app.Activity;
import android.graphics.Color;

import com.coldtrak.flashlink.ble.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;

import io.midavik.pod.model.Login;
import io.midavik.pod.model.PodData;

public class ChartHelper {

	public static void setLimitLines (Activity activity, Login login, boolean temperature, List<Float> data, LineChart chart, boolean showAxes) {

		YAxis leftAxis = chart.getAxisLeft();
		// With null or empty data, min stays at Float.MAX_VALUE and max at -Float.MAX_VALUE. Both
		// comparisons below then fail, so the axis bounds come from the limits alone.
		float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
		
		if (data!=null) {
			for (Float value : data) {
				Float convertedValue = temperature ? login.toDisplayTemperature(value) : value;
				
				if (convertedValue < min)
					min = convertedValue;
				
				if (convertedValue > max)
					max = convertedValue;
			}
		}
		
		float threshold = temperature?PodData.getInstance().getMinimumTempThreshold():PodData.getInstance().getMinimumHumidThreshold(); // min limit
		if (Short.MAX_VALUE != threshold) {
			float limit = threshold / 100; // convert fixed-point number (150 -> 1.5)
			if (temperature)
				limit = login.toDisplayTemperature(limit);
			LimitLine ll1 = new LimitLine(limit);
			ll1.setLineWidth(2.5f);
			if (showAxes)
				ll1.setLabel(activity.getString(temperature?R.string.Min_Temp_Allowed:R.string.Min_RH_Allowed));
			ll1.setLineColor(Color.BLUE);
			ll1.setTextColor(Color.BLACK);
			ll1.setTextSize(8f);
			leftAxis.addLimitLine(ll1);
			
			// The axis floor is whichever is lower, the data minimum or the limit, minus 2.5. With
			// limit 2, a data minimum of 1 gives -1.5, and a data minimum of 3 gives -0.5.
			if (min < limit)
				leftAxis.setAxisMinValue(min - 2.5f);
			else
				leftAxis.setAxisMinValue(limit -2.5f);
		}

		threshold = temperature?PodData.getInstance().getMaximumTempThreshold():PodData.getInstance().getMaximumHumidThreshold(); // max limit
		if (Short.MAX_VALUE != threshold) {
			float limit = threshold / 100; // convert fixed-point number (150 -> 1.5)
			if (temperature)
				limit = login.toDisplayTemperature(limit);
			LimitLine ll2 = new LimitLine(limit);
			ll2.setLineWidth(2.5f);
			
			if (showAxes)
				ll2.setLabel(activity.getString(temperature?R.string.Max_Temp_Allowed:R.string.Max_RH_Allowed));
			ll2.setLineColor(Color.RED);
			ll2.setTextColor(Color.BLACK);
			ll2.setTextSize(8f);
			leftAxis.addLimitLine(ll2);
			
			// The ceiling mirrors the floor: the higher of data maximum and limit, plus 2.5.
			if (max > limit)
				leftAxis.setAxisMaxValue(max + 2.5f);
			else
				leftAxis.setAxisMaxValue(limit + 2.5f);
		}
	}

}
