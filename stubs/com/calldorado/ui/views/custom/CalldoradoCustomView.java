// Stand-in for the caller-ID SDK's com.calldorado.ui.views.custom.CalldoradoCustomView, the base of
// an app's own view on the SDK's after-call screen. Only the members the app's subclass uses.
package com.calldorado.ui.views.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class CalldoradoCustomView extends LinearLayout {

    private RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        super(context);
    }

    /** The group the subclass builds its content in. */
    public ViewGroup getRelativeViewGroup() {
        if (relativeViewGroup == null) relativeViewGroup = new RelativeLayout(getContext());
        return relativeViewGroup;
    }

    /** The content shown on the after-call screen; a subclass builds it. */
    @Override
    public View getRootView() {
        return getRelativeViewGroup();
    }

    public void executeOnResume() {
    }

    public void executeOnPause() {
    }

    public void executeOnStop() {
    }

    public void executeOnDestroy() {
    }
}
