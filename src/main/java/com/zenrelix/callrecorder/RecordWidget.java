/*
 * Shows a floating record/stop button as an overlay window, toggles call recording through the
 * listener that CallBroadcastReceiver.getListener returns, and lets the user drag the button while
 * saving its position in AppPreferences. show runs an AsyncTask whose background step only
 * finishes the pending broadcast; onPostExecute then builds the view with createView and adds it
 * to the window manager on the main thread. The one instance from getInstance holds the view,
 * window manager and layout params shared by show, the touch listener and removeView.
 */
package com.zenrelix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class RecordWidget {
    private static RecordWidget instance;
    /**
     * Set by createView; removeView needs it, so removeView only works after a view has been
     * built.
     */
    private WindowManager windowManager;
    RelativeLayout widgetView;
    private ImageButton recordButton;
    /**
     * Created in show after createView returns; the touch listener moves the window by changing x
     * and y here.
     */
    WindowManager.LayoutParams layoutParams;
    /**
     * Last dragged position; 0 in both means no move since the last save, and ACTION_UP resets
     * them to that.
     */
    private int lastX = 0;
    private int lastY = 0;

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            view.getId();
            try {
                Context context = view.getContext();
                // getListener is looked up again for each check; when it returns null a tap does
                // nothing.
                if (CallBroadcastReceiver.getListener(context) != null) {
                    // The icon is switched after the call, so it shows the state actually entered.
                    if (CallBroadcastReceiver.getListener(context).recordingStarted) {
                        CallBroadcastReceiver.getListener(context).stopRecording();
                        recordButton.setImageResource(R.drawable.rec_button);
                    } else {
                        CallBroadcastReceiver.getListener(context).startRecording();
                        recordButton.setImageResource(R.drawable.stop);
                    }
                }
            } catch (Exception e) {
                // If start or stop throws, the icon line after it is skipped, so the icon keeps
                // showing the old state.
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns null on any exception, which show treats as nothing to add.
     */
    private View createView(Context context) {

        try {
            // Removing the old view first keeps at most one widget on screen; removeView also
            // clears widgetView.
            if(widgetView != null) {
                removeView();
            }
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            widgetView = (RelativeLayout) View.inflate(context, R.layout.rec_widget, null);
            // Operations performed when widget is clicked
            recordButton = (ImageButton) widgetView.findViewById(R.id.widgetbutton);
            recordButton.setOnClickListener(clickListener);

            // Get recording state and show in icon
            if (CallBroadcastReceiver.getListener(context) != null) {
                if (CallBroadcastReceiver.getListener(context).recordingStarted) {
                    recordButton.setImageResource(R.drawable.stop);
                } else {
                    recordButton.setImageResource(R.drawable.rec_button);
                }
            } else {
                recordButton.setImageResource(R.drawable.rec_button);
            }

            // Save GUI position after move
            widgetView.setOnTouchListener(new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float touchX;
                private float touchY;
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window position and the raw screen point of the press are
                            // stored, and each move is measured from them: a window at (200, 400)
                            // pressed at (500, 800) and dragged to (530, 780) moves to (230, 380).
                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            layoutParams.x = startX + (int) (event.getRawX() - touchX);
                            layoutParams.y = startY + (int) (event.getRawY() - touchY);
                            try {
                                windowManager.updateViewLayout(widgetView, layoutParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastX = layoutParams.x;
                            lastY = layoutParams.y;
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A press without a move leaves both at 0, so nothing is saved; a drag
                            // ending exactly at (0, 0) is not saved either.
                            if (lastX != 0 || lastY != 0) {
                                AppPreferences.getInstance().setWidgetX(lastX);
                                AppPreferences.getInstance().setWidgetY(lastY);
                                lastX = 0;
                                lastY = 0;
                            }
                            return true;
                    }
                    // Other actions, such as ACTION_CANCEL, are not consumed.
                    return false;
                }
            });
            return widgetView;
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
            return null;
        }
    }

    /**
     * Creates the single shared instance lazily on first call.
     */
    public static RecordWidget getInstance() {
        if (instance == null) {
            instance = new RecordWidget();
        }
        return instance;
    }

    /**
     * pendingResult may be null; when given, it is finished on the background thread before the
     * view is built.
     */
    public void show(Context context, final BroadcastReceiver.PendingResult pendingResult) {
        new AsyncTask<String, Integer, View>() {

            @Override
            protected View doInBackground(String... params) {

                try {
                    // The view is built and attached in onPostExecute on the main thread.
                    // The finally block releases the broadcast in any case.
                    return null;
                } finally {
                    // Always finish the pending broadcast result
                    if (pendingResult != null){
                        pendingResult.finish();
                    }
                }
            }
            @Override
            protected void onPostExecute(View result) {
                // The null background result is replaced by the newly built view, made with the
                // context passed to show.
                result = createView(context);
                if(result != null) {
                    try {
                        int sdk = Build.VERSION.SDK_INT;
                        // Android O and later use TYPE_APPLICATION_OVERLAY, exactly N_MR1 uses
                        // TYPE_PHONE, and every older version uses TYPE_TOAST.
                        int displayType = sdk >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : sdk == Build.VERSION_CODES.N_MR1
                                        ? WindowManager.LayoutParams.TYPE_PHONE
                                        : WindowManager.LayoutParams.TYPE_TOAST;

                        // The window wraps its content and is not focusable, so keys keep going to
                        // the window below it.
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                displayType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        // Set the widget first position
                        int lastX = AppPreferences.getInstance().getWidgetX();
                        int lastY = AppPreferences.getInstance().getWidgetY();
                        // Only the saved x decides: a saved x of 0 falls back to (200, 400) even
                        // if a y was saved. These locals hide the lastX and lastY fields.
                        if (lastX != 0) {
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = lastX;
                            layoutParams.y = lastY;
                        } else {
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = 200;
                            layoutParams.y = 400;
                        }
                        // This adds result, the view createView just returned.
                        windowManager.addView(result, layoutParams);
                    } catch (Exception e) {
                        // When adding fails, the error goes to CrashReporter and no widget is
                        // shown, though widgetView stays set.
                        CrashReporter.recordException(e);
                    }
                }

            }
        }.execute();
    }

    /**
     * If removal throws, widgetView stays set, so the next createView tries the removal again.
     */
    public void removeView() {
        if(widgetView != null){
            try {
                windowManager.removeView(widgetView);
                widgetView = null;
            } catch(Exception e) {
                // ignored
            }
        }
    }
}
