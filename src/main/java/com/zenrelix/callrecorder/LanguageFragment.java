/*
 * Shows a screen of 26 language buttons and switches the app's locale when one is tapped. The
 * pressed button's id picks an index into languageCodes; setLocale turns that index into a Locale,
 * applies it to the default locale and to the context's resources, and stores the index in
 * AppPreferences. The click handler then raises the changing-locale flag, clears the back stack
 * and recreates the activity so views reload in the new language. applyStoredLanguage reapplies a
 * saved choice without rewriting it, and onCreateView marks the stored choice with a green
 * background and a check icon.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

public class LanguageFragment extends Fragment implements FragmentFilter {
    /**
     * Inflated in onCreateView and read by highlightSelectedButton, so highlighting can only run
     * after inflation, as it does at the end of onCreateView.
     */
    private View rootView = null;
    /**
     * Host activity captured in onCreateView; the click listener uses it as the context for
     * setLocale and the preferences and as the activity to recreate, so it is null until the view
     * has been created.
     */
    Activity activity;

    /**
     * Accepts a fragment exactly when it is a LanguageFragment or a subclass of it; every other
     * fragment type yields false.
     */
    @Override
    public boolean shouldShow(Fragment fragment) {
        if (fragment instanceof LanguageFragment) {
            return true;
        } else {
            return false;
        }
    }

    // Index 1 means "use the system language"
    private static String [] languageCodes =
            { "", "", "en", "ar", "bg", "cs",
                    "de", "es", "fr", "he", "hu", "in",
                    "it", "ja", "ko", "ms", "pl", "pt",
                    "ro", "ru", "sk", "th", "tr", "uk",
                    "vi", "zh", "hi"
            };

    /**
     * Applies the language at position languageId of languageCodes to the JVM default locale and
     * to the given context's resources, and saves the id when asked. Positions run 0 to 26, and id
     * 1 takes the device language instead of an array entry. Any exception, including an id
     * outside 0..26, is caught, printed and sent to CrashReporter, so a failure stops the
     * remaining steps without reaching the caller.
     */
    private static void setLocale(Context context, int languageId, boolean updateSettings) {
        try {

            // Example: id 5 reads languageCodes[5], which is "cs", and the else branch below
            // builds a locale from it; id 26 reads "hi".
            String language = languageCodes[languageId];
            Locale locale;

            // Id 1 ignores its empty array entry and copies the device's primary locale from the
            // system resources, so the app follows the phone's language setting.
            if (languageId == 1) {
                // API 24 and later keep a list of locales whose first entry is the preferred one;
                // older releases expose a single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    locale = Resources.getSystem().getConfiguration().locale;
                }
            } else {
                locale = new Locale(language);
            }

            // Changing the JVM default affects locale-sensitive formatting done through
            // Locale.getDefault, separately from the resource lookup updated below.
            Locale.setDefault(locale);
            // A fresh Configuration carries only the new locale; updateConfiguration merges it
            // into the resources' current configuration with the current display metrics, so
            // strings loaded from this context afterwards use the chosen language.
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            // Callers pass false when the id was read from the settings already, so reapplying a
            // stored choice does not write it back.
            if (updateSettings) {
                AppPreferences settings = AppPreferences.getInstanceWithContext(context);
                settings.setCurrentLanguage(languageId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Reapplies the language saved in AppPreferences to the given context. Id 1 returns at once
     * and leaves the context's configuration untouched; any other id goes through setLocale, so a
     * stored 3 resolves "ar".
     */
    public static void applyStoredLanguage(Context context) {
        AppPreferences settings = AppPreferences.getInstanceWithContext(context);
        int languageId = settings.getCurrentLanguage();
        if (languageId == 1) {
            return;
        }
        setLocale(context, languageId, false);
    }

    /**
     * Marks the stored language's button with a green background and a check icon on its left
     * side. Ids 1 to 26 map to buttons btn1 to btn26; any other stored value, such as 0, matches
     * no case and leaves every button unmarked. Reads rootView, so it needs the layout inflated
     * first.
     */
    private void highlightSelectedButton() {
        AppPreferences settings = AppPreferences.getInstance();
        switch (settings.getCurrentLanguage()) {
            case 1:
                rootView.findViewById(R.id.btn1).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 2:
                rootView.findViewById(R.id.btn2).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 3:
                rootView.findViewById(R.id.btn3).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 4:
                rootView.findViewById(R.id.btn4).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn4)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 5:
                rootView.findViewById(R.id.btn5).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn5)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 6:
                rootView.findViewById(R.id.btn6).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn6)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 7:
                rootView.findViewById(R.id.btn7).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn7)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 8:
                rootView.findViewById(R.id.btn8).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn8)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 9:
                rootView.findViewById(R.id.btn9).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn9)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 10:
                rootView.findViewById(R.id.btn10).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn10)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 11:
                rootView.findViewById(R.id.btn11).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn11)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 12:
                rootView.findViewById(R.id.btn12).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn12)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 13:
                rootView.findViewById(R.id.btn13).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn13)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 14:
                rootView.findViewById(R.id.btn14).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn14)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 15:
                rootView.findViewById(R.id.btn15).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn15)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 16:
                rootView.findViewById(R.id.btn16).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn16)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 17:
                rootView.findViewById(R.id.btn17).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn17)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 18:
                rootView.findViewById(R.id.btn18).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn18)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 19:
                rootView.findViewById(R.id.btn19).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn19)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 20:
                rootView.findViewById(R.id.btn20).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn20)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 21:
                rootView.findViewById(R.id.btn21).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn21)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 22:
                rootView.findViewById(R.id.btn22).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn22)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 23:
                rootView.findViewById(R.id.btn23).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn23)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 24:
                rootView.findViewById(R.id.btn24).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn24)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 25:
                rootView.findViewById(R.id.btn25).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn25)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
            case 26:
                rootView.findViewById(R.id.btn26).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)rootView.findViewById(R.id.btn26)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp,0,0,0);
                break;
        }
    }

    /**
     * Shared by all 26 language buttons: the tapped view's id selects the language index, btnN
     * giving index N, and setLocale is called with updateSettings true so the choice is saved.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: tapping btn2 calls setLocale with 2, which resolves "en" and stores 2 in
            // AppPreferences; an id outside btn1..btn26 skips setLocale but still runs the steps
            // after the switch.
            int id = v.getId();
            switch (id) {
                case R.id.btn1:
                    setLocale(activity, 1, true);
                    break;
                case R.id.btn2:
                    setLocale(activity, 2, true);
                    break;
                case R.id.btn3:
                    setLocale(activity, 3, true);
                    break;
                case R.id.btn4:
                    setLocale(activity, 4, true);
                    break;
                case R.id.btn5:
                    setLocale(activity, 5, true);
                    break;
                case R.id.btn6:
                    setLocale(activity, 6, true);
                    break;
                case R.id.btn7:
                    setLocale(activity, 7, true);
                    break;
                case R.id.btn8:
                    setLocale(activity, 8, true);
                    break;
                case R.id.btn9:
                    setLocale(activity, 9, true);
                    break;
                case R.id.btn10:
                    setLocale(activity, 10, true);
                    break;
                case R.id.btn11:
                    setLocale(activity, 11, true);
                    break;
                case R.id.btn12:
                    setLocale(activity, 12, true);
                    break;
                case R.id.btn13:
                    setLocale(activity, 13, true);
                    break;
                case R.id.btn14:
                    setLocale(activity, 14, true);
                    break;
                case R.id.btn15:
                    setLocale(activity, 15, true);
                    break;
                case R.id.btn16:
                    setLocale(activity, 16, true);
                    break;
                case R.id.btn17:
                    setLocale(activity, 17, true);
                    break;
                case R.id.btn18:
                    setLocale(activity, 18, true);
                    break;
                case R.id.btn19:
                    setLocale(activity, 19, true);
                    break;
                case R.id.btn20:
                    setLocale(activity, 20, true);
                    break;
                case R.id.btn21:
                    setLocale(activity, 21, true);
                    break;
                case R.id.btn22:
                    setLocale(activity, 22, true);
                    break;
                case R.id.btn23:
                    setLocale(activity, 23, true);
                    break;
                case R.id.btn24:
                    setLocale(activity, 24, true);
                    break;
                case R.id.btn25:
                    setLocale(activity, 25, true);
                    break;
                case R.id.btn26:
                    setLocale(activity, 26, true);
                    break;

            }

            // The changing-locale flag is saved before recreate so it is already in place when the
            // recreated activity starts.
            AppPreferences settings = AppPreferences.getInstanceWithContext(activity);
            settings.setChangingLocale(true);
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, so the
            // fragment manager is back at its root state when the activity is rebuilt.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Recreating the activity rebuilds its views, so their text is loaded again from
            // resources that now carry the new locale.
            activity.recreate();
        }
    };

    /**
     * Tapping the title area passes null to CallRecorder's replaceMainFragment; any exception is
     * printed and the tap then has no further effect.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CallRecorder.getInstance().replaceMainFragment(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Inflates the language layout, keeps the host activity for the listeners, wires the title and
     * all 26 buttons, then highlights the saved choice before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        activity = getActivity();
        rootView = inflater.inflate(R.layout.change_language, null);

        LinearLayout llTitle = (LinearLayout) rootView.findViewById(R.id.ll_title);
        llTitle.setOnClickListener(titleClickListener);

        // Every button shares buttonClickListener, which tells them apart by view id, so a button
        // added to the layout needs a line here and matching cases in the listener and in
        // highlightSelectedButton.
        rootView.findViewById(R.id.btn1).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn2).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn3).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn4).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn5).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn6).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn7).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn8).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn9).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn10).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn11).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn12).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn13).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn14).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn15).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn16).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn17).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn18).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn19).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn20).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn21).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn22).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn23).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn24).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn25).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.btn26).setOnClickListener(buttonClickListener);

        // Runs last because it looks up and styles buttons inside the rootView inflated above.
        highlightSelectedButton();

        return rootView;
    }

}
