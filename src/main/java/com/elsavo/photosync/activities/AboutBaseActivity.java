package com.elsavo.photosync.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.Calendar;

public class AboutBaseActivity extends PhotoSyncActivity {

    private Button contactUs;
    private Button legalPrivacy;
    private TextView appversion;
    private TextView appextensions;
    private TextView copyright;
    private int touches = 0;
    private long lasttouch = 0;

    public void setActivityContent() {
        setContentView(R.layout.about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        ab.setDisplayHomeAsUpEnabled(true);
        
        // The about_contact resource is a format string whose placeholder receives the app name.
        ab.setTitle(String.format(getResources().getString(R.string.about_contact), PhotoSyncPrefs.appName()));

        copyright = (TextView) findViewById(R.id.appcopyright);
        appversion = (TextView) findViewById(R.id.appversion);
        appversion.setText(PhotoSyncApp.getApp().getAppVersionString());
        appextensions = (TextView) findViewById(R.id.appextensions);
        appextensions.setText(PhotoSyncApp.getApp().getAppExtensionsString());
        contactUs = (Button) findViewById(R.id.contact_us);

        // The year comes from the device calendar when the screen is built, so the line follows
        // the device clock.
        copyright.setText(String.format("© %1$d Sample Apps Ltd", Calendar.getInstance().get(Calendar.YEAR)));

        contactUs.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());

        legalPrivacy = (Button) findViewById(R.id.legal_and_privacy);
        legalPrivacy.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
    }

    /**
     * WebViewer picks the page from the "template" extra and shows the "title" extra; this handler
     * and legalClicked differ only in those two values.
     */
    public void licensesClicked(View v) {
        Intent intent = new Intent(PhotoSyncApp.getAppContext(), WebViewer.class);
        intent.putExtra("template", "licenses");
        intent.putExtra("title", getResources().getString(R.string.licenses));
        startActivity(intent);
    }

    public void contactClicked(View v) {
        // ACTION_VIEW with a mailto: URI lets any installed mail app handle it. The support
        // address comes from the preferences.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:"+PhotoSyncPrefs.getSupportMail()));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback));
        // The feedback_body placeholders are filled in order with the app version, the mail info
        // string and the app name.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.feedback_body), 
                                                         PhotoSyncApp.getApp().getAppVersionString(),
                                                         PhotoSyncApp.getMailInfoString(),
                                                         PhotoSyncPrefs.appName()));
        startActivity(intent);
    }
    
    public void legalClicked(View v) {
        Intent intent = new Intent(PhotoSyncApp.getAppContext(), WebViewer.class);
        intent.putExtra("template", "legal_information");
        intent.putExtra("title", getResources().getString(R.string.legal_and_privacy));
        startActivity(intent);
    }
    
}
