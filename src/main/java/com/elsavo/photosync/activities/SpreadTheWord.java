/*
 * Opens a share chooser for a recommendation text and finishes right away, so the activity acts as
 * a launch point rather than a screen. For each of four type words it looks for a text/plain
 * ACTION_SEND handler whose package or activity name contains that word. For each match it builds
 * a share intent pinned to that package, with subject and text built from string resources and the
 * app name. The first match becomes the chooser's base intent and the others are added as initial
 * intents; with no match at all, an error dialog is shown instead.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;
import java.util.List;

public class SpreadTheWord extends PhotoSyncActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spreadTheWord();
	}
	
	public void spreadTheWord() {
		Intent facebookShareIntent;
		Intent twitterShareIntent;
		Intent emailShareIntent;
		Intent emailshareIntent;
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		facebookShareIntent = getShareIntent("facebook",PhotoSyncPrefs.appName(),String.format(getResources().getString(R.string.recommendation_facebook),PhotoSyncPrefs.appName()));
        if (facebookShareIntent != null) {
			targetedShareIntents.add(facebookShareIntent);
		}
		twitterShareIntent = getShareIntent("twitter",PhotoSyncPrefs.appName(),String.format(getResources().getString(R.string.recommendation_twitter),PhotoSyncPrefs.appName()));
        if (twitterShareIntent != null) {
			targetedShareIntents.add(twitterShareIntent);
		}
		emailShareIntent = getShareIntent("mail",String.format(getResources().getString(R.string.recommendation_email_title),PhotoSyncPrefs.appName()),String.format(getResources().getString(R.string.recommendation_email),PhotoSyncPrefs.appName()));
        if (emailShareIntent != null) {
			targetedShareIntents.add(emailShareIntent);
		}
		emailshareIntent = getShareIntent("gmail",String.format(getResources().getString(R.string.recommendation_email_title),PhotoSyncPrefs.appName()),String.format(getResources().getString(R.string.recommendation_email),PhotoSyncPrefs.appName()));
        if (emailshareIntent != null) {
			targetedShareIntents.add(emailshareIntent);
		}

		if (targetedShareIntents.size() == 0) {
			PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.nothing_to_spread), getResources().getString(R.string.ok), 0, null, 0, 2);
		} else {
			Intent chooserIntent;
			if (targetedShareIntents.size() > 1) {
				// remove(0) takes the first match as the chooser's base intent, so
				// EXTRA_INITIAL_INTENTS holds only the rest; for example, three matches give one
				// base intent and two extra entries.
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), String.format(getResources().getString(R.string.spread_the_word),PhotoSyncPrefs.appName()));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			} else {
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), String.format(getResources().getString(R.string.spread_the_word),PhotoSyncPrefs.appName()));
			}
			startActivity(chooserIntent);
		}

		// finish is called on both paths right after the chooser or the dialog is started.
		finish();
	}

	/**
	 * Returns a share intent pinned to the first resolved handler whose lowercased package or
	 * activity name contains type; type is compared as given, so it has to be lowercase to match.
	 * Returns null when no handler resolves or none matches.
	 */
	private Intent getShareIntent(String type, String subject, String text) {
	    boolean found = false;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");

	    // gets the list of activities that can handle the share intent
	    PackageManager pm = getPackageManager();
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
	    System.out.println("resinfo: " + resInfo);
	    if (!resInfo.isEmpty()){
	        for (ResolveInfo info : resInfo) {
	            if (info.activityInfo.packageName.toLowerCase().contains(type) || 
	                info.activityInfo.name.toLowerCase().contains(type) ) {
	                share.putExtra(Intent.EXTRA_SUBJECT,  subject);
	                share.putExtra(Intent.EXTRA_TEXT,     text);
	                share.setPackage(info.activityInfo.packageName);
	                found = true;
	                break;
	            }
	        }
	        if (!found)
	            return null;

	        return share;
	    }
	    return null;
	}
	
}
