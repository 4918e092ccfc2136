/*
 * Shows the placeholder tokens that can be inserted into a custom subfolder path as a RecyclerView
 * list made of header rows and token rows. The constructor fills four ordered maps of token to
 * localized label. The variableType passed in chooses which maps are listed. getItemCount,
 * getItemViewType, onBindViewHolder and keyAtPosition share one position layout. For the date/time
 * type, position 0 is a header, then the recording entries, then a second header, then the
 * transfer entries. For the other types, only position 0 is a header. keyAtPosition turns a
 * selected position into its token, and returns "" for a header.
 */
package com.elsavo.photosync.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CustomSubfolderVariableAdapter extends RecyclerView.Adapter<CustomSubfolderVariableAdapter.ViewHolder> {

	private static final String TAG = CustomSubfolderVariableAdapter.class.getSimpleName();

	/**
	 * Produced by getItemViewType and switched on in onCreateViewHolder to pick the header or
	 * entry layout.
	 */
	public final static int VIEW_TYPE_LISTENTRY = 0;
	public final static int VIEW_TYPE_HEADER = 1;

	/**
	 * Chooses which entry maps are listed; the constructor argument is expected to be one of
	 * these.
	 */
	public final static int VARIABLE_TYPE_DATE_TIME = 0;
	public final static int VARIABLE_TYPE_SPECIAL = 1;
	public final static int VARIABLE_TYPE_SEPARATORS = 2;

	/**
	 * Overwritten by the constructor argument.
	 */
	private int variableType = VARIABLE_TYPE_DATE_TIME;

	/**
	 * Key is the token, shown in line2, and value is its label, shown in line1. LinkedHashMap
	 * insertion order is the row order that all index lookups depend on.
	 */
	public LinkedHashMap<String, String> recordingDateEntries;
	public LinkedHashMap<String, String> transferDateEntries;
	public LinkedHashMap<String, String> specialEntries;
	public LinkedHashMap<String, String> separatorEntries;
	protected Context context;

	public CustomSubfolderVariableAdapter(final int variableType) {
		super();
		//recordingDateEntries
		recordingDateEntries = new LinkedHashMap<String, String>();
		// Nine recording-date tokens ending in R, at positions 1 to 9 of the date/time list.
		recordingDateEntries.put("%YR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_yyyy));
		recordingDateEntries.put("%yR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_yy));
		recordingDateEntries.put("%mR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_mm));
		recordingDateEntries.put("%mmR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_mmm));
		recordingDateEntries.put("%mmmmR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_mmmm));
		recordingDateEntries.put("%dR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_dd));
		recordingDateEntries.put("%HR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_hh));
		recordingDateEntries.put("%MR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_min));
		recordingDateEntries.put("%SR", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date_ss));

		//transferDateEntries
		transferDateEntries = new LinkedHashMap<String, String>();
		// Nine transfer-date tokens ending in T, at positions 11 to 19, after the second header at
		// position 10.
		transferDateEntries.put("%YT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_yyyy));
		transferDateEntries.put("%yT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_yy));
		transferDateEntries.put("%mT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_mm));
		transferDateEntries.put("%mmT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_mmm));
		transferDateEntries.put("%mmmmT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_mmmm));
		transferDateEntries.put("%dT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_dd));
		transferDateEntries.put("%HT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_hh));
		transferDateEntries.put("%MT", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_min));
		transferDateEntries.put("%ST", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date_ss));

		//specialEntries
		specialEntries = new LinkedHashMap<String, String>();
		specialEntries.put("%AP", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.current_album));
		specialEntries.put("%FP", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.current_folder));
		specialEntries.put("%DP", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.device_name));
		specialEntries.put("%2P", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.file_type_2));
		specialEntries.put("%3P", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.file_type_3));
		specialEntries.put("%EP", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.file_extension));

		//separatorEntries
		separatorEntries = new LinkedHashMap<String, String>();
		// Keys are the literal characters, including "/", so keyAtPosition returns the character
		// itself.
		separatorEntries.put("/", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.separators_dir));
		separatorEntries.put(".", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.separators_point));
		separatorEntries.put("-", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.separators_dash));
		separatorEntries.put("_", PhotoSyncApp.INSTANCE.getMenuItemString(R.string.separators_underscore));

		// All maps are filled regardless of type, and only those for this type are read
		// afterwards.
		this.variableType = variableType;

		context = PhotoSyncApp.INSTANCE.getAppContext();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view;

		// Header rows use the subfolder header layout, read through title; entry rows use the
		// list-item layout, read through line1 and line2.
		switch (viewType) {

			case VIEW_TYPE_HEADER:
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.custom_subfolder_headeritem, viewGroup, false);
				return new ViewHolder(view);

			case VIEW_TYPE_LISTENTRY:
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_subfolder_listitem, viewGroup, false);
				return new ViewHolder(view);
		}

		return null;
	}

	/**
	 * Copies the chosen key set into a list and indexes it by position. Date/time example:
	 * position 2 gives recording index 1, "%yR"; position 12 gives 12-9-2 = 1 of the transfer
	 * keys, "%yT". Headers and an unrecognised type give "".
	 */
	public String keyAtPosition(int position) {
		String key = "";
		switch (variableType) {
			case VARIABLE_TYPE_DATE_TIME:
				// Positions 0 and size+1 (0 and 10 with nine recording entries) are headers.
				if (position == 0)
					key = "";
				else if (position == recordingDateEntries.size()+1)
					key = "";
				else if (position < recordingDateEntries.size()+1)
					key = new ArrayList<String>(recordingDateEntries.keySet()).get(position-1);
				else
					key = new ArrayList<String>(transferDateEntries.keySet()).get(position-recordingDateEntries.size()-2);
				break;
			case VARIABLE_TYPE_SPECIAL:
				if (position == 0)
					key = "";
				else
					key = new ArrayList<String>(specialEntries.keySet()).get(position-1);
				break;
			case VARIABLE_TYPE_SEPARATORS:
				if (position == 0)
					key = "";
				else
					key = new ArrayList<String>(separatorEntries.keySet()).get(position - 1);
				break;
		}

		return key;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Update data at the specified position
		switch (variableType) {
			case VARIABLE_TYPE_DATE_TIME:
				if (position == 0) {
					if (viewHolder.getTitle() != null)
						viewHolder.getTitle().setText(PhotoSyncApp.INSTANCE.getMenuItemString(R.string.recording_date));
				} else if (position == recordingDateEntries.size()+1) {
					if (viewHolder.getTitle() != null)
						viewHolder.getTitle().setText(PhotoSyncApp.INSTANCE.getMenuItemString(R.string.transfer_date));
				} else if (viewHolder.getLine1() != null) {
					if (position < recordingDateEntries.size()+1) {
						if (viewHolder.getLine1() != null) {
							viewHolder.getLine1().setText(new ArrayList<String>(recordingDateEntries.values()).get(position - 1));
							viewHolder.getLine2().setText(new ArrayList<String>(recordingDateEntries.keySet()).get(position - 1));
						}
					} else {
						if (viewHolder.getLine1() != null) {
							// The size+2 offset matches keyAtPosition, so the displayed token is
							// the one a lookup of this position returns.
							viewHolder.getLine1().setText(new ArrayList<String>(transferDateEntries.values()).get(position - recordingDateEntries.size() - 2));
							viewHolder.getLine2().setText(new ArrayList<String>(transferDateEntries.keySet()).get(position - recordingDateEntries.size() - 2));
						}
					}
				}
				break;
			case VARIABLE_TYPE_SPECIAL:
				if (position == 0) {
					if (viewHolder.getTitle() != null)
						viewHolder.getTitle().setText(PhotoSyncApp.INSTANCE.getMenuItemString(R.string.special));
				} else if (viewHolder.getLine1() != null) {
					viewHolder.getLine1().setText(new ArrayList<String>(specialEntries.values()).get(position-1));
					viewHolder.getLine2().setText(new ArrayList<String>(specialEntries.keySet()).get(position-1));
				}
				break;
			case VARIABLE_TYPE_SEPARATORS:
				if (position == 0) {
					if (viewHolder.getTitle() != null)
						viewHolder.getTitle().setText(PhotoSyncApp.INSTANCE.getMenuItemString(R.string.separators));
				} else if (viewHolder.getLine1() != null) {
					viewHolder.getLine1().setText(new ArrayList<String>(separatorEntries.values()).get(position - 1));
					viewHolder.getLine2().setText(new ArrayList<String>(separatorEntries.keySet()).get(position - 1));
				}
				break;
		}
	}

	@Override
	public int getItemCount() {

		switch (variableType) {
			case VARIABLE_TYPE_DATE_TIME:
				// Nine plus nine entries plus two headers gives 20 rows.
				return recordingDateEntries.size()+transferDateEntries.size()+2;
			case VARIABLE_TYPE_SPECIAL:
				// Six specials plus one header gives 7 rows; four separators plus one header gives
				// 5.
				return specialEntries.size()+1;
			case VARIABLE_TYPE_SEPARATORS:
				return separatorEntries.size()+1;
		}

		// An unrecognised type yields an empty list.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {

		switch (variableType) {
			case VARIABLE_TYPE_DATE_TIME:
				// These header positions must agree with onBindViewHolder and keyAtPosition.
				if (position == 0 || position == recordingDateEntries.size()+1) {
					return VIEW_TYPE_HEADER;
				}
				break;
			case VARIABLE_TYPE_SPECIAL:
				if (position == 0) {
					return VIEW_TYPE_HEADER;
				}
				break;
			case VARIABLE_TYPE_SEPARATORS:
				if (position == 0) {
					return VIEW_TYPE_HEADER;
				}
				break;
		}
		// Any position not matched above, including every position for an unknown type, is an
		// entry row.
		return VIEW_TYPE_LISTENTRY;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply its position.
		return position;
	}

	/**
	 * Shared by both layouts. A view absent from the inflated layout leaves its field null, which
	 * binding checks before use.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView line1;
		TextView line2;

		public ViewHolder(View view) {
			super(view);

			try {
				// findViewById returns null for an id this layout lacks, leaving the field null.
				View childView = view.findViewById (R.id.title);
				if (childView != null)
					title = (TextView) childView;

				childView = view.findViewById (R.id.line1);
				if (childView != null)
					line1 = (TextView) childView;

				childView = view.findViewById (R.id.line2);
				if (childView != null)
					line2 = (TextView) childView;

			} catch (NullPointerException e) {
				Log.v(TAG, "Null Pointer Exception");
			}
		}

		public TextView getTitle() { return title; }
		public TextView getLine1() { return line1; }
		public TextView getLine2() { return line2; }
	}
}
