/*
 * Callback that tells a caller whether a given Fragment should be shown.
 */
package com.zenrelix.callrecorder;

import androidx.fragment.app.Fragment;

public interface FragmentFilter {

	public boolean shouldShow(Fragment fragment);

}
