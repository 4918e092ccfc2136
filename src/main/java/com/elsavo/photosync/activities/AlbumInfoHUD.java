/*
 * Shows a full-screen, untitled panel with facts about the active album: name, path, and photo,
 * RAW, video and total counts. The album is looked up in the media store by the app's active album
 * id. If no album is found, the labels still appear, but the value fields keep whatever the layout
 * gives them. The panel and title backgrounds follow the dark or light theme. Cancel may
 * unannounce the web server, clears forced web sharing and closes the screen. Opening and closing
 * use the same zoom animation pair.
 */
package com.elsavo.photosync.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class AlbumInfoHUD extends AppCompatActivity {
    
    public static final String TAG = AlbumInfoHUD.class.getSimpleName();
    
    private LinearLayout buttonPanel;
    private TextView hudTitle;
    private TextView title_albumname;
    private TextView text_albumname;
    private TextView title_albumpath;
    private TextView text_albumpath;
    private TextView title_photos;
    private TextView text_photos;
    private TextView title_raw;
    private TextView text_raw;
    private TextView title_videos;
    private TextView text_videos;
    private TextView title_all;
    private TextView text_all;
    private Button cancelButton;

    public void onCreate( Bundle savedInstanceState ) {
        // The theme must be set before super.onCreate for its style to take effect on this
        // activity.
        setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Touches outside the panel do not finish it, so the Cancel button is the visible way to
        // close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.hud_albuminfo);
        hudTitle = (TextView) findViewById(R.id.message_hud_title);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        title_albumname = (TextView) findViewById(R.id.title_albumname);
        // Only the first argument is used by %1$s, so each label becomes the resource text
        // followed by one colon, such as "Name:".
        title_albumname.setText(String.format("%1$s:", getResources().getString(R.string.name), ":"));
        text_albumname = (TextView) findViewById(R.id.text_albumname);
        title_albumpath = (TextView) findViewById(R.id.title_albumpath);
        title_albumpath.setText(String.format("%1$s:", getResources().getString(R.string.album_path), ":"));
        text_albumpath = (TextView) findViewById(R.id.text_albumpath);
        title_photos = (TextView) findViewById(R.id.title_photos);
        title_photos.setText(String.format("%1$s:", getResources().getString(R.string.photos), ":"));
        text_photos = (TextView) findViewById(R.id.text_photos);
        title_raw = (TextView) findViewById(R.id.title_raw);
        title_raw.setText(String.format("%1$s:", getResources().getString(R.string.raws), ":"));
        text_raw = (TextView) findViewById(R.id.text_raw);
        title_videos = (TextView) findViewById(R.id.title_videos);
        title_videos.setText(String.format("%1$s:", getResources().getString(R.string.videos), ":"));
        text_videos = (TextView) findViewById(R.id.text_videos);
        title_all = (TextView) findViewById(R.id.title_all);
        title_all.setText(String.format("%1$s:", getResources().getString(R.string.total), ":"));
        text_all = (TextView) findViewById(R.id.text_all);
        
        buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);

        MediaBucket activeAlbum = VisualMediaStore.INSTANCE.getBucketWithId(PhotoSyncApp.getApp().getActiveAlbumID());
        if (activeAlbum != null) {
            text_albumname.setText(activeAlbum.getDisplayName());
            // A null or empty path hides both the value and its label, so no blank row is shown.
            if (activeAlbum.getBucketPath()!=null && activeAlbum.getBucketPath().length() != 0)
                text_albumpath.setText(activeAlbum.getBucketPath());
            else {
                 text_albumpath.setVisibility(View.GONE);
                 title_albumpath.setVisibility(View.GONE);
            }

            text_photos.setText(Integer.valueOf(activeAlbum.getPhotoCount()).toString());
            text_raw.setText(Integer.valueOf(activeAlbum.getRAWCount()).toString());
            text_videos.setText(Integer.valueOf(activeAlbum.getVideoCount()).toString());
            // The plural form is chosen by the album size, and the same size fills the number in
            // the chosen text. For example, in English a size of 1 picks the singular form and 12
            // picks the plural.
            text_all.setText(String.format(getResources().getQuantityString(R.plurals.nr_of_files, activeAlbum.size()), activeAlbum.size()));
        }
        
        hudTitle.setText(R.string.album_info);

        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
            hudTitle.setBackgroundResource(R.drawable.hud_title_dark);
        } else {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
            hudTitle.setBackgroundResource(R.drawable.hud_title_light);
        }

        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The server is unannounced only when neither web sharing nor the keep-active
                    // preference is on. Forced web sharing is cleared in every case.
                    if (!PhotoSyncPrefs.getInstance().isWebSharingEnabled() && !PhotoSyncPrefs.getInstance().keepWebserverActive()) {
                        PhotoSyncApp.getApp().unannounceWebServer();
                    }
                PhotoSyncApp.getApp().setForceWebsharing(false);
                finish();
            }
        });

        // Applies the zoom pair when the panel opens; finish() below applies the same pair after
        // super.finish so that closing is animated too.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

    /**
     * Overridden so the closing transition replaces the default one.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }

}
