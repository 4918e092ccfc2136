/*
 * Shows a list of names passed in the launching intent and lets the user pick one, returning the
 * picked index as the "selected" extra with RESULT_OK. onCreate reads the extras before building
 * the adapter, so the adapter and onItemClicked share the same selectedDefault. On phones the
 * window slides in from the bottom over a bitmap background, and its enter transition is held
 * until the first draw; on tablets, closing fades out instead. Tapping the row that is already
 * selected, the toolbar Done button or home closes the screen without setting a result.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.adapters.HistorySelectionAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.widgets.FolderListItemDecoration

/**
 * Receives row taps from SimpleItemClickSupport through onItemClicked, which is the only place
 * that calls setResult.
 */
class HistorySelectionActivity : PhotoSyncAppCompatActivity(), SimpleItemClickSupport.OnItemClickListener {
    private var toolbar: Toolbar? = null
    private var doneButton: AppCompatButton? = null
    private var historylist: RecyclerView? = null
    /**
     * Index the list opens with. It is -1 until the extras are read and 0 when extras exist but
     * lack "selected"; with -1, no row matches, so any tap on a non-null item returns a result.
     */
    var selectedDefault: Int = -1
    private var serviceConfiguration: ServiceConfiguration? = null

    /**
     * Registered in onCreate; its callback does nothing with the result that comes back.
     */
    lateinit var emptyResultContract : ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        if (PhotoSyncApp.isTablet()) {
            setTheme(PhotoSyncApp.getThemeStyle(16))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(2))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.historyselection)
        // Phone-only setup: the slide-in-from-bottom enter transition leaves the status and
        // navigation bar backgrounds out of the animation, and there is no exit or reenter
        // transition.
        if (!PhotoSyncApp.isTablet()) {
            val window = this.window
            val inflater = TransitionInflater.from(this);
            val transition = inflater.inflateTransition(R.transition.slide_in_from_bottom)
            transition.excludeTarget(android.R.id.statusBarBackground, true)
            transition.excludeTarget(android.R.id.navigationBarBackground, true)
            window.enterTransition = transition
            window.exitTransition = null
            window.reenterTransition = null
            window.allowEnterTransitionOverlap = true
            window.allowReturnTransitionOverlap = true
            // The window background becomes the bitmap held in Screenshot.image, so that image
            // sits behind the content while it slides in.
            window.setBackgroundDrawable(BitmapDrawable(resources, Screenshot.image));
            // System bar styling follows the app theme; only the second flag differs, false for
            // the dark theme and true otherwise.
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(false, false)
            } else {
                styleSystemBars(false, true)
            }
            // The enter transition waits for the decor view's first pre-draw, when layout is done.
            // The listener removes itself so the transition starts once, and returning true lets
            // that frame draw.
            supportPostponeEnterTransition()
            val decor = window.decorView
            // start the postponed transition once the decor view is about to be drawn
            decor.viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        decor.viewTreeObserver.removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                });
        }

        // CARD_AREA (not on phones)
        val contentAreaCard = findViewById<CardView>(R.id.contentArea)
        // content container
        val pref_container = findViewById<View>(R.id.container) as LinearLayoutCompat

        // Both branches give the container the theme's settings background; tablets also color the
        // card, which is reached through ?. because findViewById may return null.
        if (PhotoSyncApp.isTablet()) {
            contentAreaCard?.setCardBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    PhotoSyncApp.getResourceForTheme(
                        R.color.TBSettingsWindowBackgroundColorLight,
                        R.color.TBSettingsWindowBackgroundColorDark
                    ),
                    null
                )
            );

            // List view
            pref_container.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                )
            );
        } else {
            pref_container.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                )
            );
        }

        // Toolbar setup is skipped entirely when the layout has no Toolbar with this id; the title
        // and Done button are looked up inside it.
        toolbar = findViewById<View>(R.id.photosync_toolbar) as? Toolbar
        toolbar?.let { 
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowCustomEnabled(true);
            val titleTextView = it.findViewById<View>(R.id.title) as? AppCompatTextView
            if (titleTextView != null) {
                titleTextView.text = R.string.change_directory.resourceTranslation()
            }
            val doneButton = it.findViewById<View>(R.id.commandButton) as? AppCompatButton
            if (doneButton != null) {
                doneButton.text = R.string.done.resourceTranslation()
                doneButton.visibility = View.VISIBLE
                doneButton.setBackgroundResource(PhotoSyncApp.getResourceForTheme(
                    R.drawable.preference_top_toolbar_button_background_light,
                    R.drawable.preference_top_toolbar_button_background_dark
                ))
                doneButton.setTextColor(ResourcesCompat.getColorStateList(resources, PhotoSyncApp.getResourceForTheme(
                    R.color.preference_top_toolbar_button_text_color_light,
                     R.color.preference_top_toolbar_button_text_color_dark), null));
                // Done closes the screen without calling setResult, so the caller sees no
                // selection.
                doneButton.setOnClickListener(
                    View.OnClickListener { finish() })
            }
        }


        historylist = findViewById<View>(R.id.historylist) as? RecyclerView
        // Stays empty when the intent carries no extras or no "names" list, which gives an empty
        // adapter.
        var historyNames: ArrayList<String> = ArrayList<String>()
        val intent = getIntent()
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                historyNames = extras.getStringArrayList("names") ?: historyNames
                // A missing "config" reads as -1 and is passed to
                // AppPreferences.configurationWithId as is.
                serviceConfiguration = AppPreferences.configurationWithId(extras.getLong("config", -1));
                selectedDefault = extras.getInt("selected", 0)
            }
        }

        // Click handling, layout manager, adapter and divider decoration are attached only if the
        // RecyclerView was found; the adapter gets the same list, selection and configuration read
        // above.
        historylist?.let { 
            SimpleItemClickSupport.addTo(it)
                .setOnItemClickListener(this)
            it.setLayoutManager(LinearLayoutManager(this, OrientationHelper.VERTICAL, false))
            it.setAdapter(HistorySelectionAdapter(this, historyNames, selectedDefault, serviceConfiguration))
            it.addItemDecoration(FolderListItemDecoration(getResources()))
        }
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        }

        fixOrientation(false)
    }

    /**
     * Calling overridePendingTransition after super.finish replaces the exit animation for this
     * close; only tablets get the fade.
     */
    override fun finish() {
        super.finish()
        if (PhotoSyncApp.isTablet()) {
            // no animation on phones because it's sliding up from the bottom anyway
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentOrientation =newConfig.orientation
    }

    /**
     * For example, with selectedDefault 2, tapping row 0 sets RESULT_OK with "selected" = 0 and
     * closes, while tapping row 2 closes with no result.
     */
    override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
        // Taps that arrive while no adapter is attached are ignored.
        val adapter = this.historylist?.adapter ?: return
        if (position != selectedDefault) {
            val selectedImageName = (adapter as HistorySelectionAdapter).getItemAtPosition(position)
            // When the adapter returns null for the position, no result is set and the screen
            // stays open.
            if (selectedImageName != null) {
                val data = Intent()
                data.putExtra("selected", position)
                setResult(RESULT_OK, data)
                finish()
            }
            return
        }
        finish()
    }

    /**
     * The home item closes the screen the same way Done does, with no result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        val TAG: String = HistorySelectionActivity::class.java.simpleName
    }
}
