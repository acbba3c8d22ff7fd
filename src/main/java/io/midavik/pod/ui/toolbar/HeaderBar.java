/*
 * Wraps the text views of a shared header layout. It finds them under a root view, applies the
 * icon font, and shows or hides them from string resource IDs passed to configure. configure
 * returns the same header, so setClickListeners can follow it in one chain. The refresh button is
 * left out of configure and is controlled directly or through setRefreshVisible.
 */
package io.midavik.pod.ui.toolbar;

import android.view.View;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.util.IconFont;

public class HeaderBar {

    public TextView leftTv;
    public TextView windowTitleTv;
    public TextView rightTv;
    public TextView refreshButton;

    /**
     * The refresh button gets the icon font only here, because configure reapplies it to the left
     * and right views alone.
     */
    public HeaderBar(View root) {
        leftTv = (TextView)root.findViewById(R.id.left_tv);
        windowTitleTv = (TextView)root.findViewById(R.id.window_title_tv);
        rightTv = (TextView)root.findViewById(R.id.right_tv);
        refreshButton = (TextView) root.findViewById(R.id.refresh_button);
        IconFont.applyIconFont(refreshButton);
    }

    /**
     * For each slot, a positive resource ID sets the text and shows the view, and 0 or less hides
     * it with GONE. The right view uses small text for the Confirm string only, large text for any
     * other, and always the blue selector color.
     */
    public HeaderBar configure(int leftTextResId, int windowTitleResId, int rightTextResId) {
        if (leftTextResId > 0) {
            leftTv.setText(leftTextResId);
            leftTv.setVisibility(View.VISIBLE);
        }
        else {
            leftTv.setVisibility(View.GONE);
        }

        if (windowTitleResId > 0) {
            windowTitleTv.setText(windowTitleResId);
            windowTitleTv.setVisibility(View.VISIBLE);
        }
        else {
            windowTitleTv.setVisibility(View.GONE);
        }

        if (rightTextResId > 0) {
            if (rightTextResId == R.string.Confirm) { /* KEEP THIS SMALL */
                rightTv.setTextAppearance(rightTv.getContext(), android.R.style.TextAppearance_Small);
            }
            else {
                rightTv.setTextAppearance(rightTv.getContext(), android.R.style.TextAppearance_Large);
            }
            rightTv.setTextColor(rightTv.getResources().getColorStateList(R.color.selector_blue_text));
            rightTv.setText(rightTextResId);
            rightTv.setVisibility(View.VISIBLE);
        }
        else {
            rightTv.setVisibility(View.GONE);
        }

        IconFont.applyIconFont(leftTv, rightTv);

        return this;
    }

    /**
     * Returns void, so it must end a configure chain.
     */
    public void setClickListeners(View.OnClickListener left, View.OnClickListener right) {
        leftTv.setOnClickListener(left);
        rightTv.setOnClickListener(right);
    }

    public void setRightEnabled(boolean isEnabled) {
        rightTv.setEnabled(isEnabled);
    }

    public void setRightButtonVisible(boolean isVisible) {
        rightTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setLeftButtonVisible(boolean isVisible) {
        leftTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setRefreshVisible(boolean isVisible) {
        if (isVisible) {
            refreshButton.setVisibility(View.VISIBLE);
        }
        else {
            refreshButton.setVisibility(View.GONE);
        }
    }

}
