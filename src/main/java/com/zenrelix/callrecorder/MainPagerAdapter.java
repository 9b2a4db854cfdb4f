/*
 * Supplies the three main tabs to a ViewPager: recording lists of types 0 and 1, then the contact
 * list. contentView must be assigned before pages are created, because getItem hands it to each
 * RecListFragment as its placeholder view. saveState returns null, so the adapter keeps no state
 * of its own across restores.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

class MainPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount = 3;
    private Context context;
    public View contentView;
    private static int[] TAB_TITLES = new int[]{
            R.string.all_calls,
            R.string.favorites,
            R.string.contacts
    };

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
    }

    /**
     * instantiateItem returns the fragment already attached for that position or creates one
     * through getItem. Position 2 and any other position give null.
     */
    public RecListFragment getPageFragment(ViewPager viewPager, int position) {
        RecListFragment fragment = null;

        if (position == 0 || position == 1) {
            fragment = (RecListFragment) this.instantiateItem(viewPager, position);
        }

        return fragment;
    }

    /**
     * A NullPointerException from the base finishUpdate is printed and swallowed, so the pager
     * continues.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        }
        catch (NullPointerException nullPointerException){
            System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        if (position == 0) {
            RecListFragment fragment1 = RecListFragment.newInstance(0);
            fragment1.placeholderView = contentView;
            fragment = fragment1;
        } else if (position == 1) {
            RecListFragment fragment1 = RecListFragment.newInstance(1);
            fragment1.placeholderView = contentView;
            fragment = fragment1;
        } else if (position == 2) {
            fragment = ContactListFragment.newInstance("", "");
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For positions above pageCount a warning is logged and "UNKNOWN" is returned.
        if (pageCount >= position) {
            return context.getResources().getString(TAB_TITLES[position]);
        }
        Log.w("TabOptionsAdapter", "getPageTitle - Invalid position: " + position);
        return "UNKNOWN";
    }

    /**
     * Returning null means the base class stores no fragment states for restoration.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
