/*
 * Supplies the wizard pages to a FragmentPagerAdapter: terms, then pages 2, 3 and 4 on API 23 and
 * later, or only terms and page 2 on older versions. getItem builds a new fragment for a position
 * when asked, and any position outside 0 to 3 returns null.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WizardPagerAdapter extends FragmentPagerAdapter {

    /**
     * These are static and mutable, so changing them changes getCount for every adapter.
     */
    public static int pageCountNew = 4;
    public static int pageCountLegacy = 2;

    public WizardPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public int getCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pageCountNew;
        }
        return pageCountLegacy;
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return new TermsPageFragment();
        } else if (position == 1) {
            return new WizardPage2Fragment();
        } else if (position == 2) {
            return new WizardPage3Fragment();
        } else if (position == 3) {
            return new WizardPage4Fragment();
        }

        return null;
    }

}
