package com.zenrelix.callrecorder;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

/**
 * Routes touches on the owner to several TouchDelegates. The base gets empty bounds so the
 * superclass itself never matches, and a gesture stays with the delegate that took its DOWN.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

    private static final Rect EMPTY_BOUNDS = new Rect();

    private final ArrayList<TouchDelegate> delegates = new ArrayList<>();
    private TouchDelegate activeDelegate;
    /**
     * Starts false, so nothing is forwarded until setEnabled(true).
     */
    private boolean enabled;

    public ExpandedTouchDelegate(View owner) {
        super(EMPTY_BOUNDS, owner);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    public void clearDelegates() {
        delegates.clear();
        // Clearing mid-gesture drops the active delegate, so the rest of that gesture goes
        // nowhere.
        activeDelegate = null;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }

        TouchDelegate delegate = null;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Find the first delegate with the view in its bounds
                for (int i = 0; i < delegates.size(); i++) {
                    TouchDelegate current = delegates.get(i);
                    // addDelegate order sets priority where areas overlap.
                    if (current.onTouchEvent(event)) {
                        activeDelegate = current;
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // When a view is activated, subsequent MOVE events should be sent to this view
                // for the duration of gesture, this forwards to the view activated by ACTION_DOWN
                delegate = activeDelegate;
                break;

            case MotionEvent.ACTION_CANCEL:
                delegate = activeDelegate;
                //notify the active delegate and move on to setting it to null.
                activeDelegate = null;
                break;

            case MotionEvent.ACTION_UP:
                // The view which got an ACTION_DOWN gets ACTION_UP indicating end of the gesture
                delegate = activeDelegate;
                activeDelegate = null;
                break;
        }

        // Other actions, such as pointer events, are never forwarded.
        return delegate != null && delegate.onTouchEvent(event);
    }

}
