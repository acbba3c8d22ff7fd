// Stand-in for ShinobiCharts' DateRange (the library is served by no registry).
package com.shinobicontrols.charts;

import java.util.Date;

public class DateRange extends Range<Date> {

    private final Date minimum;
    private final Date maximum;

    public DateRange(Date minimum, Date maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override
    public Date getMinimum() {
        return minimum;
    }

    @Override
    public Date getMaximum() {
        return maximum;
    }
}
