/*
 * Plays one video from the path passed in the filepath intent extra, with a standard
 * MediaController anchored to the VideoView, and starts playback straight away in onCreate.
 */
package com.elsavo.photosync.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

public class VideoViewerActivity extends PhotoSyncActivity {

	public static final String TAG = "VideoViewerActivity";
	
	private String filePath;
	
	private VideoView videoView;
	private MediaController mediaController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(PhotoSyncApp.getApp().getThemeStyle(1));
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.video_viewer);

        videoView = (VideoView)findViewById(R.id.videoViewer);
		filePath = getIntent().getStringExtra("filepath");
		videoView.setVideoPath(filePath);
		
		// Controller and view are linked both ways, so its buttons drive the view and it shows
		// over it.
		mediaController = new MediaController(this);
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.start();
    }
}
