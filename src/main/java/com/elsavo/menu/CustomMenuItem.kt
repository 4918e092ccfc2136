/*
 * Builds one row of a custom popup menu as an inflated View. The setters only store the title,
 * icons, tints, layouts, badge flag, index and enabled state. render reads all of them and builds
 * a fresh view on each call, so a change shows only on the next render. Theme choice follows a
 * fixed order: forced dark, then forced light, then the app's theme value. The same order picks
 * the top and bottom ripple backgrounds. The companion getId looks up focus-navigation ids by
 * field name through reflection.
 */
package com.elsavo.menu

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class CustomMenuItem : CustomMenuItemAbstract {

    constructor(title: String) {
        this.initMenuItem(title)
    }
    /**
     * An iconId of zero or below never reaches setIcon, because initMenuItem checks for a positive
     * id.
     */
    constructor(title: String, iconId: Int) {
        this.initMenuItem(title, iconId)
    }

    /**
     * Row position. render turns it into menuitem_N names for the view id and for the up and down
     * focus targets.
     */
    private var itemIndex: Int = 0
    /**
     * When true and the layout has a badge view, render shows the premium label in it.
     */
    private var showPremiumBadge: Boolean = false
    /**
     * render applies this flag to the row, both icons and the title. Disabled icons get the faded
     * tint.
     */
    private var enabled: Boolean = true
    /**
     * Custom row layouts, where -1 means unset. render uses them only when both light and dark are
     * set; otherwise it inflates the built-in layouts.
     */
    private var customLayoutLight: Int = -1
    private var customLayoutDark: Int = -1
    /**
     * Additional icon resource, where -1 means none. When set, it takes precedence over
     * additionalIconDrawable.
     */
    protected var additionlIcon: Int = -1
    /**
     * A color resource id, not a color value. render resolves it with ContextCompat.getColor, and
     * -1 means no tint.
     */
    protected var additionalIconTintColor: Int = -1
    /**
     * Custom backgrounds for a top row, used only when both are above -1. Otherwise render falls
     * back to the built-in top ripple drawables.
     */
    protected var resTopItemLight: Int = -1
    protected var resTopItemDark: Int = -1
    /**
     * Used only when getIcon returns -1; an icon resource always wins over this drawable.
     */
    var iconDrawable: Drawable? = null
    var additionalIconDrawable: Drawable? = null

    private fun initMenuItem(title: String, iconId: Int = -1) {
        this.setTitle(title)
        if (iconId > 0) {
            this.setIcon(iconId)
        }
    }

    /**
     * The arguments come light first, and both must be above -1 for render to use them. If only
     * one is set, the built-in top ripples are used.
     */
    public fun setCustomTopItemRipple(lightResourceId: Int, darkResourceId: Int) {
        this.resTopItemDark = darkResourceId
        this.resTopItemLight = lightResourceId
    }

    public fun setShowPremiumBadge(visibility: Boolean) {
        this.showPremiumBadge = visibility
    }

    public fun setItemIndex(index: Int) {
        this.itemIndex = index
    }

    /**
     * Only stores the flag. The row, icons and title pick it up the next time render runs.
     */
    public override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    public fun setMenuTitle(menuTitle: String) {
        this.setTitle(menuTitle)
    }
    public fun setAdditionalIcon(drawable: Drawable?) {
        this.additionalIconDrawable = drawable
    }
    public fun setIconResource(iconResourceId: Int) {
        this.setIcon(iconResourceId)
    }
    /**
     * render prefers this resource over the drawable from setAdditionalIcon. Pass -1 to fall back
     * to the drawable.
     */
    public fun setAdditionalIconResource(iconResourceId: Int) {
        this.additionlIcon = iconResourceId
    }
    /**
     * Pass both ids. A single id is ignored, because render requires both to be above -1; for
     * example, dark set but light still -1 inflates the built-in layout.
     */
    public fun setLayoutResource(layoutResourceLight: Int, layoutResourceDark: Int) {
        this.customLayoutLight = layoutResourceLight
        this.customLayoutDark = layoutResourceDark
    }

    /**
     * Expects a color resource id, which render resolves against its context and turns into an
     * enabled/disabled tint list.
     */
    public fun setIconTint(resourceColorId:  Int) {
        this.setIconTintColor(resourceColorId)
    }
    public fun setAdditionalIconTint(resourceColorId:  Int) {
        this.additionalIconTintColor = resourceColorId
    }

    /**
     * Inflating with a null root drops the root's layout params, and the annotation silences the
     * lint warning about it.
     */
    @SuppressLint("InflateParams")
    override fun render(context: Context): View {

        // The inflater comes from the application object. The context argument is used only for
        // color lookups and for the blank fallback view.
        var inflater = PhotoSyncApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Forced dark is checked before forced light, so if both flags are true the dark layout
        // wins. Without a forced theme, THEME_DARK picks dark and every other theme value picks
        // light.
        val view = when {
            forceDarkTheme -> {
                if (this.customLayoutDark > -1 && this.customLayoutLight > -1) {
                    inflater.inflate(this.customLayoutDark, null) as LinearLayoutCompat?
                } else {
                    inflater.inflate(R.layout.custom_menu_item_dark, null) as LinearLayoutCompat?
                }
            }
            forceLightTheme -> {
                if (this.customLayoutDark > -1 && this.customLayoutLight > -1) {
                    inflater.inflate(this.customLayoutLight, null) as LinearLayoutCompat?
                } else {
                    inflater.inflate(R.layout.custom_menu_item_light, null) as LinearLayoutCompat?
                }
            }
            PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK -> {
                if (this.customLayoutDark > -1 && this.customLayoutLight > -1) {
                    inflater.inflate(this.customLayoutDark, null) as LinearLayoutCompat?
                } else {
                    inflater.inflate(R.layout.custom_menu_item_dark, null) as LinearLayoutCompat?
                }
            }
            else -> {
                if (this.customLayoutDark > -1 && this.customLayoutLight > -1) {
                    inflater.inflate(this.customLayoutLight, null) as LinearLayoutCompat?
                } else {
                    inflater.inflate(R.layout.custom_menu_item_light, null) as LinearLayoutCompat?
                }
            }
        }

        if (view != null) {

            // The default of -1 keeps the layout's own minimum width; 0 or above overrides it.
            if (minWidth > -1) {
                view.minimumWidth = minWidth
            }
            // With a forced theme, the same drawable goes into both arguments of
            // getResourceForTheme. Only the unforced case hands it a distinct light and dark pair.
            if ( this.isTopItem() ) {
                if (this.resTopItemDark > -1 && this.resTopItemLight > -1) {
                    when {
                        forceDarkTheme -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(this.resTopItemDark, this.resTopItemDark))
                        }
                        forceLightTheme -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(this.resTopItemLight, this.resTopItemLight))
                        }
                        else -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(this.resTopItemLight, this.resTopItemDark))
                        }
                    }
                } else {
                    when {
                        forceDarkTheme -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_top_menu_item_dark, R.drawable.custom_menu_ripple_top_menu_item_dark))
                        }
                        forceLightTheme -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_top_menu_item_light, R.drawable.custom_menu_ripple_top_menu_item_light))
                        }
                        else -> {
                            view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_top_menu_item_light, R.drawable.custom_menu_ripple_top_menu_item_dark))
                        }
                    }
                }
            }
            // This runs after the top-item block, so an item that is both top and bottom ends up
            // with the bottom ripple. Bottom rows have no custom background option.
            if ( this.isBottomItem() ) {
                when {
                    forceDarkTheme -> {
                        view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_bottom_menu_item_dark, R.drawable.custom_menu_ripple_bottom_menu_item_dark))
                    }
                    forceLightTheme -> {
                        view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_bottom_menu_item_light, R.drawable.custom_menu_ripple_bottom_menu_item_light))
                    }
                    else -> {
                        view.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.custom_menu_ripple_bottom_menu_item_light, R.drawable.custom_menu_ripple_bottom_menu_item_dark))
                    }
                }
            }

            // For itemIndex 2 the names are menuitem_2, menuitem_3 (down) and menuitem_1 (up). On
            // a failed lookup the id and the focus targets stay unset (View.NO_ID).
            try {
                view.id = getId(String.format("menuitem_%d", this.itemIndex), id::class.java)
            } catch (e: RuntimeException) {
                view.id = View.NO_ID
            }

            try {
                // The last row also asks for index+1, so whether its down target gets a value
                // depends on whether that name exists.
                view.nextFocusDownId = getId(String.format("menuitem_%d", this.itemIndex + 1), id::class.java)
            } catch (e: RuntimeException) {
                view.nextFocusDownId = View.NO_ID
            }

            try {
                // Row 0 has no up neighbour, so its nextFocusUpId keeps the layout's value instead
                // of being set to View.NO_ID.
                if (this.itemIndex > 0) {
                    view.nextFocusUpId = getId(String.format("menuitem_%d", this.itemIndex - 1), id::class.java)
                }
            } catch (e: RuntimeException) {
                if (this.itemIndex > 0) {
                    view.nextFocusUpId = View.NO_ID
                }
            }

            view.isEnabled = enabled

            // This is a non-null cast: every layout used here must contain an AppCompatImageView
            // with this id, or render throws.
            val iconView = view.findViewById<View>(androidx.media.R.id.icon) as AppCompatImageView
            var hasIcon = false
            // -1 from getIcon marks that no resource is set. A resource wins over iconDrawable,
            // and with neither the icon is hidden below.
            if (getIcon() != -1) {
                iconView.setImageResource(getIcon())
                iconView.visibility = View.VISIBLE
                hasIcon = true
            } else if (this.iconDrawable != null) {
                iconView.setImageDrawable(this.iconDrawable)
                iconView.visibility = View.VISIBLE
                hasIcon = true
            }
            iconView.setEnabled(this.enabled)

            if (!hasIcon) {
                iconView.visibility = View.GONE
            } else {

                if ( this.getIconTintColor() != -1 ) {

                    // ColorStateList uses the first state set that matches. Enabled rows get the
                    // full color, and disabled ones the same color at alpha 97 of 255, about 38
                    // percent.
                    val states = arrayOf(
                            intArrayOf(
                                    android.R.attr.state_enabled),
                            intArrayOf(
                                    -android.R.attr.state_enabled)
                    )
                    val colors = intArrayOf(
                            ContextCompat.getColor(context, this.getIconTintColor()),
                            ColorUtils.setAlphaComponent(ContextCompat.getColor(context, this.getIconTintColor()), 97)
                    )
                    val iconTintColorList = ColorStateList(states, colors)

                    ImageViewCompat.setImageTintList(iconView, iconTintColorList)
                }
            }

            // This view is optional: layouts without an additionalIcon view skip the whole block.
            val additionalIconView = view.findViewById<View>(R.id.additionalIcon)
            var additionalHasIcon = false
            if (additionalIconView != null) {
                // Same precedence as the main icon: the resource first, then the drawable,
                // otherwise GONE.
                if (additionlIcon != -1) {
                    (additionalIconView as AppCompatImageView).setImageResource(additionlIcon)
                    additionalIconView.visibility = View.VISIBLE
                    additionalHasIcon = true
                } else if (this.additionalIconDrawable != null) {
                    (additionalIconView as AppCompatImageView).setImageDrawable(this.additionalIconDrawable)
                    additionalIconView.visibility = View.VISIBLE
                    additionalHasIcon = true
                }
                additionalIconView.setEnabled(this.enabled)

                if (!additionalHasIcon) {
                    additionalIconView.visibility = View.GONE
                } else {

                    // Uses the same enabled and disabled tint scheme as the main icon, built from
                    // the additional tint color.
                    if ( this.additionalIconTintColor != -1 ) {

                        val states = arrayOf(
                                intArrayOf(
                                        android.R.attr.state_enabled),
                                intArrayOf(
                                        -android.R.attr.state_enabled)
                        )
                        val colors = intArrayOf(
                                ContextCompat.getColor(context, this.additionalIconTintColor),
                                ColorUtils.setAlphaComponent(
                                        ContextCompat.getColor(context, this.additionalIconTintColor),
                                        97
                                )
                        )
                        val iconTintColorList = ColorStateList(states, colors)

                        ImageViewCompat.setImageTintList(additionalIconView as AppCompatImageView, iconTintColorList)
                    }
                }
            }

            // The title and badge are optional; the ?. calls and the null check let a custom
            // layout leave them out.
            val titleView = view.findViewById<AppCompatTextView>(androidx.media.R.id.title)
            titleView?.text = getTitle()
            titleView?.setEnabled(this.enabled)

            val badge = view.findViewById<AppCompatTextView>(R.id.badge)
            if (badge != null) {
                // Without the flag the badge is hidden explicitly rather than left in its layout
                // state.
                if (showPremiumBadge) {
                    badge.text = R.string.feature_level_premium.resourceTranslation()
                    badge.visibility = View.VISIBLE
                } else {
                    badge.visibility = View.GONE
                }
            }

            return view
        }

        // Reached only if the inflate cast yields null; it returns an empty View built on the
        // given context.
        return View(context)
    }

    companion object{

        // Reads the value of the named static int field of the given class via reflection
        @Throws(RuntimeException::class)
        public fun getId(resourceName: String, c: Class<*>): Int {
            // Any reflection failure, such as a missing, inaccessible or non-int field, is
            // rethrown as a RuntimeException naming the field and class. render catches it around
            // each lookup.
            try {
                val idField = c.getDeclaredField(resourceName)
                // For a static field the object argument is ignored, so passing the Field itself
                // still reads the class-level value.
                return idField.getInt(idField)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException("No resource ID found for: $resourceName / $c", e)
            } catch (e: Exception) {
                throw RuntimeException("No resource ID found for: $resourceName / $c", e)
            }

        }
    }

}
