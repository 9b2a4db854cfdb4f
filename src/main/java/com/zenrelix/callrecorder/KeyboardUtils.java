/*
 * Hides or shows the soft keyboard for a given View through the system InputMethodManager. Both
 * methods catch and print any exception, so a null View or a missing service only prints a stack
 * trace.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {


    public static void hideKeyboard(Context context, View v) {
        InputMethodManager inputManager =
                (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Context context, View v) {
        InputMethodManager inputManager =
                (InputMethodManager) context.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // SHOW_IMPLICIT marks the request as not one the user made explicitly.
            inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
