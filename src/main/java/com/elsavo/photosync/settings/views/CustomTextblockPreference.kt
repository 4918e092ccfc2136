package com.elsavo.photosync.settings.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

/**
 * The [CustomTextblockPreference] class extends CustomPreference and adds the ability to
 * display a string.
 *
 * This class uses the Material Design [TextView] text view.
 */
class CustomTextblockPreference : CustomPreference {

  /**
   *  Variables to support line spacing
   */
  private var lineSpacingAdd : Float = 0f

  /**
   * An extra of 0 and a multiplier of 1.0 give the TextView's normal line spacing.
   */
  private var lineSpacingMult : Float = 1.0f

  /**
   * URL to open when the title is tapped
   */
  private var openURL : String = ""

  @SuppressLint("ResourceType")
  constructor(context: Context) : super(context) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_text_block
  }

  @SuppressLint("ResourceType")
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_text_block
  }

  @SuppressLint("ResourceType")
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_text_block
  }

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("ResourceType")
  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes) {
    isIconSpaceReserved = false
    layoutResource = R.layout.preference_custom_text_block
  }

  /**
   * Provide a method to set the URL if one is required/desired
   */
  fun setUrl(url : String) {
    openURL = url
  }

  /**
   * Provide a method to adjust the line spacing as desired
   */
  fun setLineSpacing(add : Float, mult : Float) {
    lineSpacingAdd = add
    lineSpacingMult = mult

    // apply the line spacing right away if the title view already exists
    if (titleView != null) {
      // Applied immediately when the title is already bound. Otherwise internalOnBindViewHolder
      // applies the stored values on the next bind.
      titleView!!.setLineSpacing(add, mult)
    }
  }

  override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
    super.internalOnBindViewHolder(holder)

    // set the line spacing
    if (titleView != null) {
      titleView!!.setLineSpacing(lineSpacingAdd, lineSpacingMult)
    }

    // if a URL is set, underline the title and open the URL when it is tapped
    if (openURL.length > 0) {
      if (titleView != null) {
        // The span covers the whole title, for example 0 to 12 for a 12-character title.
        val content = SpannableString(title)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        titleView!!.text = content
        // The URL is read when the title is tapped, so calling setUrl after binding changes the
        // target. An empty URL only takes effect on the next bind.
        titleView!!.setOnClickListener(View.OnClickListener {
          val builder =
            CustomTabsIntent.Builder()
          // A theme value of 0 opens the tab in the dark color scheme. Any other value uses the
          // light one.
          if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
          } else {
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
          }

          val customTabsIntent = builder.build()
          // Uri.parse does not validate the string. A malformed URL surfaces only when the tab
          // tries to open it.
          customTabsIntent.launchUrl(context, Uri.parse(openURL))
        })
      }
    }
  }
}
