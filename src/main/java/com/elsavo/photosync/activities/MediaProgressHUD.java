/*
 * Shows a modal progress HUD for moving or copying the current selection into a media bucket.
 * onCreate reads the operation and target bucket from the starting intent, then builds a
 * MediaMoveTask or MediaCopyTask with this activity as its MediaProgressListener and runs it on
 * Selections.INSTANCE.getSelections(). The task reports back through the listener methods. Each of
 * them posts its view update to the main looper and reveals labels that start out hidden. The HUD
 * closes when the task calls finish(boolean) or when the user presses cancel, which cancels the
 * running task first; back presses and outside touches are ignored.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.Selections;
import com.elsavo.photosync.VisualMediaStore;
import com.elsavo.photosync.listeners.MediaProgressListener;
import com.elsavo.photosync.media.MediaBucket;
import com.elsavo.photosync.tasks.MediaCopyTask;
import com.elsavo.photosync.tasks.MediaMoveTask;

import java.util.ArrayList;

public class MediaProgressHUD extends AppCompatActivity implements MediaProgressListener {

	public static final String TAG = "MediaProgressHUD";

	/**
	 * Activity ID
	 */
	public static final int ACTIVITY_ID = 24627;

	/**
	 * The operation that needs to be executed
	 * {@link #OPERATION_NONE} Nothing will happen
	 * {@link #OPERATION_MOVE} A move operation
	 * {@link #OPERATION_COPY} A copy operation
	 */
	public static final String INTENT_INT_OPERATION = "operation";
	/**
	 * Values for the INTENT_INT_OPERATION extra. Any other value, or a missing extra (read as
	 * OPERATION_NONE), starts no task and leaves the HUD open until cancel is pressed.
	 */
	public static final int OPERATION_NONE = 0;
	public static final int OPERATION_MOVE = 100;
	public static final int OPERATION_COPY = 200;

	/**
	 * The bucket id
	 * If it is null, an empty string or new, that means a new bucket must be created.
	 */
	public static final String INTENT_STRING_BUCKET_ID = "bucket_id";

	/**
	 * The bucket name
	 */
	public static final String INTENT_STRING_BUCKET_NAME = "bucket_name";

	// views
	private TextView transferProgressTitle;
	private TextView transferSendTitle;
	private TextView transferSendNOfM;
	private TextView transferFile;
	private TextView extraMessage;
	private TextView transferFilePercent;
	private TextView transferSendingToDevice;
	private RoundCornerProgressBar transferProgressBar;
	private LinearLayout buttonPanel;
	private Button cancelButton;
	/**
	 * onCreate creates at most one of these two tasks, depending on the operation. The other stays
	 * null, which the cancel handler checks before cancelling.
	 */
	private MediaMoveTask mediaMoveTask;
	private MediaCopyTask mediaCopyTask;

	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		// The theme is applied before super.onCreate so that the layout inflated below picks it
		// up.
		setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(inSavedInstanceState);

		// Show no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Don't allow cancelling
		setFinishOnTouchOutside(false);
		// Set activity content
		setContentView(R.layout.hud_mediaprogress);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get references to the views
		transferProgressTitle = findViewById(R.id.transfer_progress_title);
		transferSendTitle = findViewById(R.id.transfer_send);
		transferSendNOfM = findViewById(R.id.transfer_send_n_of_m);
		transferFile = findViewById(R.id.transfer_file);
		extraMessage = findViewById(R.id.extra_message);
		transferFilePercent = findViewById(R.id.transfer_file_percent);
		transferSendingToDevice = findViewById(R.id.transfer_sending_to_device);
		transferProgressBar = findViewById(R.id.transfer_progressbar);

		cancelButton = findViewById(R.id.btn_cancel);
		buttonPanel = findViewById(R.id.buttonPanel);

		// Picks the rounded bottom background that matches the current theme; any value other than
		// THEME_DARK gets the light drawable.
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
		}
		else {
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
		}

		// Set all to invisible as nothing is processed yet
		transferSendTitle.setVisibility(View.INVISIBLE);
		transferSendNOfM.setVisibility(View.INVISIBLE);
		transferFile.setVisibility(View.INVISIBLE);
		transferFilePercent.setVisibility(View.INVISIBLE);
		extraMessage.setVisibility(View.INVISIBLE);

		// Setup cancel button
		cancelButton.setText(R.string.cancel);
		cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		// Cancelling passes true so the running task may be interrupted. The HUD then closes right
		// away and does not wait for the task to stop.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaMoveTask != null) {
					mediaMoveTask.cancel(true);
				}
				if (mediaCopyTask != null) {
					mediaCopyTask.cancel(true);
				}
				finish();
			}
		});

		Intent startingIntent = getIntent();
		int currentOperation = startingIntent.getIntExtra(INTENT_INT_OPERATION, OPERATION_NONE);
		if (currentOperation == OPERATION_MOVE) {
			// Set the title for the move operation
			transferProgressTitle.setText(R.string.move_selected);
			String bucketId = startingIntent.getStringExtra(INTENT_STRING_BUCKET_ID);
			String bucketName = startingIntent.getStringExtra(INTENT_STRING_BUCKET_NAME);

			MediaBucket targetBucket;
			// An id that is null, empty or "new" means the bucket does not exist yet, so a new
			// MediaBucket is built from the passed name and id with 0 as its third argument. Any
			// other id is looked up in VisualMediaStore.
			if (bucketId == null || bucketId.equals("") || bucketId.equals("new")) {
				targetBucket = new MediaBucket(bucketName, bucketId, 0);
			}
			else {
				targetBucket = VisualMediaStore.INSTANCE.getBucketWithId(bucketId);
			}

			// The task gets this activity as its progress listener and works on the shared
			// selection list.
			mediaMoveTask = new MediaMoveTask(this, targetBucket, "mediaMoveTask");
			mediaMoveTask.execute(Selections.INSTANCE.getSelections());
		}
		else if (currentOperation == OPERATION_COPY) {
			// Set the title for the copy operation
			transferProgressTitle.setText(R.string.copy_selected);
			String bucketId = startingIntent.getStringExtra(INTENT_STRING_BUCKET_ID);
			String bucketName = startingIntent.getStringExtra(INTENT_STRING_BUCKET_NAME);

			MediaBucket targetBucket;
			// Same target bucket rule as the move branch: null, empty or "new" builds a new
			// bucket, and anything else is looked up by id.
			if (bucketId == null || bucketId.equals("") || bucketId.equals("new")) {
				targetBucket = new MediaBucket(bucketName, bucketId, 0);
			}
			else {
				targetBucket = VisualMediaStore.INSTANCE.getBucketWithId(bucketId);
			}

			mediaCopyTask = new MediaCopyTask(this, targetBucket, "mediacopytask");
			mediaCopyTask.execute(Selections.INSTANCE.getSelections());
		}

		// Plays the zoom animation on opening; finish() plays the same pair on closing.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#setTotalprogress(float)
	 */
	@Override
	public void setTotalprogress(final float progress) {
		// Posting to the main looper lets the task call this from any thread, since views may only
		// be changed on the UI thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				transferProgressBar.setVisibility(View.VISIBLE);
				// Treats progress as a fraction and scales it to a whole percent, e.g. 0.456
				// becomes Math.round(45.6) = 46.
				transferProgressBar.setProgress(Math.round(progress * 100.0f));
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#setFileProgress(java.lang.String, int, int)
	 */
	@Override
	public void setFileProgress(final String title, final int file, final int count) {
		// Posted to the main looper for the same reason as setTotalprogress.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				transferSendTitle.setVisibility(View.VISIBLE);
				transferSendTitle.setText(title + ":");

				transferSendNOfM.setVisibility(View.VISIBLE);
				// The n_of_m resource is filled with file then count, e.g. file 3 and count 10
				// fill its two placeholders with 3 and 10.
				transferSendNOfM.setText(String.format(getResources().getString(R.string.n_of_m), file, count));
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#setFileInfo(java.lang.String)
	 */
	@Override
	public void setFileInfo(final String progressMessage) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Both file labels become visible, but only the percent label receives the message
				// text.
				transferFile.setVisibility(View.VISIBLE);
				transferFilePercent.setVisibility(View.VISIBLE);

				transferFilePercent.setText(progressMessage);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#setTargetInfo(java.lang.String)
	 */
	@Override
	public void setTargetInfo(final String targetinfo) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The target label is not hidden in onCreate; this call only makes sure it is
				// visible and sets its text.
				transferSendingToDevice.setVisibility(View.VISIBLE);
				transferSendingToDevice.setText(targetinfo);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#finish(boolean)
	 */
	@Override
	public void finish(boolean result) {
		// Success and failure close the HUD the same way, through finish() below with its closing
		// animation.
		finish();
	}

	/**
	 * Override default back pressed behaviour
	 * The HUD can only be cancelled by pressing the cancel button
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Set the extra message
	 * @see com.elsavo.photosync.listeners.MediaProgressListener#setExtra(java.lang.String)
	 */
	@Override
	public void setExtra(final String extraString) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The extra message label starts invisible and appears on the first call.
				extraMessage.setVisibility(View.VISIBLE);
				extraMessage.setText(extraString);
			}
		});
	}

	@Override
	public void finish() {
		// Both the cancel button and finish(boolean) come through here, so every close made by
		// this class plays the zoom transition.
		super.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
}
