/*
 * Lists manually added devices from the database, sorted by name, as preferences with an icon
 * chosen from each device's system string. Tapping a device asks whether to remove it. On
 * confirmation, the device is deleted from the database and its entry is removed from the screen.
 * The confirmation goes through an alert dialog whose remove button carries result code 10. The
 * tapped device is held in deviceToRemove from the tap until onActivityResult handles the answer.
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.dao.db.DatabaseHelper;
import com.elsavo.photosync.dao.gen.ManualDevice;
import com.elsavo.photosync.dao.gen.ManualDeviceDao;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

import java.util.List;

public class ManualDevicesFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set when a device entry is tapped and read back in onActivityResult once the user confirms.
	 */
	private ManualDevice deviceToRemove = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        
        root.setTitle(getResources().getString(R.string.manage_manual_devices));
        root.setKey("pref_key_manage_manual_devices");
        
        root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
        	@Override
			public boolean onPreferenceClick(Preference preference) {
        		SettingsActivity sa = ((SettingsActivity)getActivity());
				sa.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$ServiceSupportFragment", null, null);
				return true;
			}
		});
        
        
        PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
        inlinePrefCat.setTitle(R.string.manage_manual_devices);
        root.addPreference(inlinePrefCat);
        
        List<ManualDevice> devicesList = DatabaseHelper.getInstance().getDaoSession().getManualDeviceDao().queryBuilder().orderAsc(ManualDeviceDao.Properties.Devicename).list();
		
		for (int i = 0; i < devicesList.size(); i++) {
			ManualDevice d = devicesList.get(i);

			final CustomPreference c = new CustomPreference(getActivity());
			c.setLayoutResource(R.layout.preference_custom_with_icon);
			// The key carries the database id, so onActivityResult can find this entry again from
			// deviceToRemove.
			c.setKey("manualDevice_" + Long.valueOf(d.getId()).toString());
			c.setTitle(d.getDevicename());
			
			String iconName = "";
			
			// The system string is lower-cased and matched by prefix. iphone, ipad and ipod use
			// picker_iphone, and mac and win use picker_computer. android uses picker_ipad when
			// the device type is "tablet" and picker_iphone otherwise. Any other system gets no
			// icon.
			if (d.getSystem().toLowerCase().startsWith("iphone") || d.getSystem().toLowerCase().startsWith("ipad") || d.getSystem().toLowerCase().startsWith("ipod")) {
				iconName = "picker_iphone";
			} else if (d.getSystem().toLowerCase().startsWith("mac") || d.getSystem().toLowerCase().startsWith("win")) {
				iconName = "picker_computer";
			} else if (d.getSystem().toLowerCase().startsWith("android")) {
				if (d.getDevicetype().equals("tablet")) {
					iconName = "picker_ipad";
				} else {
					iconName = "picker_iphone";
				}
			}
			
			if (iconName.length() > 0) {
				// The theme suffix is appended before the drawable lookup, so each icon name needs
				// a variant for every theme suffix.
				c.setIcon(getActivity().getResources().getIdentifier(iconName + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
			}
			
			c.setSummary(String.format("Address: %1$s, Port: %2$d", d.getAddress(), d.getPort()));
			c.setOnClickClistener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-queries the device by id, so removal is offered only for a row still in
					// the database. Any count other than exactly one does nothing.
					ManualDeviceDao ds = DatabaseHelper.getInstance().getDaoSession().getManualDeviceDao();
					long id = d.getId();
					List<ManualDevice> devL = ds.queryBuilder().where(ManualDeviceDao.Properties.Id.eq(id)).list();
					if (devL.size() == 1) {
						deviceToRemove = devL.get(0);
						warnRemoveManualDevice(String.format(getResources().getString(R.string.remove_manual_device_question), deviceToRemove.getDevicename(), deviceToRemove.getAddress(), deviceToRemove.getPort()));
					}
				}
			});
			root.addPreference(c);
		}
        
        return root;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Code 10 is the remove button's code from warnRemoveManualDevice. The database row is
    	// deleted first, then the entry is removed from the root screen using its
    	// manualDevice_<id> key.
    	if (requestCode == 0xB7F && resultCode == 10) {
	    	DatabaseHelper.getInstance().getDaoSession().delete(deviceToRemove);
	        
	    	PreferenceScreen prefScreen = (PreferenceScreen) getPreferenceManager().findPreference("pref_key_manage_manual_devices");
	    	prefScreen.removePreference(getPreferenceManager().findPreference("manualDevice_" + Long.valueOf(deviceToRemove.getId()).toString()));
    	}
    	
    	// The superclass always receives the result, whether or not it was handled here.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void warnRemoveManualDevice(String message) {

    	// Cancel carries result code 0, which onActivityResult ignores.
    	PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.remove_manual_device), message, getResources().getString(R.string.remove), 10, getResources().getString(R.string.cancel), 0x00000000, 0);
    	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			   actionBar.setTitle(getResources().getString(R.string.manage_manual_devices));
			   actionBar.setDisplayHomeAsUpEnabled(true);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // PhotoSyncPrefs is saved each time the screen leaves the foreground.
        PhotoSyncPrefs.getInstance().save();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		findPreference(key);
	}
}
