/*
 * Lets the user pick the app's display language from 26 buttons and applies it to the process
 * default locale and the application's Resources. Each button's number indexes the static
 * languages table. A click calls changeLang, which builds a Locale (or reads the device's own
 * locale for position 1), makes it the JVM default, pushes it into the application's Resources and
 * stores the position in AppPreferences. The click handler then raises the changing-locale flag,
 * clears the whole fragment back stack and recreates the activity so screens are rebuilt with the
 * new strings. The static init() replays the stored position without writing it back, and
 * initButtons marks the button matching that stored position whenever the view is built.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

/**
 * Implements IRecFragment, so the host can ask this screen to hide the keyboard and can test
 * whether a fragment is this screen; both answers are given locally below.
 */
public class ChangeLanguageFragment extends Fragment implements IRecFragment {
    public static final String TAG = "SettingsFragment";
    /**
     * Language codes indexed by button number: button n applies languages[n], so btn2 gives "en"
     * and btn26 gives "hi". Entry 1 is never read, because changeLang takes the device locale for
     * position 1. Adding a language needs a code here, a new button, and a case in both switches.
     */
    private static String[] languages = {
        "", "", "en", "ar", "bg", "cs", "de", "es", "fr", "he", "hu", "in", "it", "ja", "ko", "ms", "pl", "pt", "ro", "ru", "sk", "th", "tr", "uk", "vi", "zh", "hi"
    };
    /**
     * Captured in onCreateView so the click listener can recreate the activity; it stays null
     * until the view has been created.
     */
    Activity activity;
    Context context;
    /**
     * Set in onCreateView; initButtons finds the buttons through it, so it must only run after
     * inflation.
     */
    private View root = null;

