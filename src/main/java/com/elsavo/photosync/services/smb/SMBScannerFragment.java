/*
 * Builds the settings screen for choosing an SMB server, either typed into a dialog or picked from
 * servers found by the app-wide SMB discovery listener. Choosing either way creates the app-wide
 * SMB session if needed, passes it the server name through analyzeServerName and leaves the screen
 * with popOrClose. onResume starts the listener with this fragment as its Observer and onPause
 * stops it; each update call rebuilds the device rows from the listener's current list. A progress
 * view in the action bar is shown once the activity is created and hidden when the fragment is
 * destroyed.
 */
package com.elsavo.photosync.services.smb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.data.PhotoSyncService;
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.settings.PreferenceCategory;
import com.elsavo.photosync.settings.SettingsActivity;
import com.elsavo.photosync.views.CustomPreference;
import com.elsavo.photosync.views.ProgressView;
import com.elsavo.photosync.zeroconf.ServiceRecord;

import java.util.Observable;
import java.util.Observer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SMBScannerFragment extends PhotoSyncPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Observer {
	
	private final static String TAG = SMBScannerFragment.class.getSimpleName();
	
	protected PhotoSyncService service;
	protected ProgressView progressView;
	private PreferenceScreen serviceScreen;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// service must be set before createPreferenceHierarchy, which reads its title and icon;
		// onActivityCreated also uses it for the action bar title.
		service = AppPreferences.INSTANCE.serviceWithTitle("SMB");
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	protected PreferenceScreen createPreferenceHierarchy() {
		serviceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
		// The title string resource is found by name, using the lowercased service title, so a
		// title of "SMB" looks up a string named "smb".
		serviceScreen.setTitle(getActivity().getResources().getIdentifier(service.getTitle().toLowerCase(), "string", getActivity().getPackageName()));
		// The icon drawable name is the service icon plus the app's theme suffix, so each theme
		// can supply its own variant.
		serviceScreen.setIcon(getActivity().getResources().getIdentifier(service.getIcon() + PhotoSyncApp.getApp().getThemeSuffix(), "drawable", getActivity().getPackageName()));
		serviceScreen.setKey(service.getTitle());
		serviceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				SettingsActivity activity = (SettingsActivity) getActivity();
				activity.pushPreferenceFragmentWithClassname("com.elsavo.photosync.settings.SettingsActivity$ConfigureFragment", null, null);
				return true;
			}
		});
		
		
		// A configured web service shows signed_in, a configured non-web service shows configured,
		// and an unconfigured one shows not_configured.
		int summaryPrefInt = PhotoSyncApp.getApp().isServiceConfigured(service) ? (service.isWebService() ? R.string.signed_in :  R.string.configured) : R.string.not_configured;
		serviceScreen.setSummary(summaryPrefInt);
		
		addCategory();
		// refreshDevices clears the screen and adds the categories again before listing discovered
		// servers.
		refreshDevices();
		
		return serviceScreen;
	}

	/**
	 * Shows a dialog with one address field; only non-empty text reaches the SMB session.
	 */
	public void enterServerAdress() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.smb_enter_server, null);
		
		final EditText input = (EditText) view.findViewById(R.id.server_address);
		MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

		DialogCustomViewExtKt.customView(dialog, null, view, false, false, true, true);
		// Touching outside the dialog does not cancel it, so the typed address is kept until the
		// user chooses OK or Cancel.
		dialog.cancelOnTouchOutside(false);
		dialog.title(R.string.server, null);
		dialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {

			@Override
			public Unit invoke(MaterialDialog materialDialog) {

				Editable value = input.getText();
				// Empty or null text skips the session and leaves this screen open.
				if (value != null && value.toString().length() > 0) {
					// The session lives on the app object and is created lazily here and in
					// addDevice, so both entry paths share one session.
					if (PhotoSyncApp.getApp().getSmbSession() == null) {
						PhotoSyncApp.getApp().setSmbSession(new SMBServerSession());
					}
					PhotoSyncApp.getApp().getSmbSession().analyzeServerName(value.toString());

					SettingsActivity activity = (SettingsActivity) getActivity();
					// Once the session has the server name, this screen is popped or the activity
					// closed.
					activity.popOrClose();
				}
				return null;
			}
		});
		dialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {

			@Override
			public Unit invoke(MaterialDialog dialog) {
				return null;
			}
		});
		// Focus and the soft keyboard are requested on show, when the field is attached to a
		// window and can take input.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				input.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null)
					inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		dialog.show();
	}

	/**
	 * Adds the "custom server" header, the "add new server" row that opens the address dialog, and
	 * the "devices" header; device rows added afterwards appear under that last header.
	 */
	private void addCategory() {
		PreferenceCategory category = new PreferenceCategory(getActivity());
		category.setTitle(R.string.custom_server);
		serviceScreen.addPreference(category);
		
		PreferenceScreen item = getPreferenceManager().createPreferenceScreen(getActivity());
		item.setTitle(R.string.add_new_server);
		item.setKey("new");
		item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				enterServerAdress();
				return true;
			}
		});
		serviceScreen.addPreference(item);

		category = new PreferenceCategory(getActivity());
		category.setTitle(R.string.devices);
		serviceScreen.addPreference(category);
	}
	
	private void refreshDevices() {
		// removeAll drops the headers too, which is why addCategory runs again right after.
		serviceScreen.removeAll();
		addCategory();

	    // With no listener or an empty service list, only the headers and the "add new server" row
	    // remain.
	    if(PhotoSyncApp.getApp().getSmbListener() != null && PhotoSyncApp.getApp().getSmbListener().services().size() > 0) {
	       for(int i = 0; i< PhotoSyncApp.getApp().getSmbListener().services().size(); i++) {
	    	   // Each element of the listener's list is cast to ServiceRecord.
	    	   addDevice((ServiceRecord) PhotoSyncApp.getApp().getSmbListener().services().get(i));
	       }
	    }
	}
	
	private void addDevice(final ServiceRecord info) {
		CustomPreference item = new CustomPreference(getActivity());
		item.setTitle(info.getName());
		item.setKey(info.getKey());
		item.setOnClickClistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PhotoSyncApp.getApp().getSmbSession() == null) {
					PhotoSyncApp.getApp().setSmbSession(new SMBServerSession());
				}
				PhotoSyncApp.getApp().getSmbSession().analyzeServerName(String.format("smb://%1$s:%2$d", info.getHostName(), info.getPort()));

				SettingsActivity activity = (SettingsActivity) getActivity();
				activity.popOrClose();
			}
		});
		
		serviceScreen.addPreference(item);
	}
	
	// MARK: - Progress
	
	protected void showProgress() {
		// Does nothing once the fragment is detached; the UI work is posted to the main thread so
		// callers need not be on it.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The first call creates the view and installs it as the action bar's custom
					// view, right-aligned and vertically centred with a 20-pixel right margin;
					// later calls only make it visible again.
					if (progressView == null) {
						ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						params.setMargins(0, 0, 20, 0);
						progressView = new ProgressView(getActivity());
						progressView.setProgressText(getResources().getString(R.string.searching));
						((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(progressView, params);
					} else {
						progressView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * Hides the progress view without removing it, so a later showProgress can reuse it.
	 */
	public void hideProgress() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	// MARK: Activity Lifecycle
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(PhotoSyncPrefs.getInstance().translateString(service.getTitle().toLowerCase()));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The progress view stays up while the discovery listener runs.
		showProgress();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registers on the default shared preferences; onResume registers again on the screen's
		// own shared preferences, and only that second registration is undone in onPause.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Discovery runs only while the fragment is resumed and is stopped in onPause.
		PhotoSyncApp.getApp().startSmbListener(service, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Pending app preferences are saved every time the screen is paused.
		PhotoSyncPrefs.getInstance().save();
		
		PhotoSyncApp.getApp().stopSmbListener();
	}

	@Override
	public void onDestroy() {
		// Hidden before super.onDestroy, while getActivity can still return the activity for the
		// UI post.
		hideProgress();
	    super.onDestroy();
	}
	
	// MARK: Listeners

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	@Override
	public void update(Observable observable, Object arg) {
		// Every notification rebuilds the whole device list rather than adding only new servers.
		refreshDevices();
	}

}
