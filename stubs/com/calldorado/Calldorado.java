// Stand-in for the caller-ID SDK's entry class com.calldorado.Calldorado (the SDK is not served).
// Only the members the app's own code calls. It shows no SDK screen: it holds the after-call view
// it is handed, and its hang-up ends the current call through Android's TelecomManager.
package com.calldorado;

import android.content.Context;
import android.telecom.TelecomManager;
import android.util.Log;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.util.Map;

public class Calldorado {

    public enum SettingsToggle { NOTIFICATION_REMINDERS }

    public enum ColorElement { MainColor, NavigationColor, TabIconButtonTextColor, FeatureBgColor, AccentColor, MainTextColor }

    public enum Condition { EULA, PRIVACY_POLICY }

    public enum BlockType { HangUp }

    private static CalldoradoCustomView aftercallCustomView;

    /** Starts the SDK. */
    public static void o(Context context) {
    }

    /** Applies settings toggles. */
    public static void n(Context context, Map<SettingsToggle, Boolean> toggles) {
    }

    /** Sets the SDK's screen colours. */
    public static void m(Context context, Map<ColorElement, Integer> colors) {
    }

    /** Accepts the SDK's conditions. */
    public static void a(Context context, Map<Condition, Boolean> conditions) {
    }

    /** Opens the SDK's settings screen, which the stand-in does not have. */
    public static void c(Context context) {
    }

    /** Hands over the view for the after-call screen. */
    public static void k(Context context, CalldoradoCustomView view) {
        aftercallCustomView = view;
    }

    /** The after-call view last handed over (stand-in only: the SDK would lay it out on its screen). */
    public static CalldoradoCustomView getAftercallCustomView() {
        return aftercallCustomView;
    }

    /** Blocks the current call: HangUp ends it. */
    public static void l(Context context, BlockType type) {
        if (type != BlockType.HangUp) return;
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) telecom.endCall();
        } catch (SecurityException e) {
            Log.w("Calldorado", "no permission to end the call", e);
        }
    }

    /** Called after a block; nothing to do here. */
    public static void g(Context context) {
    }
}
