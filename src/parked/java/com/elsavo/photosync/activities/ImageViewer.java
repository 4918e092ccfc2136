/*
 * Shows the media of one bucket in a full-screen swipe pager, with top and bottom toolbars, a page
 * counter, prev/next buttons, a select toggle and a share/open/delete menu. A tap on an image
 * flips the system bars between immersive and shown; the decor view's visibility listener then
 * slides the toolbars out or in, so the toolbars follow the system bars. Every page change
 * refreshes the counter, the select icon and the prev/next enabled state from the adapter and the
 * pager's current item. Deletion asks for confirmation, or first for an SD card tree grant, and
 * finishes in onActivityResult, which deletes the shown file and rebuilds the adapter for the same
 * bucket_id.
 */
package com.elsavo.photosync.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elsavo.menu.CustomClickCallbackInterface;
import com.elsavo.menu.CustomMenuItem;
import com.elsavo.menu.CustomMenuPopup;
import com.elsavo.photosync.Environment4;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.adapters.ImageViewerAdapter;
import com.elsavo.photosync.listeners.DeleteMediaFileListener;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.views.AdvancedImageButton;
import com.elsavo.photosync.views.HackyViewPager;
import com.elsavo.util.FileUtil;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewer extends AppCompatActivity {
    
    public final static int ACTIVITY_ID = 6666;
    public final static String TAG = "ImageViewer";
    /**
     * Starts true to match the showSystemUI call in onCreate; only toggleToolbars changes it, so
     * it records which state was last requested rather than reading the window.
     */
    private boolean barsVisible = true;
    private HackyViewPager imageviewer;
    private TextView paginator;
    private ImageButton backButton;
    private RelativeLayout bottomBar;
    private RelativeLayout topBar;
    private ImageButton customOptionsMenu;
    private RelativeLayout navigationBarBackground;
    private AdvancedImageButton prevButton;
    private AdvancedImageButton nextButton;
    private ImageButton selectButton;
    /**
     * Replaced by a new instance after each delete, so listeners and callbacks must read this
     * field rather than keep the first adapter.
     */
    private ImageViewerAdapter adapter;
    /**
     * Read from the launching intent's "bucket" extra and reused to rebuild the adapter after a
     * delete.
     */
    protected String bucket_id;
    Handler toolbarHandler;
    Runnable toolbarRunnable;
    private View decorView;
    
    /**
     * Setting FULLSCREEN here is what the visibility listener in onCreate reacts to by sliding the
     * toolbars out.
     */
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
    	// Set the content to appear under the system bars so that the content
    	// doesn't resize when the system bars hide and show.
    	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
    	        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Keeps the layout flags so the pager stays laid out under the bars, but drops FULLSCREEN and
     * HIDE_NAVIGATION, which makes the visibility listener slide the toolbars back in.
     */
    private void showSystemUI() {
    	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    
    /**
     * Shows one of two dialogs: a prompt to grant SD card folder access when Selections reports a
     * write-protected item, otherwise a delete confirmation for a single file.
     */
    protected void deleteMessage() {
    	// Check for write permissions
    	if (Selections.INSTANCE.writeProtectedItemExists()) {
    		MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dialog.cancelOnTouchOutside(false);
            String description = String.format(getResources().getString(R.string.external_sd_access_title), PhotoSyncPrefs.appName());
            dialog.title(0, description);
            dialog.message(R.string.external_sd_access_delete_description, null, null);
            dialog.positiveButton(R.string.change, null, new Function1<MaterialDialog, Unit>() {
				@Override
				public Unit invoke(MaterialDialog materialDialog) {
					// The picker is started from a runnable posted to the main looper, not
					// directly inside the button callback.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// EXTRA_INITIAL_URI exists only from API 26, so older systems open
								// the picker at its default location instead of the external SD
								// card root.
								intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, FileUtil.getDocumentFile(new File(Environment4.getExternalSDCard(PhotoSyncApp.getAppContext()).getAbsolutePath()), true, PhotoSyncApp.getAppContext()).getUri());
							}
							// Request code 2019 is handled in onActivityResult, which stores the
							// granted tree and calls deleteMessage again to re-check.
							startActivityForResult(intent, 2019);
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
    		// The quantity string is chosen and formatted for a count of 1; the Yes button carries
    		// code 9566, the result code that onActivityResult acts on to delete.
    		PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.delete_media_files), String.format(getResources().getQuantityString(R.plurals.delete_media_files_message, 1), 1), getResources().getString(R.string.yes), 9566, getResources().getString(R.string.no), 9567, 0);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request 2943 with result 9566 deletes the file shown in the pager; result 7200 asks for
        // SD card write permission by broadcast.
        if (requestCode == 2943) {
    		if (resultCode == 9566) {
    			// Do actual delete
   				PhotoSyncApp.getApp().setSending(true);
   				
   				// Deletes the page visible at confirmation time, not the files marked with the
   				// select button.
   				MediaFile mediaFile = adapter.getFileAtPosition(imageviewer.getCurrentItem());
	    		if (mediaFile != null) {
	    			// The numeric id is passed as its decimal string, for example id 42 becomes
	    			// "42".
	    			PhotoSyncApp.getApp().deleteMediaObjectWithId(Long.valueOf(mediaFile.getId()).toString(), new DeleteMediaFileListener() {
						@Override
						public void onMediaFileDeleted(MediaFile mediaFile) {
							VisualMediaStore.INSTANCE.removeMediaFile(mediaFile);
						}
						
						@Override
						public void onMediaFileDeleteError(MediaFile mediaFile) {
							// Files on the external SD card get a Grant button with code 7200,
							// which routes back to the broadcast branch below; other failures get
							// only a Cancel button.
							if (mediaFile.isOnExtSdCard()) {
								PhotoSyncApp.getApp().alertDialog(ImageViewer.this, getResources().getString(R.string.error), getResources().getString(R.string.error_not_deleted_ext_sd), getResources().getString(R.string.grant), 7200, getResources().getString(R.string.cancel), 0, 2);
							} else {
								PhotoSyncApp.getApp().alertDialog(ImageViewer.this, getResources().getString(R.string.error), getResources().getString(R.string.error_not_deleted), getResources().getString(R.string.cancel), 0, null, 0, 2);
							}
						}
						
						@Override
						public void onDeleteProcessFinished() {
							PhotoSyncApp.getApp().setSending(false);
							// Refresh imageviewer
							final int currentPosition = imageviewer.getCurrentItem();
							// A deleted file has already left the store before the adapter is
							// rebuilt for the same bucket. The new adapter needs the tap listener
							// attached again, or taps stop toggling the bars.
							adapter = new ImageViewerAdapter(ImageViewer.this, imageviewer, bucket_id);
							adapter.setSingleTapListener(new PhotoViewAttacher.OnViewTapListener() {
						        @Override
						        public void onViewTap(View view, float x, float y) {
									toggleToolbars();
						        }
						    });
							// Pager and text changes are posted through runOnUIThread so they run
							// on the UI thread whatever thread delivered this callback.
							PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									// With the last file of the bucket gone there is nothing to
									// page through, so the viewer closes instead of showing an
									// empty pager.
									if (adapter.getCount() == 0) {
										// There's no more photo to delete, close imageviewer
										finish();
									} else {
										imageviewer.setAdapter(adapter);
										// Restore current item position
										imageviewer.setCurrentItem(currentPosition);
										paginator.setText(String.format(getResources().getString(R.string.n_of_m), imageviewer.getCurrentItem() + 1, adapter.getCount()));
										setSelectionButtonState();
										setNavigationButtonState();
									}
								}
							});
						}
			    	});
	    		}
			} else if (resultCode == 7200) {
		    	// Request write permissions
    			Intent broadcastIntent = new Intent("com.elsavo.photosync.sdwriteperm-broadcast");
    			// Sent through the application context, not this activity.
    			PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent);
	    	}
        } else if (requestCode == 2019) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();
                // Taking a persistable grant keeps read and write access to the chosen tree after
                // the process restarts, not only for this result.
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Running the check again shows the delete confirmation once Selections no longer
                // reports a write-protected item; otherwise the grant prompt appears again.
                deleteMessage();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
    
    public void showPopupMenu(View v) {
    	
    	// Builds the overflow popup anchored to the menu button; items are matched by the ids set
    	// below, not by position.
    	CustomMenuPopup.Builder builder = new CustomMenuPopup.Builder(this, v).triggerOnAnchorClick(false);
    	
    	CustomMenuItem shareItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.share_using));
    	shareItem.setId(10014);
        CustomMenuItem openItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.open_using));
        openItem.setId(10013);
        CustomMenuItem deleteItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.delete));
        deleteItem.setId(10001);
    	
        builder.addMenuItem(shareItem)
        		.addMenuItem(openItem)
        		.addSeparator()
        		.addMenuItem(deleteItem);
        builder.setOnClick(new CustomClickCallbackInterface() {
    			@Override
    			public void call(View v, int itemId) {
    				if (itemId == 10013) {
    			   		// "Open using"

    					MediaFile mf = adapter.getFileAtPosition(imageviewer.getCurrentItem());
    					if (mf != null) {
    						Intent intent = new Intent(Intent.ACTION_VIEW);
    						// The file is exposed through the app's content provider by id, with
    						// the mimetype also sent as a query parameter; the read grant flag
    						// lets the chosen app open that URI.
    						Uri theUri =  new Uri.Builder().scheme("content").authority("com.elsavo.photosync.contentprovider").appendPath(Long.valueOf(mf.getId()).toString()).appendQueryParameter("mimetype", mf.getMimetype()).build();						
    						intent.setDataAndType(theUri, mf.getMimetype());
    						intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    											
    						startActivity(Intent.createChooser(intent, getResources().getString(R.string.open_using)));
    					}
    			   	} else if (itemId == 10014) {
    					MediaFile mf = adapter.getFileAtPosition(imageviewer.getCurrentItem());
    					if (mf != null) {
    						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    						// Same URI as the open action, but it is also put in EXTRA_STREAM,
    						// where share targets read the attachment.
    						Uri theUri =  new Uri.Builder().scheme("content").authority("com.elsavo.photosync.contentprovider").appendPath(Long.valueOf(mf.getId()).toString()).appendQueryParameter("mimetype", mf.getMimetype()).build(); 						
    						intent.setDataAndType(theUri, mf.getMimetype());
    						intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    						intent.putExtra(android.content.Intent.EXTRA_STREAM, theUri);
    											
    						startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
    					}
    			   	} else if (itemId == 10001) {
    			   		// Delete goes through the same confirmation path as elsewhere and does not
    			   		// delete directly.
    			   		deleteMessage();
    			   	}
    			}
    		});
        builder.build().show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    
    	// The theme must be set before super.onCreate and setContentView so the inflated views
    	// pick it up.
    	setTheme ( R.style.PhotoSync_Application_Dark_Translucent );
        super.onCreate(savedInstanceState);
        
        decorView = getWindow().getDecorView();
        // Ties toolbar animation to the real system bar state, so the toolbars also slide in when
        // the system reveals its bars after a swipe in immersive mode.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            	// Note that system bars will only be "visible" if none of the
            	// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
        	    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
        			slideInAnimation();
            	} else {
            		slideOutAnimation();
            	}
            }
        });
        
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the status and navigation bar colors
        // set next to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.TBImageViewerStatusbarColor));
        getWindow().setNavigationBarColor(Color.BLACK);
        showSystemUI();

        toolbarHandler = new Handler();
        setContentView(R.layout.imageviewer);
        
        imageviewer = (HackyViewPager) findViewById(R.id.imageviewer);
        paginator = (TextView) findViewById(R.id.paginator);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        prevButton = (AdvancedImageButton) findViewById(R.id.btn_prev);
        nextButton = (AdvancedImageButton) findViewById(R.id.btn_next);
        selectButton = (ImageButton) findViewById(R.id.btn_select);
        bottomBar = (RelativeLayout) findViewById(R.id.toolbar_bottom);
        topBar = (RelativeLayout) findViewById(R.id.toolbar_top);
        navigationBarBackground = (RelativeLayout) findViewById(R.id.transparent_navigationbar_background);
        customOptionsMenu = (ImageButton) findViewById(R.id.btn_menu);
        
		Intent intent = getIntent();
		bucket_id = intent.getStringExtra("bucket");
		// "selected" holds either a long media id or a string file path; reading a string extra as
		// a long yields the default 0, which selects the path branch.
		long selectedImageId = intent.getLongExtra("selected", 0);
		String selectedExternalObjectStringDataInputValue = "";
		if (selectedImageId == 0) {
			selectedExternalObjectStringDataInputValue = intent.getStringExtra("selected");
		}

        customOptionsMenu.setImageResource(R.drawable.toolbar_icon_overflow_dark);
        customOptionsMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupMenu(customOptionsMenu);
			}
		});
		
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	imageviewer.setCurrentItem(imageviewer.getCurrentItem()+1, true);
            }
            
        });

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	imageviewer.setCurrentItem(imageviewer.getCurrentItem()-1, true);
            }
            
        });
        
		// The adapter is built for the bucket, and the tap listener added next is what lets a
		// single tap call toggleToolbars.
		adapter = new ImageViewerAdapter(this, imageviewer, bucket_id);
        
        imageviewer.setAdapter(adapter);
        adapter.setSingleTapListener(new PhotoViewAttacher.OnViewTapListener() {
	        @Override
	        public void onViewTap(View view, float x, float y) {

				toggleToolbars();
	        }
	    });
        // With no bucket for this id, the pager stays on its first page.
        MediaBucket bucket = VisualMediaStore.INSTANCE.getBucketWithId(bucket_id);
        if (bucket != null) {
        	// External objects are identified by their file path, others by their id
        	if (selectedExternalObjectStringDataInputValue.length() > 0) {
        		// External objects are looked up by file path, others by id, giving the starting
        		// page index.
        		imageviewer.setCurrentItem(bucket.getPositionOfExternalObjectWithFilePath(selectedExternalObjectStringDataInputValue));
        	} else {
        		imageviewer.setCurrentItem(bucket.getPositionOfObjectWithId(selectedImageId));
        	}
        }
        
        // The counter is 1-based: index 0 in a 12-item bucket formats as 1 and 12.
        paginator.setText(String.format(getResources().getString(R.string.n_of_m), imageviewer.getCurrentItem() + 1, adapter.getCount()));
        setSelectionButtonState();
        setNavigationButtonState();
        
        // Each page change refreshes the counter and both button states from the new position.
        imageviewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				paginator.setText(String.format(getResources().getString(R.string.n_of_m), position+1, adapter.getCount()));
				setSelectionButtonState();
				setNavigationButtonState();
				}
        	
        });
        
        selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flags a redraw on the app object before the toggle, even when no file is found
				// at the current position.
				PhotoSyncApp.getApp().setRedrawNeeded(true);
				MediaFile mf = adapter.getFileAtPosition(imageviewer.getCurrentItem());
				if (mf != null) {
					// Flips the file's selected flag in place and updates the icon to match.
					if (mf.isSelected()) {
						mf.setSelected(false);
						setSelectionButtonState();
					} else {
						mf.setSelected(true);
						setSelectionButtonState();
					}
				}
			}
        	
        });
        
        // Run last so the toolbars are placed around the status and navigation bars after the
        // content view exists.
        setToolbarPosition();
    }
    
    /**
     * Lays out both toolbars at PhotoSyncApp.px(108) high, the top one pushed down by the status
     * bar height and the bottom one lifted by the soft buttons bar height, with a strip of that
     * bar's height pinned behind the navigation buttons.
     */
    protected void setToolbarPosition() {
    	RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
    	topParams.setMargins(0, PhotoSyncApp.getApp().getStatusBarHeight(), 0, 0);
    	topBar.setLayoutParams(topParams);

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
        bottomParams.setMargins(0, 0, 0, PhotoSyncApp.getApp().getSoftButtonsBarHeight());
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomParams);
        
        RelativeLayout.LayoutParams navbarBackgroundParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.getApp().getSoftButtonsBarHeight());
        navbarBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationBarBackground.setLayoutParams(navbarBackgroundParams);
    }
    
    /**
     * Opens the current file in an external viewer through the content provider URI, after
     * checking that some activity can handle it.
     */
    public void playButtonClicked(View view) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	// Reads the adapter back from the pager instead of using the field; this local shadows the
    	// field.
    	ImageViewerAdapter adapter  = (ImageViewerAdapter) imageviewer.getAdapter();
		MediaFile mediaFile = adapter.getFileAtPosition(imageviewer.getCurrentItem());
		Uri theUri =  new Uri.Builder().scheme("content").authority("com.elsavo.photosync.contentprovider").appendPath(Long.valueOf(mediaFile.getId()).toString()).appendQueryParameter("mimetype", mediaFile.getMimetype()).build(); 						
		intent.setDataAndType(theUri, mediaFile.getMimetype());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Verify if there is an activity to open the intent
		PackageManager packageManager = PhotoSyncApp.getAppContext().getPackageManager();
		// Querying first avoids calling startActivity with no handler and shows an explanatory
		// dialog instead.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
    	if (list == null || list.size() == 0) {
			// There is no activity to open the selected file
			PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.no_video_player_found), String.format(getResources().getString(R.string.no_video_player_found_message), PhotoSyncPrefs.appName()), getResources().getString(R.string.cancel), 0, null, 0, 2);
		} else {
			startActivity(intent);
		}
    }
    
    /**
     * Changes only the system bar flags; the toolbar slide follows from the visibility listener
     * set up in onCreate.
     */
    public void toggleToolbars()
    {
		if (barsVisible) {
			hideSystemUI();
			barsVisible = false;
		} else {
			showSystemUI();
			barsVisible = true;
		}
    }
    
    /**
     * Moves the top bar up 250 px and the bottom bar down 350 px from their resting positions,
     * both in one AnimatorSet so they move together.
     */
    public void slideOutAnimation() {
		
        ObjectAnimator ob = ObjectAnimator.ofFloat(topBar, "translationY", 0, -250);
        ob.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator ob2 = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, 350);
        ob2.setInterpolator(new AccelerateDecelerateInterpolator());
        
        AnimatorSet as = new AnimatorSet();
        as.play(ob).with(ob2);
        as.start();
     }
    
    /**
     * Exact reverse of slideOutAnimation: both bars start at the offset positions and return to
     * translationY 0.
     */
    public void slideInAnimation() {
        
        ObjectAnimator ob = ObjectAnimator.ofFloat(topBar, "translationY", -250, 0);
        ob.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator ob2 = ObjectAnimator.ofFloat(bottomBar, "translationY", 350, 0);
        ob2.setInterpolator(new AccelerateDecelerateInterpolator());
        
        AnimatorSet as = new AnimatorSet();
        as.play(ob).with(ob2);
        as.start();
     }
    
    /**
     * Prev is disabled on the first page and next on the last; with 3 items, index 2 disables next
     * and enables prev.
     */
    public void setNavigationButtonState()
    {
        if(imageviewer.getCurrentItem() == 0){
            prevButton.setEnabled(false);
        }else{
            prevButton.setEnabled(true);
        }

        if(imageviewer.getCurrentItem() == ((ImageViewerAdapter)imageviewer.getAdapter()).getCount() - 1){
            nextButton.setEnabled(false);
        }else{
            nextButton.setEnabled(true);
        }
    }
    
    /**
     * The guard skips any icon change when the pager is empty or its index is past the adapter's
     * count.
     */
    public void setSelectionButtonState()
    {
    	// Just make sure that there are any elements
    	
    	if ((((ImageViewerAdapter) imageviewer.getAdapter()).getCount()) > 0 && imageviewer.getCurrentItem() < ( (ImageViewerAdapter) imageviewer.getAdapter()).getCount()) {
    		MediaFile mf = ((ImageViewerAdapter) imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
    		// A null file or an unselected one both show the deselected icon and the "select"
    		// description.
    		if (mf != null && mf.isSelected()) {
    			selectButton.setImageResource(R.drawable.toolbar_icon_selected);
    			selectButton.setContentDescription(getResources().getString(R.string.deselect_object));
    		} else {
    			selectButton.setImageResource(R.drawable.toolbar_icon_deselected_dark);
    			selectButton.setContentDescription(getResources().getString(R.string.select_object));
    		}
    	}
     }
    
    @Override
    protected void onResume()
    {
        super.onResume();

    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {

		super.onDestroy();
    }
    
    /**
     * Passes the new orientation to the adapter and recomputes toolbar margins, since the status
     * and navigation bar heights are read again; orientations other than landscape and portrait
     * change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	adapter.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        	setToolbarPosition();
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	adapter.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        	setToolbarPosition();
        }
    }
    
}