    /**
     * One listener is shared by all 26 buttons. It maps the clicked view's id to a position,
     * applies and stores that language, then tears down and rebuilds the UI.
     */
    View.OnClickListener mButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // each button's number is its index in the languages array
            switch (view.getId()) {
                case R.id.btn1:
                    changeLang(1, true);
                    break;
                case R.id.btn2:
                    changeLang(2, true);
                    break;
                case R.id.btn3:
                    changeLang(3, true);
                    break;
                case R.id.btn4:
                    changeLang(4, true);
                    break;
                case R.id.btn5:
                    changeLang(5, true);
                    break;
                case R.id.btn6:
                    changeLang(6, true);
                    break;
                case R.id.btn7:
                    changeLang(7, true);
                    break;
                case R.id.btn8:
                    changeLang(8, true);
                    break;
                case R.id.btn9:
                    changeLang(9, true);
                    break;
                case R.id.btn10:
                    changeLang(10, true);
                    break;
                case R.id.btn11:
                    changeLang(11, true);
                    break;
                case R.id.btn12:
                    changeLang(12, true);
                    break;
                case R.id.btn13:
                    changeLang(13, true);
                    break;
                case R.id.btn14:
                    changeLang(14, true);
                    break;
                case R.id.btn15:
                    changeLang(15, true);
                    break;
                case R.id.btn16:
                    changeLang(16, true);
                    break;
                case R.id.btn17:
                    changeLang(17, true);
                    break;
                case R.id.btn18:
                    changeLang(18, true);
                    break;
                case R.id.btn19:
                    changeLang(19, true);
                    break;
                case R.id.btn20:
                    changeLang(20, true);
                    break;
                case R.id.btn21:
                    changeLang(21, true);
                    break;
                case R.id.btn22:
                    changeLang(22, true);
                    break;
                case R.id.btn23:
                    changeLang(23, true);
                    break;
                case R.id.btn24:
                    changeLang(24, true);
                    break;
                case R.id.btn25:
                    changeLang(25, true);
                    break;
                case R.id.btn26:
                    changeLang(26, true);
                    break;
                // An unrecognised id changes no language, but the steps after the switch still
                // run, so the activity is recreated anyway.
                default:
                    break;
            }
            // Stored before the back stack is cleared and the activity recreated, so it is already
            // set when the rebuild starts.
            AppPreferences.getInstance().setChangingLocale(true);
            // With a null name, POP_BACK_STACK_INCLUSIVE pops every entry, so no fragment
            // built with the old strings survives.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Rebuilds the activity so its views are inflated again under the updated
            // configuration; without it the visible screen would keep its old strings.
            activity.recreate();
        }
    };

    /**
     * Applies the language at position to the default Locale and to the application's Resources,
     * and saves position only when notify is true. Any exception, such as an index outside 0..26,
     * is printed and sent to Crashlytics. If it is thrown before the save, the stored position
     * stays unchanged.
     */
    private static void changeLang(int position, boolean notify) {
        try {
            String lang = languages[position];
            Locale configLocale;
            // Position 1 follows the device. Resources.getSystem() reports the system
            // configuration, not the one this app has overridden, so it still yields the phone's
            // own language after an earlier change.
            if (position == 1) {
                // getLocales() exists from API 24 (N) on; older releases expose only the single
                // locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    configLocale = Resources.getSystem().getConfiguration().locale;
                }
            } else {
                // Builds a language-only Locale with no country: position 3 gives new
                // Locale("ar").
                configLocale = new Locale(lang);
            }

            // Also changes the JVM-wide default, so code that formats with Locale.getDefault()
            // follows the chosen language.
            Locale.setDefault(configLocale);
            Configuration config = new Configuration();
            config.locale = configLocale;

            // Updates the Resources of the application object, so later lookups through
            // CallRecorderApp's resources use the new locale.
            CallRecorderApp.getInstance().getResources().updateConfiguration(config, CallRecorderApp.getInstance().getResources().getDisplayMetrics());
            // init passes false because the position it replays was just read from preferences.
            if (notify) {
                AppPreferences.getInstance().setCurrentLanguage(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Replays the stored language without saving it again. A stored 1 returns early and leaves the
     * Resources on the device configuration they already hold.
     */
    public static void init() {
        int position = AppPreferences.getInstance().getCurrentLanguage();
        if (position == 1) {
            return;
        }

        changeLang(position, false);
    }

    /**
     * Attached to the title bar. It asks CallRecorder to replace the main fragment with null; any
     * failure is printed and ignored, so the click then does nothing.
     */
    View.OnClickListener backClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                CallRecorder.getInstance().replaceMainFragment(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Left empty; this screen takes no action when asked to hide the keyboard.
     */
    @Override
    public void hideKeyboard() {
    }

    /**
     * True for every ChangeLanguageFragment regardless of its state, so any two instances count as
     * the same screen.
     */
    @Override
    public boolean match(Fragment fragment) {
        return (fragment instanceof ChangeLanguageFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        activity = getActivity();
        int listType = 1;
        // Inflated with a null parent, so the view is not attached here and its root layout params
        // are not resolved against a container; the fragment manager adds the returned view.
        root = inflater.inflate(R.layout.change_language, null);
        LinearLayout titleBar = (LinearLayout) root.findViewById(R.id.ll_title);
        // Tapping anywhere on the title bar acts as the back action.
        titleBar.setOnClickListener(backClicked);
        // Every button gets the same listener, which tells the buttons apart by view id.
        root.findViewById(R.id.btn1).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn2).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn3).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn4).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn5).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn6).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn7).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn8).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn9).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn10).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn11).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn12).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn13).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn14).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn15).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn16).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn17).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn18).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn19).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn20).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn21).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn22).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn23).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn24).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn25).setOnClickListener(mButtonClicked);
        root.findViewById(R.id.btn26).setOnClickListener(mButtonClicked);
        // Runs after inflation because it reaches the buttons through root.
        initButtons();

        return root;
    }

    /**
     * Marks the button for the stored language with the green background and a check icon on its
     * left. A stored 3 marks btn3, the "ar" entry. A stored value outside 1..26 matches no case
     * and marks no button.
     */
    private void initButtons() {
        int language = AppPreferences.getInstance().getCurrentLanguage();
        switch(language) {
            case 1:
                root.findViewById(R.id.btn1).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 2:
                root.findViewById(R.id.btn2).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 3:
                root.findViewById(R.id.btn3).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 4:
                root.findViewById(R.id.btn4).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn4)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 5:
                root.findViewById(R.id.btn5).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn5)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 6:
                root.findViewById(R.id.btn6).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn6)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 7:
                root.findViewById(R.id.btn7).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn7)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 8:
                root.findViewById(R.id.btn8).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn8)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 9:
                root.findViewById(R.id.btn9).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn9)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 10:
                root.findViewById(R.id.btn10).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn10)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 11:
                root.findViewById(R.id.btn11).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn11)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 12:
                root.findViewById(R.id.btn12).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn12)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 13:
                root.findViewById(R.id.btn13).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn13)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 14:
                root.findViewById(R.id.btn14).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn14)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 15:
                root.findViewById(R.id.btn15).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn15)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 16:
                root.findViewById(R.id.btn16).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn16)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 17:
                root.findViewById(R.id.btn17).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn17)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 18:
                root.findViewById(R.id.btn18).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn18)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 19:
                root.findViewById(R.id.btn19).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn19)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 20:
                root.findViewById(R.id.btn20).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn20)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 21:
                root.findViewById(R.id.btn21).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn21)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 22:
                root.findViewById(R.id.btn22).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn22)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 23:
                root.findViewById(R.id.btn23).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn23)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 24:
                root.findViewById(R.id.btn24).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn24)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 25:
                root.findViewById(R.id.btn25).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn25)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
            case 26:
                root.findViewById(R.id.btn26).setBackgroundColor(getResources().getColor(R.color.list_green));
                ((Button)root.findViewById(R.id.btn26)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                break;
        }
    }
}
