/*
 * Builds the three pages of a tabbed pager: positions 0 and 1 are recording lists for the two
 * kinds, and position 2 is a contact list. Pages 0 and 1 are created with the shared overlayParent
 * view, so that field must be set before the pager first asks for those pages. getfratposition
 * gets back the live list fragment for a page through instantiateItem. Page titles come from
 * string resources in the same order as the pages.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

class TabOptionsFragmentAdapter extends FragmentStatePagerAdapter {
    private Context m_context;
    public View overlayParent;
    private static final String TAG = "TabOptionsAdapter";
    private static final int TabOptionsCount = 3;
    /**
     * Page count reported to the pager; it also bounds the index checks in getPageTitle.
     */
    private int mCount = TabOptionsCount;
    /**
     * Title resources indexed by page position, so their order must match the branches in getItem.
     */
    private static int[] tabtitles = {
            R.string.all_calls, R.string.favorites, R.string.contacts

    };
    private RecListFragment fallcalls;
    private RecListFragment favcalls;

    public TabOptionsFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        m_context = context;
    }

    @Override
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

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            RecListFragment f0 = RecListFragment.newInstance(0);
            f0.placeholderView = overlayParent;
            return f0;
        } else if (position == 1) {
            RecListFragment f1 = RecListFragment.newInstance(1);
            f1.placeholderView = overlayParent;
            return f1;
        } else if (position == 2) {
            return ContactListFragment.newInstance("", "");
        }
        // Any position outside 0 to 2 yields null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "UNKNOWN";
        // Positions outside 0 to 2 log a warning and return the text UNKNOWN instead of throwing.
        if (position >= 0 && position < mCount) {
            title = m_context.getResources().getString(tabtitles[position]);
        } else {
            Log.w(TAG, "getPageTitle - Invalid position: " + position);
        }
        return title;
    }

    /**
     * instantiateItem returns the fragment the pager already holds at that position, or creates
     * one. Only positions 0 and 1 are cast to RecListFragment; the contact page and any other
     * position give null.
     */
    public RecListFragment getfratposition(ViewPager viewPager, int position) {
        if (position == 0 || position == 1) {
            Fragment fragment = (Fragment) instantiateItem(viewPager, position);
            return (RecListFragment) fragment;
        }
        return null;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
