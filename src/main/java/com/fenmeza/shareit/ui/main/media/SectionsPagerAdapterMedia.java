/*
 * Supplies the three media pages: position 0 is photos, 1 is videos, and any other position is
 * music, with tab titles in the same order. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the
 * visible page reach the resumed state, so a page syncs its selection in onResume when its tab
 * becomes current. getCount of 3 keeps positions within TAB_TITLES.
 */
package com.fenmeza.shareit.ui.main.media;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;

public class SectionsPagerAdapterMedia extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.photos, R.string.videos, R.string.music};
    private final Context mContext;

    SectionsPagerAdapterMedia(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0){
            return new MediaPagerFragment(Categories.PHOTOS);
        }else if(position ==1){
            return new MediaPagerFragment(Categories.VIDEOS);
        }else{
            return new MediaPagerFragment(Categories.AUDIO);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
