/*
 * Shows a full-screen dialog-style screen listing one media file's name, folder, size and type.
 * onCreate applies the theme and finds the views from the layout. It then looks up the MediaFile
 * through the VisualMediaStore singleton, using the "path" and "id" intent extras, and inflates
 * one key/value row per property into the content container. The cancel button may withdraw the
 * web server announcement, clears forced web sharing and closes the screen. Both opening and
 * closing play the zoom animation.
 */
package com.elsavo.photosync.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.filetools.FileUtils;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class FileInfoHUD extends AppCompatActivity {

    public static final String TAG = "FileInfoHUD";

    private TextView hudTitle;
    private Button cancelButton;
    private LinearLayout buttonPanel;
    private LinearLayout contentArea;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that every view inflated afterwards picks up
        // its styles.
        setTheme(PhotoSyncApp.getApp().getThemeStyle(3));

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Touching outside the window does not close it, so the cancel button is the on-screen way
        // out.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.hud_fileinfo);


        hudTitle = (TextView)findViewById(R.id.message_hud_title);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);
        contentArea = (LinearLayout)findViewById(R.id.content_container);

        hudTitle.setText(R.string.file_info);

        // The panel and title backgrounds are picked to match the dark or light theme in use.
        if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
            hudTitle.setBackgroundResource(R.drawable.hud_title_dark);
        } else {
            buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
            hudTitle.setBackgroundResource(R.drawable.hud_title_light);
        }

        // Read the media file
        Intent intent = getIntent();
        // The caller must supply a "path" extra, since startsWith is called on it directly.
        String path = intent.getStringExtra("path");
        // Falls back to -1 when the intent carries no "id" extra.
        long differentiator = intent.getLongExtra("id", -1);

        MediaFile mediaFile;

        // A path beginning with "EXT" is resolved by id or URI string, and any other path by the
        // numeric id alone.
        if (path.startsWith("EXT")) {
            mediaFile = VisualMediaStore.INSTANCE.getMediaFileWithIdOrUri(path);
        } else {
            mediaFile = VisualMediaStore.INSTANCE.getMediaFileWithId(differentiator);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // filename content line
        LinearLayout filenameLine = (LinearLayout) inflater.inflate( R.layout.hud_fileinfo_content_line, contentArea, false);
        TextView filenameKey = (TextView)filenameLine.findViewById(R.id.fileinfo_key);
        TextView filenameValue = (TextView)filenameLine.findViewById(R.id.fileinfo_value);
        filenameKey.setText(getResources().getString(R.string.filename));
        filenameValue.setText(mediaFile.getDisplayName());

        // Each row is inflated with attachToRoot false so it gets the container's layout params,
        // then added here explicitly; rows appear in the order they are added.
        contentArea.addView(filenameLine);

        // Path content line
        LinearLayout pathLine = (LinearLayout) inflater.inflate( R.layout.hud_fileinfo_content_line, contentArea, false);
        TextView pathKey = (TextView)pathLine.findViewById(R.id.fileinfo_key);
        TextView pathValue = (TextView)pathLine.findViewById(R.id.fileinfo_value);
        pathKey.setText(getResources().getString(R.string.file_path));
        // This shows only the folder. For example, "/sdcard/DCIM/a.jpg" with display name "a.jpg"
        // gives "/sdcard/DCIM". Only a trailing "/a.jpg" is removed.
        String filePath = mediaFile.getFilePath();
        String nameSuffix = "/"+mediaFile.getDisplayName();
        // A path that does not end in "/" plus the display name, such as one stored under a
        // different name, is shown unchanged.
        pathValue.setText(filePath.endsWith(nameSuffix) ? filePath.substring(0, filePath.length() - nameSuffix.length()) : filePath);

        contentArea.addView(pathLine);

        // Size content line
        LinearLayout sizeLine = (LinearLayout) inflater.inflate( R.layout.hud_fileinfo_content_line, contentArea, false);
        TextView sizeKey = (TextView)sizeLine.findViewById(R.id.fileinfo_key);
        TextView sizeValue = (TextView)sizeLine.findViewById(R.id.fileinfo_value);
        sizeKey.setText(getResources().getString(R.string.file_size));
        // The raw size from the media file is turned into readable text by
        // FileUtils.stringFromFileSize.
        sizeValue.setText(FileUtils.stringFromFileSize(mediaFile.getSize()));

        contentArea.addView(sizeLine);

        // Type content line
        LinearLayout fileTypeLine = (LinearLayout) inflater.inflate( R.layout.hud_fileinfo_content_line, contentArea, false);
        TextView fileTypeKey = (TextView)fileTypeLine.findViewById(R.id.fileinfo_key);
        TextView fileTypeValue = (TextView)fileTypeLine.findViewById(R.id.fileinfo_value);
        fileTypeKey.setText(getResources().getString(R.string.file_type));

        // Video is checked first, so a file reporting both video and RAW is labelled video;
        // anything neither video nor RAW is labelled image.
        if (mediaFile.isVideo()) {
            fileTypeValue.setText(getResources().getString(R.string.video));

        } else if(mediaFile.isRAW()) {
            fileTypeValue.setText(getResources().getString(R.string.raw));

        } else {
            fileTypeValue.setText(getResources().getString(R.string.image));
        }

        contentArea.addView(fileTypeLine);

        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The web server announcement is withdrawn only when web sharing is disabled and
                // the keep-active preference is also off.
                if (!PhotoSyncPrefs.getInstance().isWebSharingEnabled() && !PhotoSyncPrefs.getInstance().keepWebserverActive()) {
                    PhotoSyncApp.getApp().unannounceWebServer();
                }
                // The forced web sharing flag is cleared on every cancel, whatever the preferences
                // say.
                PhotoSyncApp.getApp().setForceWebsharing(false);
                FileInfoHUD.this.finish();
            }
        });

        // Plays the zoom animation as this screen opens.
        overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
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
    public void finish() {
        super.finish();
        // Calling this after super.finish makes the zoom animation play as the screen closes.
        overridePendingTransition(R.anim.zoom_in,R.anim.zoom_out);
    }

}
