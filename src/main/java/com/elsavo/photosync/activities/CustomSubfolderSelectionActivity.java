package com.elsavo.photosync.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.CustomSubfolderPagerAdapter;

/**
 * Tabs of subfolder variables for CustomSubfolderActivity. A tapped variable is returned as
 * EXTRA_FORMAT_STRING by CustomSubfolderPageFragment, which also closes this screen.
 */
public class CustomSubfolderSelectionActivity extends PhotoSyncActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_variable_selection);

		Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.add_variable);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new CustomSubfolderPagerAdapter(getSupportFragmentManager(), this));
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes without a result, so the caller receives RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
