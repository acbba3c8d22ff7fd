/*
 * Forces a BottomNavigationView to always show item labels and to stop shifting its items. It
 * writes the menu view's private labelVisibilityMode field through reflection, then clears each
 * item's shifting flag and sets its checked state again. If the field cannot be found or written,
 * the error is only logged and the items are not touched.
 */
package io.midavik.pod.util;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;

import java.lang.reflect.Field;

public class BottomNavHelper {

    ///////MANUALLY DISABLING SHIFT MODE///////
    public static void disableShiftMode(BottomNavigationView view) {
        // Assumes the navigation view's first child is its menu view; any other child type throws
        // a ClassCastException, which is not caught here.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("labelVisibilityMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setInt(menuView, LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            shiftingMode.setAccessible(false);

            // The loop runs only after the field write has succeeded, and it casts every child of
            // the menu view to an item view.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShifting(false);

                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }
}
