/*
 * Shows a full-screen alert that cannot be closed by touching outside it, with a list of strings
 * and up to three buttons, and returns a result code for the user's choice. onCreate reads every
 * setting from intent extras in one pass: title, message, entries, button texts, dialog type,
 * result codes and a light-theme override. It then removes unused buttons, separators, title views
 * and indicators from the inflated layout. The chosen result codes are kept in fields so the three
 * button handlers and the back key can each call setResult and then finish. finish is overridden
 * so the closing zoom animation matches the opening one.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PeriodicTask;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.AlertStringListAdapter;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class AlertListActivity extends AppCompatActivity {
	
	public static final int ACTIVITY_ID = 2943;
	public static final String TAG = AlertDialogActivity.class.getSimpleName();
	
	/**
	 * Default result codes, used when the intent has no positive value for the matching
	 * INT_*_RESULT extra; for example, with no INT_NEGATIVE_RESULT the negative button and the
	 * back key return 11.
	 */
	public static final int RESULT_POSITIVE_BUTTON = 10;
	public static final int RESULT_NEGATIVE_BUTTON = 11;
	public static final int RESULT_NEUTRAL_BUTTON = 12;

	/**
	 * Values for the DIALOG_TYPE extra; each one picks the title background and which title view
	 * and indicator stay in the layout. A missing extra means DIALOG_WARNING; any other number
	 * matches no case and leaves all title views and indicators in place.
	 */
	public static final int DIALOG_WARNING = 0;
	public static final int DIALOG_SUCCESS = 1;
	public static final int DIALOG_ERROR = 2;
	public static final int DIALOG_ADDON_ALL = 3;
	public static final int DIALOG_ADDON_AUTOTRANSFER = 4;
	public static final int DIALOG_ADDON_NAS = 5;
	public static final int DIALOG_ADDON_PHOTOSERVICES = 6;

	/**
	 * Intent extra keys read in onCreate. A null string for any of the three button-text keys
	 * removes that button from the panel.
	 */
	public static final String TEXT_MESSAGE = "tmessage";
	public static final String TEXT_TITLE = "ttitle";
	public static final String ARRAYLIST_ENTRIES = "alentries";
	public static final String TEXT_NEUTRAL_BUTTON = "tneutral";
	public static final String TEXT_POSITIVE_BUTTON = "tpositive";
	public static final String TEXT_NEGATIVE_BUTTON = "tnegative";
	public static final String DIALOG_TYPE = "dialogtype";
	public static final String INT_POSITIVE_RESULT = "ipositive";
	public static final String INT_NEUTRAL_RESULT = "ineutral";
	public static final String INT_NEGATIVE_RESULT = "inegative";
	public static final String BOOL_FORCE_LIGHT_THEME = "forcelight";

	private Button button1, button2, button3;
	private View button1_separator, button3_separator;
	private View content_separator;
	private LinearLayout buttonPanel;
	private ImageView warning_indicator, success_indicator;
	private TextView message;
	private ArrayList<String> entries;
	
	private AutofitTextView alertTitleLeft;
	private AutofitTextView alertTitleCenter;
	private LinearLayout alertLayout;
	private LinearLayout contentPanel;
	
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter alertListAdapter;

	/**
	 * Result codes passed to setResult by the button handlers and onBackPressed; onCreate fills
	 * them from the intent or from the RESULT_* defaults.
	 */
	private int positiveResult;
	private int neutralResult;
	private int negativeResult;
	
	/**
	 * When true, light colors are used even if the app theme is dark.
	 */
	private boolean forceLightTheme = false;

	private PeriodicTask timerTask = null;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to the views
        // inflated later.
        setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, which follows below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Touches outside the alert do not close it, so it closes only through a button or the
    	// back key, and each of these sets a result.
    	this.setFinishOnTouchOutside(false);    	
    	
		setContentView(R.layout.hud_alertlist);
		
        alertLayout = (LinearLayout)findViewById(R.id.alertLayout);
        contentPanel = (LinearLayout)findViewById(R.id.contentPanel);
		
        alertTitleLeft = (AutofitTextView)findViewById(R.id.alertTitleLeft);
        alertTitleCenter = (AutofitTextView)findViewById(R.id.alertTitleCenter);
        
		button1 = (Button)findViewById(R.id.button1);
		button2 = (Button)findViewById(R.id.button2);
		button3 = (Button)findViewById(R.id.button3);
		
		success_indicator = (ImageView)findViewById(R.id.success_indicator);
		warning_indicator = (ImageView)findViewById(R.id.warning_indicator);

		button1_separator = findViewById(R.id.button1_separator);
		button3_separator = findViewById(R.id.button3_separator);
		
		content_separator = findViewById(R.id.content_separator);
		
		buttonPanel = (LinearLayout)findViewById(R.id.buttonPanel);
		
		message = (TextView)findViewById(R.id.message);
		
        recyclerView = (RecyclerView)findViewById(R.id.alertlist);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

    	Intent intent = getIntent();
		message.setText(intent.getStringExtra(TEXT_MESSAGE));
		
		forceLightTheme = intent.getBooleanExtra(BOOL_FORCE_LIGHT_THEME, false);
		
		alertTitleLeft.setText(intent.getStringExtra(TEXT_TITLE));
		alertTitleCenter.setText(intent.getStringExtra(TEXT_TITLE));
		
		// Null if the caller supplied no entries; the value is handed to the adapter as is.
		entries = intent.getStringArrayListExtra(ARRAYLIST_ENTRIES);
		
		// Button text colors are chosen here, and so are separator colors in the forced-light
		// case; otherwise the separators keep the colors from the layout.
		if (forceLightTheme) {
			button1.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());
			button2.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());
			button3.setTextColor(PhotoSyncApp.getApp().buttonColorStateListLight());
			
			content_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);

			button1_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);
			button3_separator.setBackgroundResource(R.color.TBHUDSeparatorColorLight);
		}
		else {
			button1.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
			button2.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
			button3.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		}

		// Dark backgrounds are used only when the app theme is dark and light is not forced. Every
		// other case gets the light backgrounds, including a forced light theme under a dark app
		// theme.
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
				&& !forceLightTheme) {
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_dark);

			message.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundDark);
			recyclerView.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundDark);
		}
		else {
			buttonPanel.setBackgroundResource(R.drawable.hud_background_bottom_rounded_light);

			message.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundLight);
			recyclerView.setBackgroundResource(R.color.TBColorTypeActionMenuBackgroundLight);
		}
		
		// A button whose text extra is absent is removed from the panel, not just hidden.
		if (intent.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
			buttonPanel.removeView(button3);
		}
		else {
			button3.setText(intent.getStringExtra(TEXT_NEUTRAL_BUTTON));
		}
		
		if (intent.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
			buttonPanel.removeView(button1);
		}
		else {
			button1.setText(intent.getStringExtra(TEXT_NEGATIVE_BUTTON));
		}
		
		// Which separators are removed depends on which button texts are missing, and this runs
		// before the positive button is removed. When two of the three are missing, both
		// separators go. Otherwise a missing neutral or a missing positive drops
		// button3_separator, and a missing negative drops button1_separator. For example, negative
		// and neutral text with no positive reaches the last branch and keeps only
		// button1_separator; with all three present, nothing is removed.
		if (intent.getStringExtra(TEXT_NEGATIVE_BUTTON) == null &&
				intent.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {

			buttonPanel.removeView(button1_separator);
			buttonPanel.removeView(button3_separator);
		}
		else if (intent.getStringExtra(TEXT_POSITIVE_BUTTON) == null &&
				intent.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
			// If the positive button is null, and the neutral too,
			// then 2 separators must be removed
			buttonPanel.removeView(button1_separator);
			buttonPanel.removeView(button3_separator);
		}
		else if (intent.getStringExtra(TEXT_POSITIVE_BUTTON) == null &&
				intent.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
			// If the positive button is null, and the negative too,
			// then 2 separators must be removed
			buttonPanel.removeView(button1_separator);
			buttonPanel.removeView(button3_separator);
		}
		else if (intent.getStringExtra(TEXT_NEUTRAL_BUTTON) == null) {
			buttonPanel.removeView(button3_separator);
		}
		else if (intent.getStringExtra(TEXT_NEGATIVE_BUTTON) == null) {
			buttonPanel.removeView(button1_separator);
		}
		else if (intent.getStringExtra(TEXT_POSITIVE_BUTTON) == null) {
			buttonPanel.removeView(button3_separator);
		}
		
		if (intent.getStringExtra(TEXT_POSITIVE_BUTTON) == null) {
			buttonPanel.removeView(button2);
		}		
		else {
			button2.setText(intent.getStringExtra(TEXT_POSITIVE_BUTTON));
		}

		// A missing DIALOG_TYPE falls back to the warning style. Warning keeps only the centered
		// title; error keeps the left title and the warning indicator; success and the add-on
		// types keep the left title and the success indicator.
		switch (intent.getIntExtra(DIALOG_TYPE, DIALOG_WARNING)) {
		case DIALOG_WARNING:
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_alert_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_alert_light);
			}
			alertLayout.removeView(alertTitleLeft);
			alertLayout.removeView(success_indicator);
			alertLayout.removeView(warning_indicator);
			break;
		case DIALOG_SUCCESS:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_success_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_success_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(warning_indicator);
			break;
		}
		case DIALOG_ERROR:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_warning_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_warning_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(success_indicator);
			break;
		}
		case DIALOG_ADDON_ALL:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_all_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_all_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(warning_indicator);
			break;
		}
		case DIALOG_ADDON_AUTOTRANSFER:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_autotransfer_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(warning_indicator);
			break;
		}
		case DIALOG_ADDON_NAS:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_nas_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(warning_indicator);
			break;
		}
		case DIALOG_ADDON_PHOTOSERVICES:
		{
			if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK
					&& !forceLightTheme) {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_dark);
			}
			else {
				alertLayout.setBackgroundResource(R.drawable.hud_title_addon_photoservices_light);
			}
			alertLayout.removeView(alertTitleCenter);
			alertLayout.removeView(warning_indicator);
			break;
		}
		}

		// A result extra replaces the default only when it is greater than zero. A value of 0, a
		// negative value or a missing extra gives the default: an INT_POSITIVE_RESULT of 5 returns
		// 5, while no extra returns 10. As a result, RESULT_OK (-1) and RESULT_CANCELED (0) cannot
		// be requested through these extras.
		if (intent.getIntExtra(INT_POSITIVE_RESULT, 0) > 0) {
			positiveResult = intent.getIntExtra(INT_POSITIVE_RESULT, 0);
		}
		else {
			positiveResult = RESULT_POSITIVE_BUTTON;
		}

		if (intent.getIntExtra(INT_NEGATIVE_RESULT, 0) > 0) {
			negativeResult = intent.getIntExtra(INT_NEGATIVE_RESULT, 0);
		}
		else {
			negativeResult = RESULT_NEGATIVE_BUTTON;
		}

		if (intent.getIntExtra(INT_NEUTRAL_RESULT, 0) > 0) {
			neutralResult = intent.getIntExtra(INT_NEUTRAL_RESULT, 0);
		}
		else {
			neutralResult = RESULT_NEUTRAL_BUTTON;
		}

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The adapter receives the entries list read from the intent above.
        alertListAdapter = new AlertStringListAdapter(entries);
        recyclerView.setAdapter(alertListAdapter);

    	// The same zoom animations are applied here on opening and in finish on closing.
    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		
    }
    
    /**
     * Every handler in this class closes the alert through this method, so each of those closes
     * gets the zoom transition.
     */
    public void finish() {
    	super.finish();
        
    	overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out); 
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Back counts as the negative choice and returns the same code as button1.
     */
    public void onBackPressed() {
    	setResult(negativeResult);
    	this.finish();
    } 

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * button1 carries the negative text, button2 the positive and button3 the neutral; each
     * handler returns its matching stored code and then closes.
     */
    public void button1Click(View v) {
    	setResult(negativeResult);
    	this.finish();
    }    

    public void button2Click(View v) {
    	setResult(positiveResult);
    	this.finish();
    }    

    public void button3Click(View v) {
    	setResult(neutralResult);
    	this.finish();
    }

}
