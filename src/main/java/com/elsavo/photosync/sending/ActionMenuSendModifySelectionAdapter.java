/*
 * Feeds a grid or list of five selection-changing action buttons, one row per entry in the
 * button-name list. Each row's image is a StateListDrawable whose drawables are looked up by name
 * from the entry plus a theme suffix. The row position picks the title text. It also decides
 * whether the button is enabled, using counts read from the PhotoSyncApp and Selections
 * singletons. A tap passes the row's position to the listener from the base adapter, through a
 * view holder that is updated on every bind.
 */
package com.elsavo.photosync.sending;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;

import java.util.ArrayList;

public class ActionMenuSendModifySelectionAdapter extends ActionMenuSendBaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Resource-name stems, one per row; the index here is the row position that getView's switch
	 * and the click callback use, so the order must match the switch cases.
	 */
	private ArrayList<String> buttons;
	private int _page;

	public ActionMenuSendModifySelectionAdapter(Context _context, int page) {
		_page = page;
		
		buttons = new ArrayList<String>();
		buttons.add("actionbutton_select_all");
		buttons.add("actionbutton_deselect_all");
		buttons.add("actionbutton_select_range");
		buttons.add("actionbutton_mark_synced");
		buttons.add("actionbutton_mark_selected_synced");
		
		context = _context;
        // The inflater comes from the context passed in, so that context must not be null.
        inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return buttons.size();
	}

	@Override
	public Object getItem(int pos) {
		return buttons.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	/**
	 * Cached on each inflated row via setTag; position is rewritten on every bind, so the click
	 * listener, created once per view, reports the row currently shown rather than the one it was
	 * first inflated for.
	 */
	static class ActionButtonHolder {
		ImageButton thumbnail;
		TextView title;
		int position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
        final ActionButtonHolder holder;
        // Inflation, the click listener and the title colour happen only for a new view; a
        // recycled view keeps the colour chosen when it was first inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.newactionmenu_select_item, parent, false);
            holder = new ActionButtonHolder();
            holder.thumbnail = (ImageButton)view.findViewById(R.id.actionitem);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					// The listener may be unset, in which case taps do nothing; the second
					// argument is always null from this adapter.
					if(getListener() != null) {
						getListener().onSelectionModifierClicked(holder.position, null);
					}
				}
			});
            holder.title = (TextView)view.findViewById(R.id.actionitem_title);
            // set theme
            if(PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            	holder.title.setTextColor(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBTextColorDark));
            }
            else {
            	holder.title.setTextColor(PhotoSyncApp.INSTANCE.getAppContext().getResources().getColor(R.color.TBTextColorLight));
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ActionButtonHolder) view.getTag();
        }

        
        // Names are built per bind, e.g. position 0 in the dark theme gives
        // "actionbutton_select_all_selected_dark" for pressed and "actionbutton_select_all_dark"
        // otherwise; getIdentifier returns 0 for a name that does not exist, so every derived name
        // must exist as a drawable.
        StateListDrawable states = new StateListDrawable();
        String suffix = PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK ? "_dark" : "_light";
        int resStatePressed = context.getResources().getIdentifier(buttons.get(position) + "_selected" + suffix, "drawable", context.getPackageName());
        // StateListDrawable uses the first state that matches, so pressed is added before enabled
        // to take priority while the button is held.
        states.addState(new int[] { android.R.attr.state_pressed},
        PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(resStatePressed));
        int resStateEnabled = context.getResources().getIdentifier(buttons.get(position) + suffix, "drawable", context.getPackageName());
        states.addState(new int[] { android.R.attr.state_enabled},
        PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(resStateEnabled));
        int resStateDisabled = context.getResources().getIdentifier(buttons.get(position) + suffix, "drawable", context.getPackageName());
        // The disabled state reuses the enabled drawable name; the faded look comes from the alpha
        // values set in the switch below.
        states.addState(new int[] {-android.R.attr.state_enabled},
        PhotoSyncApp.INSTANCE.getAppContext().getResources().getDrawable(resStateDisabled));
        holder.thumbnail.setImageDrawable(states);
        holder.position = position;

        // Each case sets enabled and alpha in both branches because a recycled view still carries
        // the state of whatever row it showed before.
        switch (position) {
		case 0:
	        holder.title.setText(context.getResources().getString(R.string.select_all));
	        // Select all is disabled once the selection size equals getActiveAlbumCount(), e.g. 12
	        // and 12; 12 and 11 leaves it enabled.
	        if(PhotoSyncApp.INSTANCE.getActiveAlbumCount() == Selections.INSTANCE.size()) {
	        	holder.thumbnail.setEnabled(false);
	        	// A disabled icon fades to 0.19 alpha while its title fades to 0.3.
	        	holder.thumbnail.setAlpha(0.19f);
	        	holder.title.setEnabled(false);
	        	holder.title.setAlpha(0.3f);
	        }
	        else {
	        	holder.thumbnail.setEnabled(true);
	        	holder.thumbnail.setAlpha(1f);
	        	holder.title.setEnabled(true);
	        	holder.title.setAlpha(1f);
	        }
			break;
		case 1:
	        holder.title.setText(context.getResources().getString(R.string.deselect_all));
	        if(Selections.INSTANCE.size() == 0) {
	        	holder.thumbnail.setEnabled(false);
	        	holder.thumbnail.setAlpha(0.19f);
	        	holder.title.setEnabled(false);
	        	holder.title.setAlpha(0.3f);
	        }
	        else {
	        	holder.thumbnail.setEnabled(true);
	        	holder.thumbnail.setAlpha(1f);
	        	holder.title.setEnabled(true);
	        	holder.title.setAlpha(1f);
	        }
			break;
		case 2:
			// Select range has no condition and is always enabled.
			holder.title.setText(context.getResources().getString(R.string.select_range));
        	holder.thumbnail.setEnabled(true);
        	holder.thumbnail.setAlpha(1f);
        	holder.title.setEnabled(true);
        	holder.title.setAlpha(1f);
			break;
		case 3:
	        holder.title.setText(context.getResources().getString(R.string.mark_all_synced));
	        // Mark all synced is disabled when getNewObjectCount() returns 0.
	        if(PhotoSyncApp.INSTANCE.getNewObjectCount() == 0) {
	        	holder.thumbnail.setEnabled(false);
	        	holder.thumbnail.setAlpha(0.19f);
	        	holder.title.setEnabled(false);
	        	holder.title.setAlpha(0.3f);
	        }
	        else {
	        	holder.thumbnail.setEnabled(true);
	        	holder.thumbnail.setAlpha(1f);
	        	holder.title.setEnabled(true);
	        	holder.title.setAlpha(1f);
	        }
			break;
		case 4:
	        holder.title.setText(context.getResources().getString(R.string.mark_selected_synced));
	        // Uses the same empty-selection test as deselect all in case 1.
	        if(Selections.INSTANCE.size() == 0) {
	        	holder.thumbnail.setEnabled(false);
	        	holder.thumbnail.setAlpha(0.19f);
	        	holder.title.setEnabled(false);
	        	holder.title.setAlpha(0.3f);
	        }
	        else {
	        	holder.thumbnail.setEnabled(true);
	        	holder.thumbnail.setAlpha(1f);
	        	holder.title.setEnabled(true);
	        	holder.title.setAlpha(1f);
	        }
			break;
		}

        return view;
	}
}
