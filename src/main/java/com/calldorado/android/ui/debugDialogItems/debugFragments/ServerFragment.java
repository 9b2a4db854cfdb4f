/*
 * Builds the debug page titled "Server": a vertical stack of controls that read their starting
 * state from the shared ClientConfig and write each change straight back to it. buildContentView
 * is the entry point. It adds a consent summary, the config send and update buttons, several flag
 * checkboxes, two rows of numbered buttons and a dump of the whole config. Config transfers go
 * through DebugDialogHelper, whose progress listener disables the button while a transfer runs.
 * Switching environment is gated by a password dialog whose PasswordCallback either commits the
 * switch or reverts the checkbox. The static byte table and decodeString supply the class and
 * method names for a reflective call in the consent summary.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.CdLog;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.ad.AdLoadingJobService;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.android.ui.debugDialogItems.DebugActivity;
import com.calldorado.android.ui.debugDialogItems.DebugDialogHelper;
import com.calldorado.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A debug page fragment. Its button fields are assigned while the page is built and read later by
 * click listeners, so buildContentView must run before any of those listeners can fire.
 */
public class ServerFragment extends BaseFragment {
    /**
     * Assigned in the static initializer from the class's simple name and used as the tag for
     * CdLog messages in the demo-mode service binding.
     */
    public static final String logTag;
    Context mContext;
    /**
     * Field initializers run when the fragment object is constructed, so application and
     * clientConfig are resolved once per instance and shared by every listener created later.
     */
    final CalldoradoApplication application = CalldoradoApplication.getInstance(mContext);
    final ClientConfig clientConfig = application.getClientConfig();

    /**
     * References to the six zone buttons, kept so a click on one can reset the text colour of all
     * the others; index 0 is stored as zoneButtonDefault.
     */
    Button zoneButton1;
    Button zoneButton2;
    Button zoneButton3;
    Button zoneButton4;
    Button zoneButton5;
    Button zoneButtonDefault;

    /**
     * References to the five layout buttons, indices 0 to 4, used the same way as the zone buttons
     * to keep exactly one of them highlighted.
     */
    Button fanButton0;
    Button fanButton1;
    Button fanButton2;
    Button fanButton3;
    Button fanButton4;

    /**
     * Returns the same page name that newInstance stores in the arguments bundle.
     */
    @Override
    public String getPageName() {
        return "Server";
    }

    /**
     * Returns -1 rather than a real page identifier.
     */
    @Override
    protected int getPageId() {
        return -1;
    }

