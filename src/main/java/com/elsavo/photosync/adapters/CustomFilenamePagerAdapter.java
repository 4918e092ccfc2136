/*
 * Supplies three tabs, date/time, special and separators, each holding a
 * CustomFilenamePageFragment. getItem builds the fragment with a 1-based page number, so position
 * 0 gets page 1. The tab titles stay 0-based and are read from string resources once, in the
 * constructor.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.fragments.CustomFilenamePageFragment;

public class CustomFilenamePagerAdapter extends FragmentPagerAdapter {

	final int PAGE_COUNT = 3;
	private String tabTitles[];
	private Context context;

	public CustomFilenamePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		
		tabTitles = new String[] { PhotoSyncApp.INSTANCE.getResources().getString(R.string.date_time), PhotoSyncApp.INSTANCE.getResources().getString(R.string.special), PhotoSyncApp.INSTANCE.getResources().getString(R.string.separators) };
        this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
	    // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
	    return CustomFilenamePageFragment.newInstance(position + 1);
	}

	@Override
	public CharSequence getPageTitle(int position) {
        // The position must be 0 to 2, since the array holds exactly PAGE_COUNT titles.
        return tabTitles[position];
	}

	@Override
	public int getCount() {
	    return PAGE_COUNT;
	}
}
