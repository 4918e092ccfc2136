/*
 * Shows the network services found by the app-wide Bonjour listener as rows in a device list, each
 * with the service name and an icon chosen from its TXT record. The adapter keeps no copy of the
 * services: the count and every row read the listener's live list on each call. The constructor
 * starts the listener if none exists and registers this adapter as its observer. Listener updates
 * and manual additions both post a list refresh and a DeviceHUD.setViewVisibility call to the UI
 * thread.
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

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.activities.DeviceHUD;
import com.elsavo.photosync.data.ManualDevice;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.zeroconf.ServiceRecord;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class DeviceHUDListAdapter extends BaseAdapter implements Observer {

	private Context context; 
	private PhotoSyncService service;
	
	private LayoutInflater inflater;
	
	protected static final String TAG = DeviceHUDListAdapter.class.getSimpleName();
	
	/**
	 * The context must be a DeviceHUD activity, because both refresh paths cast it to DeviceHUD,
	 * and only IllegalStateException is caught there.
	 */
	public DeviceHUDListAdapter(Context context, PhotoSyncService service) { 
        this.context = context; 
        this.service = service;
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The listener is started only when none exists, so only the first adapter's service is
        // passed to it; later adapters reuse that listener and just add themselves as observers.
        if (PhotoSyncApp.INSTANCE.getBonjourListener() == null) {
        	PhotoSyncApp.INSTANCE.startBonjourListener(this.service);	
        }
        PhotoSyncApp.INSTANCE.getBonjourListener().addObserver(this);
    } 
	
    public int getCount() {
    	// With no listener the list shows zero rows rather than failing.
    	if (PhotoSyncApp.INSTANCE.getBonjourListener() != null) {
    		return PhotoSyncApp.INSTANCE.getBonjourListener().services().size();
    	}
    	
    	return 0;
    } 
 
    public Object getItem(int position) {
    	// Returns the ServiceRecord at this index of the listener's live list, so the position
    	// must be in range for that list at the moment of the call.
    	if (PhotoSyncApp.INSTANCE.getBonjourListener() != null) {
    		return PhotoSyncApp.INSTANCE.getBonjourListener().services().get(position);
    	}
    	
    	return null;
    } 
 
    public long getItemId(int position) { 
        // Every row gets id 0.
        return 0; 
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	DeviceHolder holder;
    	int resID;
    	
        if (convertView == null) {
           
        	convertView = inflater.inflate(R.layout.hud_device_scanner_row, parent, false);
        	
        	holder = new DeviceHolder();
        	holder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_icon);
        	holder.title = (TextView)convertView.findViewById(R.id.title);	
        	
        	convertView.setTag(holder);
        	
        } else {
        	holder = (DeviceHolder)convertView.getTag();
        }
        
        // Any exception while binding is printed and the recycled or new row is still returned, so
        // a failed bind leaves the row as it was last drawn.
        try{
	        ServiceRecord item = (ServiceRecord)this.getItem(position);
	
	        holder.title.setText(item.getName());
	        
	        // A missing system key becomes an empty string, so the equals checks below never hit
	        // null.
	        String system = item.getTxtRecord().getValueAsString("system");
	        if (system != null) {
	        	system = system.toLowerCase();
	        } else {
	        	system = "";
	        }
	        String devicetype = item.getTxtRecord().getValueAsString("devicetype");
	        if (devicetype != null) {
	        	devicetype = devicetype.toLowerCase();
	        }
	        
	        // Maps system names onto icon names: "iPhone Simulator" lowercases to "iphone
	        // simulator" and becomes "iphone", "android" also becomes "iphone", and "mac" or "win"
	        // become "computer".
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
	        
	        // The devicetype key overrides the system mapping when present: system "win" with
	        // devicetype "tablet" ends as "ipad", not "computer".
	        if (devicetype != null) {
        		if (devicetype.equals("phone")) {
        			system = "iphone";
        		}
        		if (devicetype.equals("tablet")) {
        			system = "ipad";
        		}
	        }
	        // The drawable name is "picker_" plus the system plus the theme suffix, for example
	        // "picker_computer" plus the suffix; getIdentifier returns 0 when no drawable has that
	        // name, as for an empty system or one not mapped above.
	        resID = context.getResources().getIdentifier("picker_" + system + PhotoSyncApp.INSTANCE.getThemeSuffix(), "drawable", PhotoSyncApp.INSTANCE.getAppContext().getPackageName());
			// A zero id falls back to the iphone picker icon for the same theme.
			if (resID == 0) {
				resID = context.getResources().getIdentifier("picker_iphone" + PhotoSyncApp.INSTANCE.getThemeSuffix(), "drawable", PhotoSyncApp.INSTANCE.getAppContext().getPackageName());
			}
			holder.deviceIcon.setImageResource(resID);
        
			// The row's selector background is chosen again on each bind, so recycled rows follow
			// the current theme.
			if (PhotoSyncApp.INSTANCE.getThemeValue() == PhotoSyncApp.THEME_DARK) {
				convertView.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_dark);
	        } else {
				convertView.setBackgroundResource(R.drawable.hud_device_scanner_row_selector_light);
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return convertView;
    }

    /**
     * Holds the row's views in the row tag so a recycled row skips findViewById.
     */
    static class DeviceHolder {
    	ImageView deviceIcon;
    	TextView title;
    }
    
    /**
     * Adds the device to the listener's list, then refreshes on the UI thread; the lock only
     * covers adding and queuing, since the Runnable runs later on the UI thread.
     */
    public void addManualDevice(final ManualDevice device) {
        synchronized (this) {
            PhotoSyncApp.INSTANCE.getBonjourListener().addManualDevice(device);
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged();
                        ((DeviceHUD) context).setViewVisibility();
                    } catch (IllegalStateException e) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + "Tried to modify listview on non-UI thread.");
                    }
                }
            });
        }
    }
    
	@Override
	public void update(Observable observable, Object data) {
		// Called when the listener notifies its observers, possibly off the UI thread, which is
		// why the refresh is posted with runOnUiThread.
		synchronized(this){
			if (PhotoSyncApp.INSTANCE.getBonjourListener() != null) {
				((Activity)context).runOnUiThread(new Runnable() {
	                public void run() {
	                	try {
	                		notifyDataSetChanged();
	                		((DeviceHUD)context).setViewVisibility();
	                	} catch (IllegalStateException e) {
	                		Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + "Tried to modify listview on non-UI thread.");
	                	}
	                }
				});
			}
		}

	}
    
}
