/*
 * Sets the typeface from the fontawesome-webfont.ttf asset on the given views. The font is loaded
 * once and cached in a static field for all later calls.
 */
package io.midavik.pod.util;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

public class IconFont {

	private static Typeface typeface;

	public static void applyIconFont(View... views) {
		if (views==null)
			return;

		// The font is loaded through the first view's context, so on the first call views[0] must
		// be non-null and the array must not be empty. An empty array then throws
		// ArrayIndexOutOfBoundsException.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(views[0].getContext().getAssets(), "fontawesome-webfont.ttf");
		}

		for (int i = 0; i < views.length; i++) {
			// Views that are neither TextViews nor one of the listed types are left unchanged.
			if (views[i] instanceof TextView)
				((TextView)views[i]).setTypeface(typeface);
			else if (views[i] instanceof EditText)
				((EditText)views[i]).setTypeface(typeface);
			else if (views[i] instanceof RadioButton)
				((RadioButton)views[i]).setTypeface(typeface);
			else if (views[i] instanceof CheckBox)
				((CheckBox)views[i]).setTypeface(typeface);
			else if (views[i] instanceof AutoCompleteTextView)
				((AutoCompleteTextView)views[i]).setTypeface(typeface);
			else if (views[i] instanceof Button)
				((Button)views[i]).setTypeface(typeface);
			else if (views[i] instanceof Switch)
				((Switch)views[i]).setTypeface(typeface);
		}
	}
}
