package com.afollestad.materialdialogs.prefs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for material-dialogs 0.x MaterialEditTextPreference (the 0.x "commons" preferences are
 * served nowhere, and 3.x dropped them). It is the framework EditTextPreference, which has the
 * members the app calls (getEditText, getDialog, showDialog, onAddEditTextToDialogView,
 * onDialogClosed); only the material styling of the dialog is missing.
 */
public class MaterialEditTextPreference extends android.preference.EditTextPreference {

    public MaterialEditTextPreference(Context context) {
        super(context);
    }

    public MaterialEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
