/*
 * Lets the user edit a custom filename format and a display title, and returns both to the caller
 * as activity result extras. The starting intent supplies the format and title under
 * EXTRA_FORMAT_STRING and EXTRA_FORMAT_TITLE. Every edit recomputes a preview by passing the
 * format, PhotoSyncPrefs.EXAMPLE_FILENAME and "original" to PhotoSyncPrefs. The add-variable
 * button opens CustomFilenameSelectionActivity, and the variable it returns is spliced in at the
 * cursor by insertText before the preview is refreshed. OK returns the format with trailing
 * slashes removed plus the title under RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.elsavo.photosync.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

public class CustomFilenameActivity extends PhotoSyncActivity {
	public static final String TAG = "CustomFilenameActivity";
	public static final int ACTIVITY_ID = 3180;
	
	/**
	 * These keys name the extras in the launching intent and in the result intent alike, so a
	 * caller reads back the same keys it sent.
	 */
	public static final String EXTRA_FORMAT_STRING = "format_string";
	public static final String EXTRA_FORMAT_TITLE = "format_title";
	
	private Button okButton;
	private Button cancelButton;
	private ImageButton addVariableButton;
	private EditText filename_format;
	private EditText filename_preview;
	private EditText filename_title;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_filename);
        
  	    Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
  	    setSupportActionBar(toolbar);
		
  	  	final ActionBar actionBar = getSupportActionBar();
  	  	actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.custom_format);
		
		// format
		filename_format = (EditText)findViewById(R.id.filename_value);
		
		String intent_filename_format = getIntent().getStringExtra(CustomFilenameActivity.EXTRA_FORMAT_STRING);
		filename_format.setText(intent_filename_format);
		
	    // Done on the soft keyboard only hides the keyboard and does not confirm or close the
	    // screen. Returning true consumes Done, and every other action falls through to the
	    // default handling.
	    filename_format.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) { 
	               dismissKeyboard();
	               return true;
	            }
	            return false;
	        }

	    });
	    
		filename_format.setFocusableInTouchMode(true);
		filename_format.requestFocus();
		
		// The watcher is attached after the initial setText, so loading the incoming format does
		// not fire it. The preview field is only looked up further down, where it is filled
		// explicitly.
		filename_format.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The preview is rebuilt from the whole current text rather than from the changed
				// range, so any edit, insert or deletion gives a complete, fresh preview.
				PhotoSyncApp.getApp().runOnUIThread(() -> {
					filename_preview.setText(PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(filename_format.getText().toString(), PhotoSyncPrefs.EXAMPLE_FILENAME, "original"));
				});				
			}
		
		});
		
		// Forces the soft keyboard open so the format field, which already has focus, can be typed
		// into at once.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.RESULT_UNCHANGED_HIDDEN);
		
		// title
		filename_title = (EditText)findViewById(R.id.title_value);
		
		String intent_filename_title = getIntent().getStringExtra(CustomFilenameActivity.EXTRA_FORMAT_TITLE);
		// A null or empty title falls back to the custom_name string, so the title field never
		// starts out blank.
		if (intent_filename_title == null || intent_filename_title.length() == 0) {
			intent_filename_title = getResources().getString(R.string.custom_name);
		}
		filename_title.setText(intent_filename_title);
		
		filename_preview = (EditText)findViewById(R.id.preview_value);
		
		// Fills the first preview for the loaded format, because the text watcher only reacts to
		// later edits.
		filename_preview.setText(PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(filename_format.getText().toString(), PhotoSyncPrefs.EXAMPLE_FILENAME, "original"));
		
		// ok button
		okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setText(R.string.select);
		okButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okButtonClicked();
			}
		});
		
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setText(R.string.cancel);
		cancelButton.setTextColor(PhotoSyncApp.getApp().buttonColorStateList());
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the launching intent back unchanged along with RESULT_CANCELED, so no
				// edited values are returned.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
			}
		});
		
		addVariableButton = (ImageButton)findViewById(R.id.addVariableButton);
		addVariableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				openFormatSelection();
			}
		});
	}
	
	/**
	 * Builds a new result intent instead of reusing the launching one, so it carries only the two
	 * edited extras.
	 */
	protected void okButtonClicked() {
		Intent activityResultData = new Intent();
		
		String resultString = filename_format.getText().toString();
		// Removes every trailing slash while keeping slashes elsewhere: "a/b//" becomes "a/b", and
		// "///" becomes the empty string. An empty format skips the loop entirely.
		while (resultString.endsWith("/")) {
			resultString = resultString.substring(0, resultString.length()-1);
		}
		activityResultData.putExtra(CustomFilenameActivity.EXTRA_FORMAT_STRING, resultString);
		// The title is returned exactly as typed, even if the user cleared it; the custom_name
		// fallback applies only when the screen opens.
		activityResultData.putExtra(CustomFilenameActivity.EXTRA_FORMAT_TITLE, filename_title.getText().toString());
		setResult(Activity.RESULT_OK, activityResultData);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the request code sent by openFormatSelection is handled, and only with RESULT_OK. A
		// cancelled selection leaves the format as it was.
		if (requestCode == 3181) {
			if (resultCode == Activity.RESULT_OK) {
				insertText(data.getStringExtra(CustomFilenameActivity.EXTRA_FORMAT_STRING));
				// After the insert, the preview is refreshed through the same PhotoSyncPrefs call
				// that the text watcher uses.
				PhotoSyncApp.getApp().runOnUIThread(() -> {
					filename_preview.setText(PhotoSyncPrefs.getInstance().replaceFilenamePlaceholdersPreviewWithFilename(filename_format.getText().toString(), PhotoSyncPrefs.EXAMPLE_FILENAME, "original"));
				});		
			}
		}
	}
	
	/**
	 * The request code 3181 must match the check in onActivityResult, or the chosen variable is
	 * never inserted.
	 */
	protected void openFormatSelection() {
		Intent intent = new Intent(this, CustomFilenameSelectionActivity.class);
		startActivityForResult(intent, 3181);
	}
	
	/**
	 * Replaces the current selection with text, or inserts it at the cursor when nothing is
	 * selected. Negative positions are clamped to 0, so the text then goes to the start. min and
	 * max put the ends in order, so a backwards selection with start 7 and end 3 replaces
	 * characters 3 to 7. A start and end of 4 insert at position 4.
	 */
	protected void insertText(String text) {
		int start = Math.max(filename_format.getSelectionStart(), 0);
		int end = Math.max(filename_format.getSelectionEnd(), 0);
		filename_format.getText().replace(Math.min(start, end), Math.max(start, end), 
				text, 0, 
				text.length());
	}
	
	
	/**
	 * Hides the keyboard through the format field's window token; it runs on Done, before the
	 * selection screen opens, and on Up.
	 */
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filename_format.getWindowToken(), 0);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Up navigation hides the keyboard and finishes without calling setResult, so the caller
         // receives no format or title extras.
         switch (item.getItemId()) {
             case android.R.id.home:
        		 dismissKeyboard();
                 finish();
                 return true;

             default:
                 return super.onOptionsItemSelected(item);
         }
    }
}
