// Stand-in for MPAndroidChart's LineChart (the library is served by no registry): draws its data sets and limit
// lines, and turns a tap into the gesture listener's single tap and the selection of the nearest entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Extends View directly, unlike MPAndroidChart, where LineChart builds on BarLineChartBase and
 * Chart and has members such as getLegend that this stub lacks.
 */
public class LineChart extends View {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private LineData data;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectionListener;
    private boolean drawGridBackground = true;
    private boolean highlightEnabled = true;
    private boolean logEnabled;
    private String description = "Description";
    private float extraRightOffset;
    private Highlight highlighted;
    private float downX, downY;

    // content area and value range of the last layout, used by drawing and by taps
    private float left, top, right, bottom, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setExtraRightOffset(float offsetDp) {
        extraRightOffset = offsetDp;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        if (logEnabled) {
            android.util.Log.i("MPAndroidChart", "Data is set.");
        }
        invalidate();
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    private float dp(float value) {
        return value * density;
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (LineDataSet set : data.getDataSets()) {
            if (!set.getYVals().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private int xCount() {
        int count = data.getXVals().size();
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return count;
    }

    private float xPx(int xIndex) {
        int count = xCount();
        return count <= 1 ? (left + right) / 2 : left + (right - left) * xIndex / (count - 1);
    }

    private float yPx(float value) {
        return bottom - (bottom - top) * (value - yMin) / (yMax - yMin);
    }

    private void layoutChart() {
        float textSize = dp(10);
        paint.setTextSize(textSize);
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
            }
        }
        // Both axes share the left axis's range, unlike the library, which scales each Y axis over
        // the data sets that depend on it.
        float[] range = axisLeft.getRange(dataMin, dataMax);
        yMin = range[0];
        yMax = range[1];
        float leftLabels = Math.max(paint.measureText(axisLeft.getFormattedLabel(yMin)), paint.measureText(axisLeft.getFormattedLabel(yMax)));
        float rightLabels = axisRight.isDrawLabelsEnabled()
                ? Math.max(paint.measureText(axisRight.getFormattedLabel(yMin)), paint.measureText(axisRight.getFormattedLabel(yMax))) : 0;
        left = getPaddingLeft() + leftLabels + dp(8);
        right = getWidth() - getPaddingRight() - rightLabels - dp(8) - dp(extraRightOffset);
        top = getPaddingTop() + dp(8);
        bottom = getHeight() - getPaddingBottom() - textSize * 3 - dp(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        layoutChart();
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawAxes(canvas);
        List<LineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, sets.get(i));
        }
        // Only the left axis's limit lines are drawn; the library also draws those of the right Y
        // axis and the X axis.
        for (LimitLine line : axisLeft.getLimitLines()) {
            drawLimitLine(canvas, line);
        }
        // Only a vertical highlight line is drawn; the library's LineChart also draws a horizontal
        // one by default.
        if (highlighted != null && highlighted.getDataSetIndex() < sets.size()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(sets.get(highlighted.getDataSetIndex()).getHighLightColor());
            float x = xPx(highlighted.getXIndex());
            canvas.drawLine(x, top, x, bottom, paint);
        }
        drawLegend(canvas, sets);
    }

    private void drawAxes(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        float textSize = paint.getTextSize();
        int steps = 5;
        for (int i = 0; i <= steps; i++) {
            float value = yMin + (yMax - yMin) * i / steps;
            float y = yPx(value);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getFormattedLabel(value), left - dp(4), y + textSize / 3, paint);
            if (axisRight.isDrawLabelsEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getFormattedLabel(value), right + dp(4), y + textSize / 3, paint);
            }
        }
        paint.setTextAlign(Paint.Align.CENTER);
        List<String> xVals = data.getXVals();
        // X labels are always drawn below the plot whatever the position, while the library's
        // XAxis defaults to TOP and places labels by position.
        if (!xVals.isEmpty() && xAxis.getPosition() != null) {
            int stride = Math.max(1, (int) Math.ceil(xVals.size() * paint.measureText(xVals.get(0) + "  ") / (right - left)));
            for (int i = 0; i < xVals.size(); i += stride) {
                canvas.drawText(xVals.get(i), xPx(i), bottom + textSize + dp(2), paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getYVals();
        if (entries.isEmpty()) {
            return;
        }
        Path path = new Path();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < entries.size(); i++) {
            float x = xPx(entries.get(i).getXIndex());
            float y = yPx(entries.get(i).getVal());
            if (i == 0) {
                path.moveTo(x, y);
            } else if (set.isDrawCubicEnabled()) {
                // smoothed: a curve through the midpoints, bending at each point
                path.quadTo(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2);
                if (i == entries.size() - 1) {
                    path.lineTo(x, y);
                }
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, bottom);
            fill.lineTo(xPx(entries.get(0).getXIndex()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        if (set.getCircleSize() > 0) {
            paint.setColor(set.getCircleColor());
            for (Entry e : entries) {
                canvas.drawCircle(xPx(e.getXIndex()), yPx(e.getVal()), dp(set.getCircleSize()), paint);
            }
        }
        if (Color.alpha(data.getValueTextColor()) != 0) {
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(dp(data.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : entries) {
                canvas.drawText(String.format("%.1f", e.getVal()), xPx(e.getXIndex()), yPx(e.getVal()) - dp(4), paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(10));
        }
    }

    private void drawLimitLine(Canvas canvas, LimitLine line) {
        float y = yPx(line.getLimit());
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.getLineColor());
        paint.setStrokeWidth(dp(line.getLineWidth()));
        canvas.drawLine(left, y, right, y, paint);
        String label = line.getLabel();
        if (label != null && !label.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(dp(line.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label, right - dp(4), y - dp(line.getLineWidth()) - dp(2), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(10));
        }
    }

    private void drawLegend(Canvas canvas, List<LineDataSet> sets) {
        paint.setStyle(Paint.Style.FILL);
        float textSize = paint.getTextSize();
        float x = left;
        float y = getHeight() - getPaddingBottom() - dp(4);
        for (LineDataSet set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, paint);
            x += textSize * 1.2f;
            paint.setColor(Color.BLACK);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, paint);
            x += paint.measureText(label) + textSize;
        }
        if (description != null && !description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - dp(4), y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Only taps are handled and every event is consumed; there is no drag, pinch or double-tap
     * zoom as in the library.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    onTap(event);
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(MotionEvent event) {
        if (gestureListener != null) {
            gestureListener.onChartSingleTapped(event);
        }
        if (!highlightEnabled) {
            return;
        }
        Entry nearest = null;
        int nearestSet = -1;
        if (hasEntries()) {
            layoutChart();
            float best = Float.MAX_VALUE;
            List<LineDataSet> sets = data.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getYVals()) {
                    float dx = xPx(e.getXIndex()) - event.getX();
                    float dy = yPx(e.getVal()) - event.getY();
                    float distance = dx * dx + dy * dy;
                    if (distance < best) {
                        best = distance;
                        nearest = e;
                        nearestSet = i;
                    }
                }
            }
        }
        if (nearest == null) {
            highlighted = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            // Picks the entry nearest in both x and y, and a repeat tap keeps it selected. The
            // library picks by the tapped x index first and clears the highlight on a repeat tap.
            highlighted = new Highlight(nearest.getXIndex(), nearestSet);
            if (selectionListener != null) {
                selectionListener.onValueSelected(nearest, nearestSet, highlighted);
            }
        }
        invalidate();
    }
}
