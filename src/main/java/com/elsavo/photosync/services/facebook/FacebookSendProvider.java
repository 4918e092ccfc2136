/*
 * Uploads media files to the configured Facebook album and acts as the upload, progress and
 * failure listener for FacebookRESTClient. startTransferForActivity first makes sure a valid token
 * exists: it runs a read-permission login and calls itself again, then runs a publish-permission
 * login whose success calls onBeforeTransferStarts. start then verifies the target album id. On
 * success, finishStart enters the inherited transfer loop, which reaches transferObjectToTarget
 * for each file. cancelWithMessage and onFileUploadFailure share the canceling flag, and the
 * success and progress callbacks share currentTransfer.
 */
package com.elsavo.photosync.services.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.SendProvider;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.log4j.Logger;

public class FacebookSendProvider extends SendProvider implements AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
	public static final String TAG = FacebookSendProvider.class.getSimpleName();
	
	/**
	 * Set at the start of every upload, because the success and progress callbacks do not receive
	 * the file themselves.
	 */
	protected MediaFile currentTransfer;
	
	protected FacebookRESTClient client;

	protected FileInputStream fileinputStream;
	protected ArrayList<String> urls;
	protected int activeURL;
	protected String session;
	
	/**
	 * Set before the client is cancelled, so failures caused by the cancellation are not reported
	 * as transfer errors. start resets it.
	 */
	protected boolean canceling = false;
    /**
     * Replaced on each login attempt; onActivityResult forwards to whichever manager is current.
     */
    CallbackManager callbackManager;

	@Override
	public void transferObjectToTarget(final MediaFile transferobject) {
		currentTransfer = transferobject;
		
		if (getSendListener() != null) {
			getSendListener().onHideAdditionalInformation();
		}

		// When the inherited checks fail, the file is not uploaded here.
		if (!checkTransferConditions(transferobject)) {
			return;
		}
		
		// The name follows the configuration's filename type and the file-extension preference,
		// which falls back to "original".
		String filename = transferobject.filenameWithFormat(getDestinationServiceConfiguration(), getDestinationServiceConfiguration().getFilenameType(), PhotoSyncPrefs.getInstance().getStringPreference(getDestinationServiceConfiguration(), "pref_key_file_extension", "original"));
		// A file reachable by URI passes a null File, so the client works from the MediaFile
		// alone; otherwise a File is built from the local path. Both calls pass an empty tag list
		// and the current caption.
		if (transferobject.getUri() != null && transferobject.getUri().getScheme() != null) {
			client.uploadFileToFolder(transferobject, null, filename, getDestinationServiceConfiguration().getTargetFolder(), new ArrayList<String>(), transferobject.getTaken(), getCurrentCaption(), this, this, getSendListener());
		} else {
			File transferFile = new File(transferobject.getFilePath());
			client.uploadFileToFolder(transferobject, transferFile, filename, getDestinationServiceConfiguration().getTargetFolder(), new ArrayList<String>(), transferobject.getTaken(), getCurrentCaption(), this, this, getSendListener());
		}
	}
	
	public void startTransferForActivity(final Activity activity, final BeforeTransferStartsListener listener) {
		FacebookSdk.sdkInitialize(PhotoSyncApp.getAppContext());
		// A missing or expired token first triggers a read-permission login. Its success re-enters
		// this method, which then takes the other branch.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            startTransferForActivity(activity, listener);
                        }

                        @Override
                        public void onCancel() {
                            stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
                        }

                        @Override
                        public void onError(FacebookException error) {
                            stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_photos", "user_videos"));
		} else {
            // With a valid token, the publish permission is requested. Only its success lets the
            // transfer begin; cancel or error stop it with the no-write-permission message.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (listener != null) {
                                listener.onBeforeTransferStarts();
                            }
                        }

                        @Override
                        public void onCancel() {
                            stopTransfer(null, PhotoSyncApp.getAppContext().getResources().getString(R.string.error_no_write_permission));
                        }

                        @Override
                        public void onError(FacebookException error) {
                            stopTransfer(null, PhotoSyncApp.getAppContext().getResources().getString(R.string.error_no_write_permission));
                        }
                    });
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
		}
	}
	
	public void onFileUploadSuccess(String targetFile, int httpStatusCode, String serverResponse) {
		// Uses the stored currentTransfer, since this callback only gives the target name.
		handleFileUploadSuccess(currentTransfer);
	}
	
	public void onFileUploadFailure(MediaFile transferobject, int errorCode, String errorMessage) {
		Logger.getLogger(TAG).error("Upload failure " + errorCode + ", " + errorMessage);
		// The failure is always logged, but it ends the transfer only when no cancel is in
		// progress.
		if (!canceling) {
			stopTransfer(transferobject, errorMessage);
		}
	}

	public void onChange(double progress) {
		if (getSendListener() != null) {
			getSendListener().onUploadProgress(currentTransfer, progress);
		}
	}

    private FacebookFile fileExists(final String filename, ArrayList<FacebookFile> entries) {
        // Narrows the given list in place to entries whose name matches while ignoring case. It
        // then returns the first of them, or null when none match.
        CollectionUtils.filter(entries, new Predicate<FacebookFile>() {
            @Override
            public boolean evaluate(FacebookFile entry) {
                if (entry.getFilename().equalsIgnoreCase(filename)) {
                    return true;
                }

                return false;
            }
        });

		if (entries != null && entries.size() > 0) {
			return new ArrayList<FacebookFile>(entries).get(0);
		} else {
			return null;
		}
	}
	
	@Override
	public void start() {
		canceling = false;

		if (getSendListener() != null) {
			getSendListener().onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.preparing_sync));
		}
		// Without a destination configuration, no client is created and no transfer begins.
		if (getDestinationServiceConfiguration() != null) {
			client = FacebookRESTClient.getInstance(getDestinationServiceConfiguration());
			// Marks the app as sending before the asynchronous album check.
			PhotoSyncApp.getApp().setSending(true);
			
			client.checkId(getDestinationServiceConfiguration().getTargetFolder(), new FacebookRESTClient.CheckIdListener() {
				@Override
				public void onCheckIdSuccess() {
					// Start syncing
					finishStart();
				}

				@Override
				public void onCheckIdFailure(int errorCode, String serverResponse) {
					// With an activity available, the user is asked to choose a target. Without
					// one, the transfer stops with the no-target-folder message.
					if (getSendActivity() != null) {
						selectBeforeTransfer();
					} else {
						stopTransfer(null, PhotoSyncApp.getApp().getResources().getString(R.string.no_target_folder));
					}
				}
			});
		}
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For request code 4500, an OK result continues only if the active configuration now has a
		// non-empty target folder. Any other result code stops the transfer.
		case 4500:
			if (resultCode == Activity.RESULT_OK) {
				if (PhotoSyncApp.getApp().getActiveServiceConfiguration().getTargetFolder().length() > 0) {
					finishStart();
				}
			} else {
				stopTransfer(null, PhotoSyncApp.getApp().getResources().getString(R.string.no_target_folder));
			}
			break;
		}
        // Every result, including 4500, is also forwarded so that the login callbacks registered
        // in startTransferForActivity fire.
        if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
	public void finishStart() {
		if (getSendListener() != null) {
			getSendListener().onDeviceNameChange(getDestinationServiceConfiguration().getConfigurationIdentifier());
		}
		// Start transfer of items
		setTransferCounter(0);
		// The counter is reset to zero just before this, so the transfer loop starts from the
		// first item.
		transferObject();
	}

	@Override
	public void cancelWithMessage(MediaFile transferobject, String errorMessage) {
		canceling = true;
		if (client != null) {
			client.cancel();
		}
		// A failure is reported only when both the file and a message are given. Otherwise the
		// transfer ends without one, as cancel does.
		if (transferobject != null && errorMessage != null) {
			stopTransfer(transferobject, errorMessage);
		} else {
			stopTransferWithoutFailure();
		}
	}
	
	@Override
	public void stop() {
	}
	
	@Override
	public void cancel() {
		cancelWithMessage(null, null);
	}
	
	@Override
	public boolean canCreateFolders() {
		return false;
	}
	
	public String getBasePath() {
		return null;
	}
}
