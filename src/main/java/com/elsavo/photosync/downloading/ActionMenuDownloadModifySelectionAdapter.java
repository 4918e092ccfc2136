/*
 * Supplies the five buttons of an action menu that changes the remote selection. Each row is
 * inflated once and then recycled. On every bind, the button's icon is rebuilt from a drawable
 * name made from the button key plus a theme suffix. The button and its title are then enabled or
 * dimmed from counts read from PhotoSyncApp. A tap passes the button's position to the listener
 * from the base adapter.
 */
package com.elsavo.photosync.downloading;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import java.util.ArrayList;

public class ActionMenuDownloadModifySelectionAdapter extends ActionMenuDownloadBaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The order of these keys sets each button's position, which the switch in getView and the
	 * click listener depend on; each key is also the stem of the button's drawable names.
	 */
	private ArrayList<String> buttons = new ArrayList<String>();
	
	/**
	 * Kept in the row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class ActionButtonHolder {
        ImageButton thumbnail;
        TextView title;
    }
	
	public ActionMenuDownloadModifySelectionAdapter(Context context) {
		super();
		buttons.add("actionbutton_select_all");
		buttons.add("actionbutton_deselect_all");
		buttons.add("actionbutton_select_range");
		buttons.add("actionbutton_mark_synced");
		buttons.add("actionbutton_mark_selected_synced");
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return buttons.size();
	}

	@Override
	public Object getItem(int position) {
		return buttons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell buttons apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ActionButtonHolder holder;
		
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.newactionmenu_select_item, parent, false);
            holder = new ActionButtonHolder();

            holder.thumbnail = convertView.findViewById(R.id.actionitem);
            // The listener is attached only when the row is first inflated, so it reads the
            // position from the button's tag, which is set on every bind.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (getListener() != null) {
						getListener().onSelectionModifierClicked((Integer) v.getTag(), null);
					}
					
				}
			});
            holder.title = convertView.findViewById(R.id.actionitem_title);
            // The title colour is set only when a row is first inflated, using the theme in effect
            // at that moment.
            if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                holder.title.setTextColor(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBTextColorDark));
            } else {
                holder.title.setTextColor(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBTextColorLight));
            }
            convertView.setTag(holder);
         } else {
             holder = (ActionButtonHolder) convertView.getTag();
        }
		
		// A new drawable is built on every bind, so the icon always matches the current theme.
		StateListDrawable states = new StateListDrawable();
		String theme = "";
		if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
			theme = "_dark";
		} else {
			theme = "_light";
		}
		// For key actionbutton_select_all under the dark theme, this looks up
		// actionbutton_select_all_selected_dark; getIdentifier returns 0 when no such drawable
		// exists, and getDrawable then throws.
		int pressedresId = context.getResources().getIdentifier(buttons.get(position)+"_selected"+theme, "drawable", context.getPackageName());
		// StateListDrawable uses the first state set that matches, so the pressed state has to be
		// added before the enabled state.
		states.addState(new int[] {android.R.attr.state_pressed},
		    PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(pressedresId));
		int enabledresId = context.getResources().getIdentifier(buttons.get(position)+theme, "drawable", context.getPackageName());
		states.addState(new int[] {android.R.attr.state_enabled},
		    PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(enabledresId));
		// The disabled icon uses the same drawable as the enabled one; the dimming comes from the
		// alpha set in the switch below.
		int disabledresId = context.getResources().getIdentifier(buttons.get(position)+theme, "drawable", context.getPackageName());
		states.addState(new int[] {-android.R.attr.state_enabled},
		    PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(disabledresId));
		holder.thumbnail.setImageDrawable(states);
		holder.thumbnail.setTag(position);
		
		// Each case sets both the enabled and the dimmed look explicitly, because a recycled row
		// may still carry the state from another bind.
		switch (position) {
		case 0:
			holder.title.setText(context.getResources().getString(R.string.select_all));
			// Select all is disabled once every remote file is selected, for example 10 files with
			// 10 selected.
			if (PhotoSyncApp.INSTANCE.getRemoteFileCount() == PhotoSyncApp.INSTANCE.getRemoteSelectionCount()) {
				holder.thumbnail.setEnabled(false);
				holder.thumbnail.setAlpha(0.19f);
				holder.title.setEnabled(false);
				holder.title.setAlpha(0.3f);
			} else {
				holder.thumbnail.setEnabled(true);
				holder.thumbnail.setAlpha(1.00f);
				holder.title.setEnabled(true);
				holder.title.setAlpha(1.0f);
			}
			break;
			
		case 1:
			holder.title.setText(context.getResources().getString(R.string.deselect_all));
			// Deselect all is disabled when nothing is selected.
			if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() == 0) {
				holder.thumbnail.setEnabled(false);
				holder.thumbnail.setAlpha(0.19f);
				holder.title.setEnabled(false);
				holder.title.setAlpha(0.3f);
			} else {
				holder.thumbnail.setEnabled(true);
				holder.thumbnail.setAlpha(1.00f);
				holder.title.setEnabled(true);
				holder.title.setAlpha(1.0f);
			}
			break;
			
		case 2:
			holder.title.setText(context.getResources().getString(R.string.select_range));
			// Select range has no precondition, so it is always enabled.
			holder.thumbnail.setEnabled(true);
			holder.thumbnail.setAlpha(1.00f);
			holder.title.setEnabled(true);
			holder.title.setAlpha(1.0f);
			break;
			
		case 3:
			holder.title.setText(context.getResources().getString(R.string.mark_all_synced));
			// Mark all synced is disabled when the remote new count is 0.
			if (PhotoSyncApp.INSTANCE.getRemoteNewCount() == 0) {
				holder.thumbnail.setEnabled(false);
				holder.thumbnail.setAlpha(0.19f);
				holder.title.setEnabled(false);
				holder.title.setAlpha(0.3f);
			} else {
				holder.thumbnail.setEnabled(true);
				holder.thumbnail.setAlpha(1.00f);
				holder.title.setEnabled(true);
				holder.title.setAlpha(1.0f);
			}
			break;
			
		case 4:
			holder.title.setText(context.getResources().getString(R.string.mark_selected_synced));
			// Mark selected synced needs at least one selected item.
			if (PhotoSyncApp.INSTANCE.getRemoteSelectionCount() == 0) {
				holder.thumbnail.setEnabled(false);
				holder.thumbnail.setAlpha(0.19f);
				holder.title.setEnabled(false);
				holder.title.setAlpha(0.3f);
			} else {
				holder.thumbnail.setEnabled(true);
				holder.thumbnail.setAlpha(1.00f);
				holder.title.setEnabled(true);
				holder.title.setAlpha(1.0f);
			}
			break;

		default:
			break;
		}
		
		return convertView;
	}
	
}
