/*
 * Abstract base fragment for browsing one remote service's folders. It keeps the navigation path
 * as a list of RemoteFile entries, root first and current folder last. It wires the folder list,
 * toolbar path popup and OK/Cancel buttons, and leaves listing, connecting, folder creation and
 * button handling to subclasses. On activity creation it picks a service configuration, restores
 * the saved path and calls loadDirectory. Navigation changes the path and then reloads; setHistory
 * and appendHistoryEntry keep a snapshot so loadDirectoryFailure can roll back through
 * restoreHistory.
 */
package com.elsavo.photosync.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsavo.menu.CustomClickCallbackInterface;
import com.elsavo.menu.CustomMenuItem;
import com.elsavo.menu.CustomMenuPopup;
import com.elsavo.photosync.SimpleItemClickSupport;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.FolderBrowserActivity;
import com.elsavo.photosync.adapters.FolderBrowserRecyclerAdapter;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.widgets.PhotoSyncLinearLayoutManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteFolderListFragment extends Fragment {
	public static final String TAG = "RemoteFolderListFragment";
	
	protected RecyclerView.LayoutManager remoteFileLayoutManager;
	protected RecyclerView recyclerView;

	protected FolderBrowserRecyclerAdapter adapter;
	protected ServiceConfiguration config;
	
	protected boolean longPress = false;
	protected boolean scrolled = false;
	
	protected boolean isStartedForResult = false;
	private boolean isTransfer = false;
	
	/**
	 * Ordered path from the root at index 0 to the current folder at the end. updatePathInfo,
	 * loadDirectoryFailure and onActivityResult read it by index, so it must hold at least the
	 * root when they run.
	 */
	private ArrayList<RemoteFile> history;
	/**
	 * Snapshot of the path taken before the last setHistory or appendHistoryEntry. restoreHistory
	 * consumes it, so a second restore without a new snapshot leaves the path unchanged.
	 */
	private ArrayList<RemoteFile> historyBackup;

	protected Button cancelButton, selectButton;
	
	public RemoteFolderListFragment() {
		super();
	}

	public String getAddNewFolderTitle() {
		return PhotoSyncApp.getApp().getMenuItemString(R.string.add_new_folder);
	}
	
	public ArrayList<RemoteFile> getHistory() {
		return history;
	}
	
	public void setHistory(ArrayList<RemoteFile> hist) {
		// The copy becomes the rollback point, so after handleMissingFolder's call the backup
		// already equals the trimmed path.
		historyBackup = new ArrayList<RemoteFile>(hist);
		history = hist;
	}
	
	public void appendHistoryEntry(RemoteFile hist) {
		// The snapshot is taken before the add, so a failed load of the clicked folder rolls back
		// to its parent.
		historyBackup = new ArrayList<RemoteFile>(history);
		history.add(hist);
	}
	
	public void restoreHistory() {
		// Copies the backup again so later in-place edits of history cannot alter it, then clears
		// it.
		if (historyBackup != null)
			history = new ArrayList<RemoteFile>(historyBackup);
		historyBackup = null;
	}
	
	/**
		- Remove last element from path history *only* if at least two path components exist, then reload the parent.
		- Otherwise report a loading failure.
	 */
	protected void handleMissingFolder(boolean isFileOperation)
	{
		// h is the same list object as history, so the removal edits the path in place. Example:
		// [/, A, B] becomes [/, A], and setHistory then makes the backup [/, A] too, so a further
		// failure cannot bring B back.
		ArrayList<RemoteFile> h = getHistory();
		if (h.size() > 1) {
			// remove h.get(h.size() - 1)
			h.remove(getHistory().size() - 1);
			
			setHistory(h);
			loadDirectory(isFileOperation);
		}
		else {
			// only the root is left
			loadDirectoryFailure(-1, getResources().getString(R.string.error));
		}
	}

	public abstract void loadDirectory(final boolean isFileOperation);
	
	protected String getCurrentDirectory() {
		// Each filename is followed by "/", then doubled slashes are collapsed. Example: root "/"
		// and "Photos" give "//Photos/", which becomes "/Photos/".
		Iterator<RemoteFile> hi = history.iterator();
		String currentPath = "";
		while (hi.hasNext()) 
			currentPath += hi.next().getFilename() + "/";

		currentPath = currentPath.replace("//", "/");
		return currentPath;
	}
	
	protected void hideRefreshStatus()
	{
		// Runs on the UI thread and then posts to the layout, so background load callbacks can
		// call it; it does nothing once the fragment has no view.
		PhotoSyncApp.getApp().runOnUIThread(new Runnable(){
		    @Override
		    public void run()
		    {
		    	if (getView() != null) {
		    		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.container);
		            if (swipeLayout != null) {
		            	swipeLayout.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        swipeLayout.setRefreshing(false);
		                    }
		                });
		            	
		            }
		    	}
		    }
		});
	}
	
	protected void showRefreshStatus()
	{
		// Same route as hideRefreshStatus, but it turns the spinner on.
		PhotoSyncApp.getApp().runOnUIThread(new Runnable(){
		    @Override
		    public void run()
		    {
		    	if (getView() != null) {
		    		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)getView().findViewById(R.id.container);
		            if (swipeLayout != null) {
		            	swipeLayout.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        swipeLayout.setRefreshing(true);
		                    }
		                });
		            }
		    	}
		    }
		});
	}
	
	protected void startWaiting()
	{
		showRefreshStatus();
	}

	public void updatePathInfo() {
		// The title shows the last path entry, and the selector arrow is visible only below the
		// root. The activity must be a FolderBrowserActivity for the casts to hold.
		PhotoSyncApp.getApp().runOnUIThread(new Runnable(){
			@Override
			public void run()
			{
				((FolderBrowserActivity)getActivity()).getPathInfoTitle().setText(getHistory().get(getHistory().size() - 1).getFilename());
				((FolderBrowserActivity)getActivity()).getPathInfoSelector().setVisibility(getHistory().size() > 1?View.VISIBLE:View.INVISIBLE);
			}
		});
	}
	
	public boolean isRootDirectory() {
		// A null path or a path holding only the root counts as root, which blocks the path popup.
		return (getHistory() == null || getHistory().size() <= 1); 
	}

	public void loadDirectoryFailure(int errorCode, String errorMessage) {
		// Skips everything while the fragment is detached, because getResources and the dialog
		// need an attached fragment.
		if (!isAdded()) return;
		
		hideRefreshStatus();
		
		// The failed folder's name is read before restoreHistory rolls the path back.
		final RemoteFile path = getHistory().get(getHistory().size() - 1);
		
		if (errorMessage == null || errorMessage.length() <= 0) {
			errorMessage = getResources().getString(R.string.unknown_error);
		}
		String msg = String.format(getResources().getString(R.string.dir_not_found_load_root_instead), path.getFilename(), errorMessage, PhotoSyncPrefs.appName());
		
		// The values 639 and 640 are passed next to the yes and no labels; onActivityResult acts
		// only on 639.
		PhotoSyncApp.getApp().alertDialog(RemoteFolderListFragment.this, getResources().getString(R.string.error), msg, getResources().getString(R.string.yes), 639, getResources().getString(R.string.no), 640, 2);
		
		// Returns to the path saved by the last setHistory or appendHistoryEntry, so the user
		// stays on the last folder that loaded.
		restoreHistory();
	}
	
	public void showFolderSelection(View anchor) {
		CustomMenuPopup.Builder builder = new CustomMenuPopup.Builder(getActivity(), anchor).triggerOnAnchorClick(false);

		// list the history from the current folder back to the root
		ListIterator<RemoteFile> iterator = getHistory().listIterator(getHistory().size());

		// Entries run from the current folder back to the root, so each item's id equals the
		// number of levels to climb. Example: [/, A, B] gives B=0, A=1, /=2, and choosing "/"
		// makes changeToHistoryEntry remove two entries.
		int i = 0;
		while(iterator.hasPrevious()) {
			RemoteFile dir = iterator.previous();
			
			CustomMenuItem item = new CustomMenuItem(dir.getFilename());
			item.setId(i);
			i++;
			
			builder.addMenuItem(item);
		}
		builder.setOnClick(new CustomClickCallbackInterface() {
			@Override
			public void call(View view, int idx) {
				// Callback with your clicked item
				changeToHistoryEntry(idx);
			}
		});

		CustomMenuPopup popup = builder.build();
		popup.show(0,-PhotoSyncApp.px(28));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.folderbrowser, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts empty; initDirHistory replaces it later when a configuration exists.
		history = new ArrayList<RemoteFile>();
	}
	
	public void openParentFolder() {
		// With only the root left, going up cancels the browser instead of navigating.
		if (this.history.size() == 1) {
			// We were at the root dir
			Intent resultIntent = new Intent();
			getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
			onCancelButtonClick(null);
		}
		else {
			// Removes the last entry without taking a snapshot, so a failed reload restores
			// whatever snapshot was stored before.
			this.history.remove(this.history.size() - 1);
			
			loadDirectory(false);
		}
	}

	public boolean canCreateFolder() {
		return true;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		// The order matters: views and listeners first, then the configuration, connection,
		// toolbar icon and stored path, and only then loadDirectory, which needs the path filled.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		final ActionBar actionBar = activity.getSupportActionBar(); 
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		((FolderBrowserActivity)getActivity()).getPathInfoTitle().setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	
	        	 if (!isRootDirectory())
	        		 showFolderSelection(((FolderBrowserActivity)getActivity()).getToolbarIcon());
	         }
		});

		((FolderBrowserActivity)getActivity()).getPathInfoSelector().setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		    	 if (!isRootDirectory())
		    		 showFolderSelection(((FolderBrowserActivity)getActivity()).getToolbarIcon());
	         }
		});

		((FolderBrowserActivity)getActivity()).getToolbarIcon().setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
		    	 if (!isRootDirectory())
		    		 showFolderSelection(((FolderBrowserActivity)getActivity()).getToolbarIcon());
	         }
		});

		cancelButton = (Button)getView().findViewById(R.id.filebrowser_button_cancel);
		cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());

		// Each button sets the activity result before handing off to the subclass, which may
		// replace or finish with it.
		cancelButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 Intent resultIntent = new Intent();
				 getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
				 onCancelButtonClick(v);
	         }
		});
		
		selectButton = (Button)getView().findViewById(R.id.filebrowser_button_ok);
		selectButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());

		selectButton.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				Intent resultIntent = new Intent();
				getActivity().setResult(Activity.RESULT_OK, resultIntent);
				onOKButtonClick(v);
	         }
		});

		((FolderBrowserActivity)getActivity()).getCloseButton().setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 Intent resultIntent = new Intent();
				 getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
				 onCancelButtonClick(v);
	         }
		});
		
		final ImageButton overflowButton = ((FolderBrowserActivity)getActivity()).getOverflowMenu();
		((FolderBrowserActivity)getActivity()).getOverflowMenu().setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 ((FolderBrowserActivity)getActivity()).showPopupMenu(overflowButton);
	         }
		});

		initRecyclerView();
		
		// Transfers use the active configuration, otherwise the settings configuration is used
		Intent intent = getActivity().getIntent();
		// Transfers browse the active configuration; otherwise the settings configuration is used.
		isTransfer = intent.getBooleanExtra("isTransfer", false);
		if (intent.getBooleanExtra("isTransfer", false)) {
			config = PhotoSyncApp.getApp().getActiveServiceConfiguration();
		}
		else {
			config = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
		}
		isStartedForResult = intent.getBooleanExtra("isStartedForResult", false);

		// Without a configuration there is no connection, icon or stored path, but loadDirectory
		// is still called.
		if (config != null) {
			initClientConnection();

			setFolderStatus();
			initDirHistory();
		}
		
		loadDirectory(false);
		
		// Paired with the unregister in onDestroy; the receiver only re-binds the existing
		// adapter.
		IntentFilter intentFilter = new IntentFilter("com.elsavo.photosync.remotefolderchange-broadcast");
		getActivity().registerReceiver(_remoteAdapterChangedReceiver, intentFilter);

		super.onActivityCreated(savedInstanceState);
	}

	protected void finishActivity(boolean isOk) {
		// OK either returns RESULT_OK to the caller or, when not started for result, broadcasts a
		// send request. Cancel sets a result only for a caller. Every branch finishes the
		// activity.
		if (isOk) {
			if (isStartedForResult) {
				getActivity().setResult(Activity.RESULT_OK);
			}
			else {
				// Tell the web service to start sending
				Intent i = new Intent("com.elsavo.photosync.webservice-send");
				PhotoSyncApp.getAppContext().sendBroadcast(i);
			}
		}
		else {
			if (isStartedForResult) {
				getActivity().setResult(Activity.RESULT_CANCELED);
			}
		}
		getActivity().finish();
	}
	
	private void initRecyclerView() {
		// Set up the folder list
		recyclerView = (RecyclerView) getView().findViewById(R.id.folderbrowser);
		
		SimpleItemClickSupport.addTo(recyclerView).setOnItemClickListener(new SimpleItemClickSupport.OnItemClickListener() {
			
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// Highlights the tapped row using the theme's selector drawable; a
				// NullPointerException here is swallowed so navigation still goes ahead.
				try {
					LinearLayout layout = (LinearLayout) v.findViewById(R.id.rowbackground);
					if (layout != null) {
						if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
							layout.setBackgroundResource(R.drawable.list_selector_background_dark);
						else
							layout.setBackgroundResource(R.drawable.list_selector_background_light);
					}
				} catch (NullPointerException e) {
					// ignore
				}
				
				// The tapped item becomes the new last path entry and is loaded as a plain
				// navigation.
				RemoteFile path = adapter.getItem(position);
				appendHistoryEntry(path);
				loadDirectory(false);
			}

		});
		
		remoteFileLayoutManager = new PhotoSyncLinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(remoteFileLayoutManager);

		// specify an adapter
		adapter = new FolderBrowserRecyclerAdapter(getActivity());
		recyclerView.setAdapter(adapter);

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.container);
		if (swipeRefreshLayout != null) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
				swipeRefreshLayout.setColorSchemeResources(R.color.TBPrimaryDarkColorDark);
			else
				swipeRefreshLayout.setColorSchemeResources(R.color.TBPrimaryDarkColorLight);
		
			// A pull-to-refresh reloads with isFileOperation true, unlike taps and path changes,
			// which pass false.
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
			        // This method performs the actual data-refresh operation.
		    		showRefreshStatus();
		    		loadDirectory(true);
			    }
			});
		}
	}

	protected abstract void initClientConnection();

	public void setFolderStatus() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		activity.getSupportActionBar(); 

		// Set the service icon
		((FolderBrowserActivity)getActivity()).getToolbarIcon().setImageResource(getActivity().getResources().getIdentifier("toolbar_" + this.config.getPhotoSyncService().getIcon() + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
	}
	
	public abstract void addNewFolderDialog();
	
	private BroadcastReceiver _remoteAdapterChangedReceiver = new RemoteAdapterChangedReceiver();
	
	/**
	 * On the folder-change broadcast it sets the same adapter again on the UI thread, which makes
	 * the RecyclerView rebuild its rows. It acts only while both the list and the activity exist.
	 */
	private class RemoteAdapterChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (recyclerView != null && getActivity() != null) {
				
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				    	 recyclerView.setAdapter(adapter);
					 }
				});
			}
		}
	}
	

	@Override
    public void onDestroy() {
        // Unregister since the fragment is about to be destroyed.
		getActivity().unregisterReceiver(_remoteAdapterChangedReceiver);

		super.onDestroy();
    }
    
	protected abstract void onCancelButtonClick(View v);
	protected abstract void onOKButtonClick(View v);
	
	public void changeToHistoryEntry(int index) {
		// Index 0 is the current folder and does nothing; index n removes the last n entries and
		// reloads, with no snapshot taken.
		if (index > 0) {
			for (int i = 0; i < index; i++) {
				this.history.remove(this.history.size() - 1);
			}
			loadDirectory(false);
		}
	}

	public void initDirHistory() {
		// The stored path is restored unless this is a transfer with the memorize-folder
		// preference turned off (it defaults to true).
		if (!isTransfer || PhotoSyncPrefs.getInstance().getBooleanPreference(config, "pref_key_memorize_folder", true)) {
			try {
				// first initialize with an empty arraylist
				history = new ArrayList<RemoteFile>();
				
				// then restore the stored path history
				JSONArray jsonArray = new JSONArray(config.getPathHistory());
				for (int i = 0; i < jsonArray.length(); i++) {
				    JSONObject obj = jsonArray.getJSONObject(i);
				    
				    RemoteFile entry = new RemoteFile(obj);
				    history.add(entry);
				}
				// nothing stored yet - start at the root folder
				if (history.size() == 0)
					history.add(getRoot());
			} catch (JSONException e) {
				history = new ArrayList<RemoteFile>();
				history.add(getRoot());
			}
		}
		else {
			history = new ArrayList<RemoteFile>();
			history.add(getRoot());
		}
	}

	protected RemoteFile getRoot() {
		// The root entry is named "/", which getCurrentDirectory relies on when it collapses the
		// doubled slash.
		RemoteFile root = new RemoteFile("/");
		root.setIsDirectory(true);
		root.setCreationDate(new Date());
		root.setLastModificationDate(new Date());
		
		return root;
	}

	public void saveDirHistory() {
		// Writes the path in order as a JSON array on the configuration and persists it through
		// the DAO, in the form initDirHistory reads back.
		Iterator<RemoteFile> hi = history.iterator();
		JSONArray jsonArray = new JSONArray();
		while (hi.hasNext()) {
			RemoteFile historyPath = hi.next();
			jsonArray.put(historyPath.JSONRepresentation());
		}
		config.setPathHistory(jsonArray.toString());
		DatabaseHelper.getInstance().getDaoSession().getServiceConfigurationDao().update(config);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Checks the orientation of the screen
		if (recyclerView != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		else {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2943 && resultCode == 639) {
    		// Request 2943 with result 639 resets the path to its first entry, the root, and
    		// reloads. The subList is copied into a new list, so setHistory also makes the backup
    		// root-only.
    		setHistory(new ArrayList<RemoteFile>(getHistory().subList(0, 1)));
    		loadDirectory(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
