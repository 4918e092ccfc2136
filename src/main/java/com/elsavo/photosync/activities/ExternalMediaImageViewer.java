/*
 * Shows a list of media files from a USB device in a full-screen pager. For the current page, it
 * copies the full-size file into the preview cache. While the copy runs, a progress view replaces
 * the page. When the copy succeeds, the page's PhotoView is reloaded. Image copies start when a
 * swipe settles. A video is copied only when play is pressed, and is then handed to an external
 * player. The shared _cancel flag and downloadGeneration counter tie each image copy's callbacks
 * to the newest copy. onDestroy sets both, so late callbacks stop touching the views. Tapping an
 * image slides both toolbars and the system bars in or out together.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.elsavo.filetools.FileUtils;
import com.elsavo.menu.CustomClickCallbackInterface;
import com.elsavo.menu.CustomMenuItem;
import com.elsavo.menu.CustomMenuPopup;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.ExternalMediaImageViewerAdapter;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFilePreviewCache;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.usb.USBDeviceManager;
import com.elsavo.photosync.views.AdvancedImageButton;

import java.io.File;
import java.util.List;

import com.elsavo.photoview.OnViewTapListener;
import com.elsavo.photoview.PhotoView;

/**
 * Each page is backed by ExternalMediaImageViewerAdapter. The overflow menu, the select button and
 * the open/share actions all act on the file at the pager's current item.
 */
public class ExternalMediaImageViewer extends AppCompatActivity {

	public final static String TAG = "ExternalMediaImageViewer";
	public final static int ACTIVITY_ID = 6677;
	
	private ViewPager imageviewer = null;
	private TextView paginator = null;
	private ImageButton backButton = null;
	private ImageButton customOptionsMenu = null;
	private AdvancedImageButton prevButton = null;
	private AdvancedImageButton nextButton = null;
	private ImageButton selectButton = null;
	private RelativeLayout bottomBar = null;
	private LinearLayout topBar = null;
	private ExternalMediaImageViewerAdapter adapter = null;
	
    private TextView progressBarDownloadText = null;
	private ProgressBar progressbarDownload = null;
	private ViewSwitcher viewSwitcher = null;
	private RelativeLayout navigationBarBackground = null;
	
	protected String bucket_id;
	/**
	 * File path from the "selected" intent extra. It is given to the adapter and used to find the
	 * page to open first.
	 */
	private String selectedItem = null;
	/**
	 * Set true by showProgress and false by hideProgress.
	 */
	private boolean isDownloading = false;
	/**
	 * Read by the isCanceled of every copy listener, image and video alike, so setting it affects
	 * all copies still running.
	 */
	private boolean _cancel = false;
	/**
	 * Cache file of the copy in flight, or null when none is pending. Finding it non-null at the
	 * start of a new copy sets _cancel.
	 */
	private File temporaryDownload = null;
	/**
	 * Incremented for each image copy and in onDestroy. It is volatile so copy callbacks on any
	 * thread see the newest value.
	 */
	private volatile int downloadGeneration = 0;
	
	Handler toolbarHandler;
	Runnable toolbarRunnable;
	
    /**
     * Hides both the status bar and the navigation bar in immersive mode. LAYOUT_STABLE and the
     * LAYOUT_* flags keep the content laid out as if the bars were present, so it does not jump as
     * they hide.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE;
    		uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    		uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    		uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    		uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    		uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    		
    		getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	// Before Jelly Bean only the window fullscreen flag is available, which hides the
        	// status bar alone.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Keeps the immersive and stable-layout flags but drops the hide flags, so the bars come back.
     * Below Jelly Bean nothing is done, so FLAG_FULLSCREEN stays set.
     */
    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    
    /**
     * Rebuilds the layout params of both toolbars and of the navigation bar backdrop from the
     * current bar heights. It runs once in onCreate and again on each portrait or landscape
     * change.
     */
    protected void setToolbarPosition() {
    	RelativeLayout.LayoutParams params;
		// Only here, where the system UI flags are used, the top bar is pushed down by the status
		// bar height. Earlier versions keep the params from the layout file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
			params.setMargins(0, PhotoSyncApp.getApp().getStatusBarHeight(), 0, 0);
			topBar.setLayoutParams(params);
		}
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
		// The bottom bar sits above the navigation bar. If getNavigationBarHeight returns 0, it
		// sits flush with the bottom.
		params.setMargins(0, 0, 0, PhotoSyncApp.getApp().getNavigationBarHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(params);
		
		// A strip exactly as tall as the navigation bar, anchored to the bottom, that slides with
		// the bottom bar.
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.getApp().getNavigationBarHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		navigationBarBackground.setLayoutParams(params);
	}
		
