/*
 * Feeds a view pager three tabs whose titles come from tabtitles, building a fresh
 * PermissionsFragment for every position. finishUpdate swallows NullPointerExceptions from the
 * base adapter, and saveState returns null so no page state is kept.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

class TabOptionsDummyAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "TabOptionsAdapter";
    private static final int TabOptionsCount = 3;

    private static int[] tabtitles =
            {  R.string.all_calls, R.string.favorites,R.string.contacts};

    private RecListFragment fallcalls;

    private RecListFragment favcalls;

    private Context m_context;

    private int mCount = TabOptionsCount;
    public View overlayParent;

    public TabOptionsDummyAdapter(FragmentManager fm, Context context) {
        super(fm);
        m_context = context;
    }




    /**
     * Only a NullPointerException from the base class is caught and reported on standard output;
     * other exceptions still propagate.
     */
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException nullPointerException) {
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }


    @Override
    public int getCount() {
        return mCount;
    }


    /**
     * Positions 0, 1 and 2 each get a new PermissionsFragment; any other position returns null.
     */
    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        if (position == 0)
        {
            fragment = new PermissionsFragment();
        }
        else if (position == 1)
        {
            fragment = new PermissionsFragment();
        }
        else if (position == 2)
        {
            fragment = new PermissionsFragment();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For a position greater than mCount, a warning is logged and "UNKNOWN" is returned
        // instead of a string resource.
        if (mCount >= position) {
            return m_context.getResources().getString(tabtitles[position]);
        } else {
            Log.w(TAG, "getPageTitle - Invalid position: " + position);
        }
        return "UNKNOWN";
    }





    /**
     * Returning null means the pager saves no fragment states for later restoration.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
