/*
 * Lists the services found by the app-wide Canvio listener, one row per service with its name and
 * a device icon. The adapter keeps no list of its own: the count and the items are read from the
 * listener's services list on every call, and the count is 0 while no listener exists. On
 * construction it either starts the listener with itself as observer or registers with the
 * existing one. Each notification then posts notifyDataSetChanged and a visibility refresh onto
 * the UI thread. The context must be an activity, and update casts it to CanvioDeviceHUD.
 */
package com.elsavo.photosync.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.CanvioDeviceHUD;
import com.elsavo.photosync.data.ManualDevice;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.zeroconf.ServiceRecord;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class CanvioListAdapter extends BaseAdapter implements Observer {

	protected static final String TAG = "CanvioListAdapter";

	
	private LayoutInflater inflater;
	private Context context;
	private PhotoSyncService service;
	
	public CanvioListAdapter(Context context, PhotoSyncService service) {
		this.context = context;
		this.service = service;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		inflater = (LayoutInflater)context.getSystemService("layout_inflater");

		// The listener lives on the app object, so the first adapter starts it and later adapters
		// only add themselves as observers.
		if (PhotoSyncApp.INSTANCE.getCanvioListener() == null) {
			PhotoSyncApp.INSTANCE.startCanvioListener(this.service, this);
		} else {
			PhotoSyncApp.INSTANCE.getCanvioListener().addObserver(this);
		}
	}
	
	public int getCount() {
		if (PhotoSyncApp.INSTANCE.getCanvioListener() != null) {
			return PhotoSyncApp.INSTANCE.getCanvioListener().services().size();
		}
		return 0;
	}

	public Object getItem(int index) {
		if (PhotoSyncApp.INSTANCE.getCanvioListener() != null) {
			return PhotoSyncApp.INSTANCE.getCanvioListener().services().get(index);
		}
		return null;
	}

	/**
	 * Every row reports id 0, and the adapter does not claim stable ids.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceHolder deviceHolder;
		// A new row is inflated once and keeps its icon and title views in a DeviceHolder tag, so
		// a recycled row skips findViewById.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.hud_device_scanner_row, parent, false);

			deviceHolder = new DeviceHolder();
			deviceHolder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_icon);
			deviceHolder.title = (TextView)convertView.findViewById(R.id.title);

			convertView.setTag(deviceHolder);

		} else {
			deviceHolder = (DeviceHolder)convertView.getTag();
		}
		
		try {
			ServiceRecord record = (ServiceRecord)getItem(position);

			deviceHolder.title.setText(record.getName());
			// The TXT record's "system" and "devicetype" values pick the icon and are compared in
			// lower case. A missing system becomes the empty string so the equals checks below can
			// run.
			String system = record.getTxtRecord().getValueAsString("system");
			if (system != null) {
				system = system.toLowerCase();
			} else {
				system = "";
			}
			String deviceType = record.getTxtRecord().getValueAsString("devicetype");
			if (deviceType != null) {
				deviceType = deviceType.toLowerCase();
			}
			
			// Simulators map to their device, Android shares the phone icon, and Mac and Windows
			// share the computer icon; for example "Win" becomes "win" and then "computer".
			if (system.equals("iphone simulator")) {
				system = "iphone";
			}
			if (system.equals("ipad simulator")) {
				system = "ipad";
			}
			if (system.equals("android")) {
				system = "iphone";
			}
			if (system.equals("mac")) {
				system = "computer";
			}
			if (system.equals("win")) {
				system = "computer";
			}
			
			// A devicetype of phone or tablet overrides whatever the system value produced.
			if (deviceType != null) {
				if (deviceType.equals("phone")) {
					system = "iphone";
				}
				if (deviceType.equals("tablet")) {
					system = "ipad";
				}
			}
			
			// The drawable is looked up by the name "picker_" + system + theme suffix in the app
			// package. getIdentifier returns 0 when no drawable has that name, for example for an
			// unknown system, and the phone icon is then used instead.
			int drawableID = context.getResources().getIdentifier("picker_"+system+PhotoSyncApp.INSTANCE.getThemeSuffix(), "drawable", PhotoSyncApp.INSTANCE.getAppContext().getPackageName()); 
			if (drawableID == 0) {
				drawableID = context.getResources().getIdentifier("picker_iphone"+PhotoSyncApp.INSTANCE.getThemeSuffix(), "drawable", PhotoSyncApp.INSTANCE.getAppContext().getPackageName());  
			}
			deviceHolder.deviceIcon.setImageResource(drawableID);
			// theme value 0 is the dark theme
			if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
				convertView.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_dark);	
			} else {
				convertView.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_light);
			}
		} catch (Exception e) {
			// A failure while filling the row is printed, and the row is still returned, possibly
			// showing content from its earlier position.
			e.printStackTrace();
		}
		return convertView;
	}

	public void addManualDevice(ManualDevice device) {
		// This calls through without a null check and relies on the listener that the constructor
		// started or joined.
		PhotoSyncApp.INSTANCE.getCanvioListener().addManualDevice(device);
	}

	static class DeviceHolder
	{
		ImageView deviceIcon;
		TextView title;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications can arrive on any thread, so the list refresh itself is posted to the UI
		// thread.
		synchronized (this) {
			
			if (PhotoSyncApp.INSTANCE.getCanvioListener() != null) {
				((Activity)context).runOnUiThread(new Runnable() {
				    @Override 
				    public void run() {
				    	try {
					    	CanvioListAdapter.this.notifyDataSetChanged();
					    	
							((CanvioDeviceHUD)context).setViewVisibility();
				    	} catch (IllegalStateException e) {
				    		Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo()+"Tried to modify listview on non-UI thread.");
				    	}
				    }
				});		 
			}
		}
	}
	
}
