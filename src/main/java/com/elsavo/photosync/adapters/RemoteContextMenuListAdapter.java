/*
 * Supplies the text rows of a popup menu list and enables or disables each row by its position
 * whenever the list draws it. The enabled state is worked out again on every getView call. It uses
 * the remote selection count from PhotoSyncApp.INSTANCE and the object and new-item counts from
 * the RemoteFileRecyclerViewAdapter given to the List constructor.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elsavo.photosync.PhotoSyncApp;

import java.util.List;

/**
 * A custom Adapter used for the Popup Window list
 */

public class RemoteContextMenuListAdapter extends ArrayAdapter<String> {

	/**
	 * Only the constructor taking a List sets this. getView reads it for rows 0 and 3, so that
	 * constructor is the one to use when those rows exist.
	 */
	private RemoteFileRecyclerViewAdapter adapter;

	public RemoteContextMenuListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public RemoteContextMenuListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public RemoteContextMenuListAdapter(Context context, int resource, String[] strings) {
		super(context, resource, strings);
	}

	public RemoteContextMenuListAdapter(Context context, int resource, int textViewResourceId, String[] strings) {
		super(context, resource, textViewResourceId, strings);
	}

	public RemoteContextMenuListAdapter(Context context, int resource, List<String> strings, RemoteFileRecyclerViewAdapter adapter) {
		super(context, resource, strings);
		this.adapter = adapter;
	}

	public RemoteContextMenuListAdapter(Context context, int resource, int textViewResourceId, List<String> strings) {
		super(context, resource, textViewResourceId, strings);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent){

		// The superclass creates or recycles the row and sets its text. Only the enabled flag is
		// changed here, and it is set on every call because a recycled view keeps the previous
		// row's state.
		View view = super.getView(position, convertView, parent);

		// Position 0 is enabled unless every object is already selected. Position 3 needs new
		// items. Positions 1, 4, 5 and 6 need a selection. Position 2 and anything past 6 are always
		// enabled.
		switch (position) {
			case 0:
				// With 12 objects and 12 selected the row is disabled; with 12 objects and 5
				// selected it stays enabled.
				if (adapter.getObjectCount() != PhotoSyncApp.INSTANCE.getRemoteSelectionCount())
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			case 1:
				if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() != 0)
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			case 3:
				if (adapter.getNewCount() != 0)
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			case 4:
				if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() != 0)
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			case 5:
				if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() != 0)
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			case 6:
				if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() != 0)
					view.setEnabled(true);
				else
					view.setEnabled(false);
				break;
			default:
				view.setEnabled(true);
				break;
		}

		return view;
	}

}
