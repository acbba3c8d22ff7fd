// Stand-in for ShinobiCharts' ChartFragment (the library is served by no registry): a fragment showing one ShinobiChart.
package com.shinobicontrols.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChartFragment extends Fragment {

    private ShinobiChart chart;

    public ShinobiChart getShinobiChart() {
        if (chart == null) {
            chart = new ShinobiChart(getActivity());
        }
        return chart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getShinobiChart();
    }
}
