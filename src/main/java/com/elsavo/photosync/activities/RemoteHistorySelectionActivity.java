/*
 * Shows a list of directory names supplied by the caller and returns the tapped row's position as
 * the activity result. onCreate picks a theme and one of two layouts, depending on whether the
 * floating history menu is enabled, then fills the list through RemoteHistorySelectionAdapter.
 * Tapping a row finishes with RESULT_OK and the position in EXTRA_SELECTION. The cancel view and
 * the toolbar's up arrow both finish with RESULT_CANCELED and -1.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.RemoteHistorySelectionAdapter;

import java.util.ArrayList;

public class RemoteHistorySelectionActivity extends AppCompatActivity {
	/**
	 * Result extra holding the chosen row position, or -1 when the user backs out.
	 */
	public final static String EXTRA_SELECTION = "selection";
	/**
	 * Input extra: the ArrayList of directory strings shown as the list rows.
	 */
	public final static String EXTRA_DIRECTORIES = "directories";
	
	public static final int ACTIVITY_ID = 3321;
	public static final String TAG = FolderSelectionActivity.class.getSimpleName();
	private ListView folderlist;
	private RemoteHistorySelectionAdapter adapter;
	/**
	 * Stays -1 until a row is tapped.
	 */
	protected int selectedPosition = -1;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate so it applies to the views created afterwards:
		// style 4 for the floating popover, style 0 for the full-screen list.
		if (PhotoSyncApp.getApp().usesFloatingHistorySelectionMenu()) {
			setTheme(PhotoSyncApp.getApp().getThemeStyle(4));
		} else {
			setTheme(PhotoSyncApp.getApp().getThemeStyle(0));
		}
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		ArrayList<String> directories = intent.getStringArrayListExtra(EXTRA_DIRECTORIES);
		if (PhotoSyncApp.getApp().usesFloatingHistorySelectionMenu()) {
			// The status bar colour can only be set from Lollipop on, so older devices keep their
			// default in popover mode.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
			}

			setContentView(R.layout.remote_history_selection_popover);
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.popupbackground);
			if (layout != null) {
				if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
					layout.setBackgroundResource(R.drawable.remote_history_selection_popup_background_dark);
				} else {
					layout.setBackgroundResource(R.drawable.remote_history_selection_popup_background_light);
				}
			}
			// With more than eight entries the popover is fixed at 288 by 240, with both converted
			// by PhotoSyncApp.px; with eight or fewer it keeps the layout's own size.
			if (directories.size() > 8) {
				int heightPx = PhotoSyncApp.px(288);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.height = heightPx;
				params.width = PhotoSyncApp.px(240);
				layout.setLayoutParams(params);
			}
		} else {
			// Full-screen mode uses a toolbar as its action bar, with an up arrow that
			// onOptionsItemSelected treats as cancel.
			setContentView(R.layout.remote_history_selection);
			Toolbar toolbar = findViewById(R.id.photosync_toolbar);
			setSupportActionBar(toolbar);
		
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.change_directory);
		}

		folderlist = (ListView) findViewById(R.id.folderlist);
		String[] from = new String[] { Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };
		adapter = new RemoteHistorySelectionAdapter(this);
		adapter.setDirectories(directories);
		folderlist.setAdapter(adapter);
		folderlist.setTextFilterEnabled(true);
		folderlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, tapping the third row returns 2 in EXTRA_SELECTION with RESULT_OK,
				// and the activity closes at once.
				selectedPosition = position;

				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECTION, selectedPosition);
				setResult(Activity.RESULT_OK, intent);
				RemoteHistorySelectionActivity.this.finish();
			}
		});
    }

	/**
	 * Takes a View so it can serve as a click handler; it reports -1 with RESULT_CANCELED, the
	 * same result as the up arrow.
	 */
	public void onCancelView(View view) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_SELECTION, -1);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The up arrow cancels the selection, the same as onCancelView.
	        case android.R.id.home:
				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECTION, -1);
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
