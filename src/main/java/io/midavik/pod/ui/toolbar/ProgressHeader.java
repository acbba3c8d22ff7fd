/*
 * A five-slot header (left, left extra, title, right extra, right) whose progress area takes the
 * place of the right-extra view while a percentage is shown. configure and setExtrasVisible record
 * how the two extra views should look. setProgress switches between the progress area and that
 * recorded state, and reports changed values to an optional listener. The right view is disabled
 * while progress shows and enabled again when it ends.
 */
package io.midavik.pod.ui.toolbar;

import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.util.IconFont;

/**
 *  A header layout that supports a close button, 2 main titles, and progress
 */
public class ProgressHeader {

    /**
     * Called from setProgress only when the value differs from the last one reported, including
     * out-of-range values that hide the progress.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    public TextView leftTv;
    public TextView leftExtraTv;
    public TextView windowTitleTv;
    public TextView rightExtraTv;
    public TextView rightTv;
    public TextView rightExtraProgressTv;

    public RelativeLayout progressRl;
    public ProgressBar loadingPb;

    private ProgressListener progressListener;
    /**
     * Reset to Integer.MIN_VALUE when a listener is set, so the first setProgress with any other
     * value is always reported.
     */
    private int lastProgress;
    // Cleared once the session is closed on purpose, so a dropped link is not reported then.
    private boolean active = true;
    /**
     * These record the wanted visibility of the extra views. setProgress uses rightExtraVisibility
     * to restore that view after progress ends.
     */
    private int leftExtraVisibility = View.VISIBLE;
    private int rightExtraVisibility = View.VISIBLE;

    public ProgressHeader(View root) {
        leftTv = (TextView)root.findViewById(R.id.left_tv);
        leftExtraTv = (TextView)root.findViewById(R.id.left_extra_tv);
        windowTitleTv = (TextView)root.findViewById(R.id.window_title_tv);
        rightExtraTv = (TextView)root.findViewById(R.id.right_extra_tv);
        rightTv = (TextView)root.findViewById(R.id.right_tv);

        progressRl = (RelativeLayout)root.findViewById(R.id.progress_rl);
        // On Android, setting even a null click listener marks the view clickable. Taps on the
        // progress area are therefore consumed instead of reaching the views beneath.
        progressRl.setOnClickListener(null);
        rightExtraProgressTv = (TextView)root.findViewById(R.id.right_extra_progress_tv);
        loadingPb = (ProgressBar)root.findViewById(R.id.loading_pb);

        IconFont.applyIconFont(leftTv, leftExtraTv, windowTitleTv, rightExtraTv, rightTv);
    }

    /**
     * A null view is ignored. Enabled views use the blue selector color and disabled ones the grey
     * selector color.
     */
    public static void setTextEnabled(TextView tv, boolean enabled) {
        if (tv != null) {
            tv.setEnabled(enabled);
            tv.setTextColor(tv.getResources().getColorStateList((enabled) ? R.color.selector_blue_text : R.color.selector_grey_text));
        }
    }

    /**
     * Left and title use GONE when absent, while right extra and right use INVISIBLE and keep
     * their space. Left extra shows with the recorded leftExtraVisibility, but right extra
     * overwrites its recorded value from the ID. For example, passing 0 records INVISIBLE, so a
     * later setProgress(-1) leaves it hidden.
     */
    public ProgressHeader configure(int leftTextResId, int leftExtraTextResId, int windowTitleResId, int rightExtraTextResId, int rightTextResId) {
        if (leftTextResId > 0) {
            leftTv.setText(leftTextResId);
            leftTv.setVisibility(View.VISIBLE);
        }
        else {
            leftTv.setVisibility(View.GONE);
        }

        if (leftExtraTextResId > 0) {
            leftExtraTv.setText(leftExtraTextResId);
            leftExtraTv.setVisibility(leftExtraVisibility);
        }
        else {
            leftExtraTv.setVisibility(View.GONE);
        }


        if (windowTitleResId > 0) {
            windowTitleTv.setText(windowTitleResId);
            windowTitleTv.setVisibility(View.VISIBLE);
        }
        else {
            windowTitleTv.setVisibility(View.GONE);
        }


        if (rightExtraTextResId > 0) {
            rightExtraVisibility = View.VISIBLE;
            rightExtraTv.setText(rightExtraTextResId);
            rightExtraTv.setVisibility(rightExtraVisibility);
        }
        else {
            rightExtraVisibility = View.INVISIBLE;
            rightExtraTv.setVisibility(View.INVISIBLE);
        }


        if (rightTextResId > 0) {
            rightTv.setText(rightTextResId);
            rightTv.setVisibility(View.VISIBLE);
        }
        else {
            rightTv.setVisibility(View.INVISIBLE);
        }

        return this;
    }

    public void setProgress(int progress) {

        // values outside 0..100 hide the progress display
        if (progress < 0 || progress > 100) {
            progressRl.setVisibility(View.GONE);
            rightExtraTv.setVisibility(rightExtraVisibility);
            setTextEnabled(rightTv, true);
        }
        else {
            // Example: setProgress(42) shows the bar and "42%", hides right extra and greys out
            // the right view. A later setProgress(101) hides the area, restores right extra to its
            // recorded visibility and enables the right view again.
            loadingPb.setVisibility(View.VISIBLE);
            rightExtraProgressTv.setText(Html.fromHtml(progress + "%"));
            progressRl.setVisibility(View.VISIBLE);
            rightExtraTv.setVisibility(View.INVISIBLE);
            setTextEnabled(rightTv, false);
        }

        // Calling setProgress(42) twice reports once.
        if (progressListener != null && lastProgress != progress) {
            progressListener.onProgress(progress);
            lastProgress = progress;
        }
    }

    public void setClickListeners(View.OnClickListener left, View.OnClickListener leftExtra, View.OnClickListener rightExtra, View.OnClickListener right) {
        leftTv.setOnClickListener(left);
        leftExtraTv.setOnClickListener(leftExtra);
        rightExtraTv.setOnClickListener(rightExtra);
        rightTv.setOnClickListener(right);
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
        lastProgress = Integer.MIN_VALUE;
    }

    public void setExtrasVisible(boolean isVisible) {
        // Uses INVISIBLE rather than GONE and updates both recorded values. A later configure
        // still overwrites the right one from its resource ID.
        leftExtraVisibility = (isVisible == true) ? View.VISIBLE : View.INVISIBLE;
        leftExtraTv.setVisibility(leftExtraVisibility);

        rightExtraVisibility = (isVisible == true) ? View.VISIBLE : View.INVISIBLE;
        rightExtraTv.setVisibility(rightExtraVisibility);
    }

    // The progress area is shown from setProgress(0..100) until a value outside that range.
    public boolean isInProgress() {
        return (progressRl.getVisibility() == View.VISIBLE);
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The left and title views are not touched. setProgress later re-enables the right view
     * regardless of this call.
     */
    public void setButtonsEnabled(boolean isEnabled) {
        setTextEnabled(leftExtraTv, isEnabled);
        setTextEnabled(rightExtraTv, isEnabled);
        setTextEnabled(rightTv, isEnabled);
    }

    /**
     * This reads the recorded field, so it can return true during progress while the view itself
     * is INVISIBLE.
     */
    public boolean isRightExtraVisible() {
        return (rightExtraVisibility == View.VISIBLE);
    }

    /**
     * This checks the view's real visibility, not the remembered field, together with that of the
     * progress area holding it, which setProgress hides.
     */
    public boolean isRightExtraProgressVisible() {
        return isInProgress() && (rightExtraProgressTv.getVisibility() == View.VISIBLE);
    }

}
