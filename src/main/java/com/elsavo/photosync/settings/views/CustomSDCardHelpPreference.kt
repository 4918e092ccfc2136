/*
 * Shows a fixed help page on adding an SD card: five numbered bullet icons, an introduction and
 * five paragraphs. On every bind, each bullet image is picked from a light and a dark drawable
 * through PhotoSyncApp.getResourceForTheme. Each text view is filled by parsing a string resource
 * as HTML, so markup inside those strings renders as styled text. A missing ID is skipped, so a
 * layout with fewer of these views still binds. The class keeps no state of its own.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class CustomSDCardHelpPreference: CustomPreference  {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_help_add_sdcard
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_help_add_sdcard
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_help_add_sdcard
    }

    constructor(context: Context): super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_help_add_sdcard
    }

    /**
     * Everything is reapplied on each bind rather than once, so a row view recycled from another
     * preference ends up with this content.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // One nullable variable is reused for every lookup, and each lookup is checked on its own,
        // so a missing bullet does not stop the rest.
        var view: View? = holder?.findViewById(R.id.bullet_1)
        // The view must be an AppCompatImageView, otherwise the cast throws; the same holds for
        // bullets 2 to 5.
        if (view != null) {
            (view as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.numeric_1_circle_outline_light, R.drawable.numeric_1_circle_outline_dark))

        }
        view = holder?.findViewById(R.id.bullet_2)
        // Bullet 2 follows the same light/dark choice as bullet 1.
        if (view != null) {
            (view as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.numeric_2_circle_outline_light, R.drawable.numeric_2_circle_outline_dark))

        }
        view = holder?.findViewById(R.id.bullet_3)
        // Bullet 3 uses the same pattern; only the IDs and drawables differ.
        if (view != null) {
            (view as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.numeric_3_circle_outline_light, R.drawable.numeric_3_circle_outline_dark))

        }
        view = holder?.findViewById(R.id.bullet_4)
        // Bullet 4 uses the same pattern.
        if (view != null) {
            (view as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.numeric_4_circle_outline_light, R.drawable.numeric_4_circle_outline_dark))

        }
        view = holder?.findViewById(R.id.bullet_5)
        // Bullet 5 is the last of the numbered icons.
        if (view != null) {
            (view as AppCompatImageView).setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.numeric_5_circle_outline_light, R.drawable.numeric_5_circle_outline_dark))

        }
        // The text views must be AppCompatTextView. FROM_HTML_MODE_LEGACY separates block-level
        // HTML elements with blank lines when converting the string to styled text.
        view = holder?.findViewById(R.id.introduction)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_introduction), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // Paragraph 1 pairs with bullet 1; the same pairing runs through paragraph 5.
        view = holder?.findViewById(R.id.para_1)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_1), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // Same HTML handling as the introduction.
        view = holder?.findViewById(R.id.para_2)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_2), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // Same HTML handling as the introduction.
        view = holder?.findViewById(R.id.para_3)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_3), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // Same HTML handling as the introduction.
        view = holder?.findViewById(R.id.para_4)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_4), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // Paragraph 5 is the final block; its view is skipped if the layout has no para_5.
        view = holder?.findViewById(R.id.para_5)
        if (view != null) {
            (view as AppCompatTextView).setText(HtmlCompat.fromHtml(PhotoSyncApp.getString(R.string.sdcard_help_5), HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
    }
}
