/*
 * Shows a full-screen dialog listing the Canvio devices reported by the app-wide Canvio listener,
 * or an HTML "not found" description when the listener has no services. Tapping a device stores it
 * as a configuration of the service named by the intent's id. An existing configuration is updated
 * if its saved identifier equals the device's full name; otherwise a new one is added and saved.
 * Then either a send provider is installed and the flow moves to folder selection or the send HUD,
 * or, when receiving, the configuration is made active and a broadcast is sent. The listener is
 * stopped on Cancel, before leaving for folder selection or sending, and in every call to
 * finish().
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.CanvioListAdapter;
import com.elsavo.photosync.data.ManualDevice;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.data.ServiceConfiguration;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.services.canvio.CanvioDeviceSettingsFragment;
import com.elsavo.photosync.services.canvio.CanvioRESTClient;
import com.elsavo.photosync.services.canvio.CanvioSendProvider;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.zeroconf.ServiceRecord;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Device HUD that lists the Canvio devices available on the network.
 */
public class CanvioDeviceHUD extends AppCompatActivity 
{
	/** Log tag */
	public static final String TAG = CanvioDeviceHUD.class.getSimpleName();
	
	/** List view that lists the canvio devices */
	private ListView devices;
	
	/** The table view layout */
	private RelativeLayout tableView;
	
	/** The linear layout that contains the cancel button */
	private LinearLayout buttonPanel;
	
	/** The button to dismiss the HUD */
	private Button cancelButton;
	
	/** The service for which we are showing the devices */
	private PhotoSyncService service;
	
	/** The adapter to populate the list */
	private CanvioListAdapter adapter;
	
	/** The view switcher between list view and error view(s) */
	private ViewSwitcher viewSwitcher;
	
	/** The web view for the description text */
	private WebView description;
	
	/** The linear layout that contains the title */
	private LinearLayout hudTitleRow;

    /** The text view that holds the title */
    private TextView hudTitle;
    
    /**
     * Read from the "receive" extra; when true, a device tap only activates the configuration and
     * broadcasts instead of starting a send.
     */
    boolean isReceiving = false;

    /**
     * Mirrors which ViewSwitcher child is shown: 0 for the device list, 1 for the error
     * description. setViewVisibility checks it so showNext and showPrevious run only when the
     * shown view really has to change.
     */
    int activeView = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The theme is set before super.onCreate and the layout is inflated, so the views pick it
        // up; requestWindowFeature must also come before setContentView.
        this.setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A touch outside the dialog does not close it, so the user leaves only through Cancel or
		// a device tap.
		setFinishOnTouchOutside(false);
        setContentView(R.layout.hud_canvio_scanner); 
        
