// Stand-in for ShinobiCharts' ShinobiChart (the library is served by no registry): draws its line series over the
// x axis range, pans and pinch-zooms a date x axis; setLicenseKey only keeps the key.
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * In this stub ShinobiChart is a View, whereas in ShinobiCharts it is an interface that the
 * library's chart views and fragments provide.
 */
public class ShinobiChart extends View {

    public interface OnAxisMotionStateChangeListener {
        void onAxisMotionStateChange(Axis<?, ?> axis);
    }

    private final List<Series<?>> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Axis<?, ?> xAxis;
    private Axis<?, ?> yAxis;
    private String title = "";
    private String licenseKey;
    private OnAxisMotionStateChangeListener motionListener;
    private float lastX;

    public ShinobiChart(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (xAxis instanceof DateTimeAxis && ((DateTimeAxis) xAxis).gestureZooming && xAxis.currentRange != null) {
                    ((DateTimeAxis) xAxis).zoom(detector.getScaleFactor());
                    invalidate();
                }
                return true;
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public List<Series<?>> getSeries() {
        return series;
    }

    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void addXAxis(Axis<?, ?> axis) {
        axis.chart = this;
        xAxis = axis;
    }

    public void addYAxis(Axis<?, ?> axis) {
        axis.chart = this;
        yAxis = axis;
    }

    public void addSeries(Series<?> s) {
        s.chart = this;
        series.add(s);
        invalidate();
    }

    public void setOnAxisMotionStateChangeListener(OnAxisMotionStateChangeListener listener) {
        motionListener = listener;
    }

    private static double toDouble(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : ((Number) value).doubleValue();
    }

    /**
     * Draws only the title and the line series, with none of the axes, tick labels or gridlines
     * that ShinobiCharts draws. The y span comes from the points alone, so the y axis's range
     * plays no part.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(title, 8 * density, 16 * density, paint);

        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (Series<?> s : series) {
            if (s.getDataAdapter() == null) {
                continue;
            }
            for (DataPoint<?, ?> p : s.getDataAdapter().getDataPoints()) {
                xMin = Math.min(xMin, toDouble(p.getX()));
                xMax = Math.max(xMax, toDouble(p.getX()));
                yMin = Math.min(yMin, toDouble(p.getY()));
                yMax = Math.max(yMax, toDouble(p.getY()));
            }
        }
        if (xAxis != null && xAxis.currentRange != null) {
            xMin = toDouble(xAxis.currentRange.getMinimum());
            xMax = toDouble(xAxis.currentRange.getMaximum());
        }
        if (xMax <= xMin || yMax < yMin) {
            return;
        }
        if (yMax == yMin) {
            yMax = yMin + 1;
        }
        float left = 8 * density, top = 24 * density, right = getWidth() - 8 * density, bottom = getHeight() - 8 * density;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        for (Series<?> s : series) {
            if (s.getDataAdapter() == null || !(s.getStyle() instanceof LineSeriesStyle)) {
                continue;
            }
            Path path = new Path();
            boolean first = true;
            for (DataPoint<?, ?> p : s.getDataAdapter().getDataPoints()) {
                float x = (float) (left + (right - left) * (toDouble(p.getX()) - xMin) / (xMax - xMin));
                float y = (float) (bottom - (bottom - top) * (toDouble(p.getY()) - yMin) / (yMax - yMin));
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(((LineSeriesStyle) s.getStyle()).getLineColor());
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    private void setMotionState(Axis.MotionState state) {
        if (xAxis.motionState != state) {
            xAxis.motionState = state;
            if (motionListener != null) {
                motionListener.onAxisMotionStateChange(xAxis);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(xAxis instanceof DateTimeAxis) || xAxis.currentRange == null) {
            return super.onTouchEvent(event);
        }
        DateTimeAxis axis = (DateTimeAxis) xAxis;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (axis.gesturePanning && event.getPointerCount() == 1 && getWidth() > 0) {
                    long span = axis.currentRange.getMaximum().getTime() - axis.currentRange.getMinimum().getTime();
                    axis.shift((long) (-(event.getX() - lastX) / getWidth() * span));
                    setMotionState(Axis.MotionState.GESTURE);
                    invalidate();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Motion stops at release even when momentum panning is enabled, unlike
                // ShinobiCharts, where the axis keeps gliding after the finger lifts.
                setMotionState(Axis.MotionState.STOPPED);
                break;
            default:
                break;
        }
        return true;
    }
}
