/*
 * Drives a three-tab pager for choosing custom-subfolder variables. Each tab gets a fresh
 * CustomSubfolderPageFragment built from position + 1, and its title is taken from the array
 * filled in the constructor.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.CustomSubfolderPageFragment;

public class CustomSubfolderPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    private String tabTitles[];
    private Context context;

    public CustomSubfolderPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        // Titles are indexed by tab position, so this array needs exactly PAGE_COUNT entries, in
        // tab order.
        tabTitles = new String[]{PhotoSyncApp.INSTANCE.getResources().getString(R.string.date_time),
                PhotoSyncApp.INSTANCE.getResources().getString(R.string.special),
                PhotoSyncApp.INSTANCE.getResources().getString(R.string.separators) };

        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 become arguments 1 to 3.
        return CustomSubfolderPageFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
