// Stand-in for MPAndroidChart's ValueFormatter (the library is served by no registry): turns an axis value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
