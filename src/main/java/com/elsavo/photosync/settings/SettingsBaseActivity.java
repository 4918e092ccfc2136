/*
 * Base activity for settings screens: it themes itself, installs the toolbar as its action bar,
 * and routes in-app purchase trial dialogs and their results. openInfoForInAppPurchase opens a
 * dialog through PhotoSyncPrefs.getInstance() and stores either the product id or the listener.
 * onActivityResult later reads that stored state to act on the returned result code.
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.InAppPurchasesActivity;
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener;

public class SettingsBaseActivity extends AppCompatActivity {

	protected String lastSKU = "";
	protected TrialActivationListener trialActivationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views inflated afterwards use it.
		setTheme( PhotoSyncApp.getApp().getThemeStyle(2) );
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}
	
	public void openInfoForInAppPurchase(String sku, TrialActivationListener listener) {
		// A positive stored trial time is taken as an ended trial; only that branch records the
		// product id, which result 1690 later uses to build the store link.
		boolean productExpired = PhotoSyncPrefs.getInstance().getTrialTime(sku) > 0;
		if (productExpired) {
			lastSKU = sku;
			PhotoSyncPrefs.getInstance().openTrialExpiredDialog(this, sku);
		} else {
			trialActivationListener = listener;
			PhotoSyncPrefs.getInstance().showTrialMessage( sku, this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 2943 is handled: results 1685 to 1687 each start a trial for a fixed
		// product id and report to the stored listener, 1690 opens the store page, 1689 opens the
		// purchases screen, and any other code does nothing.
		if (requestCode == 2943) {
			// Trial activation?
			if (resultCode == 1685) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.autotransfer", trialActivationListener);
			} else if (resultCode == 1686) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.photoservices", trialActivationListener);
			} else if (resultCode == 1687) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.nas", trialActivationListener);
			} else if (resultCode == 1690) {
				Intent storeIntent = new Intent(Intent.ACTION_VIEW, PhotoSyncPrefs.getInstance().getStoreURL(lastSKU));
				startActivity( storeIntent );
			} else if (resultCode == 1689) {
				startActivity(new Intent(PhotoSyncApp.getAppContext(), InAppPurchasesActivity.class));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
