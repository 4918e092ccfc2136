package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import java.util.Calendar

open class CustomAppInfoPreference: com.elsavo.photosync.settings.views.CustomPreference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        // Every constructor only swaps in the app-info layout and keeps all other settings from
        // CustomPreference.
        layoutResource = R.layout.preference_custom_app_info
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        layoutResource = R.layout.preference_custom_app_info
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_app_info
    }

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_app_info
    }

    constructor(context: Context, layoutOrientation: Int) : super(context) {
        layoutResource = R.layout.preference_custom_app_info
    }

    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        // The icon and the background each take the light or dark resource that PhotoSyncApp
        // returns for the current theme.
        holder.findViewById(R.id.appicon)?.let {
            (it as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.icon_square_light,R.drawable.icon_square_dark))
        }
        holder.findViewById(R.id.preferenceContainer)?.let {
            (it as LinearLayout).setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBSettingsWindowBackgroundColorLight,R.color.TBSettingsWindowBackgroundColorDark))
        }

        // The year is read from Calendar.getInstance at every bind, so it follows the device's
        // default time zone and is written as a plain decimal through %1$d.
        holder.findViewById(R.id.appcopyright)?.let {
            (it as AppCompatTextView).text = String.format("© %1\$d Sample Apps Co", Calendar.getInstance().get(
                Calendar.YEAR))
        }

        holder.findViewById(R.id.appversion)?.let {
            (it as AppCompatTextView).text = PhotoSyncApp.getAppVersionString()
        }

        holder.findViewById(R.id.appextensions)?.let {
            (it as AppCompatTextView).text = PhotoSyncApp.getAppExtensionsString()
        }

        holder.findViewById(R.id.appextensions)?.let {
            (it as AppCompatTextView).text = PhotoSyncApp.getAppExtensionsString()
        }

    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // This runs after super.onBindViewHolder, so the values set here are the last ones written
        // to these views.
        internalOnBindViewHolder(holder)
    }

    companion object {
        val TAG: String = "CustomAppInfoPreference"
    }

}