        hudTitleRow = (LinearLayout)findViewById(R.id.device_hud_title_row);
        hudTitle = (TextView)findViewById(R.id.device_hud_title);
        devices = (ListView)findViewById(R.id.devicelist);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        tableView = (RelativeLayout)findViewById(R.id.tableview);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcher);
        description = (WebView)findViewById(R.id.error_description);
        buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);
        
        Intent intent = getIntent();
		// The id defaults to 0 when the extra is absent; the service found with it is dereferenced
		// right away for logging and the adapter, so callers must pass a valid id.
		Long serviceId = intent.getLongExtra("service",0);
		isReceiving = intent.getBooleanExtra("receive", false);

        service = AppPreferences.INSTANCE.serviceWithId(serviceId);
        Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + "service = " + service.getTitle());
        adapter = new CanvioListAdapter(this, service);
        // The list-or-error choice is made once from the listener's current service count before
        // the adapter is attached.
        setViewVisibility();
        devices.setAdapter(adapter);
        devices.setTextFilterEnabled(true);
        
        if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
        	devices.setDivider(getResources().getDrawable(R.drawable.hud_device_scanner_list_separator_dark));
        else
        	devices.setDivider(getResources().getDrawable(R.drawable.hud_device_scanner_list_separator_light));
        
        
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // Adapter items at each position are ServiceRecords, and the tapped one is passed
                // on unchanged.
                ServiceRecord item = (ServiceRecord) adapter.getItem(position);
                handleItemClick(item);
            }
        });
        
        if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
        	hudTitleRow.setBackgroundResource(R.drawable.hud_title_dark);
        else
        	hudTitleRow.setBackgroundResource(R.drawable.hud_title_light);
               
        description.setBackgroundColor(Color.TRANSPARENT);

        // The transparent background is set again after each page load, so the theme's HUD
        // background shows behind the HTML text.
        description.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view,
                    String url) {
                    description.setBackgroundColor(Color.TRANSPARENT);
                    super.onPageFinished(view, url);
            }        
        });
        
        // The "$css" placeholder in the template gets the theme CSS and "$device" gets the
        // translated, lower-cased device type before the HTML is loaded.
        String html = PhotoSyncApp.getApp().getTemplateWithName("canvio_not_found");
		html = StringUtils.replace(html, "$css", PhotoSyncApp.getApp().getThemeCSS());
		html = StringUtils.replace(html, "$device", PhotoSyncPrefs.getInstance().translateString(PhotoSyncApp.getApp().getDeviceType().toLowerCase()));
        description.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        description.computeScroll();
        
        if(PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK)
        	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);
        else
        	buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);
        
        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{					
				// Cancel stops the listener and closes the HUD; finish() below stops it as well.
				PhotoSyncApp.getApp().stopCanvioListener();
				finish();
			}
			
		});
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * Called every time an item in the list is clicked
	 * 
	 * @param item The device clicked
	 */
    protected void handleItemClick(ServiceRecord item)
	{
    	// Both branches below do the same work and differ only in the server value. With resolved
    	// addresses, the server is the host part of the first address; without them, it is the
    	// record's host name. Every configuration whose identifier matches is updated, and if
    	// several match, newConfig ends up as the last of them.
    	boolean addedEntry = false;
    	ServiceConfiguration newConfig = null;
    	
    	ArrayList<ServiceConfiguration> configsForService = new ArrayList<>(AppPreferences.INSTANCE.configurationsForService(service));
    	
    	ArrayList<String> adresses = item.getPortAndIPAddress();
    	if(adresses.size() >= 1)
    	{
	    	String address = adresses.get(0).substring(7);
	    	String[] split = address.split(":");
	    	for(ServiceConfiguration config : configsForService)
	    	{
	    		// if the stored device identifier matches
	    		if(PhotoSyncPrefs.getInstance().getStringPreference(config, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "").equals(item.getFullName()))
	    		{
	    			// update all connection parameters
	    			config.setServer(split[0]);
	    			// Devices recognised by name as port-81 models get port 81; all others get 80.
	    			config.setPort(CanvioRESTClient.isPort81Device(item.getName())?81:80);
	    			config.setUsessl(false);
	    			config.setUsername("");
	    			config.setPassword("");
	    			// Only port-80 devices get the "/data" directory; port-81 configurations keep
	    			// the directory they already have.
	    			if(config.getPort() == 80)
	    				config.setDirectory("/data");
	    			config.save();
	    			newConfig = config;
	    			addedEntry = true;
	    		}
	    	}
	    	if(!addedEntry)
	    	{
	    		// Built from fixed defaults, with the canvio string resource as title; the
	    		// argument after the title is one more than the number of configurations the
	    		// service has now.
	    		newConfig = new ServiceConfiguration(0,
						-1,
						true,
						true,
						2048,
						false,
						true,
						false,
						true,
						"%DP/%FP",
						"",
						false,
						false,
						false,
						"%1$s.%2$s",
						0,
						0,
						"",
						80,
						"",
						"",
						"",
						false,
						"name_asc",
						"/",
						"",
						"",
						"",
						"",
						PhotoSyncApp.getAppContext().getResources().getString(R.string.canvio),
						service.configurations.size()+1,
						"",
						0,
						"",
						"",
						"",
						"",
						false
						);
	    		newConfig.setConfigured(true);
    			newConfig.setServer(split[0]);
    			newConfig.setPort(CanvioRESTClient.isPort81Device(item.getName())?81:80);
    			newConfig.setUsessl(false);
    			newConfig.setUsername("");
    			newConfig.setPassword("");
    			if(newConfig.getPort() == 80)
    				newConfig.setDirectory("/data");
    			// Storing the device's full name under the identifier key lets a later tap on the
    			// same device find and update this configuration instead of adding another.
    			PhotoSyncPrefs.getInstance().setPreference(newConfig, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, item.getFullName());
	    		// A new configuration is persisted by saving the service that now holds it, while
	    		// updated ones are saved by config.save().
	    		service.configurations.add(newConfig);
	    		service.save();
	    	}
    	}
    	else
    	{
			// No resolved address, so the record's host name becomes the server; the matching and
			// port rules are the same as above.
			for(ServiceConfiguration config : configsForService)
	    	{
	    		// if the stored device identifier matches
	    		if(PhotoSyncPrefs.getInstance().getStringPreference(config, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, "").equals(item.getFullName()))
	    		{
	    			// update all connection parameters
	    			config.setServer(item.getHostName());
	    			config.setPort(CanvioRESTClient.isPort81Device(item.getName())?81:80);
	    			config.setUsessl(false);
	    			config.setUsername("");
	    			config.setPassword("");
	    			if(config.getPort() == 80)
	    				config.setDirectory("/data");
	    			config.save();
	    			newConfig = config;
	    			addedEntry = true;
	    		}
	    	}
	    	if(!addedEntry)
	    	{
	    		newConfig = new ServiceConfiguration(0,
						-1,
						true,
						true,
						2048,
						false,
						true,
						false,
						true,
						"%DP/%FP",
						"",
						false,
						false,
						false,
						"%1$s.%2$s",
						0,
						0,
						"",
						80,
						"",
						"",
						"",
						false,
						"name_asc",
						"/",
						"",
						"",
						"",
						"",
						PhotoSyncApp.getAppContext().getResources().getString(R.string.canvio),
						service.configurations.size()+1,
						"",
						0,
						"",
						"",
						"",
						"",
						false
						);
	    		newConfig.setConfigured(true);
	    		PhotoSyncPrefs.getInstance().setPreference(newConfig, CanvioDeviceSettingsFragment.PREF_KEY_CANVIO_IDENTIFIER, item.getFullName());
	    		newConfig.setConfigured(true);
	    		newConfig.setServer(item.getHostName());
    			newConfig.setPort(CanvioRESTClient.isPort81Device(item.getName())?81:80);
    			newConfig.setUsessl(false);
    			newConfig.setUsername("");
    			newConfig.setPassword("");
    			if(newConfig.getPort() == 80)
    				newConfig.setDirectory("/data");
	    		service.configurations.add(newConfig);
	    		service.save();
	    	}
    	}
    	
		// newConfig is never null here, because each branch above either updates a matching
		// configuration or creates one.
		if(!isReceiving)
		{
			// create send provider
			CanvioSendProvider s = new CanvioSendProvider();
			
			// set up send provider for use later on
			s.setDestinationServiceConfiguration(newConfig);
			PhotoSyncApp.getApp().setSendProvider(s);
			
			PhotoSyncApp.getApp().setActiveServiceConfiguration(newConfig);
				
			// The folder browser comes first if the configuration asks for a folder choice, or if
			// its target folder is empty or just "/"; otherwise sending starts at once.
			if(newConfig.getSelectFolder() || newConfig.getTargetFolder().length() == 0 || newConfig.getTargetFolder().equals("/"))
			{
				startFolderSelection();
			}
			else
			{
				startSendHUD();
			}
		}
		else
		{
			// Receiving: the configuration is made active before the HUD closes and the
			// remote-browser broadcast is sent, so receivers of that action see it.
			PhotoSyncApp.getApp().setActiveServiceConfiguration(newConfig);
			finish();
			
			Intent broadcastIntent = new Intent("com.elsavo.photosync.remotebrowser-broadcast");
			PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent);
		}
	}
    
    /**
	 * Sets the visibility of the views (list or error views)
	 */
	public void setViewVisibility()
	{
		// Example: with activeView 0 and zero services, showNext switches to the error view and
		// activeView becomes 1; once two services exist, showPrevious returns to the list.
		// Repeated calls with an unchanged count do nothing. If the listener or its service list
		// is null, the exception is logged and the views stay as they are.
		synchronized (this)
		{
			try
			{
				int services = PhotoSyncApp.getApp().getCanvioListener().services().size();
				if(services == 0)
				{
					if(activeView == 0)
					{
						viewSwitcher.showNext();
						activeView = 1;
					}
				}
				else
				{
					if(activeView == 1)
					{
						viewSwitcher.showPrevious();
						activeView = 0;
					}
				}
			}
			catch(NullPointerException e)
			{
				Logger.getLogger(TAG).error(PhotoSyncApp.getApp().getLogInfo() + "NULL pointer exception. Cannot set view visibility for device HUD");
			}
		}
	}
	
	/**
	 * Shows the remote folder browser
	 */
	private void startFolderSelection()
	{
		// The result arrives in onActivityResult under request code 4501. The "gallery" extra is
		// added only when the active service is not folder-based.
		PhotoSyncApp.getApp().stopCanvioListener();
		Intent intent = new Intent(this, FolderBrowserActivity.class);
		intent.putExtra("fragment",PhotoSyncApp.getApp().getActiveService().getRemoteFolderBrowserFragment());
		if(!PhotoSyncApp.getApp().getActiveService().isFolderBased())
		{
			intent.putExtra("gallery","1");
		}
		intent.putExtra("isTransfer", true);
		startActivityForResult(intent, 4501);
	}
	
	/**
	 * Shows the sending HUD
	 */
	private void startSendHUD()
	{
		// In debug mode 1 the lower-cased service title is passed on; this HUD closes once SendHUD
		// is started.
		PhotoSyncApp.getApp().stopCanvioListener();
		Intent intent = new Intent(this, SendHUD.class);
		if(PhotoSyncPrefs.getInstance().getDebugMode() == 1)
			intent.putExtra("service", service.getTitle().toLowerCase());
		this.startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Folder browser result: RESULT_OK with a non-empty target folder starts sending,
		// RESULT_OK with an empty folder leaves the HUD open, and any other result closes it.
		if(requestCode == 4501)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				if(PhotoSyncApp.getApp().getActiveServiceConfiguration().getTargetFolder().length() > 0)
				{
					startSendHUD();
				}	
			}
			else
			{
				finish();
			}
		}
		
		// Manual device result: a missing device type becomes "". The port text goes through
		// Integer.parseInt, so a non-numeric value throws NumberFormatException. The device is
		// saved first, then added to the list.
		if (requestCode == 3001) 
		{
    	    if (resultCode == RESULT_OK) 
    	    {
    	    	String ip = data.getStringExtra("ipaddress");
    	    	String port = data.getStringExtra("port");
    	    	String service = data.getStringExtra("service");
    	    	String devicename = data.getStringExtra("devicename");
    			String devicetype = data.getStringExtra("devicetype");
    			if (devicetype == null) {
    				devicetype = "";
    			}
    	    	ManualDevice deviceDB = new ManualDevice(0,
        			devicename,
        			service,
        			devicetype,
        			ip,
        			Integer.parseInt(port)
        			);
    	    	deviceDB.save();
    	    	adapter.addManualDevice(deviceDB);
    	    }
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void finish()
	{
		// finish() is reached from Cancel, from the send and receive paths, and from a cancelled
		// folder selection, so the listener is stopped on each of these exits.
		PhotoSyncApp.getApp().stopCanvioListener();
		super.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);		
	}
}
