/*
 * Gives the app's fragments shared helpers: a range check for integer readings, a short toast from
 * a string resource, typed access to the host activity and its Bluetooth controller, and a log
 * line on each pause and resume naming the concrete subclass. The counters and the kill flag are
 * static, so every instance of every subclass reads and writes the same values.
 */
package io.midavik.pod.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.util.Logger;

// base for fragments in activities
public abstract class BaseMidavikFragment extends Fragment {

    private static final String logTag = BaseMidavikFragment.class.getSimpleName();

    /**
     * Static fields, so there is one value per process, not one per fragment instance.
     */
    protected static int syncFailureCount = 0;
    public static int rejectedRequestCount = 0;
    public static int failedRequestCount = 0;
    protected static boolean killRequested = false;

    /**
     * Returns true when a reading is outside the accepted window: with tenthDeg the window is
     * -20000 to 20000, otherwise 0 to 10000, both ends inclusive. For example, 20000 passes and
     * 20001 fails, and -1 fails only when tenthDeg is false. A value equal to Short.MAX_VALUE is
     * rejected before either window is checked.
     */
    protected boolean isOutOfRange(int value, boolean tenthDeg) {
        // check valid range
        if (Short.MAX_VALUE == value) {
            return true;
        } else if (tenthDeg) {
            if (value > 20000 || value < -20000) {
                return true;
            }
        } else {
            if (value > 10000 || value < 0) {
                return true;
            }
        }
        return false;
    }

    protected void showToast (int stringResId) {
        Toast.makeText(getActivity(), getString(stringResId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Throws ClassCastException if the host activity is not a MidavikBaseActivity.
     */
    public MidavikBaseActivity getPodActivity() {
        return (MidavikBaseActivity)getActivity();
    }

    /**
     * Reaches the controller through the host activity, so it fails the same way as getPodActivity
     * when the host is some other activity.
     */
    public PodBluetoothController getPodComponent() {
        return getPodActivity().getAppComponent();
    }

    @Override
    public void onPause () {
        super.onPause();
        Logger.warn(logTag, "paused Midavik fragment " + getClass().getName());
    }

    @Override
    public void onResume () {
        super.onResume();
        Logger.warn(logTag, "resumed Midavik fragment " + getClass().getName());
    }
}
