/*
 * Shows remote photos and videos full screen in a swipeable pager and fetches each one's full-size
 * preview on demand. The pager's adapter supplies RemoteFile entries by position; when a page
 * settles, startTemporaryImageDownload either uses the cached preview file or starts one
 * RemoteFilePreviewAsyncTask, cancelling any earlier one. The overflow menu opens, shares or
 * deletes the current file, and a confirmed delete updates the shared browser adapter and rebuilds
 * this pager. Tapping an image toggles the system bars, and a visibility listener slides the top
 * and bottom toolbars in or out to match, so bar state and toolbar animation stay in step.
 */
package com.elsavo.photosync.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.elsavo.filetools.FileUtils;
import com.elsavo.menu.CustomClickCallbackInterface;
import com.elsavo.menu.CustomMenuItem;
import com.elsavo.menu.CustomMenuPopup;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.RemoteImageViewerAdapter;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.media.RemoteFile;
import com.elsavo.photosync.media.RemoteFilePreviewCache;
import com.elsavo.photosync.receiver.ReceiverManager;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.tasks.RemoteFilePreviewAsyncTask;
import com.elsavo.photosync.views.AdvancedImageButton;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class RemoteImageViewer extends AppCompatActivity {
    public static final String TAG = "RemoteImageViewer";
    public static final int ACTIVITY_ID = 6667;

    private RoundCornerProgressBar progressbarDownload;
    private TextView progressBarDownloadText;
    private ViewSwitcher viewSwitcher;

    private ImageButton backButton;
    private AdvancedImageButton customOptionsMenu;
    private AdvancedImageButton nextButton;
    private AdvancedImageButton prevButton;
    private ImageButton selectButton;

    private ViewPager imageviewer;
    private TextView paginator;
    private LinearLayout topBar;
    private RelativeLayout bottomBar;
    private RelativeLayout navigationBarBackground;

    private View decorView;

    private RemoteImageViewerAdapter adapter;
    /**
     * Created in onCreate but not posted to anywhere in this class.
     */
    Handler toolbarHandler;
    Runnable toolbarRunnable;
    /**
     * Pager index to open first, read from the "position" intent extra and defaulting to 0.
     */
    private int selectedPosition = 0;
    protected String bucket_id;
    private boolean isDownloading = false;

    /**
     * The one preview download in flight, if any; every path that starts a new task or leaves the
     * screen cancels the old one first, so at most one task updates the shared progress views.
     */
    private RemoteFilePreviewAsyncTask downloadTask = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only fires while this activity
     * exists.
     */
    private BroadcastReceiver _createdThumbnailReceiver = new CreatedThumbnailReceiver();

    /**
     * Mirrors whether the system bars are shown; toggleToolbars and the download starters flip it
     * together with the matching show or hide call.
     */
    private boolean barsVisible = true;

    /**
     * Refreshes the file browser's row for the image now on screen when a created-thumbnails
     * broadcast arrives.
     */
    private class CreatedThumbnailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pager index is shifted by getFolderCount() to turn it into a position in the
            // browser adapter, whose rows include the folders too; for example, with 3 folders,
            // pager item 2 becomes row 5.
            PhotoSyncApp.getApp().getRemoteFileAdapter().notifyItemChanged(imageviewer.getCurrentItem() + PhotoSyncApp.getApp().getRemoteFileAdapter().getFolderCount());
        }
    }

    /**
     * Hides the status and navigation bars in immersive mode; the layout flags keep content laid
     * out as if the bars were absent, so the pager does not jump when they disappear.
     */
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        int retval = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // These layout flags are shared with showSystemUI, so both states draw under the bars and
        // only visibility changes.
        retval |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(retval);
    }

    /**
     * Brings the bars back but keeps the same layout flags as hideSystemUI; dropping
     * SYSTEM_UI_FLAG_FULLSCREEN here is what the visibility listener in onCreate reads as slide
     * the toolbars in.
     */
    private void showSystemUI() {
        int retval = 0;

        retval |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(retval);
    }

    /**
     * Places the toolbars clear of the system bars: the top bar gets a top margin equal to the
     * status bar height, the bottom bar a bottom margin equal to the soft buttons bar height, and
     * a strip of that same height is pinned to the bottom behind the navigation bar.
     */
    protected void setToolbarPosition() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
        lp.setMargins(0, PhotoSyncApp.getApp().getStatusBarHeight(), 0, 0);
        topBar.setLayoutParams(lp);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.px(108));
        lp2.setMargins(0, 0, 0, PhotoSyncApp.getApp().getSoftButtonsBarHeight());
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(lp2);
        // A soft buttons height of 0 gives this background strip zero height and the bottom bar no
        // margin.
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, PhotoSyncApp.getApp().getSoftButtonsBarHeight());
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationBarBackground.setLayoutParams(lp3);
    }

    /**
     * Builds the overflow menu for the current page; open and share act only on the cached
     * full-screen preview, so they do nothing until that file exists and is non-empty.
     */
    public void showPopupMenu(View v) {
        CustomMenuPopup.Builder menu = new CustomMenuPopup.Builder(this, v).triggerOnAnchorClick(false);

        CustomMenuItem shareItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.share_using));
        shareItem.setId(10014);
        CustomMenuItem openItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.open_using));
        openItem.setId(10013);
        CustomMenuItem deleteItem = new CustomMenuItem(PhotoSyncApp.getApp().getMenuItemString(R.string.delete));
        deleteItem.setId(10001);
        menu.addMenuItem(shareItem);
        menu.addMenuItem(openItem);
        // The separator keeps delete apart from the two non-destructive actions.
        menu.addSeparator();
        menu.addMenuItem(deleteItem);
        menu.setOnClick(new CustomClickCallbackInterface() {
            @Override
            public void call(View v, int menuitemid) {
                switch (menuitemid) {
                    case 10001:
                        // Only shows the confirmation dialog; the actual delete runs in
                        // onActivityResult once the user confirms.
                        deleteMessage();
                        break;
                    case 10013: {
                        final RemoteFile file = adapter.getFileAtPosition(imageviewer.getCurrentItem());
                        final File mFile = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);

                        if (mFile.exists() && mFile.length() > 0) {
                            // Open file using native view intent
                            Intent localIntent = new Intent(Intent.ACTION_VIEW);
                            // The absolute path is Base64-encoded with the URL-safe alphabet and
                            // no line wraps, so the whole path, slashes included, fits into a
                            // single URI path segment.
                            String b = android.util.Base64.encodeToString(mFile.getAbsolutePath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                            // Content URI for the app's file-path provider; the MIME type and
                            // original filename travel as query parameters so the receiving app
                            // sees the remote name, not the cache file name.
                            Uri uri = new Uri.Builder().scheme("content").authority("com.elsavo.photosync.filepathprovider")
                                    .appendPath(b)
                                    .appendQueryParameter("mimetype", MediaFile.mimeType(file.getFilename()))
                                    .appendQueryParameter("filename", file.getFilename())
                                    .build();

                            localIntent.setDataAndType(uri, MediaFile.mimeType(file.getFilename()));
                            // Grants the chosen app read access to this one URI only for the
                            // launched activity.
                            localIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(localIntent, getResources().getString(R.string.open_using)));
                        }
                    }
                    break;
                    case 10014: {
                        final RemoteFile file = adapter.getFileAtPosition(imageviewer.getCurrentItem());
                        final File mFile = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);

                        // Same preview file and URI scheme as the open case; sharing just adds the
                        // URI as EXTRA_STREAM for ACTION_SEND.
                        if (mFile.exists() && mFile.length() > 0) {
                            // Share file using native sharing intent
                            Intent localIntent = new Intent(Intent.ACTION_SEND);
                            String b = android.util.Base64.encodeToString(mFile.getAbsolutePath().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

                            Uri uri = new Uri.Builder().scheme("content").authority("com.elsavo.photosync.filepathprovider")
                                    .appendPath(b)
                                    .appendQueryParameter("mimetype", MediaFile.mimeType(file.getFilename()))
                                    .appendQueryParameter("filename", file.getFilename())
                                    .build();

                            localIntent.setDataAndType(uri, MediaFile.mimeType(file.getFilename()));
                            localIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            localIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(localIntent, getResources().getString(R.string.share_using)));
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });
        CustomMenuPopup popup = menu.build();
        popup.show();
    }

    /**
     * Asks for confirmation to delete the single file on screen; len of 1 picks the singular
     * plural form, and the count 1 is formatted into it.
     */
    protected void deleteMessage() {
        int len = 1;
        // 9566 is passed with the yes label and 9567 with the no label; onActivityResult deletes
        // only when the result code is 9566.
        PhotoSyncApp.getApp().alertDialog(RemoteImageViewer.this, getResources().getString(R.string.delete_media_files), String.format(getResources().getQuantityString(R.plurals.delete_media_files_message, len), 1), getResources().getString(R.string.yes), 9566, getResources().getString(R.string.no), 9567, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs the remote delete only for request code 2943 with result code 9566, the value
        // deleteMessage pairs with its yes label; any other result just falls through to super.
        if (requestCode == 2943 && resultCode == 9566) {
            // The sending flag is raised before the remote delete and cleared when the delete
            // finishes.
            PhotoSyncApp.getApp().setSending(true);
            // The file is read before the delete starts, so the callback deletes exactly the file
            // that was on screen when the user confirmed.
            final RemoteFile file = adapter.getFileAtPosition(imageviewer.getCurrentItem());
            if (file != null) {
                PhotoSyncApp.getApp().getDownloadClient().deleteRemoteFile(file, new AbstractPhotoSyncTransferClient.DeleteFileListener() {
                    @Override
                    public void onFileDeleteSuccess(int bytes, String message) {
                        PhotoSyncApp.getApp().setSending(false);
                        // The pager index is remembered so the rebuilt pager can reopen at the
                        // same spot.
                        final int position = imageviewer.getCurrentItem();
                        RemoteFile curFile = file;
                        // Removes the entry from the browser's shared adapter before the pager
                        // adapter is rebuilt below.
                        PhotoSyncApp.getApp().getRemoteFileAdapter().deleteEntry(curFile);
                        // A fresh adapter replaces the old one instead of editing it, so it needs
                        // its own tap listener again.
                        adapter = new RemoteImageViewerAdapter(RemoteImageViewer.this, imageviewer, -1);
                        adapter.setSingleTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                toggleToolbars();
                            }
                        });
                        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // With nothing left to show the viewer closes and returns to the
                                // browser.
                                if (adapter.getCount() == 0) {
                                    // get back to file browser
                                    finish();
                                } else {
                                    imageviewer.setAdapter(adapter);
                                    // ViewPager clamps an out-of-range index to the last page, so
                                    // deleting the last of 3 items (index 2) lands on index 1 and
                                    // the paginator then reads 2 of 2.
                                    imageviewer.setCurrentItem(position);

                                    paginator.setText(String.format(getResources().getString(R.string.n_of_m), imageviewer.getCurrentItem() + 1, adapter.getCount()));
                                    setSelectionButtonState();
                                    setNavigationButtonState();

                                    // The page now on screen may be a different file, so its
                                    // preview is fetched or reused as for any newly settled page.
                                    startTemporaryImageDownload();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFileDeleteFailure(int errorcode, String message) {
                        // The sending flag is cleared on failure too, so a failed delete does not
                        // leave it raised.
                        PhotoSyncApp.getApp().setSending(false);
                        PhotoSyncApp.getApp().alertDialog(RemoteImageViewer.this, getResources().getString(R.string.error), getResources().getString(R.string.error_not_deleted), getResources().getString(R.string.cancel), 0, null, 0, 2);
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the translucent dark
        // style applies to the window.
        setTheme(R.style.PhotoSync_Application_Dark_Translucent);

        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        // Drives the toolbar animations from the system bar state: whenever the fullscreen flag is
        // cleared the toolbars slide in, otherwise they slide out, so hideSystemUI and
        // showSystemUI never animate directly.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    slideInAnimation();
                } else {
                    slideOutAnimation();
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter("com.elsavo.photosync.createdthumbs-broadcast");
        ReceiverManager.init(RemoteImageViewer.this).registerReceiver(_createdThumbnailReceiver, intentFilter);

        // Without this flag the status and navigation bar colours set on the next two lines would
        // not be applied.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setStatusBarColor(getResources().getColor(R.color.TBImageViewerStatusbarColor));
        getWindow().setNavigationBarColor(Color.BLACK);
        // Starts with bars visible, matching barsVisible's initial true.
        showSystemUI();

        toolbarHandler = new Handler();

        setContentView(R.layout.imageviewer_remote);

        imageviewer = findViewById(R.id.imageviewer);
        paginator = findViewById(R.id.paginator);
        backButton = findViewById(R.id.btn_back);
        customOptionsMenu = findViewById(R.id.btn_menu);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        selectButton = findViewById(R.id.btn_select);
        bottomBar = findViewById(R.id.toolbar_bottom);
        topBar = findViewById(R.id.toolbar_top);

        progressbarDownload = (RoundCornerProgressBar) findViewById(R.id.progressBarDownload);
        progressBarDownloadText = (TextView) findViewById(R.id.progressBarDownloadText);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switch);
        navigationBarBackground = (RelativeLayout) findViewById(R.id.transparent_navigationbar_background);

        selectedPosition = getIntent().getIntExtra("position", 0);

        customOptionsMenu.setImageResource(R.drawable.toolbar_icon_overflow_dark);

        {
            final ImageButton menuButton = customOptionsMenu;
            customOptionsMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(menuButton);
                }
            });
        }
        // Also disabled again each time setSelectionButtonState runs on a page change.
        customOptionsMenu.setEnabled(false); // will be enabled when first image is loaded

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops any running preview download before leaving so it does not keep updating
                // views of a finished activity.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                }
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Smooth scrolls one page forward; the button is disabled on the last page by
                // setNavigationButtonState.
                imageviewer.setCurrentItem(imageviewer.getCurrentItem() + 1, true);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageviewer.setCurrentItem(imageviewer.getCurrentItem() - 1, true);
            }
        });

        // The adapter is given the starting position, then the pager is moved there after the
        // adapter is attached, because setCurrentItem needs an adapter to clamp against.
        adapter = new RemoteImageViewerAdapter(RemoteImageViewer.this, imageviewer, selectedPosition);

        imageviewer.setAdapter(adapter);

        adapter.setSingleTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleToolbars();

            }
        });
        imageviewer.setCurrentItem(selectedPosition);

        // Paginator shows a 1-based index, so pager item 0 of 7 files reads 1 of 7.
        paginator.setText(String.format(getResources().getString(R.string.n_of_m), imageviewer.getCurrentItem() + 1, adapter.getCount()));
        setSelectionButtonState();
        setNavigationButtonState();

        // Fetches the first visible file's preview right away, since no idle scroll event fires on
        // open.
        startTemporaryImageDownload();

        imageviewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Downloads start only when scrolling settles to idle, so pages passed
                        // over mid-swipe start no task.
                        startTemporaryImageDownload();
                        break;
                    default:
                }
            }

            @Override
            public void onPageSelected(int position) {
                paginator.setText(String.format(getResources().getString(R.string.n_of_m), position + 1, adapter.getCount()));
                setSelectionButtonState();
                setNavigationButtonState();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Which file are we looking at?
                final RemoteFile f = adapter.getFileAtPosition(imageviewer.getCurrentItem());
                // setSelectionButtonState always disables the options menu, so its state is saved
                // here and restored afterwards; toggling selection must not lock the menu.
                final boolean menuEnabled = customOptionsMenu.isEnabled();
                // And what's its state?
                if (f.isSelected()) {
                    // Deselect
                    f.setSelected(false);
                    setSelectionButtonState();
                } else {
                    // Select
                    f.setSelected(true);
                    setSelectionButtonState();
                }
                customOptionsMenu.setEnabled(menuEnabled);
            }
        });

        setToolbarPosition();

    }

    /**
     * Cancels the running preview download before the system back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onBackPressed();
    }

    /**
     * Delegates to playVideo, which plays the cached copy or downloads it first.
     */
    public void playButtonClicked(View v) {
        playVideo();
    }

    /**
     * Shows the bars again, then makes the current page's preview available: non-images just
     * enable the menu, images with no cached or an empty preview file start a new download task,
     * and images already cached enable the menu unless they are XMP files.
     */
    private void startTemporaryImageDownload() {
        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!barsVisible) {
                    showSystemUI();
                    barsVisible = true;
                }
            }
        });
        // Reads the adapter from the pager rather than the field, so it works on whichever adapter
        // is attached after a delete rebuilt it.
        RemoteFile fullscreenfile = ((RemoteImageViewerAdapter) imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());

        // Non-images need no preview here; videos are fetched only through playVideo.
        if (!fullscreenfile.isImage()) {
            customOptionsMenu.setEnabled(true);
            return;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        final File mFile = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(fullscreenfile);

        // A zero-length cache file counts as missing, so an interrupted earlier download is
        // retried instead of shown.
        if (!mFile.exists() || mFile.length() == 0) {
            // The PhotoView is found by its tag, the file name, so the task can draw into the page
            // that shows this file; the task also gets the progress views and the menu button.
            downloadTask = new RemoteFilePreviewAsyncTask(PhotoSyncApp.getApp().getDownloadClient(), RemoteImageViewer.this,
                    (PhotoView) imageviewer.findViewWithTag(fullscreenfile.getFilename()),
                    progressBarDownloadText, progressbarDownload, viewSwitcher,
                    customOptionsMenu);

            downloadTask.execute(fullscreenfile);
        } else if (fullscreenfile.isImage() && !fullscreenfile.isXMP()) {
            customOptionsMenu.setEnabled(true);
            PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Same flow as startTemporaryImageDownload but without the image check: a missing or empty
     * cached copy is downloaded, and an existing one is handed to showVideoViewer when the file is
     * a video.
     */
    private void startTemporaryVideoDownload() {
        PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!barsVisible) {
                    showSystemUI();
                    barsVisible = true;
                }
            }
        });
        RemoteFile fullscreenfile = ((RemoteImageViewerAdapter) imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        final File mFile = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(fullscreenfile);

        if (!mFile.exists() || mFile.length() == 0) {
            downloadTask = new RemoteFilePreviewAsyncTask(PhotoSyncApp.getApp().getDownloadClient(), RemoteImageViewer.this,
                    (PhotoView) imageviewer.findViewWithTag(fullscreenfile.getFilename()),
                    progressBarDownloadText, progressbarDownload, viewSwitcher,
                    customOptionsMenu);

            downloadTask.execute(fullscreenfile);
        } else if (fullscreenfile.isVideo()) {
            showVideoViewer(fullscreenfile);
        }
    }

    /**
     * Opens the cached video copy in an external player using a file URI and the MIME type derived
     * from the remote file name.
     */
    private void showVideoViewer(RemoteFile file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        File playableVideo = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);

        i.setDataAndType(Uri.fromFile(new File(playableVideo.getAbsolutePath())), FileUtils.mimetype(file.getFilename()));
        // NEW_TASK starts the player in its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checks for a matching activity first, so a device with no video player gets an
        // explanatory dialog naming this app instead of a failed launch.
        List<ResolveInfo> list = PhotoSyncApp.getAppContext().getPackageManager().queryIntentActivities(i, 0);
        if (list == null || list.size() == 0) {
            PhotoSyncApp.getApp().alertDialog(RemoteImageViewer.this, getResources().getString(R.string.no_video_player_found), String.format(getResources().getString(R.string.no_video_player_found_message), PhotoSyncPrefs.appName()), getResources().getString(R.string.cancel), 0, null, 0, 2);
        } else {
            startActivity(i);
        }
    }

    /**
     * Plays straight from cache when a non-empty copy exists; otherwise it goes through
     * startTemporaryVideoDownload.
     */
    private void playVideo() {
        // Get current slide
        RemoteFile file = ((RemoteImageViewerAdapter) imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());
        // Try to fetch playable video
        File playableVideo = RemoteFilePreviewCache.INSTANCE.getFullScreenPreviewPath(file);

        if (playableVideo.exists() && playableVideo.length() != 0) {
            showVideoViewer(file);
        } else {
            startTemporaryVideoDownload();
        }
    }

    /**
     * Switches the system bars only; the visibility listener from onCreate then slides the
     * toolbars to match.
     */
    public void toggleToolbars() {
        if (barsVisible) {
            hideSystemUI();
            barsVisible = false;
        } else {
            showSystemUI();
            barsVisible = true;
        }
    }

    /**
     * Moves the top bar up 250 pixels and the bottom bar down 350 pixels at the same time, both
     * eased at start and end.
     */
    public void slideOutAnimation() {
        ObjectAnimator animatorTop = ObjectAnimator.ofFloat(topBar, "translationY", 0f, -250f);
        animatorTop.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(bottomBar, "translationY", 0f, 350f);
        animatorBottom.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animatorTop).with(animatorBottom);
        animSet.start();
    }

    /**
     * Exact reverse of slideOutAnimation, returning both bars from their offsets to 0.
     */
    public void slideInAnimation() {
        ObjectAnimator animatorTop = ObjectAnimator.ofFloat(topBar, "translationY", -250f, 0f);
        animatorTop.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(bottomBar, "translationY", 350f, 0f);
        animatorBottom.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animatorTop).with(animatorBottom);
        animSet.start();
    }

    /**
     * Enables prev and next from the current index: with 5 files at index 4, prev is enabled and
     * next disabled; with a single file both are disabled.
     */
    public void setNavigationButtonState() {
        if (imageviewer.getCurrentItem() == 0) {
            // We can't go back any further
            prevButton.setEnabled(false);
        } else {
            // We can go back
            prevButton.setEnabled(true);
        }
        if (imageviewer.getCurrentItem() == (((RemoteImageViewerAdapter) imageviewer.getAdapter()).getCount() - 1)) {
            // We can't go forwards any further
            nextButton.setEnabled(false);
        } else {
            // We can go forwards
            nextButton.setEnabled(true);
        }
    }

    /**
     * Always disables the options menu first, since the new page's preview is not known to be
     * ready; then, when the index is inside the adapter's range, it shows the selected or
     * deselected icon and matching accessibility text.
     */
    public void setSelectionButtonState() {
        customOptionsMenu.setEnabled(false);
        if (((RemoteImageViewerAdapter) imageviewer.getAdapter()).getCount() > 0 && imageviewer.getCurrentItem() < ((RemoteImageViewerAdapter) imageviewer.getAdapter()).getCount()) {
            // Bounds safe
            RemoteFile file = ((RemoteImageViewerAdapter) imageviewer.getAdapter()).getFileAtPosition(imageviewer.getCurrentItem());

            // Only the icon and description change here; the selection flag itself is toggled by
            // the select button listener.
            if (file.isSelected()) {
                selectButton.setImageResource(R.drawable.toolbar_icon_selected);
                selectButton.setContentDescription(getResources().getString(R.string.deselect_object));
            } else {
                selectButton.setImageResource(R.drawable.toolbar_icon_deselected_dark);
                selectButton.setContentDescription(getResources().getString(R.string.select_object));
            }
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

    /**
     * Balances the receiver registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReceiverManager.init(RemoteImageViewer.this).unregisterReceiver(_createdThumbnailReceiver);
    }

    /**
     * Tells the adapter the new orientation and re-lays out the toolbars so they pick up the bar
     * heights reported for it; any other orientation value is ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // New config can be changed if device is rotated
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapter.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
            setToolbarPosition();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adapter.setOrientation(Configuration.ORIENTATION_PORTRAIT);
            setToolbarPosition();
        }
    }
}
