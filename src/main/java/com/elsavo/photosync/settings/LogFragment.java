/*
 * Builds the log settings screen and its nested log viewer as preference hierarchies created in
 * code. The outer fragment offers a log-level list, a send action that hands the log file to a
 * mail app through ACTION_SEND, a link to the viewer, and a clear action. The clear action asks
 * for confirmation in an alert dialog, and the answer comes back in onActivityResult.
 * LogOutputFragment reads the log file through ReverseLineInputStream, turns each line into a
 * preference, and loads 100 more lines each time its "more" entry is tapped. When the log-level
 * key changes, the outer fragment reapplies the level and reconfigures logging.
 */
package com.elsavo.photosync.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.ReverseLineInputStream;
import com.elsavo.photosync.dao.gen.ManualDevice;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.views.CustomPreference;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ManualDevice deviceToRemove = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * Log viewer pushed from the outer screen. Its whole screen is built in onCreate from the
     * first 100 log lines, and later lines are appended in place by the "more" entry.
     */
    public static class LogOutputFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
    	
    	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            setPreferenceScreen(createPreferenceHierarchy());
        }
    	
    	@Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.registerOnSharedPreferenceChangeListener(this);
            
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		   	actionBar.setTitle(getResources().getString(R.string.activity_logs));
		   	actionBar.setDisplayHomeAsUpEnabled(true);
        }

    	
        // Adds the log lines start..max (newest first) and a "more" entry once max is reached
        private void addLogLines(int start, int max, final PreferenceScreen preferenceScreen) {
        	// Counts every line read, starting at 1, including lines before start that are only
        	// skipped. A call with start 101 therefore reopens the file and reads past the first
        	// 100 lines again before adding anything.
        	int linecounter = 1;
            try {
            	BufferedReader reader = new BufferedReader(new InputStreamReader(new ReverseLineInputStream(PhotoSyncApp.getApp().getLogFile())));
            	String line;
            	
            	while ((line = reader.readLine()) != null && linecounter <= max) {
            		
            		if (linecounter >= start && linecounter <= max) {
            			CustomPreference c = new CustomPreference(getActivity());
        				// Keys follow the line number, so entries from successive loads never
        				// share a key.
        				c.setKey("log_line_" + Integer.toString(linecounter));
        				
        				// Expects a date yyyy-MM-dd, whitespace, a time HH:mm:ss,SSS, then " -
        				// [a::b::c] - " and the message. Groups 2-4 hold the date, 6-8 the time,
        				// 11-13 the three parts inside the brackets and 14 the message. Because
        				// matches() must consume the whole line and DOTALL is set, the lazy group
        				// 14 still takes everything to the end.
        				Matcher m = Pattern.compile("((\\d{4})-(\\d{2})-(\\d{2}))\\s+((\\d{2}):(\\d{2}):(\\d{2}),(\\d{3}))\\s+-\\s+\\[((.*?)::(.*?)::(.*?))\\]\\s+-\\s+(.*?)",
        									   Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(line);
        				
        				if (m.matches()) {
        					Calendar d = Calendar.getInstance();
        					// Calendar months count from 0, so a month field of 03 becomes 2.
        					d.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))-1, Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)), Integer.parseInt(m.group(8)));
        					String module = m.group(11);
        					String level = m.group(12);
        					m.group(13);
        					String msg = m.group(14);
        					
        					// The title uses the device's locale date and time formats followed by
        					// the first bracketed part; the summary is "level: message". A line
        					// that does not match shows only its raw text as the title.
        					c.setTitle(DateFormat.getDateFormat(PhotoSyncApp.getAppContext()).format(d.getTime()) + " " + DateFormat.getTimeFormat(PhotoSyncApp.getAppContext()).format(d.getTime()) + " - " + module);
        					c.setSummary(level + ": " + msg);
        				} else {
        					c.setTitle(line);
        				}
        				
        				
        				preferenceScreen.addPreference(c);
            		}
            		
            		// The counter goes up for every line read. As soon as line number max has been
            		// handled, the "more" entry is added and the loop condition ends the read.
            		// Tapping it removes the entry and loads the next 100, for example 1-100
            		// first, then 101-200, then 201-300.
            		if (++linecounter > max) {
	        			final CustomPreference c = new CustomPreference(getActivity());
	        			c.setKey("log_line_more");
	    				c.setTitle(R.string.more);
	    				c.setOnClickClistener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								preferenceScreen.removePreference(c);
								addLogLines(max+1, max+100, preferenceScreen);
							}
	    				});
	    				preferenceScreen.addPreference(c);
	    			}
            	}
            	reader.close();
            	
        	} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        
        @Override
        public void onResume() {
            super.onResume();
        }
        
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        
        
        
        /**
         * Called from onCreate, so the log file is read while the fragment is being created and
         * before its activity is reported as created.
         */
        private PreferenceScreen createPreferenceHierarchy() {
            // Root
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
            
            addLogLines(1, 100, root);
            
            return root;
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
		}

    }
    
    /**
     * The root preference's click pushes another fragment by its class-name string. Renaming or
     * moving that class breaks the link without any compile error.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        
        root.setTitle(getResources().getString(R.string.application_logs));
        root.setKey("pref_key_app_logs");
        root.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
        	@Override
			public boolean onPreferenceClick(Preference preference) {
        		
        		SettingsActivity sa = ((SettingsActivity)getActivity());
				sa.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$ServiceSupportFragment", null, null);
				return true;
			}
		});
        
        
        PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
        inlinePrefCat.setTitle(R.string.application_logs);
        root.addPreference(inlinePrefCat);
        
        ListPreference listPref = new ListPreference(getActivity());
        listPref.setLayoutResource(R.layout.preference_custom);
        listPref.setKey("pref_key_log_level");
        listPref.setTitle(R.string.log_level);
        
        listPref.setEntries(R.array.level_entries);
        listPref.setEntryValues(R.array.level_values);
        
        listPref.setDialogTitle(R.string.log_level);
        
        // Value and summary both come from the stored log level. The summary is the string
        // resource whose name equals that level value, looked up with getIdentifier.
        listPref.setValue(PhotoSyncPrefs.getInstance().getLogLevel());
        listPref.setSummary(getResources().getIdentifier(PhotoSyncPrefs.getInstance().getLogLevel(), "string", getActivity().getPackageName()));
        
        root.addPreference(listPref);
        
        CustomPreference custPref1 = new CustomPreference(getActivity());
        custPref1.setKey("pref_key_send_logs");
        custPref1.setTitle(getResources().getString(R.string.send_log_file));
        custPref1.setOnClickClistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSendLog();
			}
		});
        
        root.addPreference(custPref1);
        
        
        
        CustomPreference custPref3 = new CustomPreference(getActivity());
        custPref3.setTitle(R.string.activity_logs);
        custPref3.setKey("pref_key_app_log_output");
        custPref3.setOnClickClistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

        		SettingsActivity sa = ((SettingsActivity)getActivity());
				// Nested classes are named with the $ binary form, so this string must match
				// LogOutputFragment's enclosing class and package.
				sa.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.LogFragment$LogOutputFragment", null, null);
				
			}
		});
        
        root.addPreference(custPref3);
        
        CustomPreference custPref2 = new CustomPreference(getActivity());
        custPref2.setKey("pref_key_clear_logs");
        custPref2.setOnClickClistener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearQuestion();
			}
		});
        custPref2.setTitle(R.string.clear_logs);
        root.addPreference(custPref2);
        
        return root;
    }

	private void clearQuestion() {
		
		// The yes button carries result code 0x322, which is the only result onActivityResult acts
		// on; cancel carries 0x323, which is ignored there.
		PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.warning), String.format(getResources().getString(R.string.clear_question), PhotoSyncPrefs.appName()), getResources().getString(R.string.yes), 0x322, getResources().getString(R.string.cancel), 0x323, 0);
		
	}
	
	 @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         
         
         ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			   actionBar.setTitle(getResources().getString(R.string.application_logs));
			   actionBar.setDisplayHomeAsUpEnabled(true);
         
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
         prefs.registerOnSharedPreferenceChangeListener(this);
     }
	 
     /**
      * Sends the log as an attachment through a content URI on the app's provider authority, so
      * that provider has to serve photosync.log. The recipient and the texts come from
      * PhotoSyncPrefs and string resources.
      */
     private void openSendLog() {
    	 Intent i = new Intent(android.content.Intent.ACTION_SEND);
    	 i.setType("plain/text");
    	 i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { PhotoSyncPrefs.getSupportMail() });
    	 i.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.log_file), PhotoSyncPrefs.appName()));
    	 i.putExtra(android.content.Intent.EXTRA_TEXT   , String.format(getResources().getString(R.string.attached_log_file), PhotoSyncPrefs.appName()));
    	 i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("content://com.elsavo.photosync.provider/photosync.log"));
    	 
    	 startActivity(i);
     }
     
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	 // Acts only on request 0xB7F with the yes code from clearQuestion. The log file is
    	 // deleted first, then configureLogs sets logging up again, and a success dialog is shown
    	 // last.
    	 if (requestCode == 0xB7F && resultCode == 0x322) {
    		 PhotoSyncApp.getApp().getLogFile().delete();
    		 PhotoSyncApp.getApp().configureLogs();
    		 PhotoSyncApp.getApp().alertDialog(getActivity(), getResources().getString(R.string.success), getResources().getString(R.string.clear_confirmation), getResources().getString(R.string.ok), 0, null, 0, 1);
    	 }
     }
     
     @Override
     public void onResume() {
         super.onResume();
         // The listener is active only between resume and pause. onPause also saves
         // PhotoSyncPrefs, so changes made on this screen are stored when it leaves the
         // foreground.
         getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
     }
     
     @Override
     public void onPause() {
         super.onPause();
         getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
         PhotoSyncPrefs.getInstance().save();
     }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys not on this screen, so changes elsewhere fall
		// through. For the log level, the value is read back from PhotoSyncPrefs rather than from
		// the changed SharedPreferences, and then configureLogs applies it.
		Preference pref = findPreference(key);

		if (pref != null) {
			if (pref.getKey().equals("pref_key_log_level")) {
				ListPreference lp = (ListPreference) pref;
				lp.setValue(PhotoSyncPrefs.getInstance().getLogLevel());
				pref.setSummary(getResources().getIdentifier(PhotoSyncPrefs.getInstance().getLogLevel(), "string", getActivity().getPackageName()));
				PhotoSyncApp.getApp().configureLogs();
			}
		}
	}
}
