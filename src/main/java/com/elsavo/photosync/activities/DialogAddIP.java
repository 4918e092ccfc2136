/*
 * Shows a dialog where the user types a host and a port for a device, then probes that target
 * before returning it to the caller. Each keystroke in either field re-runs checkInputFields, and
 * Done stays enabled only while both fields pass. Done, whether pressed or sent as the keyboard's
 * done action, calls checkIfTargetIsAlive, which builds an http URL from the fields and asks the
 * REST client whether the target responds. On success, manualIPFound writes the fields and the
 * reported device details into the launching intent and finishes with RESULT_OK. On failure a
 * toast is shown and the dialog stays open; Cancel finishes with RESULT_CANCELED.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.IPAddressValidator;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.services.PhotoSyncRESTClient;
import com.elsavo.photosync.services.PhotoSyncRESTClientIsAliveListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DialogAddIP extends AppCompatActivity {
    protected static final String TAG = "DialogAddIP";
    public static final int ACTIVITY_ID = 3001;

    private EditText ipAddress;
    private EditText port;
    private WebView description;
    private Button cancelButton;
    private Button doneButton;
    private LinearLayout searchContent;

    /**
     * Launching intent, read in onCreate for the "port" and "template" extras and reused in
     * manualIPFound as the result intent.
     */
    private Intent intent;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(PhotoSyncApp.getApp().getThemeStyle(3));
        super.onCreate(savedInstanceState);
        // Keeps the dialog open on outside touches, so it only closes through Cancel, a successful
        // probe or the system.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_add_ip);

        ipAddress = (EditText)findViewById(R.id.ip_address);
        port = (EditText)findViewById(R.id.port);
        description = (WebView)findViewById(R.id.ip_description);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
        doneButton = (Button)findViewById(R.id.btn_ok);
        searchContent = (LinearLayout)findViewById(R.id.search_indicator);
        
        intent = getIntent();

        searchContent.setVisibility(View.INVISIBLE);
        
        // The hint shows this device's current IP address as a sample value.
        ipAddress.setHint(String.format(getResources().getString(R.string.eg_ip_address), PhotoSyncApp.getCurrentIpAddress()));
        ipAddress.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                doneButton.setEnabled(checkInputFields());
            }
        });

        // The sample port in the hint comes from the caller's int "port" extra, or 8080 if the
        // caller sent none.
        port.setHint(String.format(getResources().getString(R.string.eg_port), intent.getIntExtra("port", 8080)));
        port.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                doneButton.setEnabled(checkInputFields());
            }
        });
        port.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard starts the probe only when the fields are valid; returning
                // false otherwise leaves the key to its default handling.
                if( (actionId == EditorInfo.IME_ACTION_DONE) ){
                	if (checkInputFields()) {
                		checkIfTargetIsAlive();
                		return true;
                	}
                }
                return false;
            }
        });
        
        description.setBackgroundColor(0x00000000);
        description.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url){
            	// Transparency is set again once the page has loaded, so the page doesn't paint an
            	// opaque background behind the description.
            	description.setBackgroundColor(0x00000000);
                super.onPageFinished(view, url);
            }

       });
        // The template is looked up by the name in the caller's "template" extra, and each "$css"
        // placeholder in it is replaced with the current theme's CSS before loading.
        String descriptionHTML = StringUtils.replace(PhotoSyncApp.getApp().getTemplateWithName(intent.getStringExtra("template")), "$css", PhotoSyncApp.getApp().getThemeCSS());
        
        description.loadDataWithBaseURL(null, descriptionHTML, "text/html", "UTF-8", null);
        
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        doneButton.setText(R.string.done);
        // Starts disabled; only the two text watchers turn it on, once checkInputFields passes.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIfTargetIsAlive();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies to tablets and to screens whose shorter side is over 400dp. For example, a
        // 360x640dp phone keeps its default dialog window, while a 480x800dp screen gets a
        // 400dp-wide window pinned to the top centre with wrap-content height.
        if (PhotoSyncApp.isTablet() || (Math.min(PhotoSyncApp.screenHeightDP(), PhotoSyncApp.screenWidthDP()) > 400)) {
	        final View decorView = getWindow().getDecorView();
	        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
	        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
	        params.width = PhotoSyncApp.px(400);
	        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        getWindowManager().updateViewLayout(decorView, params);
        }
    }

    private void checkIfTargetIsAlive() {
        // The indicator stays visible until one of the two callbacks hides it.
        searchContent.setVisibility(View.VISIBLE);
        
		PhotoSyncRESTClient.INSTANCE.isAlive(new PhotoSyncRESTClientIsAliveListener() {

            @Override
            public void onFailure(String url) {
                // The failure callback may arrive off the main thread, so the view and toast work
                // is posted to the UI thread.
                PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        searchContent.setVisibility(View.INVISIBLE);
                        Toast toast = Toast.makeText(PhotoSyncApp.getAppContext(), getResources().getString(R.string.device_not_found), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                });
            }

			// The success path goes through manualIPFound, which posts to the UI thread itself.
			// Only devicename, service and devicetype are passed on; the service list and the
			// updateExisting flag are dropped.
			@Override
			public void onSuccess(String devicename, ArrayList<String> availableServices, String service, String devicetype, boolean updateExisting) {
				manualIPFound(devicename, service, devicetype);
			}
		}, String.format("http://%1$s:%2$s/", ipAddress.getText().toString(), port.getText().toString()));
    }

    private void manualIPFound(final String devicename, final String service, final String devicetype) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchContent.setVisibility(View.INVISIBLE);
                // The fields are read again here rather than captured when the probe started, so
                // edits made during the probe are what get returned.
                intent.putExtra("ipaddress", ipAddress.getText().toString());
                // The port goes back as a String extra, replacing the int "port" extra that the
                // hint was read from.
                intent.putExtra("port", port.getText().toString());
                intent.putExtra("devicename", devicename);
                intent.putExtra("devicetype", devicetype);
                intent.putExtra("service", service);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Valid only when both fields are non-empty, the port parses as an int from 1024 to 65534, and
     * the host text passes either the IP check or the hostname check. For example, "80" fails the
     * range check, "8080" passes, and "80a" throws NumberFormatException, which is caught and
     * leaves the result false.
     */
    private boolean checkInputFields() {
        boolean fieldsValid = false;

        if (ipAddress.getText().toString().length() > 0) {
            if (port.getText().length() > 0) {
                try {
                    int portNumber = Integer.parseInt(port.getText().toString());
                    if (portNumber > 1023 && portNumber < 65535) {
                        if (IPAddressValidator.validateIP(ipAddress.getText().toString()) || IPAddressValidator.validateHostname(ipAddress.getText().toString())) {
                            fieldsValid = true;
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        return fieldsValid;
    }
}
