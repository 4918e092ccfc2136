/*
 * Wraps AppCompatSpinner so item-selection callbacks can be switched off and on: the listener is
 * stored aside and installed on the base spinner only on request.
 */
package com.elsavo.photosync.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    private AdapterView.OnItemSelectedListener itemSelectionListener = null;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context,mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyle, mode, popupTheme);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Storing the listener while clearing the base one means no callback fires until
        // startListeningOnItemSelection is called, so callers must call it after setting a
        // listener.
        this.itemSelectionListener = listener;
        super.setOnItemSelectedListener(null);
    }

    /**
     * Detaches the base listener but keeps the stored one, so a later start restores it.
     */
    public void stopListeningOnItemSelection() {
        super.setOnItemSelectedListener(null);
    }

    /**
     * Installs the stored listener, which is null if none was ever set.
     */
    public void startListeningOnItemSelection() {
        super.setOnItemSelectedListener(this.itemSelectionListener);
    }
}
