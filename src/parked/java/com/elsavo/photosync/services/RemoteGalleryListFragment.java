/*
 * Base fragment for browsing remote albums, showing them in a RecyclerView inside a
 * swipe-to-refresh layout with Cancel and OK buttons that set the host activity's result.
 * Subclasses provide the connection, loading, selection and button behaviour through the abstract
 * hooks. onActivityCreated picks the service configuration from the launching intent and wires the
 * views. If a configuration was found it calls initClientConnection, then it runs
 * loadDirectory(false) and registers a broadcast receiver that re-attaches the adapter when the
 * remote folder changes. The host must be a FolderBrowserActivity, because its toolbar pieces are
 * reached by casting getActivity().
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsavo.photosync.SimpleItemClickSupport;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.FolderBrowserActivity;
import com.elsavo.photosync.adapters.GalleryBrowserRecyclerAdapter;
import com.elsavo.photosync.dao.gen.ServiceConfiguration;
import com.elsavo.photosync.widgets.PhotoSyncLinearLayoutManager;

public abstract class RemoteGalleryListFragment extends Fragment {

    public static final String TAG = "RemoteGalleryListFragment";

    /**
     * Passed to the GalleryBrowserRecyclerAdapter constructor through listType, so a subclass must
     * set listType before onActivityCreated calls initRecyclerView.
     */
    public static final int LIST_TYPE_DETAILED = 0;
    public static final int LIST_TYPE_SIMPLE = 1;

    protected RecyclerView.LayoutManager remoteFileLayoutManager;
    protected RecyclerView recyclerView;

    protected GalleryBrowserRecyclerAdapter adapter;
    protected Button cancelButton;
    protected Button selectButton;

    /**
     * Chosen in onActivityCreated from the intent's "isTransfer" extra. When it is null, client
     * setup, the toolbar icon and the select button state are skipped, but loadDirectory(false)
     * still runs.
     */
    protected ServiceConfiguration config;

    /**
     * Copied from the intent's "isStartedForResult" extra; finishActivity uses it to decide
     * between setting a result and sending a broadcast.
     */
    protected boolean isStartedForResult = false;
    /**
     * When false, the toolbar icon is hidden with GONE instead of being loaded from the service's
     * icon name.
     */
    protected boolean showIcon = true;
    protected int listType = LIST_TYPE_DETAILED;

    public boolean canCreateFolder() {
        return true;
    }
    public String getAddNewFolderTitle() {
        return PhotoSyncApp.getApp().getMenuItemString(R.string.add_new_folder);
    }

    /**
     * initClientConnection runs only when config is non-null and before the first
     * loadDirectory(false). loadDirectory(true) is used by pull-to-refresh.
     */
    protected abstract void initClientConnection();
    protected abstract void onGallerySelected(int index);
    protected abstract void onCancelButtonClick(View view);
    protected abstract void onOKButtonClick(View view);
    public abstract void loadDirectory(boolean reload);
    public abstract void addNewFolderDialog();

    // BroadcastReceiver
    private class RemoteAdapterChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        recyclerView.setAdapter(adapter);
                    }
                });
            }
        }
    }

    /**
     * The single instance registered in onActivityCreated and unregistered in onDestroy; both
     * calls need this same object.
     */
    private BroadcastReceiver _remoteAdapterChangedReceiver = new RemoteAdapterChangedReceiver();


    // ----- HOUSEKEEPING METHODS -----

    protected void hideRefreshStatus() {
        // Posted to the UI thread and guarded against a null view, because subclasses may call it
        // from load callbacks after the view is gone.
        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.container);
                    if (swipeLayout != null) {
                        swipeLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    protected void showRefreshStatus() {
        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.container);
                if (swipeLayout != null) {
                    // The second post defers setRefreshing(true) to the layout's own message
                    // queue, so it runs after any pending layout of the SwipeRefreshLayout.
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Subclasses call this before a load to start the spinner.
     */
    protected void startWaiting() {
        showRefreshStatus();
    }

    /**
     * Stops the spinner first, then builds the alert text. A null or empty message is replaced by
     * the unknown_error string before it is placed into the error_loading_album format; for
     * example, "timeout" is inserted as is.
     */
    public void loadDirectoryFailure(int statusCode, String message) {
        hideRefreshStatus();
        String errorMessage;
        if (message != null && message.length() > 0)
            errorMessage = message;
        else
            errorMessage = getResources().getString(R.string.unknown_error);

        String alertMessage = String.format(getResources().getString(R.string.error_loading_album), errorMessage);
        PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.error), alertMessage, getResources().getString(R.string.cancel), 0, null, 0, 2);
    }

    // ----- LIFECYCLE METHODS -----
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gallerybrowser, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();

        // Transfers work on the active configuration, and everything else works on the
        // configuration being edited in settings.
        if (intent.getBooleanExtra("isTransfer", false)) {
            config = PhotoSyncApp.getApp().getActiveServiceConfiguration();
        } else {
            config = PhotoSyncApp.getApp().getSettingsServiceConfiguration();
        }

        if (intent.getBooleanExtra("isStartedForResult", false)) {
            isStartedForResult = true;
        } else {
            isStartedForResult = false;
        }

        // Enable the back home arrow in the toolbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init recyclerView
        initRecyclerView();

        //Init Cancel and OK buttons
        cancelButton = (Button) getView().findViewById(R.id.filebrowser_button_cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancel
                final Intent intent = new Intent();
                // The result is set before the subclass hook runs, so it is already in place if
                // the hook finishes the activity.
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                onCancelButtonClick(v);
            }
        });

        selectButton = (Button) getView().findViewById(R.id.filebrowser_button_ok);
        selectButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Select directory
                final Intent intent = new Intent();
                getActivity().setResult(Activity.RESULT_OK, intent);
                onOKButtonClick(v);
            }
        });

        // Fetched once and reused as the anchor view for the popup menu.
        final ImageButton overflowMenu = ((FolderBrowserActivity)getActivity()).getOverflowMenu();
        ((FolderBrowserActivity)getActivity()).getOverflowMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FolderBrowserActivity) getActivity()).showPopupMenu(overflowMenu);
            }
        });

        // The toolbar icon drawable is looked up by name: "toolbar_" followed by the service's
        // icon name and the theme suffix, resolved in this package's drawables.
        if (config != null) {

            //Init client
            if (showIcon) {
                ((FolderBrowserActivity) getActivity()).getToolbarIcon().setImageResource(getActivity().getResources().getIdentifier("toolbar_" + config.getPhotoSyncService().getIcon() + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
            } else {
                ((FolderBrowserActivity) getActivity()).getToolbarIcon().setVisibility(View.GONE);
            }

            ((FolderBrowserActivity)getActivity()).getPathInfoTitle().setText(R.string.destination_album);

            initClientConnection();

            // OK is enabled only when the configuration already has a non-empty target folder;
            // getTargetFolder must not return null here.
            if (config.getTargetFolder().length() > 0) {
                selectButton.setEnabled(true);
            } else {
                selectButton.setEnabled(false);
            }
        }

        //Load remote photo albums
        loadDirectory(false);

        // Register receiver for remote directory change
        IntentFilter intentFilter = new IntentFilter("com.elsavo.photosync.remotefolderchange-broadcast");
        // Registered only after the first load has been started; this pairs with the unregister in
        // onDestroy.
        getActivity().registerReceiver(_remoteAdapterChangedReceiver, intentFilter);

        // The superclass call comes last, after all views and the receiver are set up.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Behaves like pressing Cancel but passes a null view, so onCancelButtonClick must accept
     * null.
     */
    public void openParentFolder() {
        final Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        onCancelButtonClick(null);
    }

    /**
     * Must run after onCreateView, since it reads views from getView(); it creates the adapter
     * that the broadcast receiver later re-attaches.
     */
    private void initRecyclerView() {
        //Init RecyclerView
        recyclerView = (RecyclerView) getView().findViewById(R.id.gallerybrowser);

        // Item Click Listener
        SimpleItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new SimpleItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // The adapter position is passed straight to the subclass, so its index
                        // must match the subclass's list of albums.
                        onGallerySelected(position);
                    }
                }
        );

        remoteFileLayoutManager = new PhotoSyncLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(remoteFileLayoutManager);

        // Set CustomAdapter as the adapter for RecyclerView.
        adapter = new GalleryBrowserRecyclerAdapter(getActivity(), listType);
        recyclerView.setAdapter(adapter);

        // Initialize the swipe refresh view
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.container);
        if (swipeLayout != null) {

            // Set the refresh colors, to make the spinner darker
            if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
                swipeLayout.setColorSchemeResources(R.color.TBPrimaryDarkColorDark);
            } else {
                swipeLayout.setColorSchemeResources(R.color.TBPrimaryDarkColorLight);
            }
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is shown before the reload. The subclass must end it through
                    // hideRefreshStatus or loadDirectoryFailure.
                    showRefreshStatus();
                    loadDirectory(true);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here, not in onDestroyView, matches registration once per activity
        // creation.
        getActivity().unregisterReceiver(_remoteAdapterChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (recyclerView != null && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            }
        }
    }

    /**
     * With cancelTransfer true, a for-result launch gets RESULT_OK; otherwise a "webservice-send"
     * broadcast goes out through the application context. With false, only a for-result launch
     * gets RESULT_CANCELED. The activity is finished in every case.
     */
    protected void finishActivity(boolean cancelTransfer) {
        if (cancelTransfer) {
            if (isStartedForResult) {
                getActivity().setResult(Activity.RESULT_OK);
            } else {
                final Intent intent = new Intent("com.elsavo.photosync.webservice-send");
                PhotoSyncApp.getAppContext().sendBroadcast(intent);
            }
        } else {
            if (isStartedForResult) {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
        }

        getActivity().finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
