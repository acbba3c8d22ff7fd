/*
 * Builds and shows common dialogs: two-button confirmations, progress dialogs, a two-spinner
 * picker, a list picker and plain messages. All the two-button overloads end in one builder that
 * fills in default button labels. Button clicks reach View.OnClickListener callbacks through
 * ClickForwarder, which dismisses the dialog first. Callbacks may be null, in which case the
 * buttons just close the dialog.
 */
package io.midavik.pod.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

public class DialogHelper {

	private static final String TAG = DialogHelper.class.getSimpleName();

	/**
	 * Keeps the normal layout, with ok on the positive button and cancel on the negative one.
	 */
	public static AlertDialog buildTwoButtonDialog(Context context, int okText, int cancelText, String title, String message, View.OnClickListener accept, View.OnClickListener cancel) {
		return buildTwoButtonDialog(context, okText, cancelText, title, message, accept, cancel, false);
	}
	
	/**
	 * Label ids of zero or below fall back to the platform ok and cancel strings. With
	 * swappedButtons, the cancel label and handler go to the positive slot and the ok pair to the
	 * negative slot. The dialog is already showing when it is returned.
	 */
	public static AlertDialog buildTwoButtonDialog(Context context, int okText, int cancelText, String title, String message, View.OnClickListener accept, View.OnClickListener cancel, boolean swappedButtons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title != null)
			builder.setTitle(title);

		builder.setMessage(message);

		if (okText <= 0)
			okText = android.R.string.ok;

		if (cancelText <= 0)
			cancelText = android.R.string.cancel;

		ClickForwarder acceptClickForwarder = new ClickForwarder(context, accept);
		ClickForwarder cancelClickForwarder = new ClickForwarder(context, cancel);

		if (!swappedButtons) {
			builder.setPositiveButton(okText, acceptClickForwarder);
			builder.setNegativeButton(cancelText, cancelClickForwarder);
		} else {
			builder.setPositiveButton(cancelText, cancelClickForwarder);
			builder.setNegativeButton(okText, acceptClickForwarder);
		}

