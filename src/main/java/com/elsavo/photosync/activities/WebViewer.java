/*
 * Shows an HTML page, built from a named template, inside a WebView, with an up button that closes
 * the screen. onCreate applies the app theme, reads the template name and title from the starting
 * intent, and sets the WebView background for the dark or light theme. It then loads the template
 * text after every "$css" marker is swapped for the theme CSS. The page is loaded from the string
 * alone with a null base URL, and the page-finished callback applies the theme background again.
 */
package com.elsavo.photosync.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

import org.apache.commons.lang3.StringUtils;

public class WebViewer extends AppCompatActivity {

	public static final String PARAMETER_TEMPLATE_NAME	= "template";
	public static final String PARAMETER_TITLE			= "title";
	
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView, or the views would be
		// inflated with the default theme.
		int theme = PhotoSyncApp.getApp().getThemeStyle(0);
		setTheme(theme);
		
		super.onCreate(savedInstanceState);
		// On phones in full-screen mode the screen is held in portrait; on tablets this branch is
		// skipped.
		if (!PhotoSyncApp.isTablet() && PhotoSyncApp.getApp().isFullScreen(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.web_viewer);
		Toolbar toolbar = (Toolbar)findViewById(R.id.photosync_toolbar);
        setSupportActionBar(toolbar);

		Intent startingIntent = getIntent();
		String template = startingIntent.getStringExtra(PARAMETER_TEMPLATE_NAME);
		String title = startingIntent.getStringExtra(PARAMETER_TITLE);
		
		ActionBar actionBar = getSupportActionBar();
	    // This relies on the toolbar having just become the support action bar; without it
	    // getSupportActionBar would return null here.
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(title);
	    
		LinearLayout container =(LinearLayout)findViewById(R.id.container);

		webview = (WebView) findViewById(R.id.webview);
		
		// theme value 0 is the dark theme
		if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
			webview.setBackgroundColor(getResources().getColor(R.color.TBColorTypeBackgroundDefaultDark));
		} else {
			webview.setBackgroundColor(getResources().getColor(R.color.TBColorTypeBackgroundDefaultLight));
		}
		// Cache and history are cleared so each opening renders the freshly built page and back
		// history starts empty.
		webview.clearCache(true);
		webview.clearHistory();
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		
		webview.setWebViewClient(new WebViewClient() {
		    @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// The default WebViewClient result is false, so links load inside this WebView
		    	// instead of being handed to another app.
		    	return super.shouldOverrideUrlLoading(view, url);
            }

        	@Override
        	 public void onPageFinished(WebView view, String url) {
		    	// The background is set again once the page has loaded, using the same theme test
		    	// as onCreate.
		    	if (PhotoSyncApp.getApp().getThemeValue() == PhotoSyncApp.THEME_DARK) {
		    		webview.setBackgroundColor(getResources().getColor(R.color.TBColorTypeBackgroundDefaultDark));
				} else {
					webview.setBackgroundColor(getResources().getColor(R.color.TBColorTypeBackgroundDefaultLight));
				}
		    	super.onPageFinished(view, url);
		    }	
		    
		});
		
		String source = PhotoSyncApp.getApp().getTemplateWithName(template);
		source = StringUtils.replace(source, "$css", PhotoSyncApp.getApp().getThemeCSS());
		webview.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
		webview.computeScroll();
	}
	

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	    // The toolbar's up arrow (android.R.id.home) finishes this activity; any other item
    	    // goes to the superclass.
    	    if (item.getItemId() == android.R.id.home) {
				finish();
				return true;
    	    }
    	    return super.onOptionsItemSelected(item);
    }
}
