package com.zenrelix.callrecorder;

import androidx.fragment.app.Fragment;

/**
 * A screen of the older sidebar navigation: match tells whether the given fragment is the same
 * screen, so switching to it again is skipped; hideKeyboard is called before the screen is left.
 */
public interface IRecFragment {

    boolean match(Fragment fragment);

    void hideKeyboard();
}
