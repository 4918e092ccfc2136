/*
 * Drives the album screen's overflow menu and the actions it launches, working on the album
 * content fragment found under R.id.albumcontent and on the shared Selections and VisualMediaStore
 * singletons. showPopupMenu rebuilds the menu from current preferences and selection, and its
 * click callback dispatches to the action methods. Deleting runs in steps: deleteMessage either
 * asks for SD card tree access (request 2019, which calls deleteMessage again once granted) or
 * shows a yes/no alert. onActivityResult starts the actual deletion when request 2943 returns the
 * Yes code 9566.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.elsavo.menu.CustomClickCallbackInterface;
import com.elsavo.menu.CustomMenuItem;
import com.elsavo.menu.CustomMenuPopup;
import com.elsavo.photosync.Environment4;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.fragments.AlbumContentFragment;
import com.elsavo.photosync.listeners.DeleteMediaFileListener;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.SettingsActivity;
import com.elsavo.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public class StartScreenActivity extends AppCompatActivity {

	private final static String TAG = "StartScreenActivity";

	// Delete processing
	private int deletePositionStart = -1;
	/**
	 * Together with deletePositionStart, holds the first and last adapter positions reported
	 * during one delete run, both reset to -1 before each run; removals at 5, then 3, then 7 leave
	 * start at 5 and end at 7, the last reported rather than the largest.
	 */
	private int deletePositionEnd = -1;

	protected void checkForCrashes() {
		
	}

	protected void checkForUpdates() {
	}

	protected void openInAppPurchases() {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views created from then on pick it
		// up.
		setTheme(PhotoSyncApp.getApp().getThemeStyle(0));
		super.onCreate(savedInstanceState);
		
		// Navigation bar colouring is applied only from API 27 (O_MR1) up; older devices keep the
		// theme's default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
				getWindow().setNavigationBarColor(getResources().getColor(R.color.TBPrimaryColorDark));
			} else {
				getWindow().setNavigationBarColor(getResources().getColor(R.color.TBPrimaryColorLight));
				// The light theme also asks for a light navigation bar so its icons draw dark on
				// the light colour; setSystemUiVisibility replaces any earlier visibility flags on
				// the root view.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().getDecorView().getRootView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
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
	
	/**
	 * Builds a new popup on every call, so labels and enabled states reflect the preferences,
	 * active album and selection at that moment.
	 */
	public void showPopupMenu(View v) {
		CustomMenuPopup.Builder builder = new CustomMenuPopup.Builder(this, v).triggerOnAnchorClick(false);

		CustomMenuItem settingsItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.settings));
		settingsItem.setId(10000);
		CustomMenuItem deleteItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.delete_selected));
		deleteItem.setId(10001);

		// The moments item appears only when the active album resolves to a bucket of type 4; its
		// label is day_view when the stored moments value is 2, which is also the default when
		// unset, and month_view otherwise.
		MediaBucket activeBucket = VisualMediaStore.INSTANCE.getBucketWithId(PhotoSyncApp.getApp().getActiveAlbumID());
		CustomMenuItem momentsItem = null;
		if (activeBucket != null && activeBucket.getBucketType() == 4) {
			momentsItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(
					PhotoSyncPrefs.getInstance().getIntPreference("pref_key_moments_view", 2) == 2 ? R.string.day_view : R.string.month_view));
			momentsItem.setId(10008);
		}

		// Delete stays disabled while nothing is selected.
		deleteItem.setEnabled(Selections.INSTANCE.size() != 0);

		// A stored grid_view gives the switch-to-list label; any other value gives the
		// switch-to-grid label.
		CustomMenuItem viewOptionsItem = new CustomMenuItem(
				PhotoSyncApp.getApp().getMenuItemString(PhotoSyncPrefs.getInstance().getViewOptions().equals("grid_view") ? R.string.switch_to_list_view : R.string.switch_to_grid_view));
		viewOptionsItem.setId(10003);

		AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
		CustomMenuItem modifySelectionItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.modify_selection));
		modifySelectionItem.setId(10004);
		// Modify selection needs the fragment to exist and hold at least one item.
		modifySelectionItem.setEnabled(fragment != null && fragment.getAdapter().getItemCount() > 0);

		CustomMenuItem albumInfoItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.album_info));
		albumInfoItem.setId(10005);
		// remove_ads and current_filter_value are format strings, filled with the app name and the
		// translated current filter.
		CustomMenuItem removeAdsItem = new CustomMenuItem(String.format(PhotoSyncApp.getApp().getMenuItemString(R.string.remove_ads), PhotoSyncPrefs.appName()));
		removeAdsItem.setId(10006);
		CustomMenuItem filterItem = new CustomMenuItem(String.format(PhotoSyncApp.getApp().getMenuItemString(R.string.current_filter_value), PhotoSyncPrefs.getInstance().translateString(PhotoSyncPrefs.getInstance().getFilter())));
		filterItem.setId(10007);

		// Item indices follow the order in which the items are added
		int itemIndex = 0;
		// Indices count items only, not separators. For example, in a non-pro app without complete
		// support and with the moments item: removeAds 0, filter 1, view 2, moments 3, modify 4,
		// delete 5, info 6, settings 7; in a pro app without moments, filter starts at 0 and
		// settings ends at 5.
		if (!PhotoSyncPrefs.getInstance().isProApp() && !PhotoSyncPrefs.getInstance().hasCompleteSupport()) {
			removeAdsItem.setItemIndex(0);
			builder.addMenuItem(removeAdsItem).addSeparator();
			itemIndex = 1;
		}
		filterItem.setItemIndex(itemIndex++);
		viewOptionsItem.setItemIndex(itemIndex++);
		builder.addMenuItem(filterItem).addMenuItem(viewOptionsItem);
		if (momentsItem != null) {
			momentsItem.setItemIndex(itemIndex++);
			builder.addMenuItem(momentsItem);
		}
		modifySelectionItem.setItemIndex(itemIndex++);
		deleteItem.setItemIndex(itemIndex++);
		albumInfoItem.setItemIndex(itemIndex++);
		settingsItem.setItemIndex(itemIndex);
		builder.addSeparator().addMenuItem(modifySelectionItem).addMenuItem(deleteItem).addSeparator().addMenuItem(albumInfoItem).addSeparator()
				.addMenuItem(settingsItem);

		builder.setOnClick(new CustomClickCallbackInterface() {
                    @Override
                    public void call(View v, int buttonId) {
                        // Cases match the ids assigned to the items above; any other id is
                        // ignored.
                        switch (buttonId) {
                            case 10000:
                                openPreferences();
                                break;
                            case 10005:
                                openInfoWindow();
                                break;
                            case 10003:
                                toggleViewOptions();
                                break;
                            case 10001:
                                deleteMessage();
                                break;
                            case 10004:
                                modifySelection();
                                break;
                            case 10006:
                                openInAppPurchases();
                                break;
                            case 10007:
                                openFilterSelection();
                                break;
                            case 10008:
                                // Flips the stored moments value between 2 and 1 (an unset value
                                // counts as 2 and becomes 1), then hands the new value to the
                                // fragment.
                                if (PhotoSyncPrefs.getInstance().getIntPreference("pref_key_moments_view", 2) == 2) {
                                    PhotoSyncPrefs.getInstance().setIntPreference("pref_key_moments_view", 1);
                                } else {
                                    PhotoSyncPrefs.getInstance().setIntPreference("pref_key_moments_view", 2);
                                }
                                setMomentsSubtype(PhotoSyncPrefs.getInstance().getIntPreference("pref_key_moments_view", 2));
                                break;
                            default:
                                break;
                        }
                    }
                });
		builder.build().show();
    }

	public void openFilterSelection() {
		// Maps the stored filter to its row in the single-choice list; an unrecognised value
		// leaves -1, so no row is preselected. This order must agree with the switch in the
		// callback below.
		int currentSelection = -1;
		String filterValue = PhotoSyncPrefs.getInstance().getFilter();
		
		if (filterValue.equals("filter_all")) {
			currentSelection = 0;
		} else if (filterValue.equals("filter_photos")) {
			currentSelection = 1;
		} else if (filterValue.equals("filter_raw")) {
			currentSelection = 2;
		} else if (filterValue.equals("filter_videos")) {
			currentSelection = 3;
		} else if (filterValue.equals("filter_jpg")) {
			currentSelection = 4;
		}

		MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(R.string.filter, null);
		dialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
			@Override
			public Unit invoke(MaterialDialog materialDialog) {
				return null;
			}
		});
        // The callback saves the picked row and dismisses the dialog itself.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, R.array.filter_entries, null, null, currentSelection, false, -1, -1,
                new Function3<MaterialDialog, Integer, CharSequence, Unit>() {
					@Override
					public Unit invoke(MaterialDialog materialDialog, Integer index, CharSequence charSequence) {
						// filterValueChanged is true when the stored value already equals the
						// picked one, so the fragment's selectFilter runs only when a different
						// filter was chosen; the new value is written either way. An unset key
						// reads as an empty string, which matches none, so any pick reaches the
						// fragment.
						boolean filterValueChanged = false;
						String filterValue = PhotoSyncPrefs.getInstance().getStringPreference("pref_key_filter", "");
						switch(index){
							case 0:
								filterValueChanged = filterValue.equals("filter_all");
								PhotoSyncPrefs.getInstance().setStringPreference("pref_key_filter", "filter_all");
								break;
							case 1:
								filterValueChanged = filterValue.equals("filter_photos");
								PhotoSyncPrefs.getInstance().setStringPreference("pref_key_filter", "filter_photos");
								break;
							case 2:
								filterValueChanged = filterValue.equals("filter_raw");
								PhotoSyncPrefs.getInstance().setStringPreference("pref_key_filter", "filter_raw");
								break;
							case 3:
								filterValueChanged = filterValue.equals("filter_videos");
								PhotoSyncPrefs.getInstance().setStringPreference("pref_key_filter", "filter_videos");
								break;
							case 4:
								filterValueChanged = filterValue.equals("filter_jpg");
								PhotoSyncPrefs.getInstance().setStringPreference("pref_key_filter", "filter_jpg");
								break;
							default:
								break;
						}

						if (!filterValueChanged) {
							AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
							if (fragment != null)
								fragment.selectFilter(index);
						}
						dialog.dismiss();
						return null;
					}
				});
		dialog.show();
	}

	/**
	 * Does nothing when the content fragment is not present.
	 */
	protected void setMomentsSubtype(int momentsType) {
		AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
		if (fragment != null)
			fragment.setMomentsSubtype(momentsType);
	}
	
	/**
	 * Flips between grid_view and list_view and reloads the fragment's content; a stored value
	 * that is neither is left as it is and nothing reloads.
	 */
	protected void toggleViewOptions() {
		AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
		if (PhotoSyncPrefs.getInstance().getViewOptions().equals("grid_view")) {
			PhotoSyncPrefs.getInstance().setStringPreference("pref_key_view_options", "list_view");
			if (fragment != null)
				fragment.openContent();
		} else {
			if (PhotoSyncPrefs.getInstance().getViewOptions().equals("list_view")) {
				PhotoSyncPrefs.getInstance().setStringPreference("pref_key_view_options", "grid_view");
				if (fragment != null)
					fragment.openContent();
			}
		}
	}
	
	protected void openPreferences() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivityForResult(i, 4999);
	}
	
	/**
	 * Shares the current selection in one send-multiple intent. Each selected id that resolves to
	 * a media file adds a content URI for its path, with its MIME type as a query parameter, then
	 * one URI per attached asset; ids that resolve to nothing are skipped, and with no selection
	 * nothing is sent.
	 */
	protected void shareSelectedFiles() {
		if (Selections.INSTANCE.size() > 0) {
			ArrayList<Uri> files = new ArrayList<Uri>();

			for (String fileId : Selections.INSTANCE.getSelections()){
				MediaFile file = VisualMediaStore.INSTANCE.getMediaFileWithIdOrUri(fileId);
		        if (file != null) {
					files.add(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(file.getFilePath()).appendQueryParameter("mimetype", file.getMimetype()).build());
					if (file.getAssets().size() > 0) {
						for (MediaFile asset : file.getAssets()) {
							files.add(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.elsavo.photosync.contentprovider").appendPath(asset.getFilePath()).appendQueryParameter("mimetype", asset.getMimetype()).build());
						}
					}
		        }
		    }
			
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			intent.setType("*/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2943 with 9566, the Yes code of the confirmation in deleteMessage, starts
		// deletion; 7200, the Grant code of the SD card error alert below, broadcasts an SD
		// write-permission request instead.
		if (requestCode == 2943) {
			if (resultCode == 9566) {
		        deletePositionStart = -1;
		        deletePositionEnd = -1;
		        
		        // Marks the app busy and shows the waiting HUD before deletion starts; the finish
		        // and error callbacks undo both with setSending(false) and the close broadcast.
		        PhotoSyncApp.getApp().setSending(true);
				startActivity(new Intent(this, HUDWaiting.class));

				PhotoSyncApp.getApp().deleteSelectedMediaObjects(new DeleteMediaFileListener() {
					// Each deleted file is removed from the adapter; the first position seen
					// becomes the start and every later one overwrites the end.
					public void onMediaFileDeleted(MediaFile mediaFile) {
						AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
						if (fragment != null) {
							int deletePosition = fragment.getAdapter().removeMediaFile(mediaFile);
							
							if (deletePositionStart == -1) {
								deletePositionStart = deletePosition;
							}
							deletePositionEnd = deletePosition;
				        }
					}

					@Override
					public void onMediaFileDeleteError(MediaFile mediaFile) {
						AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
						if (fragment != null) {
							// Closing the HUD and refreshing happen only while the fragment is
							// present; the alert below is shown either way.
							PhotoSyncApp.getApp().setSending(false);
				        	sendBroadcast(new Intent(HUDWaiting.Companion.getBROADCAST_CLOSE_WAITING_HUD()).setPackage(getPackageName()));
				        	fragment.refresh();
				        }
						
						// Files on the external SD card get an alert whose Grant button carries
						// 7200, matching the 7200 branch above; other files get a plain error with
						// only a cancel button.
						if (mediaFile.isOnExtSdCard()) {
							PhotoSyncApp.getApp().alertDialog(StartScreenActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error_not_deleted_ext_sd), getResources().getString(R.string.grant), 7200, getResources().getString(R.string.cancel), 0, 2);
						} else {
							PhotoSyncApp.getApp().alertDialog(StartScreenActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error_not_deleted), getResources().getString(R.string.cancel), 0, null, 0, 2);
						}
					}

					@Override
					public void onDeleteProcessFinished() {
						AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
						if (fragment != null) {
							PhotoSyncApp.getApp().setSending(false);
				        	sendBroadcast(new Intent(HUDWaiting.Companion.getBROADCAST_CLOSE_WAITING_HUD()).setPackage(getPackageName()));
				        	fragment.refresh();
				        }
					}
				});
			} else if (resultCode == 7200) {
				Intent intent = new Intent("com.elsavo.photosync.sdwriteperm-broadcast");
				PhotoSyncApp.getAppContext().sendBroadcast(intent);
			}
		} else if (requestCode == 2019) {
			// Request 2019 is the SD card tree picker from deleteMessage; the chosen tree is
			// persisted for read and write so the grant lasts across restarts, then deleteMessage
			// runs again.
			if (resultCode == Activity.RESULT_OK) {
				// Get Uri from Storage Access Framework.
				Uri treeUri = data.getData();

				getContentResolver().takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

				deleteMessage();
			}
		}
		// super runs for every request so fragments still receive their results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void modifySelection() {
		AlbumContentFragment fragment = ((AlbumContentFragment)getSupportFragmentManager().findFragmentById(R.id.albumcontent));
		if (fragment != null)
			fragment.openContextMenu();
	}

	protected void deleteMessage() {
		// When any selected item is write-protected, the user is first asked to pick the SD card
		// tree; otherwise a plural-aware yes/no alert shows the count, with Yes carrying 9566 and
		// No 9567.
		if (Selections.INSTANCE.writeProtectedItemExists()) {
			MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());

			dialog.cancelOnTouchOutside(false);
			dialog.title(0, String.format(getResources().getString(R.string.external_sd_access_title), PhotoSyncPrefs.appName()));
			dialog.message(R.string.external_sd_access_delete_description, null, null);
			dialog.positiveButton(R.string.change, null,
					new Function1<MaterialDialog, Unit>() {
						@Override
						public Unit invoke(MaterialDialog materialDialog) {
							// The picker launch is posted to the main looper so it runs after the
							// button callback has returned.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									// EXTRA_INITIAL_URI exists only from API 26, so older pickers
									// open at their default place; here it points at the external
									// SD card root's document URI.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, FileUtil.INSTANCE.getDocumentFile(new File(Environment4.getExternalSDCard(PhotoSyncApp.getAppContext()).getAbsolutePath()), true, PhotoSyncApp.getAppContext()).getUri());
									}

									startActivityForResult(i, 2019);
								}
							});

							return null;
						}
					});
			dialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
				@Override
				public Unit invoke(MaterialDialog materialDialog) {
					return null;
				}
			});

			dialog.show();
		} else {
			PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.delete_media_files), String.format(getResources().getQuantityString(R.plurals.delete_media_files_message, Selections.INSTANCE.size()), Selections.INSTANCE.size()), getResources().getString(R.string.yes), 9566, getResources().getString(R.string.no), 9567, 0);
		}
	}
	
	protected void openInfoWindow() {
	    // The info window opens only when an active album id is set.
	    if (PhotoSyncApp.getApp().getActiveAlbumID() != null) {
	        Intent infoIntent = new Intent(this, AlbumInfoHUD.class);
	        startActivity(infoIntent);
	    }
	}
}
