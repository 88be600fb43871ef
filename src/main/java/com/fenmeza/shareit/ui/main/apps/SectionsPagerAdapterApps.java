/*
 * Supplies the two pages of the apps pager. Position 0 builds an installed-apps AppPagerFragment
 * and any other position builds a system-apps one, with tab titles taken from TAB_TITLES by
 * position.
 */
package com.fenmeza.shareit.ui.main.apps;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenmeza.shareit.R;

public class SectionsPagerAdapterApps extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.installed, R.string.system};
    private final Context mContext;

    SectionsPagerAdapterApps(@NonNull FragmentManager fm, Context context) {
        // With this behaviour only the visible page reaches onResume, which is where
        // AppPagerFragment resyncs its selections.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new AppPagerFragment(true);
        } else {
            return new AppPagerFragment(false);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes TAB_TITLES directly, so it must be 0 or 1, matching getCount.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