		return builder.show();
	}

	/**
	 * A cancel label of 0 selects the default cancel string.
	 */
	public static AlertDialog buildTwoButtonDialog(Context context, int okText, String title, String message, View.OnClickListener accept, View.OnClickListener cancel) {
		return buildTwoButtonDialog(context, okText, 0, title, message, accept, cancel);
	}

	/**
	 * The cancel callback is null here, so the cancel button only closes the dialog.
	 */
	public static AlertDialog buildTwoButtonDialog(Context context, String title, String message, View.OnClickListener accept) {
		return buildTwoButtonDialog(context, title, message, accept, null);
	}

	public static AlertDialog buildTwoButtonDialog(Context context, String title, String message, View.OnClickListener accept, View.OnClickListener cancel) {
		return buildTwoButtonDialog(context, 0, title, message, accept, cancel);
	}

    /**
     * Returns a horizontal bar dialog with a range of 0 to 100, not yet shown.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String title) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMax(100);
        progress.setMessage(title);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progress;
    }

	/**
	 * Unlike the Activity overload, this keeps the default style and only blocks cancelling by
	 * outside touch; an empty message leaves the message unset. Java picks this overload whenever
	 * the argument's static type is Context rather than Activity.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		//-- display "progress is running" ui
		ProgressDialog progressDialog = new ProgressDialog(context);
		if (!TextUtils.isEmpty(message))
			progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	/**
	 * The two_spinner_layout must contain separator_tv, left_spinner, right_spinner, cancel_btn
	 * and done_btn. A separatorId of zero or below hides the separator. Done reports the selected
	 * position of each spinner, and both buttons dismiss the dialog after calling back.
	 */
	public static void showTwoSpinnerDialog(Activity activity,  int titleResId, int separatorId, String[] leftItems, int leftSelection, String[]rightItems, int rightSelection, final TwoSpinnerListener callback) {
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll =  inflater.inflate(R.layout.two_spinner_layout, null);
		
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(ll);
		dialog.setTitle(titleResId);
		
		TextView separator = (TextView) dialog.findViewById(R.id.separator_tv);
		if (separatorId>0)
			separator.setText(separatorId);
		else
			separator.setVisibility(View.GONE);
		
		// Left Spinner
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, leftItems);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		final Spinner leftSpinner = (Spinner) dialog.findViewById(R.id.left_spinner);
		leftSpinner.setAdapter(typeAdapter);
		
		// Right Spinner
		ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, rightItems);
		amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		final Spinner rightSpinner = (Spinner) dialog.findViewById(R.id.right_spinner);
		rightSpinner.setAdapter(amountAdapter);
		
		// The posted runnable runs only after this method has shown the dialog, so the initial
		// selections are applied to spinners that are already on screen.
		leftSpinner.post(new Runnable () {
			public void run() {
				leftSpinner.setSelection(leftSelection);
				rightSpinner.setSelection(rightSelection);	
			}
		});	
		
		View cancel = dialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback!=null)
					callback.onCancel();
				dialog.dismiss();
			}
		});
		
		View done = dialog.findViewById(R.id.done_btn);
		done.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback!=null)
					callback.onDone(leftSpinner.getSelectedItemPosition(), rightSpinner.getSelectedItemPosition());
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}

	/**
	 * Selecting an item calls onItemSelected with its position and text. Only the Cancel button
	 * calls onCancel, so closing with back or an outside touch reports nothing.
	 */
	@SuppressLint("NewApi")
	public static void showListDialog(Context context, int titleId, final ItemListener listener, String... items) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		if (titleId!=0)
			alertDialog.setTitle(titleId);

		final ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1);
		adapter.addAll(items);

		// add cancel button
		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onCancel();

				dialog.dismiss();
			}
		});

		alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String selectedItem = (String) adapter.getItem(position);

				if (listener != null)
					listener.onItemSelected(position, selectedItem);
			}
		});

		alertDialog.show();
	}

	/**
	 * Shows a cancellable message with an OK button and no OK callback.
	 */
	public static void showMessage(Context context, String text, String title) {
		showMessage(context, text, title, true, null);
	}

	/**
	 * Returns silently when context or text is null. Any exception thrown while building or
	 * showing the dialog is logged instead of being passed up.
	 */
	public static void showMessage(final Context context, final String text, final String title, boolean show, final View.OnClickListener okHandler) {
		if (context == null || context == null || text == null) {
			return;
		}
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			if (!TextUtils.isEmpty(title)) {
				alertDialog.setTitle(title);
			}
			alertDialog.setMessage(text);
			alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The OK callback receives a newly created Button, not the dialog's own
					// button.
					if (okHandler != null)
						okHandler.onClick(new Button(context));
				}
			});
			// The show flag does not decide whether the dialog appears; it only decides whether
			// back and outside touches can close it. When it is false, only OK closes the dialog.
			if (show) {
				alertDialog.setCancelable(true);
			} else {
				alertDialog.setCancelable(false);
				alertDialog.create().setCanceledOnTouchOutside(false);
			}
			AlertDialog dialog = alertDialog.show();
			
			// The message is centred after show, because the message view exists only once the
			// dialog has been created.
			TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);
			messageTextView.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			Log.w(TAG, "Could not show dialog. Possibly the activity was previously destroyed: " + e);
		}
	}

	/**
	 * Uses swapped buttons, so the yes handler sits on the negative button, and the positive-slot
	 * cancel button only closes the dialog.
	 */
	public static AlertDialog buildYesNoDialog(Context context, String title, String message, View.OnClickListener onYes) {
		return buildTwoButtonDialog(context, 0, 0, title, message, onYes, null, true);
	}

	/**
	 * Receives the result of showTwoSpinnerDialog: both spinner positions on done, or a cancel.
	 */
	public interface TwoSpinnerListener {
		void onCancel();
		void onDone(int leftSelection, int rightSelection);
	}

	/**
	 * Receives the result of showListDialog: the chosen position and text, or a cancel from the
	 * Cancel button.
	 */
	public interface ItemListener {
		void onCancel();
		void onItemSelected(int position, String item);
	}

	/**
	 * Adapts a DialogInterface click to a View.OnClickListener. There is no clicked view to pass,
	 * so the listener gets a new View built from the stored context.
	 */
	private static class ClickForwarder implements DialogInterface.OnClickListener {

		Context context;
		View.OnClickListener listener;

		public ClickForwarder(Context context, View.OnClickListener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed before the callback runs, and that happens even when the
			// listener is null.
			dialog.dismiss();

			if (listener != null)
				listener.onClick(new View(context));
		}
	}
}
