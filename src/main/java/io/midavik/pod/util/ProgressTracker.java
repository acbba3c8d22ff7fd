/*
 * Moves a progress dialog from 1 to 100 by having incrementProgress repost itself on a Handler
 * every 40 ms. It shows the dialog on the first step and reports each step to an optional
 * listener. After 100 it resets, which cancels the dialog, and then reports -1. reset also stops
 * the steps early, and the optional Cancel button calls it.
 */
package io.midavik.pod.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;

public class ProgressTracker {

	private static final String TAG = ProgressTracker.class.getSimpleName();
	
	/**
	 * Bound to the looper of the thread that creates the tracker, so every later step runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	
	private ProgressDialog dialog;
	
	private int progress = 0;
	private int intervalMs = 40;
	
	private ProgressListener progressListener;
	private CancelListener cancelListener;
	
	public ProgressTracker(ProgressDialog dialog) {
		this.dialog = dialog;
	}

    /**
     * Call once to start; each step posts the next until progress passes 100 or reset runs.
     */
    public void incrementProgress () {
    	
    	progress++;
    	
    	Logger.info(TAG, "showing progress incremented to " + progress);
    	
    	// Step 101 ends the run: progress goes back to 0 and the listener gets -1 instead of a
    	// value.
    	if (progress > 100) {
    		reset();

    		if (progressListener != null)
				progressListener.onProgress(-1);
		} else {
			dialog.setProgress(progress);
			
			if (!dialog.isShowing())
				dialog.show();
			
			if (progressListener != null)
				progressListener.onProgress(progress);
			
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					incrementProgress();
				}
			}, intervalMs);
		}
    }
    
    public void setCancelListener(CancelListener listener) {
    	cancelListener = listener;
    	
    	if (cancelListener!=null) {
    		
    		// The button resets before calling the listener, so no further steps run after a
    		// cancel.
    		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MidavikApplication.getAppContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

    			@Override
    			public void onClick(DialogInterface di, int which) {
    				reset();
    				cancelListener.onCancel();
    				di.dismiss();
    			}
    		});
    		
    		dialog.setCanceledOnTouchOutside(false);
    	}
    }
    
    public void setProgressListener(ProgressListener listener) {
    	progressListener = listener;
    }
    
    public void setMessage(String message) {
    	dialog.setMessage(message);
    }
    
    public void reset () {
    	// A null token removes every pending step this handler has posted.
    	handler.removeCallbacksAndMessages(null);
    	progress = 0;
    	
    	if (dialog != null && dialog.isShowing())
    		dialog.cancel();
    }
    
    public interface ProgressListener {
    	
    	public void onProgress(int current);
    	
    }
    
    public interface CancelListener {
    	
    	public void onCancel();
    }

}
