/*
 * Gives each of the first eight menu rows a known id and up/down focus links to its neighbours, on
 * top of ArrayAdapter's text rows. Some rows are enabled only while app state allows them: row 0
 * while the active album count differs from the selection count, and row 3 while the new-object
 * count is non-zero. Rows 1 and 4 to 7 are enabled only while something is selected, and row 2
 * gets no enabled setting here.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;

import java.util.List;

public class ContextMenuListAdapter extends ArrayAdapter<String> {

	public ContextMenuListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ContextMenuListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ContextMenuListAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

	public ContextMenuListAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ContextMenuListAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public ContextMenuListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the view
		View view = super.getView(position, convertView, parent);
		switch (position) {
		case 0:
			// These ids are what the neighbouring rows' focus links point at for key-based
			// navigation.
			view.setId(R.id.menuitem_0);
			view.setNextFocusDownId(R.id.menuitem_1);
			// Disabled when the two counts are equal; for example, 3 selected with 3 active albums
			// gives a disabled row.
			if (PhotoSyncApp.INSTANCE.getActiveAlbumCount() != Selections.INSTANCE.size()) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 1:
			view.setId(R.id.menuitem_1);
			view.setNextFocusDownId(R.id.menuitem_2);
			view.setNextFocusUpId(R.id.menuitem_0);
			if (Selections.INSTANCE.size() != 0) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 2:
			view.setId(R.id.menuitem_2);
			view.setNextFocusDownId(R.id.menuitem_3);
			view.setNextFocusUpId(R.id.menuitem_1);
			break;
		case 3:
			view.setId(R.id.menuitem_3);
			view.setNextFocusDownId(R.id.menuitem_4);
			view.setNextFocusUpId(R.id.menuitem_2);
			// Enabled only when the app's new-object count is non-zero.
			if (PhotoSyncApp.INSTANCE.getNewObjectCount() != 0)  {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 4:
			view.setId(R.id.menuitem_4);
			view.setNextFocusDownId(R.id.menuitem_5);
			view.setNextFocusUpId(R.id.menuitem_3);
			if (Selections.INSTANCE.size() != 0) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 5:
			view.setId(R.id.menuitem_5);
			view.setNextFocusDownId(R.id.menuitem_6);
			view.setNextFocusUpId(R.id.menuitem_4);
			if (Selections.INSTANCE.size() != 0) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 6:
			view.setId(R.id.menuitem_6);
			view.setNextFocusDownId(R.id.menuitem_7);
			view.setNextFocusUpId(R.id.menuitem_5);
			if (Selections.INSTANCE.size() != 0) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		case 7:
			view.setId(R.id.menuitem_7);
			view.setNextFocusUpId(R.id.menuitem_6);
			if (Selections.INSTANCE.size() != 0) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
			break;
		// Rows past position 7 keep the view exactly as ArrayAdapter returned it.
		default:
			break;
		}
		return view;	
	}
	
}
