/*
 * Background task that waits for a location fix from the auto-transfer settings fragment,
 * reverse-geocodes it and stores it as an auto-transfer location in the database. onPreExecute
 * shows a progress dialog the user cannot cancel. doInBackground polls the fragment's last
 * location once a second. onPostExecute dismisses the dialog and reports the outcome to the
 * fragment. The fragment receives the outcome only through errorCode, not through the returned
 * Location.
 */
package com.elsavo.photosync.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.Location;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiverTask extends AsyncTask<Void, Void, Location> {
	private static final String TAG = "LocationReceiverTask";
	
	public final static int ERROR_NONE = 0;
	public final static int ERROR_COULD_NOT_DETERMINE_LOCATION = 1;
	public final static int LOCATION_ALREADY_EXISTS = 2;
	
	/**
	 * Written on the background thread and read in onPostExecute. It stays ERROR_NONE both on
	 * success and when the geocoder returns no address.
	 */
	private int errorCode = ERROR_NONE;
	
	private ProgressDialog progressDialog;
	private Context context;
	private Calendar startDate = null;
	private SettingsActivity.AutoTransferFragment fragment;
	
	public LocationReceiverTask(SettingsActivity.AutoTransferFragment fragment) {
		super();
		this.context = fragment.getActivity();
		this.fragment = fragment;
		// Taken in the constructor, so the 25-second wait counts from when the task is created,
		// not from execute().
		this.startDate = Calendar.getInstance();
		this.progressDialog = new ProgressDialog(context);
	}
	
	protected void onPreExecute ()
	{
		progressDialog.setTitle(context.getResources().getString(R.string.adding_current_location));
    	progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
		progressDialog.setCancelable(false);
    	progressDialog.setIndeterminate(true);
    	progressDialog.show();
	}
	
	protected Location doInBackground(Void... args) {
		fragment.getLocationChangeCounter();

		// wait up to 25 seconds for a fix with an accuracy of 25 meters or better
		while (Calendar.getInstance().getTimeInMillis() - startDate.getTimeInMillis() < 25000 &&
				(fragment.getLastLocation() == null || (fragment.getLastLocation() != null && fragment.getLastLocation().getAccuracy() > 25.0))) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		
		android.location.Location lastLocation = fragment.getLastLocation();
		
		if (lastLocation == null) {
			errorCode = ERROR_COULD_NOT_DETERMINE_LOCATION;
			return null;
		} else {
			Geocoder gCoder = new Geocoder(context);
			try {
				// maxResults is 1, and the loop body always returns, so at most one address is
				// used. An empty list ends in null with errorCode still ERROR_NONE; an
				// IOException ends in null with ERROR_COULD_NOT_DETERMINE_LOCATION.
				List<Address> addresses = gCoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
				final Iterator<Address> i = addresses.iterator();
				while (i.hasNext()) {
					final Address a = i.next();
					
					// Fallback text stored when the address has no lines: the coordinates rounded
					// to four decimals, for example "12.3456, 65.4321".
					String locationjson = String.format("%1$.4f, %2$.4f", lastLocation.getLatitude(), lastLocation.getLongitude());
					
					if (a.getMaxAddressLineIndex() >= 0) {
						try {
							JSONObject d = new JSONObject();
							d.put("address1", a.getAddressLine(0));
							String addr = "";
							switch (a.getMaxAddressLineIndex()) {
							case 0:
								break;
							
							case 1:
								addr = a.getAddressLine(1);
								break;
							
							case 2:
								addr = String.format("%1$s, %2$s", a.getAddressLine(1), a.getAddressLine(2));
								break;
							
							case 3:
								addr = String.format("%1$s, %2$s, %3$s", a.getAddressLine(1), a.getAddressLine(2), a.getAddressLine(3));
								break;
							
							default:
								addr = String.format("%1$s, %2$s, %3$s, %4$s", a.getAddressLine(1), a.getAddressLine(2), a.getAddressLine(3), a.getAddressLine(4));
								break;
							}
							d.put("address2", addr);
							locationjson = d.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					Location l = DatabaseHelper.getInstance().addLocationForAutoTransfer(lastLocation.getLatitude(), lastLocation.getLongitude(), locationjson, lastLocation.getAccuracy(), PhotoSyncApp.getApp().getCurrentAutotransferSetting());
					// A null from the database helper is read as the location already being
					// stored.
					if (l == null) errorCode = LOCATION_ALREADY_EXISTS;
					return l;
				}
			} catch (IOException e) {	
				e.printStackTrace();
				errorCode = ERROR_COULD_NOT_DETERMINE_LOCATION;
			}
		}
		return null;
	}
	
	/**
	 * Runs on the UI thread. The dialog reference is cleared after dismissing so it is dismissed
	 * only once.
	 */
	protected void onPostExecute(Location result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		fragment.updateLocations(errorCode);
    }
}
