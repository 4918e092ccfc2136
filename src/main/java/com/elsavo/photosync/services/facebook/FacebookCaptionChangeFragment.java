/*
 * Caption editing screen for a Facebook destination. It binds a FacebookRESTClient for the current
 * configuration and checks that the target album id still exists. On OK it stores the captions
 * app-wide and, when a target folder is set, broadcasts an intent to restart sending, then closes
 * the activity.
 */
package com.elsavo.photosync.services.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Collections;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.fragments.CaptionChangeFragment;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class FacebookCaptionChangeFragment extends CaptionChangeFragment {
	
	private FacebookRESTClient client;

	@Override
	protected void initClientConnection() {
		// Without a configuration the client stays null, and checkTargetAlbum then neither checks
		// anything nor calls its listener.
		if (getConfig() != null) {
			client = FacebookRESTClient.getInstance(getConfig());
		}
		
		setStartedForResult(true);
	}

	@Override
	protected void onOKButtonClick(View aView) {
		PhotoSyncApp.getApp().setCaptions(getCaptions());
		// With an empty target folder the captions are still saved, but no broadcast is sent.
		if (PhotoSyncApp.getApp().getActiveServiceConfiguration().getTargetFolder().length() > 0) {
        	// restart sending
	        Intent intent = new Intent("com.elsavo.photosync.webservice-send");
	    	PhotoSyncApp.getAppContext().sendBroadcast(intent);
	    }
	    
	    getActivity().finish();
	}

	@Override
	public void checkTargetAlbum(final CheckTargetAlbumListener listener) {
		if (client != null) {
			client.checkId(getConfig().getTargetFolder(), new FacebookRESTClient.CheckIdListener() {
				
				@Override
				public void onCheckIdSuccess() {
					if (listener != null) {
						listener.onCheckTargetAlbumSuccess();
					}
				}
				
				@Override
				public void onCheckIdFailure(int aError, String aErrorMessage) {
					if (listener != null) {
						listener.onCheckTArgetAlbumFailure();
					}
				}
			});
		}
	}
	
	@Override
	public String getTargetAlbumName() {
		PhotoSyncPrefs prefs = PhotoSyncPrefs.getInstance();
        // Reads the album name saved under the active configuration rather than the one returned
        // by getConfig().
        return prefs.getStringPreference(PhotoSyncApp.getApp().getActiveServiceConfiguration(), "pref-targetfoldername");
	}
	
	@Override
	public void onActivityCreated(Bundle aSavedInstanceState) {
		super.onActivityCreated(aSavedInstanceState);
		// Replaces every existing caption with "" and keeps the list size, so each file starts
		// with a blank caption.
		Collections.fill(getCaptions(), "");
	}

}
