/*
 * Uploads media files to a cloud drive destination through a shared CloudDriveRESTClient and
 * reports progress and results to the send listener. start() first probes authorization with
 * getChanges. A 401 or 403 response runs login(), which fetches an authorization URL and opens
 * OAuthLoginActivity; onActivityResult then exchanges the returned code for an access token. Any
 * other outcome goes to checkTargetFolder(), which falls back to "/" when the configured folder is
 * missing or not AVAILABLE, then to finishStart(), which resets the counter and calls
 * transferObject(). Each transferObjectToTarget() call stores its file in currentTransfer, and the
 * success and progress callbacks read that field because they receive no file themselves.
 */
package com.elsavo.photosync.services.clouddrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.OAuthLoginActivity;
import com.elsavo.photosync.media.MediaFile;
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient;
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity;
import com.elsavo.photosync.services.ProgressRequestEntity;
import com.elsavo.photosync.services.SendProvider;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CloudDriveSendProvider extends SendProvider implements AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
	
	public final static String TAG = "CloudDriveSendProvider";
	
	protected int activeURL;
    
    protected FileInputStream fileinputStream;
    protected String session;
    protected ArrayList<String> urls;
    protected CloudDriveRESTClient client;
    protected MediaFile currentTransfer;
	
	/**
	 * Set by cancelWithMessage and cleared by start(); while it is true, onFileUploadFailure only
	 * logs.
	 */
	protected boolean canceling = false;
	
	protected String initialDirectory = "";
	
	/**
	 * Keeps a second authorization request from opening another login screen while one is open. It
	 * is cleared on each outcome that onActivityResult handles for the login request code.
	 */
	private boolean isLoginRunning = false;

	@Override
	public void transferObjectToTarget(final MediaFile aTarget) {
		// Stored before the checks so the later success and progress callbacks can name the file
		// they refer to.
		currentTransfer = aTarget;
		
		if (getSendListener() != null) {
			// Hides the "preparing" text that start() showed.
			getSendListener().onHideAdditionalInformation();
		}
		
        // If the conditions fail, the method returns without calling the client.
        if (!checkTransferConditions(aTarget)) {
            return;
        }
        
        // set up the target filename
        String finalname = aTarget.filenameWithFormat(getDestinationServiceConfiguration(), getDestinationServiceConfiguration().getFilenameType(), 
        		PhotoSyncPrefs.getInstance().getStringPreference(getDestinationServiceConfiguration(), "pref_key_file_extension", "original"));
        
        // Stays empty when the configuration has no subdirectory pattern. Otherwise the
        // placeholders in the pattern are filled from this file and the result is split into
        // folder names.
        ArrayList<String> subfolders = new ArrayList<String>();
        if (getDestinationServiceConfiguration().getSubdirectories().length() > 0) {
        	String subfolderString = PhotoSyncPrefs.getInstance().replaceSubfolderPlaceholders(getDestinationServiceConfiguration().getSubdirectories(), aTarget);
        	subfolders = PhotoSyncPrefs.getInstance().getFoldersFromPathString(subfolderString);
        }
        
        // A file addressed by a URI with a scheme is passed with a null File, leaving the client
        // only the MediaFile itself. Any other file is opened from its file path.
        if (aTarget.getUri() != null && aTarget.getUri().getScheme() != null) {
        	
        	client.uploadFileToFolder(aTarget, null, finalname, getDestinationServiceConfiguration().getTargetFolder(), subfolders, aTarget.getTaken(), this, this, getSendListener());
        } else {
        	File file = new File(aTarget.getFilePath());
    		
    		client.uploadFileToFolder(aTarget, file, finalname, getDestinationServiceConfiguration().getTargetFolder(), subfolders, aTarget.getTaken(), this, this, getSendListener());
        }
	}
	
	@Override
	public void onFileUploadSuccess(String aRemoteId, int aStatusCode, String aResponseBody) {
		// The remote id, status and body are ignored, and success is credited to currentTransfer.
		handleFileUploadSuccess(currentTransfer);
	}

	@Override
	public void onFileUploadFailure(MediaFile aTarget, int aStatusCode, String aResponseBody) {
		Logger.getLogger(TAG).error("Upload failure "+aStatusCode+", "+aResponseBody);
		// While cancelling, a failure from the aborted request is only logged, because
		// cancelWithMessage has already stopped the transfer.
		if (!canceling) {
			// set error message
			stopTransfer(aTarget, aResponseBody);
		}
	}
	
	@Override
	public void onChange(double aPercentage) {
		if (getSendListener() != null) {
			getSendListener().onUploadProgress(currentTransfer, aPercentage);
		}
	}
	
	/**
	 * The synchronized block makes the check and the setting of isLoginRunning one step, so two
	 * concurrent callbacks cannot both open the login screen. Without a send activity nothing
	 * happens and the flag stays false.
	 */
	protected void openLoginActivity(String aAuthoirationURL) {
		synchronized (this) {
			if (getSendActivity() != null && !isLoginRunning) {
				isLoginRunning = true;
				
		    	Intent oauthActivityIntent = new Intent(PhotoSyncApp.getAppContext(), OAuthLoginActivity.class);
		    	oauthActivityIntent.putExtra("authorization_url", aAuthoirationURL);
		    	oauthActivityIntent.putExtra("finish_url_prefix", "https://www.auth-login.example/signin");
		        // This request code must match the one checked in onActivityResult.
		        getSendActivity().startActivityForResult(oauthActivityIntent, 876);
			}
		}
	}
	
	/**
	 * Requests an authorization URL and hands it to openLoginActivity. If the request fails, the
	 * transfer stops with the re-authentication error, which includes the app name.
	 */
	private void login() {
		CloudDriveRESTClient.getInstance(getDestinationServiceConfiguration()).getAuthorizationUrl(new CloudDriveRESTClient.OAuthAuthorizationListener() {

			@Override
			public void onReceivedAuthorizationURL(String aAuthorizationURL) {
				openLoginActivity(aAuthorizationURL);
			}

			@Override
			public void onReceiveAuthrorizationURLFailed(int aResponseCode,
					String aMessage) {
				stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
			}
		});
	}
	
	/**
	 * Results for other request codes are ignored. Every failure path clears isLoginRunning and
	 * stops the transfer without a specific file.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 876) {
            if (resultCode == Activity.RESULT_OK) {
            	
            	String finishUrl = data != null ? data.getStringExtra("finish_url") : null;
            	if (finishUrl != null && finishUrl.length() > 0) {
            		Uri uri = Uri.parse(finishUrl);
            		// For example, a finish URL whose query is code=abc yields "abc".
            		String code = uri.getQueryParameter("code");
            		
            		CloudDriveRESTClient.getInstance(getDestinationServiceConfiguration()).getAccessToken(code, new CloudDriveRESTClient.OAuthAccessTokenListener() {
        				
        				@Override
        				public void onReceivedAccessTokenFailed(int aResponseCode, String aMessage) {
        					isLoginRunning = false;
        					stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
        				}
        				
        				@Override
        				public void onReceivedAccessToken() {
        					isLoginRunning = false;
        					
        					// After a new token, finishStart is called directly, so the target
        					// folder is not checked again.
        					finishStart();
        				}
        			});
            	} else {
            		isLoginRunning = false;
            		stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
            	}
            } else {
            	isLoginRunning = false;
            	stopTransfer(null, String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()));
            }
		}
	}
	
	@Override
	public void start() {
		// Reset so that failures in this new run are handled again.
		canceling = false;
		
		if (getSendListener() != null) {
			getSendListener().onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.preparing_sync));
		}
		
		// Without a configuration, start shows the preparing message and does nothing else.
		if (getDestinationServiceConfiguration() != null) {
			
	    	client = CloudDriveRESTClient.getInstance(getDestinationServiceConfiguration());
	    	
			PhotoSyncApp.getApp().setSending(true);
			
			// check authorization
			client.getChanges(new CloudDriveRESTClient.CloudDriveRequestListener() {
				
				@Override
				public void onCloudDriveRequestSuccess(JSONObject aResult) {
					checkTargetFolder();
				}
				
				@Override
				public void onCloudDriveRequestFailure(int aResponseCode, String aMessage) {
					// Only 401 and 403 count as authorization failures. Any other error code still
					// continues to the folder check.
					if (aResponseCode == 401 || aResponseCode == 403) {
						// try re-auth
						login();
					} else {
						checkTargetFolder();
					}
				}
			});
		}
	}
	
	private void checkTargetFolder() {
		// check target folder
		client.getFileInfo(getDestinationServiceConfiguration().getTargetFolder(), new CloudDriveRESTClient.CloudDriveRequestListener() {

			@Override
			public void onCloudDriveRequestSuccess(JSONObject aResult) {
				// optString returns "" when status is absent, so a response without a status also
				// resets the folder to "/".
				if (!aResult.optString("status").equals("AVAILABLE")) {
					getDestinationServiceConfiguration().setTargetFolder("/");
				}
				finishStart();
			}

			@Override
			public void onCloudDriveRequestFailure(int aResponseCode,
					String aMessage) {
				// Any failure, not only a missing folder, changes the configuration's target
				// folder to "/".
				getDestinationServiceConfiguration().setTargetFolder("/");
				finishStart();
			}
			
		});
	}
	
	@Override
	public void finishStart() {
		if (getSendListener() != null) {
			getSendListener().onDeviceNameChange(getDestinationServiceConfiguration().getConfigurationIdentifier());
		}
		
		// The counter is reset before transferObject starts working through the files.
		setTransferCounter(0);
		transferObject();
	}
	
	@Override
	public void cancelWithMessage(MediaFile aTarget, String aMessage) {
		// The flag is set before client.cancel() so that failure callbacks raised by the cancelled
		// request are ignored.
		canceling = true;
		if (client != null) {
			client.cancel();
		}
        // With both a file and a message, the transfer stops as a failure. Otherwise it stops
        // without a failure, which is the path cancel() takes by passing nulls.
        if (aTarget != null && aMessage != null) {
        	stopTransfer(aTarget, aMessage);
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
	
	public String getBasePath() {
		return null;
	}

	@Override
	public boolean canCreateFolders() {
		return false;
	}

}
