/*
 * Backs a drag-sortable list where the user enables, disables and reorders sync services. The
 * adapter works on its own list of the services loaded from AppPreferences at construction.
 * Tapping a row's title, service icon or visibility icon flips that service's enabled flag, saves
 * it and tells the app to reload its services. Dragging reorders only the in-memory list through
 * move; onDrop then writes new sequence numbers for every service in list order and saves them.
 * getItemId and getPositionForId map service database ids to positions for the drag library.
 */
package com.elsavo.photosync.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.settings.AppPreferences;

import java.util.ArrayList;

public class EditConfigurationRecyclerViewAdapter extends DragSortAdapter<EditConfigurationRecyclerViewAdapter.ViewHolder> {
	
	/**
	 * A separate list that move can reorder; the service objects in it are the ones AppPreferences
	 * returned, so toggles and saves act on those objects directly.
	 */
	private ArrayList<PhotoSyncService> data = null;
	
	public EditConfigurationRecyclerViewAdapter(RecyclerView recyclerView) {
		super(recyclerView);
		
		data = new ArrayList<>(AppPreferences.INSTANCE.getAllServices());
	}
	
	@Override
	public boolean move(int fromPosition, int toPosition) {
		// Example: moving from 0 to 2 in [A, B, C, D] removes A to give [B, C, D], then inserts it
		// at 2 to give [B, C, A, D]. Nothing is saved here; onDrop persists the order.
		data.add(toPosition, data.remove(fromPosition));
		
		return true;
	}
	
	public static class ViewHolder extends DragSortAdapter.ViewHolder {

		private ImageView serviceIcon;
		private TextView text;
		private ImageView handle;
		private ImageView visibilityIcon;

		/**
		 * Looks up the four row views once so binds reuse them.
		 */
		public ViewHolder(DragSortAdapter adapter, View itemView) {
			super(adapter, itemView);

			this.serviceIcon = (ImageView) itemView.findViewById(R.id.service_icon);
			this.text = (TextView) itemView.findViewById(R.id.text);
			this.handle = (ImageView) itemView.findViewById(R.id.drag_handle);
			this.visibilityIcon = (ImageView) itemView.findViewById(R.id.visibility_icon);
		}
		
		public ImageView getServiceIcon() {
			return serviceIcon;
		}
		
		public TextView getText() {
			return text;
		}

		public ImageView getHandle() {
			return handle;
		}

		public ImageView getVisibilityIcon() {
			return visibilityIcon;
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_configuration_listview_item_checkable, parent, false);
        
		return new ViewHolder(this, view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final PhotoSyncService service = data.get(position);
		if (service != null) {
			// The label is the string resource named by the lowercased service title, for example
			// a title "MyService" looks up "myservice".
			holder.getText().setText(PhotoSyncApp.INSTANCE.getResources().getIdentifier(service.getTitle().toLowerCase(), "string", PhotoSyncApp.INSTANCE.getPackageName()));
			holder.getText().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time rather than captured at bind time,
					// because drags move items after binding; NO_POSITION means the holder has no
					// current position, and the click is ignored.
					int currentPosition = holder.getAdapterPosition();
					if (currentPosition == RecyclerView.NO_POSITION) {
						return;
					}
					PhotoSyncService updateItem = data.get(currentPosition);
					updateItem.setEnabled(!updateItem.isEnabled());
					
					//Update database
					updateItem.save();
					PhotoSyncApp.INSTANCE.updateServices();
					
					//redraw item in listview
					notifyItemRangeChanged(currentPosition, 1);
				}
			});
			holder.getHandle().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					holder.startDrag();
					return true;
				}
			});
			holder.getServiceIcon().setImageResource(PhotoSyncApp.INSTANCE.getResources().getIdentifier(service.getIcon() + PhotoSyncApp.INSTANCE.getThemeSuffix(), "drawable", PhotoSyncApp.INSTANCE.getPackageName()));
			// Same toggle as the title: tapping the service icon also flips, saves and reloads the
			// service.
			holder.getServiceIcon().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int currentPosition = holder.getAdapterPosition();
					if (currentPosition == RecyclerView.NO_POSITION) {
						return;
					}
					PhotoSyncService updateItem = data.get(currentPosition);
					updateItem.setEnabled(!updateItem.isEnabled());
					
					//Update database
					updateItem.save();
					PhotoSyncApp.INSTANCE.updateServices();
					
					//redraw item in listview
					notifyItemRangeChanged(currentPosition, 1);
				}
			});
			// Same toggle again for the visibility icon, so all three views act alike.
			holder.getVisibilityIcon().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int currentPosition = holder.getAdapterPosition();
					if (currentPosition == RecyclerView.NO_POSITION) {
						return;
					}
					PhotoSyncService updateItem = data.get(currentPosition);
					updateItem.setEnabled(!updateItem.isEnabled());
					
					//Update database
					updateItem.save();
					PhotoSyncApp.INSTANCE.updateServices();
					
					//redraw item in listview
					notifyItemRangeChanged(currentPosition, 1);
				}
			});
	
			// Enabled services show the theme's visible icon; disabled ones show the null icon in
			// either theme.
			if (service.isEnabled()) {
				if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
					holder.getVisibilityIcon().setImageResource(R.drawable.item_visible_dark);
				} else {
					holder.getVisibilityIcon().setImageResource(R.drawable.item_visible_light);
				}
			} else {
				holder.getVisibilityIcon().setImageResource(R.drawable.item_visible_null);
			}
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
	
	@Override
    public long getItemId(int position) {
        // Uses the service's database id as the row id, which the drag library uses to track a row
        // while it moves.
        return data.get(position).getId();
    }

	@Override
    public int getPositionForId(long id) {
		// Linear search over the current order; an id that is not found returns 0, the same answer
		// as for the first row.
		int index = 0;
		for (PhotoSyncService service : data) {
			if (service.getId() == id) {
				return index;
			} else {
				index++;
			}
		}
		
    	return 0;
    }
	
	@Override
    public void onDrop() {
		// Numbers sequences from 1 in the current list order, so [B, C, A] saves B as 1, C as 2
		// and A as 3; every service is saved, even those whose place did not change, and the app
		// reloads its services once at the end.
		int i = 0;
		for (PhotoSyncService service : data) {
			service.setSequence(++i);
			//Update database
			service.save();
		}
		
		PhotoSyncApp.INSTANCE.updateServices();
    }
}
