/*
 * Lets the user pick, or create, the Facebook album that uploads go to, and lists albums only.
 * initClientConnection fetches the client and the stored target, and loadDirectory asks the client
 * for the root listing. The listener callbacks then filter and sort that listing, mark the current
 * target, and hand it to the adapter on the UI thread. Selection updates targetFolder and
 * targetFolderName, which onOKButtonClick writes back to the configuration and to a client
 * preference. Logins for reauthentication and for album creation report through callbackManager,
 * so onActivityResult must keep forwarding to it.
 */
package com.elsavo.photosync.services.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.settings.fragments.RemoteGalleryListFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class FacebookFolderBrowserFragment extends RemoteGalleryListFragment implements FacebookRESTClient.LoadDirectoryListener {
	public static final String TAG = FacebookFolderBrowserFragment.class.getSimpleName();
	
	/**
	 * Display name of the chosen album, kept apart from its path. It is read from and saved to the
	 * client preference "pref-targetfoldername".
	 */
	private String targetFolderName = null;
	/**
	 * Full path of the chosen album. It is compared with each loaded entry's full path to mark the
	 * default, and it is saved only when non-empty.
	 */
	private String targetFolder = null;
	/**
	 * Null until initClientConnection runs with a configuration, so until then loadDirectory only
	 * starts the waiting state.
	 */
	private FacebookRESTClient client;
    private CallbackManager callbackManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(PhotoSyncApp.getAppContext());
		// One manager lives for the whole fragment, and every login callback registered below is
		// bound to it.
		callbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, the results of the reauthentication and album-creation logins
		// never reach their registered callbacks.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void loadDirectory(boolean forceReload) {
		// The waiting state starts even without a client. A listing that arrives through
		// onLoadDirectorySuccess ends it through hideRefreshStatus.
		startWaiting();
		if (client != null) {
			// The empty path asks for the root, which here is the album list. The result comes
			// back through onLoadDirectorySuccess or onLoadDirectoryFailure.
			client.loadDirectory("", this);
		}
	}
	
	@Override
	public void initClientConnection() {
		if (getConfig() != null) {
			client = FacebookRESTClient.getInstance(getConfig());
			targetFolderName = client.getStringPreference("pref-targetfoldername");
			targetFolder = getConfig().getTargetFolder();
		}
	}

    @Override
    public void onGallerySelected(int position) {
        // Every entry's default flag is cleared first, so at most one album is marked. The tapped
        // album is then marked and becomes the pending target; nothing is saved until OK.
        FacebookFile selectedAlbum = (FacebookFile) getAdapter().getItem(position);
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            FacebookFile entry = (FacebookFile) getAdapter().getItem(i);
            entry.makeDefault(false);
        }

        selectedAlbum.makeDefault(true);
        targetFolder = selectedAlbum.getFullpath();
        targetFolderName = selectedAlbum.getFilename();
        getSelectButton().setEnabled(true);
        getAdapter().notifyDataSetChanged();
    }
	
	@Override
	public void onLoadDirectorySuccess(ArrayList<FacebookFile> dircontent) {
        // Filters the caller's list in place and drops every entry that is not a directory, so
        // only albums remain.
        CollectionUtils.filter(dircontent, new Predicate<FacebookFile>() {
            @Override
            public boolean evaluate(FacebookFile file) {
				// Keep albums only
                if (file.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

		// A copy is sorted so that a final variable can be used inside the Runnable. The order
		// ignores case, so "beach", "Album", "cats" become "Album", "beach", "cats".
		final ArrayList<FacebookFile> dircontents = new ArrayList<FacebookFile>(dircontent);
		Collections.sort(dircontents, new Comparator<RemoteFile>() {
	        @Override
	        public int compare(RemoteFile object1, RemoteFile object2) {
	            return object1.getFilename().compareToIgnoreCase(object2.getFilename());
	        }
	    });

        // Re-marks the stored target after each load. If no full path matches, no entry is marked.
        for (FacebookFile entry : dircontents) {
            if (entry.getFullpath().equals(targetFolder)) {
                entry.makeDefault(true);
            }
        }
	    	
		// The callback can arrive off the UI thread, so the adapter is updated through
		// runOnUiThread. When the fragment is detached, both the update and hideRefreshStatus are
		// skipped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					getAdapter().setEntries(new ArrayList<RemoteFile>(dircontents));
					getAdapter().notifyDataSetChanged();
					hideRefreshStatus();
				}
			});
		}
	}
	
	@Override
	public void onLoadDirectoryFailure(int httpCode, String errorMessage) {
		// Only this code starts a new login; every other failure is passed on unchanged. The
		// callback is registered before the login so the result routed through onActivityResult
		// finds it. On success the root listing is requested again, while cancel or error report
		// 401 with the reauthentication message.
		if (httpCode == 2500) {
			// Reauthentication needed
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
                            client.loadDirectory("", FacebookFolderBrowserFragment.this);
						}

						@Override
						public void onCancel() {
                            loadDirectoryFailure(401, String.format(getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
						}

						@Override
						public void onError(FacebookException error) {
                            loadDirectoryFailure(401, String.format(getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
						}
					});
            // Asks again for the photo and video read permissions that the listing needs.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos", "user_videos"));
		} else {
			loadDirectoryFailure(httpCode, errorMessage);
		}
	}

    public String getAddNewFolderTitle() {
        return PhotoSyncApp.getApp().getMenuItemString(R.string.add_new_album);
    }

    @Override
    public void addNewFolderDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout holds the album-name field and the privacy radio group that the OK handler
        // reads.
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.album_add_facebook, null);

        final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.radioType);

        final EditText input = (EditText)layout.findViewById(R.id.album_name);

        MaterialDialog alertDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        alertDialog.title(R.string.add_new_album, null);
        DialogCustomViewExtKt.customView(alertDialog, null, layout, true, false, true, true);
        alertDialog.negativeButton(R.string.cancel, null, null);
        alertDialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        Editable folderNameEdittext = input.getText();
                        // A null or empty name closes the dialog without creating anything.
                        if (folderNameEdittext != null && folderNameEdittext.toString().length() > 0) {
                            String privacy;
                            // Each listed radio button maps to one privacy value sent with the new
                            // album. If no button is checked, or an unlisted id comes back,
                            // privacy falls to "SELF".
                            switch (radioGroup.getCheckedRadioButtonId()) {
                                default:
                                    privacy = "SELF";
                                    break;
                                case R.id.radioEveryone:
                                    privacy = "EVERYONE";
                                    break;
                                case R.id.radioFriends:
                                    privacy = "ALL_FRIENDS";
                                    break;
                                case R.id.radioFriendsNetworks:
                                    privacy = "NETWORKS_FRIENDS";
                                    break;
                                case R.id.radioFriendsFriends:
                                    privacy = "FRIENDS_OF_FRIENDS";
                                    break;
                            }
                            createFolder(folderNameEdittext.toString(), privacy);
                        }
                        return null;
                    }
                });
        alertDialog.show();
    }

	/**
	 * Creating an album first needs the publish permission, so the request runs from the login's
	 * success callback. If that login is cancelled or fails, no album is created.
	 */
	public void createFolder(final String foldername, final String privacy) {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        FacebookRESTClient client = FacebookRESTClient.getInstance(getConfig());
                        // Once the album exists, the list reloads on the UI thread so the new
                        // album appears. Nothing happens if the fragment has been detached.
                        client.createAlbum(foldername, privacy, new FacebookRESTClient.CreateFolderListener() {
                            @Override
                            public void onCreateFolderSuccess(String folderId) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDirectory(true);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreateFolderFailure(int statusCode, String errorMessage) {
                                // Like a success, the error is shown on the UI thread and skipped
                                // when the fragment is detached.
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // A missing server message is replaced with the generic error
                                // string.
                                final String message = errorMessage != null ? errorMessage : activity.getString(R.string.error);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhotoSyncApp.getApp().alertDialog(activity,
                                                message,
                                                activity.getString(R.string.error_creating_folder),
                                                activity.getString(R.string.ok),
                                                0,
                                                null, 0,
                                                2);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
	}

	@Override
	public void onCancelButtonClick(View v) {
		// Leaves without saving the pending selection.
		finishActivity(false);
	}
	
	@Override
	public void onOKButtonClick(View v) {
		// An empty or missing selection skips saving, but the screen still closes with a positive
		// result.
		if (targetFolder != null && targetFolder.length() > 0) {
			getConfig().setTargetFolder(targetFolder);
			FacebookRESTClient client = FacebookRESTClient.getInstance(getConfig());
			// The name goes to the client's preference store, while the path goes to the
			// configuration and is persisted by the save below.
			client.setPreference("pref-targetfoldername", targetFolderName);
			// Save in our persistent store
			getConfig().save();
		}
		finishActivity(true);
	}
}