	/**
	 * Builds a two-item popup anchored at the options button. The ids set on the items are the
	 * values the click callback compares to choose open or share.
	 */
	public void showPopupMenu(View view) {
		CustomMenuPopup.Builder menu = new CustomMenuPopup.Builder(this, view)
			.triggerOnAnchorClick(false);
		
		CustomMenuItem i1 = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.share_using));
		i1.setId(10014);
		CustomMenuItem i2 = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.open_using));
		i2.setId(10013);
		menu.addMenuItem(i1).addMenuItem(i2);
		
		menu.setOnClick(new CustomClickCallbackInterface() {

			@Override
			public void call(View view, int itemId) {
				// Open the file with another app
				if (itemId == 10013) {
					// Both actions use the cached full-size copy of the current page. If that copy
					// is missing or empty, the tap does nothing.
					MediaFile file = ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
										
					File fileCopy = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);
					if (fileCopy.exists() && fileCopy.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(fileCopy), FileUtils.mimetype(file.getDisplayName()));
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.open_using)));
					}
				}
				// Share the file to another app
				else if (itemId == 10014) {
					MediaFile file = ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
					
					File fileCopy = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);
					if (fileCopy.exists() && fileCopy.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType(FileUtils.mimetype(file.getDisplayName()));
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileCopy));
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
					}
				}
			}
		});
		
		CustomMenuPopup popup = menu.build();
		popup.show();
	}
	
	
	/**
	 * Binds the views and builds the adapter, then positions the pager on the selected file. It
	 * starts the first copy before the page listener is attached, so the first page is set up by
	 * hand here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// The theme must be set before super.onCreate and setContentView for it to apply to this
		// window.
		setTheme(R.style.PhotoSync_Application_Dark_Translucent);
		
		super.onCreate(savedInstanceState);
		
		// From Lollipop on, the window draws its own bar backgrounds: the status bar takes a
		// colour resource and the navigation bar is opaque black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.TBImageViewerStatusbarColor));
			getWindow().setNavigationBarColor(0xff000000);
		}

		toolbarHandler = new Handler();
		
		setContentView(R.layout.imageviewer_remote);
		
		imageviewer = (ViewPager)findViewById(R.id.imageviewer);
		paginator = (TextView)findViewById(R.id.paginator);
		backButton = (ImageButton)findViewById(R.id.btn_back);
		prevButton = (AdvancedImageButton)findViewById(R.id.btn_prev);
		nextButton = (AdvancedImageButton)findViewById(R.id.btn_next);
		selectButton = (ImageButton)findViewById(R.id.btn_select);
		bottomBar = (RelativeLayout)findViewById(R.id.toolbar_bottom);
		topBar = (LinearLayout)findViewById(R.id.toolbar_top);
		
		progressbarDownload = (ProgressBar)findViewById(R.id.progressBarDownload);
        progressBarDownloadText = (TextView)findViewById(R.id.progressBarDownloadText);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switch);
        navigationBarBackground = (RelativeLayout)findViewById(R.id.transparent_navigationbar_background);
		
        customOptionsMenu = (ImageButton)findViewById(R.id.btn_menu);
		
		selectedItem = getIntent().getStringExtra("selected");

		customOptionsMenu.setImageResource(R.drawable.toolbar_icon_overflow_dark);
		// Final local copy so the anonymous listener can pass the same button as the popup anchor.
		final ImageButton optionsButton = customOptionsMenu;
		optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	showPopupMenu(optionsButton);
            }
        });
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No range check here. setNavigationButtonState disables next on the last page and
				// prev on the first.
				imageviewer.setCurrentItem(imageviewer.getCurrentItem()+1, true);
			}
			
		});
		
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageviewer.setCurrentItem(imageviewer.getCurrentItem()-1, true);
			}
			
		});
		
		adapter = new ExternalMediaImageViewerAdapter(this, imageviewer, selectedItem);
		imageviewer.setAdapter(adapter);
		
		adapter.setSingleTapListener(new OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				toggleToolbars();
			}
		});
		
		// Moving to the selected page happens before setOnPageChangeListener, so onPageSelected
		// does not fire for it.
		imageviewer.setCurrentItem(adapter.getFilePositionForFilepath(selectedItem));
		
		// The string gets the one-based position and the item count. For page 0 of 12 items it is
		// formatted with 1 and 12.
		paginator.setText(String.format(getResources().getString(R.string.n_of_m), imageviewer.getCurrentItem()+1, adapter.getCount()));
		setSelectionButtonState();
		setNavigationButtonState();
		
	    // Start the image download
        startTemporaryImageDownload();

		// Keeps the paginator and both button states in step with the page. The copy is started
		// separately, once scrolling stops.
		imageviewer.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				paginator.setText(String.format(getResources().getString(R.string.n_of_m), position+1, adapter.getCount()));
				setSelectionButtonState();
				setNavigationButtonState();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Start downloading the temporary image on swipe completion
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Reaching idle ends every swipe and every smooth scroll from prev or next, so
					// the copy targets the page that was finally shown. A drag that snaps back
					// also reaches idle and checks the same page again.
					startTemporaryImageDownload();
				}
			}
		});
		
		selectButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the selection flag on the MediaFile itself, then redraws the select button
				// from the new value.
				ExternalMediaImageViewerAdapter adapter = (ExternalMediaImageViewerAdapter) imageviewer.getAdapter();
				MediaFile file = adapter.getFileAtPosition(imageviewer.getCurrentItem());
				if (file.isSelected()) {
					file.setSelected(false);
					setSelectionButtonState();
				}
				else {
					file.setSelected(true);
					setSelectionButtonState();
				}
			}
		});
		
		// Runs last, once topBar, bottomBar and navigationBarBackground are all bound.
		setToolbarPosition();
	}
	
	/**
	 * Takes a View so it fits the click-handler signature, and forwards to playVideo.
	 */
	public void playButtonClicked(View view) {
		playVideo();
	}
	
	/**
	 * Shows the toolbars, then copies the current page's file into the preview cache unless it is
	 * already there. On success the page is reloaded with the full image. Any earlier copy is
	 * cancelled through _cancel and the generation counter.
	 */
	private void startTemporaryImageDownload() {
		// Make the toolbars appear
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (bottomBar.getVisibility() != View.VISIBLE) {
	            	slideInBottomBar();
	            	slideInTopBar();
            	}
            }
		});
    	
		// We want to download the original to present it in the viewer
        final MediaFile mediaFile = ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
        // Videos are not copied on page change. They wait for playVideo. The toolbars above are
        // still shown for them.
        if (!FileUtils.isImage(mediaFile.getDisplayName()))
        	return;
        
        // Cancel previous downloads if any
        if (temporaryDownload != null) {
        	// Cancel
       		_cancel = true;
        }
        
        // A cached file counts as downloaded only if it exists and is non-empty, so a zero-length
        // file is copied again.
        temporaryDownload = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(mediaFile);
		if (temporaryDownload.exists() && temporaryDownload.length() != 0) {
			// File has already been downloaded
			temporaryDownload = null;
		} else {
			// File hasn't been downloaded, so we do this asynchronously
			initDownloadProgress(mediaFile);
			showProgress();
	        
	     	// _cancel is one field read by the isCanceled of every listener, so this reset applies
	     	// to any copy still running as well as to the one started below. Each image copy also
	     	// stops, and its callbacks are ignored, once a newer image copy has started.
	     	_cancel = false;
	     	// Worked case: a first copy captures generation 3. After a swipe, the next copy gets
	     	// 4. From then on every callback of copy 3 sees 3 != 4 and returns, and its isCanceled
	     	// answers true.
	     	final int generation = ++downloadGeneration;
			
	        USBDeviceManager.INSTANCE.copyUsbFileToFile(
					USBDeviceManager.INSTANCE.getFileForAbsolutePath(mediaFile.getRepresentation().getFilePath()),
					temporaryDownload, 
					new USBDeviceManager.CopyUsbFileListener() {
						
						@Override
						public void onCopySuccess() {
							// A stale copy returns here, so it cannot clear temporaryDownload or
							// hide the progress of the newer copy.
							if (generation != downloadGeneration)
								return;
							temporaryDownload = null;
							hideProgress();
							if (FileUtils.isImage(mediaFile.getDisplayName())) {
								runOnUiThread(new Runnable() {
								    @Override
								    public void run() {
								    	// Load progressive
										adapter.loadImageView((PhotoView)imageviewer.findViewWithTag(mediaFile.getDisplayName()), mediaFile);
								    }
								});
							} else if (mediaFile.isVideo()) {
								// If the download was successful, try to play the file
								showVideoViewer(mediaFile);
							}
						}

						@Override
						public void onCopyProgress(final double percentage) {
							runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                	// Checked inside the posted Runnable, so the comparison
	                                	// uses the generation at the moment it runs on the UI
	                                	// thread.
	                                	if (generation != downloadGeneration)
	                                		return;
	                                	// percentage is a fraction. Worked case: 0.25 of an
	                                	// 8,000,000-byte file gives 2,000,000 loaded, and the bar
	                                	// is set to 25.
	                                	double dLoaded = percentage * (mediaFile.getSize()*1.0f);
	                                	progressBarDownloadText.setText(String.format(PhotoSyncApp.getApp().getResources().getString(R.string.download_progress), FileUtils.stringFromFileSize((long) Math.round(dLoaded)), FileUtils.stringFromFileSize(mediaFile.getSize())));
	                                	progressbarDownload.setProgress((int) Math.round(percentage * 100));
	                                }
	                        });					
						}

						@Override
						public void onCopyFailure() {
							if (generation != downloadGeneration)
								return;
							// Clears the pending file and swaps the progress view back out, so the
							// next swipe can start a fresh copy.
							temporaryDownload = null;
							hideProgress();
						}

						@Override
						public boolean isCanceled() {
							// True either after an explicit cancel or once a newer image copy or
							// onDestroy has moved the counter.
							if (_cancel || generation != downloadGeneration)
								return true;
							return false;
						}
			});
		}
	}
	
	/**
	 * Same flow as the image copy, but with no file-type filter and no generation counter. Its
	 * listener consults only _cancel. On success a video opens in the external player.
	 */
	private void startTemporaryVideoDownload() {
		// Make the toolbars appear
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (bottomBar.getVisibility() != View.VISIBLE) {
	            	slideInBottomBar();
	            	slideInTopBar();
            	}
            }
		});
    	
		// We want to download the original to play it with another app
        final MediaFile mediaFile = ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
        
        // Cancel previous downloads if any
        if (temporaryDownload != null) {
        	// Cancel
       		_cancel = true;
        }
        
        // An existing non-empty cache file means nothing is copied here. playVideo checks the same
        // condition before calling this.
        temporaryDownload = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(mediaFile);
		if (temporaryDownload.exists() && temporaryDownload.length() != 0) {
			// File has already been downloaded
			temporaryDownload = null;
		} else {
			// File hasn't been downloaded, so we do this asynchronously
			initDownloadProgress(mediaFile);
			showProgress();
	        
	     	// Shared with any image copy still running, so this reset applies to that copy's
	     	// isCanceled as well.
	     	_cancel = false;
			
	        USBDeviceManager.INSTANCE.copyUsbFileToFile(
					USBDeviceManager.INSTANCE.getFileForAbsolutePath(mediaFile.getRepresentation().getFilePath()),
					temporaryDownload, 
					new USBDeviceManager.CopyUsbFileListener() {
						
						@Override
						public void onCopySuccess() {
							// Clears the pending file before playing, so a later copy does not
							// treat this one as still in flight.
							temporaryDownload = null;
							hideProgress();
							if (FileUtils.isImage(mediaFile.getDisplayName())) {
								runOnUiThread(new Runnable() {
								    @Override
								    public void run() {
								    	// Load progressive
										adapter.loadImageView((PhotoView)imageviewer.findViewWithTag(mediaFile.getDisplayName()), mediaFile);
								    }
								});
							} else if (mediaFile.isVideo()) {
								// If the download was successful, try to play the file
								showVideoViewer(mediaFile);
							}
						}

						@Override
						public void onCopyProgress(final double percentage) {
							runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                	// Same conversion as the image copy: the fraction times
	                                	// the file size gives the loaded bytes, and the fraction
	                                	// times 100 gives the bar value.
	                                	double dLoaded = percentage * (mediaFile.getSize()*1.0f);
	                                	progressBarDownloadText.setText(String.format(PhotoSyncApp.getApp().getResources().getString(R.string.download_progress), FileUtils.stringFromFileSize((long) Math.round(dLoaded)), FileUtils.stringFromFileSize(mediaFile.getSize())));
	                                	progressbarDownload.setProgress((int) Math.round(percentage * 100));
	                                }
	                        });					
						}

						@Override
						public void onCopyFailure() {
							// Clears the pending file and hides the progress view. Nothing is
							// played on failure.
							temporaryDownload = null;
							hideProgress();
						}

						@Override
						public boolean isCanceled() {
							// Only the shared flag is checked, so this copy stops on the next
							// explicit cancel, whichever copy set it.
							if (_cancel)
								return true;
							return false;
						}
			});
		}
	}
	
	/**
	 * Opens the cached copy of the file with ACTION_VIEW, using the MIME type of its file path.
	 * First it asks the package manager whether any activity can handle the intent. If none can,
	 * an alert naming the app is shown instead of starting the intent.
	 */
	private void showVideoViewer(MediaFile file) {
    	Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
    	// The Uri points at the preview cache path, so this is only meaningful once the copy has
    	// finished.
    	playVideoIntent.setDataAndType(Uri.fromFile(new File(RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file).getAbsolutePath())), FileUtils.mimetype(file.getFilePath()));
    	playVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> list = PhotoSyncApp.getAppContext().getPackageManager().queryIntentActivities(playVideoIntent, 0);
		// Both null and an empty result count as having no player.
		if (list == null || list.size() == 0) {
			PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.no_video_player_found), String.format(getResources().getString(R.string.no_video_player_found_message), PhotoSyncPrefs.appName()), getResources().getString(R.string.cancel), 0, null,0, 2);
		} else {
			this.startActivity(playVideoIntent);
		}
	}
	
	/**
	 * Plays at once if a non-empty cached copy exists. Otherwise it starts the video copy, whose
	 * success callback calls showVideoViewer.
	 */
	private void playVideo() {
		ExternalMediaImageViewerAdapter adapter = (ExternalMediaImageViewerAdapter) imageviewer.getAdapter();
		MediaFile file = adapter.getFileAtPosition(imageviewer.getCurrentItem());
		
		File temp = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);
		// Check if the file has already been copied, and use that one. 
		if (temp.exists() && temp.length() != 0) {
			showVideoViewer(file);
		}
		else {
			startTemporaryVideoDownload();
		}
	}
	
	/**
	 * The bottom bar's visibility stands for both bars, so slide-out must set it to INVISIBLE for
	 * the next tap to slide them back in.
	 */
	public void toggleToolbars() {
		if (bottomBar.getVisibility() ==  View.VISIBLE) {
        	slideOutBottomBar();
        	slideOutTopBar();
        } else {
        	slideInBottomBar();
        	slideInTopBar();
        }
	}
	
	// Animations
	public void slideInBottomBar() {
		// Made visible before the animation is set, so the bar is drawn during the slide.
		// setFillAfter keeps the final frame.
		bottomBar.setVisibility(View.VISIBLE);
		navigationBarBackground.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.viewer_slidein_bottom);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		bottomBar.setAnimation(anim);
		// The same Animation object drives the navigation bar backdrop. It is only used when there
		// is a navigation bar.
		if (PhotoSyncApp.getApp().getNavigationBarHeight() > 0)
			navigationBarBackground.setAnimation(anim);
		// The system bars come back together with the toolbars.
		showSystemUI();
	}
	
	public void slideOutBottomBar() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.viewer_slideout_bottom);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		bottomBar.setAnimation(anim);
		// INVISIBLE rather than GONE keeps the bar's place in the layout and is the state
		// toggleToolbars checks.
		bottomBar.setVisibility(View.INVISIBLE);
		if (PhotoSyncApp.getApp().getNavigationBarHeight() > 0)
			navigationBarBackground.setAnimation(anim);
		navigationBarBackground.setVisibility(View.INVISIBLE);
		// Hiding the toolbars also hides the system bars.
		hideSystemUI();
	}
	
	public void slideOutTopBar() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.viewer_slideout_top);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		topBar.setAnimation(anim);
		// The top bar has no visibility check of its own. It follows the bottom bar through
		// toggleToolbars.
		topBar.setVisibility(View.INVISIBLE);
	}
	
	public void slideInTopBar() {
		// Made visible first, like the bottom bar, so the slide-in is drawn.
		topBar.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.viewer_slidein_top);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		topBar.setAnimation(anim);
	}
	
	/**
	 * Worked case: with a single item, position 0 is both the first and the last page, so prev and
	 * next are both disabled.
	 */
	public void setNavigationButtonState() {
		// Disable previous button if we're at the first item'
		if (imageviewer.getCurrentItem() == 0) {
			prevButton.setEnabled(false);
		} else {
			prevButton.setEnabled(true);
		}
		// Disable next button if we're at the last item
		if (imageviewer.getCurrentItem() == ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getCount()-1) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}
	
	/**
	 * Returns early for an empty adapter or an out-of-range position, so getFileAtPosition is only
	 * called with a valid index.
	 */
	public void setSelectionButtonState() {
		if (((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getCount() <= 0)
			return;
		if (imageviewer.getCurrentItem() >= ((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getCount())
			return;
		if (((ExternalMediaImageViewerAdapter)imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem()).isSelected()) {
			selectButton.setImageResource(R.drawable.toolbar_icon_selected);
			selectButton.setContentDescription(getResources().getString(R.string.deselect_object));
		}
		else {
			selectButton.setImageResource(R.drawable.toolbar_icon_deselected_dark);
			selectButton.setContentDescription(getResources().getString(R.string.select_object));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// The copy listener sees the cancel flag, and bumping the generation makes every pending
    	// image callback return early instead of touching views of this destroyed activity.
    	_cancel = true;
    	downloadGeneration++;
    	super.onDestroy();
    }
    
    /**
     * Runs only for configuration changes this activity handles itself. Orientations other than
     * portrait or landscape are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The adapter is told the new orientation, and the bars are re-placed for the new bar
			// heights.
			adapter.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
			setToolbarPosition();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adapter.setOrientation(Configuration.ORIENTATION_PORTRAIT);
			setToolbarPosition();
		}
    }
    
	/**
	 * The flag is set at once, while the view swap is posted to the UI thread because this is also
	 * reached from copy callbacks. Child 1 of the switcher is the progress view.
	 */
	private void showProgress() {
		isDownloading = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	viewSwitcher.setDisplayedChild(1);
            }
    	});
	}
	
	/**
	 * Child 0 brings back the pager view. It is posted to the UI thread because it is called from
	 * copy callbacks.
	 */
	private void hideProgress() {
        isDownloading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	viewSwitcher.setDisplayedChild(0);
            }
    	});
	}
	
	/**
	 * Resets the text to zero of the file's size and the bar to 0, before showProgress reveals
	 * them, so a previous copy's numbers do not flash.
	 */
	private void initDownloadProgress(final MediaFile f) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	progressBarDownloadText.setText(String.format(PhotoSyncApp.getApp().getResources().getString(R.string.download_progress), FileUtils.stringFromFileSize(0), FileUtils.stringFromFileSize(f.getSize())));
            	progressbarDownload.setProgress(0);
            }
        });					
	}
}
