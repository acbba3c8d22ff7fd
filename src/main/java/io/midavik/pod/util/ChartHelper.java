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
		float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
		
		if (data!=null) {
			for (Float value : data) {
				Float convertedValue = login.toDisplayTemperature(value);
				
				if (convertedValue < min)
					min = convertedValue;
				
				if (convertedValue > max)
					max = convertedValue;
			}
		}
		
		float mTLimit = temperature?PodData.getInstance().getMinimumTempThreshold():PodData.getInstance().getMinimumHumidThreshold(); // min limit
		if (((float)Short.MAX_VALUE) != mTLimit) {
			float limit = mTLimit / 100; // convert fixed-point number (150 -> 1.5)
			if (temperature)
				limit = login.toDisplayTemperature(limit);
			LimitLine ll1 = new LimitLine(limit);
			ll1.a(2.5f);
			if (showAxes)
				ll1.a(activity.getString(temperature?R.string.Min_Temp_Allowed:R.string.Min_RH_Allowed));
			ll1.a(Color.BLUE);
			ll1.b(Color.BLACK);
			ll1.b(8f);
			leftAxis.a(ll1);
			
			if (min < limit)
				leftAxis.a(min - 2.5f);
			else
				leftAxis.a(limit -2.5f);
		}

		mTLimit = temperature?PodData.getInstance().getMaximumTempThreshold():PodData.getInstance().getMaximumHumidThreshold(); // max limit
		if (((float)Short.MAX_VALUE) != mTLimit) {
			float limit = mTLimit / 100; // convert fixed-point number (150 -> 1.5)
			if (temperature)
				limit = login.toDisplayTemperature(limit);
			LimitLine ll2 = new LimitLine(limit);
			ll2.a(2.5f);
			
			if (showAxes)
				ll2.a(activity.getString(temperature?R.string.Max_Temp_Allowed:R.string.Max_RH_Allowed));
			ll2.a(Color.RED);
			ll2.b(Color.BLACK);
			ll2.b(8f);
			leftAxis.a(ll2);
			
			if (max > limit)
				leftAxis.b(max + 2.5f);
			else
				leftAxis.b(limit + 2.5f);
		}
	}

}