    /**
     * Builds the whole page in a fixed top-to-bottom order, with a separator between sections, and
     * returns it wrapped in the helper's container. mContext is set first because every helper
     * method and listener below reads it.
     */
    @Override
    protected View buildContentView(View fragmentView) {
        mContext = getContext();
        ViewGroup containerLayout = DebugDialogHelper.createContainer(mContext);

        LinearLayout layout = new LinearLayout(mContext);
        // -1 is LayoutParams.MATCH_PARENT for both width and height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The consent summary comes first; createConditionsView can rethrow any failure from its
        // reflective call, which would abort building the page.
        layout.addView(createConditionsView());
        layout.addView(createSeparator());
        // The anonymous listeners below refer to this local, which works because it is never
        // reassigned after creation.
        Button sendConfig = new Button(getContext());
        sendConfig.setText("Send config");
        sendConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onStart and onFinish toggle the button, so a second send cannot be started
                    // while one is in progress, provided the helper calls onFinish on every
                    // outcome.
                    DebugDialogHelper.sendConfig(getContext(), new DebugDialogHelper.ProgressListener() {
                        @Override
                        public void onStart() {
                            sendConfig.setEnabled(false);
                            sendConfig.setText("Sending config...");
                        }

                        @Override
                        public void onFinish() {
                            sendConfig.setEnabled(true);
                            sendConfig.setText("Send config");
                        }
                    });
                }
            }
        );
        layout.addView(sendConfig);

        LinearLayout downloadConfigTriggerLayout = new LinearLayout(getContext());
        downloadConfigTriggerLayout.setOrientation(LinearLayout.HORIZONTAL);
        final TextView configTriggerTextView = new TextView(mContext);
        configTriggerTextView.setTextColor(0xFF000000);
        configTriggerTextView.setText(" Debug config");
        final CheckBox configTriggerCheckbox = new CheckBox(getContext());
        // Each checkbox is initialised from its stored flag before its listener is attached, so
        // setting the initial state does not write back to the config.
        configTriggerCheckbox.setChecked(clientConfig.isDebugConfig());
        if (Build.VERSION.SDK_INT >= 21) {
            // Both state entries map to dark gray, so the checkbox tint stays the same whether it
            // is checked or not. The same block is repeated for every checkbox on the page.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            configTriggerCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        configTriggerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The flag is written immediately on every toggle; nothing here triggers a fetch,
                // which only happens through the Update config button.
                clientConfig.setDebugConfig(isChecked);
            }
        });
        Button getConfig = new Button(getContext());
        getConfig.setText("Update config");
        getConfig.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Same enable and disable pattern as Send config, using the update call instead.
                DebugDialogHelper.updateConfig(getContext(), new DebugDialogHelper.ProgressListener() {
                    @Override
                    public void onStart() {
                        getConfig.setEnabled(false);
                        getConfig.setText("Getting config...");
                    }

                    @Override
                    public void onFinish() {
                        getConfig.setEnabled(true);
                        getConfig.setText("Update config");
                    }
                });
            }
        });
        downloadConfigTriggerLayout.addView(configTriggerTextView);
        downloadConfigTriggerLayout.addView(configTriggerCheckbox);
        downloadConfigTriggerLayout.addView(getConfig);

        layout.addView(downloadConfigTriggerLayout);

        layout.addView(createSeparator());

        // The remaining simple checkboxes each sit in their own horizontal row and copy isChecked
        // straight into one config flag.
        final CheckBox newAftercallLayoutCheckbox = new CheckBox(getContext());
        newAftercallLayoutCheckbox.setChecked(clientConfig.isNewAftercallLayout());
        newAftercallLayoutCheckbox.setText("New Aftercall Layout ");

        LinearLayout newAftercallLayout = new LinearLayout(getContext());
        newAftercallLayout.setOrientation(LinearLayout.HORIZONTAL);

        newAftercallLayoutCheckbox.setTextColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            newAftercallLayoutCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        newAftercallLayoutCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clientConfig.setNewAftercallLayout(isChecked);
            }
        });
        newAftercallLayout.addView(newAftercallLayoutCheckbox);
        layout.addView(newAftercallLayout);
        layout.addView(createSeparator());

        LinearLayout supportLayout = new LinearLayout(getContext());
        supportLayout.setOrientation(LinearLayout.HORIZONTAL);

        final CheckBox supportCheckbox = new CheckBox(getContext());
        supportCheckbox.setChecked(clientConfig.isSupportEmailEnabled());
        supportCheckbox.setText("Support Email enabled");

        supportCheckbox.setTextColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            supportCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        supportCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clientConfig.setSupportEmailEnabled(isChecked);
            }
        });
        supportLayout.addView(supportCheckbox);
        layout.addView(supportLayout);
        layout.addView(createSeparator());

        LinearLayout environmentLayout = new LinearLayout(getContext());
        environmentLayout.setOrientation(LinearLayout.HORIZONTAL);

        final CheckBox environmentCheckbox = new CheckBox(getContext());
        // When checked, the environment is staging and the label offers a switch back to
        // production; the label text is always the opposite of the current environment.
        environmentCheckbox.setChecked(clientConfig.isStaging());
        environmentCheckbox.setTextColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            environmentCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        environmentCheckbox.setText(environmentCheckbox.isChecked() ? "Switch to production" : "Switch to staging");
        environmentCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Keeps a reference to this listener so onFailure can detach it and reattach it
                // around the programmatic revert.
                final CompoundButton.OnCheckedChangeListener environmentListener = this;
                // The checkbox has already changed visually by the time this runs; the callback
                // decides whether that change is kept and stored or rolled back.
                PasswordCallback callback = new PasswordCallback() {
                    @Override
                    public void onSuccess() {
                        // The box already holds isChecked, so this call does not change the state
                        // and does not fire the listener again.
                        environmentCheckbox.setChecked(isChecked);
                        environmentCheckbox.setText(isChecked ? "Switch to production" : "Switch to staging");
                        clientConfig.setStaging(isChecked);
                        // The traffic URL lives in a static field of the application class, while
                        // the stats URL is kept in the config; both are switched together.
                        CalldoradoApplication.trafficUrl = isChecked ? "https://staging-traffic.sdk.example" : "https://traffic.sdk.example";
                        clientConfig.setStatsUrl(isChecked ? "https://staging-traffic.sdk.example" : "https://stats.sdk.example/r/Report.ashx");
                        // Every environment switch turns the debug-config flag off, whichever
                        // direction it goes.
                        clientConfig.setDebugConfig(false);
                    }

                    @Override
                    public void onFailure() {
                        // The listener is detached first, because setChecked on a changed value
                        // would otherwise fire onCheckedChanged again and open another password
                        // dialog.
                        environmentCheckbox.setOnCheckedChangeListener(null);
                        environmentCheckbox.setChecked(!isChecked);
                        environmentCheckbox.setOnCheckedChangeListener(environmentListener);
                    }

                };
                // The dialog is built fresh on every toggle, with a single text field for the
                // password.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle("Restricted");
                dialog.setMessage("Enter the password");
                final EditText editText = new EditText(getContext());
                dialog.setView(editText);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input and wrong input both end in onFailure and differ only in the
                        // toast text.
                        String enteredPass = editText.getText().toString();
                        if (!TextUtils.isEmpty(enteredPass)) {
                            // The expected password is today's date in the "ddMMEyy" format
                            StringBuilder selectedPassword = new StringBuilder();
                            Date rightNow = new Date();
                            // The expected value is computed when OK is pressed, not when the
                            // dialog opens, so it depends on the moment of confirmation.
                            selectedPassword.append(new SimpleDateFormat("ddMMEyy").format(rightNow));
                            // The comparison is an exact, case-sensitive string match.
                            if (selectedPassword.toString().equals(enteredPass)) {
                                Toast.makeText(getContext(), "Match!", Toast.LENGTH_SHORT).show();
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                Toast.makeText(getContext(), "Wrong no match", Toast.LENGTH_SHORT).show();
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "Wrong empty", Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                });
                // Cancelling with back or a tap outside counts as a failure, so the checkbox is
                // reverted rather than left in an unconfirmed state.
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
                dialog.show();
            }
        });
        environmentLayout.addView(environmentCheckbox);
        layout.addView(environmentLayout);
        layout.addView(createSeparator());

        LinearLayout demoLayout = new LinearLayout(getContext());
        demoLayout.setOrientation(LinearLayout.HORIZONTAL);

        final CheckBox demoCheckbox = new CheckBox(getContext());
        // Demo mode changes several values together: the flag, a debug time and the state of the
        // ad queue.
        demoCheckbox.setChecked(clientConfig.isDemoMode());
        demoCheckbox.setText("Demo mode ");

        demoCheckbox.setTextColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            demoCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        demoCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored before either branch runs, so it is saved even when the later
                // service calls do nothing.
                clientConfig.setDemoMode(isChecked);
                if (isChecked) {
                    // On, the debug time becomes -1, the queue takes the updated config, and the
                    // ad loader is started twenty times in a row with the same "REBOOT_INTENT"
                    // reason. The job-based starter is used on Android O and later, the plain
                    // service starter below that.
                    clientConfig.setDebugTime(-1);
                    CalldoradoApplication.getInstance(mContext).getAdQueue().applyConfig(clientConfig);
                    for (int i = 0; i < 20; i++) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AdLoadingJobService.start(mContext, "REBOOT_INTENT");
                        } else {
                            AdLoadingService.start(mContext, "REBOOT_INTENT");
                        }
                    }
                } else {
                    // Off, the debug time goes back to 0, but the ad queue is only reset on
                    // devices below Lollipop; on newer devices just the two stored values change.
                    clientConfig.setDebugTime(0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(mContext, AdLoadingService.class);
                        // BIND_AUTO_CREATE creates the service if it is not running. All queue
                        // work happens in onServiceConnected, that is, only after the binding
                        // succeeds.
                        mContext.bindService(intent, new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                CdLog.log(logTag, "binding to AdLoadingService to set debug time");
                                DebugActivity.adServiceBound = true;
                                // The queue is emptied before the config is reapplied, so no ads
                                // loaded under the demo settings are kept.
                                CalldoradoApplication.getInstance(mContext).getAdQueue().clear();
                                CalldoradoApplication.getInstance(mContext).getAdQueue().applyConfig(clientConfig);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    AdLoadingJobService.start(mContext, "REBOOT_INTENT");

                                } else {
                                    AdLoadingService.start(mContext, "REBOOT_INTENT");
                                    // On this path the connection unbinds itself as soon as the
                                    // loader has been started.
                                    mContext.unbindService(this);
                                }

                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                // Called only when the service connection is lost unexpectedly,
                                // not on a normal unbind.
                                DebugActivity.adServiceBound = false;
                                CdLog.log(logTag, "unbinding from AdLoadingService");
                            }
                        }, Context.BIND_AUTO_CREATE);
                    } else {
                        // Only a log line is written in this case.
                        CdLog.log(logTag, "Nothing in demo-mode when above lollipop here");
                    }


                }
            }
        });
        demoLayout.addView(demoCheckbox);
        layout.addView(demoLayout);
        layout.addView(createSeparator());

        LinearLayout sleepLayout = new LinearLayout(getContext());
        sleepLayout.setOrientation(LinearLayout.HORIZONTAL);
        final CheckBox sleepCheckbox = new CheckBox(getContext());
        sleepCheckbox.setChecked(clientConfig.isDelayedResponse());
        sleepCheckbox.setText("Delayed response ");

        sleepCheckbox.setTextColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{

                            new int[]{0},
                            new int[]{1}
                    },
                    new int[]{

                            Color.DKGRAY
                            , Color.DKGRAY


                    }
            );

            sleepCheckbox.setButtonTintList(colorStateList);//set the color tint list
        }
        sleepCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores isChecked and inverts whatever value is currently stored.
                clientConfig.setDelayedResponse(!clientConfig.isDelayedResponse());
            }
        });
        sleepLayout.addView(sleepCheckbox);
        layout.addView(sleepLayout);
        layout.addView(createSeparator());

        // The layout and zone rows read their current selection from the config when they are
        // built, so a change made elsewhere appears only after the page is rebuilt.
        layout.addView(createFanLayout());

        layout.addView(createSeparator());

        layout.addView(createZonesLayout());

        layout.addView(createSeparator());

        TextView configTextView = new TextView(mContext);
        configTextView.setTextColor(0xFF000000);
        // A snapshot of the config's toString taken once at build time; it does not refresh when
        // the controls above change values.
        configTextView.setText(clientConfig.toString());
        layout.addView(configTextView);

        containerLayout.addView(layout);
        return containerLayout;
    }

    /**
     * Factory that stores the page name under "PAGE_NAME_KEY" in the arguments bundle, which is
     * how the fragment is created with its arguments.
     */
    public static ServerFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("PAGE_NAME_KEY", "Server");
        ServerFragment fragment = new ServerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a text block that lists, for four third-party services, the server switch, the
     * user-consent value and the install-protection result. Any failure is rethrown to the caller
     * unchanged instead of being handled here.
     */
    private View createConditionsView() {
        try {
            final TextView conditions = new TextView(mContext);
            conditions.setTextColor(0xFF000000);
            final StringBuilder builder = new StringBuilder();

            // Reflective call whose class and method names are decoded from the encoded table
            String invocationResult;
            try {
                // Argument bytes for decodeString are taken from fixed positions in the table, so
                // reordering or editing encodedData changes the decoded names.
                byte first = encodedData[38];
                byte second = (byte) (first + 1);
                Class<?> targetClass = Class.forName(decodeString(first, second, second));
                byte third = (byte) (encodedData[8] - 1);
                byte fourth = encodedData[38];
                // The method is looked up with no parameter types and invoked on mContext, so the
                // decoded class must be one that mContext is an instance of, and the result is
                // cast to String.
                invocationResult = (String) targetClass.getMethod(decodeString(third, fourth, fourth), (Class<?>[]) null)
                        .invoke(mContext, (Object[]) null);
            } catch (Throwable e) {
                // Method.invoke wraps an exception thrown by the target in
                // InvocationTargetException; unwrapping it rethrows the target's own exception,
                // and other throwables pass through as they are.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            // A single comparison with the stored install-protection value feeds three of the four
            // install-protection lines.
            final boolean installMatches = invocationResult.equals(clientConfig.getInstallProtectionValue());
            // Consent lines pass the global third-party consent and each service's own accepted
            // value to DisplayUtils.combineFlags. The second service's install-protection line is
            // always the literal true.
            conditions.setText(builder.append("3rd party default conditions:\n\nFROM SERVER (remote switch)\nTutela: ")
                    .append(clientConfig.getTutelaRemoteSwitch())
                    .append("\nTenjin: ")
                    .append(clientConfig.getTenjinRemoteSwitch())
                    .append("\nP3: ")
                    .append(clientConfig.getP3RemoteSwitch())
                    .append("\nCuebiq: ")
                    .append(clientConfig.getCuebiqRemoteSwitch())
                    .append("\n\nFROM CLIENT (accepted by user)\nTutela: ")
                    .append(DisplayUtils.combineFlags(clientConfig.getThirdPartyConsent(), clientConfig.getTutelaAccepted()))
                    .append("\nTenjin: ")
                    .append(DisplayUtils.combineFlags(clientConfig.getThirdPartyConsent(), clientConfig.getTenjinAccepted()))
                    .append("\nP3: ")
                    .append(DisplayUtils.combineFlags(clientConfig.getThirdPartyConsent(), clientConfig.getP3Accepted()))
                    .append("\nCuebiq: ")
                    .append(DisplayUtils.combineFlags(clientConfig.getThirdPartyConsent(), clientConfig.getCuebiqAccepted()))
                    .append("\n\nFROM INSTALL PROTECTION (first wins)\nTutela: ")
                    .append(installMatches)
                    .append("\nTenjin: ")
                    .append(true)
                    .append("\nP3: ")
                    .append(installMatches)
                    .append("\nCuebiq: ")
                    .append(installMatches)
                    .toString());
            return conditions;
        } catch (Throwable thrown) {
            // sneakyThrow is written as the target of a throw so that the compiler accepts this
            // catch block as never completing normally.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Nothing is released here; the views and listeners are dropped together with the fragment's
     * view.
     */
    @Override
    public void onViewDestroyed() {
    }

    /**
     * Result of the password dialog: onSuccess commits the environment switch and onFailure
     * reverts the checkbox.
     */
    interface PasswordCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Builds a row labelled "FAN Layout: " followed by buttons 0 to 4. The button whose number
     * equals the stored layout value is shown in green and the rest in white; a click highlights
     * the clicked one and stores its number.
     */
    private LinearLayout createFanLayout() {
        LinearLayout fanLayout = new LinearLayout(mContext);
        fanLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        fanLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams tvFanParams = new LinearLayout.LayoutParams(-2, -2);
        TextView tvFan = new TextView(mContext);
        tvFan.setLayoutParams(tvFanParams);
        tvFan.setText("FAN Layout: ");
        tvFan.setTextColor(0xFF000000);
        fanLayout.addView(tvFan);

        // index is copied into a final local so each click listener keeps its own button number,
        // not the loop variable.
        for (int i = 0; i < 5; i++) {
            final int index = i;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DisplayUtils.dpToPx(mContext, 40), -2);

            // If the stored value is outside 0 to 4, no button starts highlighted.
            final int selectedFan = CalldoradoApplication.getInstance(mContext).getClientConfig().getFanLayout();

            final Button button = new Button(mContext);
            button.setLayoutParams(params);
            button.setText(String.valueOf(i));
            if (selectedFan == i) {
                button.setTextColor(0xFF00FF00);
            } else {
                button.setTextColor(0xFFFFFFFF);
            }

            // Every sibling is reset to white before the clicked one turns green, so the row
            // always shows exactly one selection after a click.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fanButton0 != null)
                        fanButton0.setTextColor(0xFFFFFFFF);
                    if (fanButton1 != null)
                        fanButton1.setTextColor(0xFFFFFFFF);
                    if (fanButton2 != null)
                        fanButton2.setTextColor(0xFFFFFFFF);
                    if (fanButton3 != null)
                        fanButton3.setTextColor(0xFFFFFFFF);
                    if (fanButton4 != null)
                        fanButton4.setTextColor(0xFFFFFFFF);
                    // The config is updated on every click, even when the same button is pressed
                    // again.
                    button.setTextColor(0xFF00FF00);
                    CalldoradoApplication.getInstance(mContext).getClientConfig().setFanLayout(index);
                }
            });


            // Each button is saved to its own field so the listeners of the others can reach it;
            // all five are assigned before any click can happen.
            if (i == 0) {
                fanButton0 = button;
            } else if (i == 1) {
                fanButton1 = button;
            } else if (i == 2) {
                fanButton2 = button;
            } else if (i == 3) {
                fanButton3 = button;
            } else if (i == 4) {
                fanButton4 = button;
            }

            fanLayout.addView(button);
        }
        return fanLayout;
    }

    /**
     * Same pattern as createFanLayout for six zone buttons 0 to 5, storing the chosen number with
     * setFanZone. The local name fanLayout is reused for this row.
     */
    private LinearLayout createZonesLayout() {
        LinearLayout fanLayout = new LinearLayout(mContext);
        fanLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        fanLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(-2, -2);
        TextView tvFan = new TextView(mContext);
        tvFan.setLayoutParams(textViewParams);
        tvFan.setText("FAN Zones: ");
        tvFan.setTextColor(0xFF000000);
        fanLayout.addView(tvFan);

        // Six buttons, so a stored zone from 0 to 5 gets a green button on build.
        for (int i = 0; i < 6; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    DisplayUtils.dpToPx(mContext, 40), -2);

            final int index = i;
            // For example, with a stored zone of 3, only button "3" starts green; tapping "5"
            // turns every saved zone button white, turns "5" green and stores 5.
            final int selectedZone = CalldoradoApplication.getInstance(mContext).getClientConfig().getFanZone();

            final Button button = new Button(mContext);
            button.setLayoutParams(params);
            button.setText(String.valueOf(i));
            if (selectedZone == i) {
                button.setTextColor(0xFF00FF00);
            } else {
                button.setTextColor(0xFFFFFFFF);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (zoneButton1 != null)
                        zoneButton1.setTextColor(0xFFFFFFFF);
                    if (zoneButton2 != null)
                        zoneButton2.setTextColor(0xFFFFFFFF);
                    if (zoneButton3 != null)
                        zoneButton3.setTextColor(0xFFFFFFFF);
                    if (zoneButton4 != null)
                        zoneButton4.setTextColor(0xFFFFFFFF);
                    if (zoneButton5 != null)
                        zoneButton5.setTextColor(0xFFFFFFFF);
                    if (zoneButtonDefault != null)
                        zoneButtonDefault.setTextColor(0xFFFFFFFF);
                    button.setTextColor(0xFF00FF00);
                    CalldoradoApplication.getInstance(mContext).getClientConfig().setFanZone(index);
                }
            });

            // Zone 0 is stored in zoneButtonDefault, which the final else reaches only when i is
            // 0.
            if (i == 1) {
                zoneButton1 = button;
            } else if (i == 2) {
                zoneButton2 = button;
            } else if (i == 3) {
                zoneButton3 = button;
            } else if (i == 4) {
                zoneButton4 = button;
            } else if (i == 5) {
                zoneButton5 = button;
            } else {
                zoneButtonDefault = button;
            }
            fanLayout.addView(button);
        }
        return fanLayout;
    }

    /**
     * Filled by initEncodedData from the static initializer; decodeString and createConditionsView
     * read it by position.
     */
    private static byte[] encodedData;
    private static int dataOffset;

    // Rebuilds a string from the encoded table, each byte derived from the previous one
    private static String decodeString(int lengthKey, short indexKey, int valueKey) {
        // Builds a string of length 23 - lengthKey * 9. The first character comes from valueKey;
        // each following one equals the previous value plus the table byte at the next index,
        // minus 8. The table walk starts at 25 - indexKey * 22 and moves forward one byte per
        // character.
        int index = 25 - indexKey * 22;
        int length = 23 - lengthKey * 9;
        byte[] data = encodedData;
        int value = 103 - valueKey * 6;
        byte[] result = new byte[length];
        int position = -1;
        int last = length - 1;
        // When the table is null, only the starting value is shifted here; the loop below still
        // reads the table.
        if (data == null) {
            value = value + index - 8;
        }
        // position starts at -1 so the first increment writes slot 0. The loop returns as soon as
        // the last slot is filled, so it reads the table exactly length - 1 times.
        while (true) {
            position++;
            result[position] = (byte) value;
            index++;
            if (position == last) {
                return new String(result, 0);
            }
            // Byte arithmetic is done in int and narrowed only when stored, so intermediate sums
            // may leave the byte range.
            value = value + data[index] - 8;
        }
    }

    /**
     * Sets the static table and offset. It runs from the static initializer, so the table is in
     * place before any instance can call createConditionsView.
     */
    private static void initEncodedData() {
        encodedData = new byte[]{36, 60, -115, 10, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
        dataOffset = 36;
    }

    /**
     * Because T is erased at run time, the cast is unchecked and any Throwable, checked or not, is
     * thrown without being declared or wrapped. The RuntimeException return type only lets callers
     * write "throw sneakyThrow(...)"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Class initialization fills the table before setting the log tag; both complete before
        // any instance or static method of this class can use them.
        initEncodedData();
        logTag = ServerFragment.class.getSimpleName();
    }
}
