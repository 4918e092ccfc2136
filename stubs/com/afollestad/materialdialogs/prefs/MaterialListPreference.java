package com.afollestad.materialdialogs.prefs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for material-dialogs 0.x MaterialListPreference (served nowhere, dropped in 3.x): the
 * androidx ListPreference (its callers are androidx preference screens), which has the members the
 * app calls; only the material styling of the dialog is missing.
 */
public class MaterialListPreference extends androidx.preference.ListPreference {

    public MaterialListPreference(Context context) {
        super(context);
    }

    public MaterialListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
