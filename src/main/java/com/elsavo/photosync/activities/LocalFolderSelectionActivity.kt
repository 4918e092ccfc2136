/*
 * Lets the user pick a local media folder from a list and hands the chosen bucket's name and
 * identifier back to the caller as extras on the activity's result intent. onCreate applies the
 * theme and enter transition, sets up the action bar with an optional select button, fills the
 * RecyclerView with a LocalFolderSelectionAdapter and registers the result launchers. A click on a
 * writeable row goes to setActiveFolder. A click on a row that is not writeable first shows a
 * warning dialog, then a document-tree picker, and the row is selected only once the adapter
 * reports it writeable. The adapter's activeFolder is the shared selection state that
 * setSelectedFolder reads when the result is written.
 */
package com.elsavo.photosync.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.adapters.LocalFolderSelectionAdapter
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.settings.fragments.FolderAddFragment
import com.elsavo.photosync.widgets.FolderListItemDecoration

import kotlinx.coroutines.launch

class LocalFolderSelectionActivity
  : PhotoSyncAppCompatActivity(), SimpleItemClickSupport.OnItemClickListener {

  protected var editToolbar: LinearLayoutCompat? = null
  protected var addButton: AppCompatImageButton? = null
  // The setter switches the add button between VISIBLE and GONE, so a hidden button takes no
  // layout space. If it is set before onCreate finds addButton, only the flag is stored.
  var editToolbarShowAddButton: Boolean = false
    set(value) {
      field = value
      if (value) {
        addButton?.visibility = View.VISIBLE
      } else {
        addButton?.visibility = View.GONE
      }
    }

  protected var saveButton: AppCompatButton? = null
  private var cancelButton: Button? = null
  protected var showNoneOption = false
  protected var returnOnSelect = false

  // The value is copied onto addButton only at the moment it is set, so a value set before
  // onCreate assigns addButton never reaches the button.
  var addButtonEnabled = true
    set(value) {
      field = value
      addButton?.isEnabled = value
    }

  private var folderlist: RecyclerView? = null
  // Position of the last clicked row that was not writeable, or -1 if there is none.
  // requestWritePermissionContract reads it after the user grants tree access, to select that row.
  private var lastSelectedActiveFolder = -1

  protected fun disableSaveButton() {
    saveButton?.isEnabled = false
  }

  protected fun enableSaveButton() {
    saveButton?.isEnabled = true
  }

  protected fun showSaveButton() {
    saveButton?.visibility = View.VISIBLE
  }

  protected fun hideSaveButton() {
    saveButton?.visibility = View.GONE
  }

  // True only if the toolbar exists and is VISIBLE. While slideOutEditToolbar is running this
  // stays true until its end callback sets the toolbar to GONE.
  val isEditToolbarVisible: Boolean
    get() {
      return (editToolbar != null && editToolbar!!.visibility == View.VISIBLE)
    }

  // Moves the toolbar down 350 px from its resting place and sets it to GONE only when the
  // animation ends. Both onAnimationEnd overloads set GONE, so the toolbar is hidden whichever one
  // the framework calls. If editToolbar is null, nothing happens.
  fun slideOutEditToolbar() {
    uiScope.launch {
      editToolbar?.let { toolbar ->
        val toolbarAnimation = ObjectAnimator.ofFloat(
            toolbar, View.TRANSLATION_Y, 0f, 350f
        )
        toolbarAnimation.interpolator = AccelerateDecelerateInterpolator()

        val oAnimListener = object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {}

          override fun onAnimationEnd(animation: Animator) {
            toolbar.visibility = View.GONE
          }

          override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            toolbar.visibility = View.GONE
          }

          override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}

          override fun onAnimationCancel(animation: Animator) {}

          override fun onAnimationRepeat(animation: Animator) {}
        }
        toolbarAnimation.addListener(oAnimListener)
        toolbarAnimation.start()
      }
    }
  }

  // The toolbar is made VISIBLE before it moves from 350 px back to 0, so it is drawn while it
  // slides. On end, both overloads post a block that shows the toolbar and addButton.
  fun slideInEditToolbar() {
    uiScope.launch {
      editToolbar?.let { toolbar ->
        toolbar.visibility = View.VISIBLE

        val toolbarAnimation = ObjectAnimator.ofFloat(
            toolbar, View.TRANSLATION_Y, 350f, 0f
        )
        toolbarAnimation.interpolator = AccelerateDecelerateInterpolator()

        val oAnimListener = object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {}

          override fun onAnimationEnd(animation: Animator) {
            uiScope.launch {
              toolbar.visibility = View.VISIBLE
              addButton?.visibility = View.VISIBLE
            }
          }

          override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            uiScope.launch {
              toolbar.visibility = View.VISIBLE
              addButton?.visibility = View.VISIBLE
            }
          }

          override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}

          override fun onAnimationCancel(animation: Animator) {}

          override fun onAnimationRepeat(animation: Animator) {}
        }
        toolbarAnimation.addListener(oAnimListener)

        // Unlike slideOutEditToolbar, this single animator is started through an AnimatorSet.
        val animationSet = AnimatorSet()
        animationSet.play(toolbarAnimation)
        animationSet.start()
      }
    }
  }

  // Returns early if the list has no adapter, and casts the adapter to
  // LocalFolderSelectionAdapter. For a bucket that is not writeable, it saves the position and
  // opens an alert dialog built from the bundle strings. The dialog's answer arrives in
  // changeWritePermissionResultContract. A writeable bucket is selected at once.
  override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
    val adapter = recyclerView?.adapter ?: return
    var bucket = (adapter as LocalFolderSelectionAdapter).getItemAtPosition(position)
    Log.d(TAG, "bucket path = " + bucket.bucketPath)
    if (!bucket.isWriteable) {
      lastSelectedActiveFolder = position
      var bundle = Bundle()
      bundle.putString(
          "ttitle",
          resourceTranslation(R.string.warning)
      )
      bundle.putString(
          "tmessage",
          resourceTranslation(R.string.external_sd_bucket_write_permission_description)
      )
      bundle.putString(
          "tpositive",
          resourceTranslation(R.string.change)
      )
      bundle.putString(
          "tnegative",
          resourceTranslation(R.string.cancel)
      )
      bundle.putInt(
          "dialogtype",
          0
      )
      this.startAlertDialogFor(
          changeWritePermissionResultContract, bundle
      )
    } else {
      setActiveFolder(position)
    }
  }

  // The theme has to be set before super.onCreate and setContentView, so that views inflate with
  // it. Tablets and phones get different theme styles.
  override fun onCreate(savedInstanceState: Bundle?) {
    if (PhotoSyncApp.isTablet) {
      setTheme(PhotoSyncApp.getThemeStyle(16))
    } else {
      setTheme(PhotoSyncApp.getThemeStyle(2))
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.albumselection)

    // On phones only, the window slides its content in from the bottom.
    if (!PhotoSyncApp.isTablet) {
      val window = this.window
      // create new transition
      val transition = TransitionInflater.from(this)
          .inflateTransition(R.transition.slide_in_from_bottom)

      // prevent status bar and navigation bar from being animated
      transition.excludeTarget(android.R.id.statusBarBackground, true)
      transition.excludeTarget(android.R.id.navigationBarBackground, true)

      // use the transition for entering the window only
      window.enterTransition = transition
      // With no exit or reenter transition, only the entry of this window is animated.
      window.exitTransition = null

      window.reenterTransition = null
      window.allowEnterTransitionOverlap = true
      window.allowReturnTransitionOverlap = true

      // The window background is the bitmap from Screenshot.image, so it shows behind the
      // content while the content slides in from the bottom.
      window.setBackgroundDrawable(
          BitmapDrawable(resources, Screenshot.image)
      )

      // Only the second argument to styleSystemBars differs between the dark theme and the other
      // themes.
      if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
        this.styleSystemBars(
            false,
            false
        )
      } else {
        this.styleSystemBars(
            false,
            true
        )
      }

      // start the enter transition once the window is about to be drawn
      supportPostponeEnterTransition()
      // Postponing the transition and starting it in the first onPreDraw makes it run only after
      // layout is done. The listener removes itself, so this happens once.
      val decorView = window.decorView
      decorView.viewTreeObserver
          .addOnPreDrawListener(object :
              ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
              decorView.viewTreeObserver.removeOnPreDrawListener(this)
              supportStartPostponedEnterTransition()
              return true
            }
          })
    }

    val contentArea = findViewById<CardView>(R.id.contentArea)
    val mContainer = findViewById<View>(R.id.container) as LinearLayoutCompat

    // On tablets both the card and the container get the settings background colour. On phones
    // only the container does.
    if (PhotoSyncApp.isTablet) {
      contentArea?.setCardBackgroundColor(
          ResourcesCompat.getColor(
              resources,
              PhotoSyncApp.getResourceForTheme(
                  R.color.TBSettingsWindowBackgroundColorLight,
                  R.color.TBSettingsWindowBackgroundColorDark
              ),
              null
          )
      )
      mContainer.setBackgroundResource(
          PhotoSyncApp.getResourceForTheme(
              R.color.TBSettingsWindowBackgroundColorLight,
              R.color.TBSettingsWindowBackgroundColorDark
          )
      )
    } else {
      mContainer.setBackgroundResource(
          PhotoSyncApp.getResourceForTheme(
              R.color.TBSettingsWindowBackgroundColorLight,
              R.color.TBSettingsWindowBackgroundColorDark
          )
      )
    }

    // Grab the toolbar from the view and use it as the support action bar
    val toolbar = findViewById<View>(R.id.photosync_toolbar) as Toolbar
    setSupportActionBar(toolbar)
    val actionBar = supportActionBar
    actionBar?.setDisplayHomeAsUpEnabled(true)
    actionBar?.setTitle(R.string.select_folder)
    actionBar?.setDisplayShowCustomEnabled(true)

    // The cast is nullable, so a layout without this view leaves editToolbar null and the slide
    // methods then do nothing.
    editToolbar =
      findViewById<View>(R.id.toolbar_bottom_edit_layout) as LinearLayoutCompat?
    addButton = findViewById<AppCompatImageButton>(R.id.add_button)
    // The tint is applied to the button's own drawable, and only if the button and its drawable
    // exist.
    addButton?.drawable?.let {
      DrawableCompat.setTintList(
          it, PhotoSyncApp.buttonImageColorStateList(
              R.color.TBImageButtonColorLight,
              R.color.TBImageButtonColorDark
          )
      )
    }
    addButton?.setOnClickListener {
      addNewFolderDialog()
    }

    // The extras are read before the save button is built, because returnOnSelect decides whether
    // it exists. Missing extras leave both flags false.
    val extras = this.intent.extras
    if (extras != null) {
      returnOnSelect = extras.getBoolean(EXTRA_RETURN_ON_SELECT, false)
      showNoneOption = extras.getBoolean(EXTRA_SHOW_NONE_OPTION, false)
    }

    // The launcher must be registered here, while the activity is still being created, because
    // registerForActivityResult is not allowed once the lifecycle reaches STARTED. Only RESULT_OK
    // with a non-null "result-foldername" leads to createFolder.
    addNewFolderResultContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
          if (it.resultCode == Activity.RESULT_OK) {
            val data: Intent? = it.data
            var foldername = data?.getStringExtra("result-foldername")
            if (foldername != null) {
              createFolder(foldername)
            }
          }
        }

    // Without returnOnSelect, a select button is placed in the action bar's custom view. Its click
    // writes the selected bucket into the intent, sets RESULT_OK with that intent and finishes.
    if (!returnOnSelect) {
      saveButton =
        layoutInflater.inflate(
            R.layout.preference_top_toolbar_button, null
        ) as AppCompatButton
      saveButton?.text =
        resourceTranslation(
            R.string.select
        )
      saveButton?.setBackgroundResource(
          PhotoSyncApp.getResourceForTheme(
              R.drawable.preference_top_toolbar_button_background_light,
              R.drawable.preference_top_toolbar_button_background_dark
          )
      )
      saveButton?.setTextColor(
          ResourcesCompat.getColorStateList(
              resources,
              PhotoSyncApp.getResourceForTheme(
                  R.color.preference_top_toolbar_button_text_color_light,
                  R.color.preference_top_toolbar_button_text_color_dark
              ), null
          )
      )
      saveButton?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          setSelectedFolder()
          this@LocalFolderSelectionActivity.setResult(
              RESULT_OK, this@LocalFolderSelectionActivity.intent
          )
          this@LocalFolderSelectionActivity.finish()
        }
      })
      showSaveButton()
      val p = ActionBar.LayoutParams(
          ActionBar.LayoutParams.WRAP_CONTENT,
          ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.RIGHT
      )
      // The button is centred vertically at the right edge of the action bar, with a 12 px
      // (converted by PhotoSyncApp.px) right margin.
      p.setMargins(0, 0, PhotoSyncApp.px(12), 0)
      actionBar?.setCustomView(saveButton, p)
    }

    // Only enable the save button if the active album is in a bucket of type 0
    val bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)

    // A null bucket also disables the button. A later setActiveFolder enables it again.
    if (bucket != null && bucket.bucketType == 0) {
      enableSaveButton()
    } else {
      disableSaveButton()
    }

    // Get a handle to the RecyclerView.
    val view = findViewById<View>(R.id.folderlist)
    // Any view that is not a RecyclerView leaves folderlist null, and every later list operation
    // then does nothing.
    folderlist = if (view is RecyclerView) view else null
    folderlist?.let { list ->
      SimpleItemClickSupport.addTo(list).setOnItemClickListener(this)
    }

    // Create a new adapter and give it the data to display
    folderlist?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    // The adapter gets a new ArrayList built from the store's buckets, so changes to the adapter's
    // list do not touch the store's collection.
    folderlist?.adapter = LocalFolderSelectionAdapter(ArrayList(VisualMediaStore.allMediaBuckets), showNoneOption)
    folderlist?.addItemDecoration(FolderListItemDecoration(resources))

    // The dialog's answer arrives here. Only result code 10 opens the system document-tree picker;
    // any other code leaves the row unselected.
    changeWritePermissionResultContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
          if (it.resultCode == 10) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            requestWritePermissionContract.launch(intent)
          }
        }

    this.fixOrientation(false)
  }

  // On tablets the fade animation replaces the default close transition. It is set right after
  // super.finish.
  override fun finish() {
    super.finish()

    if (PhotoSyncApp.isTablet) {
      this.overridePendingTransition(
          R.anim.fade_in, R.anim.fade_out
      )
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val currentOrientation = newConfig.orientation
  }

  // Posts to uiScope, stores the position as adapter.activeFolder and redraws only the rows on
  // screen, which is enough for the old and new highlight to update. Example: if rows 3 to 9 are
  // visible, notifyItemRangeChanged(3, 7) is called. Rows that are off screen pick up the change
  // when they bind again.
  private fun setActiveFolder(position: Int) {
    uiScope.launch {
      val recyclerView = folderlist
      if (recyclerView?.adapter != null) {
        val adapter = recyclerView.adapter as LocalFolderSelectionAdapter
        adapter.activeFolder = position
        if (recyclerView.layoutManager != null) {
          val llm = recyclerView.layoutManager as LinearLayoutManager

          val firstPosition = llm.findFirstVisibleItemPosition()
          val lastPosition = llm.findLastVisibleItemPosition()
          if (firstPosition == lastPosition) {
            adapter.notifyItemChanged(firstPosition)
          } else {
            adapter.notifyItemRangeChanged(
                firstPosition,
                lastPosition - firstPosition + 1
            )
          }
        }
        enableSaveButton()
        // With returnOnSelect, the selection is also the final answer, so the activity returns the
        // result at once without waiting for a select button.
        if (returnOnSelect) {
          // Store the selected folder name as return result
          setSelectedFolder()

          this@LocalFolderSelectionActivity.setResult(
              RESULT_OK, this@LocalFolderSelectionActivity.intent
          )
          this@LocalFolderSelectionActivity.finish()
        }
      }

    }
  }

  // Home closes the activity through finish, which also applies the tablet fade.
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        // Close activity when home/back button is pressed
        finish()
        return true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  // Builds the settings bundle that AddNewFolderSettingsActivity uses to host FolderAddFragment
  // with these titles and hint. The typed name comes back through addNewFolderResultContract.
  private fun addNewFolderDialog() {
    var bundle = Bundle()
    bundle.putString(
        "fragment", FolderAddFragment::class.java.name
    )
    bundle.putString(
        "fragmenttitle", resourceTranslation(
            R.string.add_new_folder
        )
    )
    bundle.putString(
        "sectiontitle", resourceTranslation(
            R.string.add_new_folder
        )
    )
    bundle.putString(
        "folderpreftitle", resourceTranslation(
            R.string.title
        )
    )
    bundle.putString(
        "folderprefhint", resourceTranslation(
            R.string.enter_folder_name
        )
    )
    this.startTabletAwareActivity(
        AddNewFolderSettingsActivity::class.java, addNewFolderResultContract, bundle
    )
  }

  // Gives the name to the adapter as newFolder. With returnOnSelect, the list is only redrawn,
  // because setActiveFolder would return a result and finish at once. Otherwise position 1 is
  // selected through setActiveFolder. If there is no adapter, nothing happens.
  fun createFolder(foldername: String) {
    val recyclerView = folderlist
    if (recyclerView?.adapter != null) {
      val adapter = recyclerView.adapter as LocalFolderSelectionAdapter
      adapter.newFolder = foldername
      if (returnOnSelect) {
        uiScope.launch {
          folderlist?.adapter?.notifyDataSetChanged()
        }
      } else {
        setActiveFolder(1)
      }
    }
  }

  // Reads the bucket at adapter.activeFolder and writes its display name and identifier into this
  // activity's own intent, the one later passed to setResult. If there is no adapter, the intent
  // is left unchanged.
  protected fun setSelectedFolder() {
    val recyclerView = folderlist
    if (recyclerView?.adapter != null) {
      val adapter = recyclerView.adapter as LocalFolderSelectionAdapter
      val bucket = adapter.getItemAtPosition(adapter.activeFolder)
      intent.putExtra(EXTRA_BUCKET_NAME, bucket.displayName)
      intent.putExtra(EXTRA_BUCKET_ID, bucket.identifier)
    }
  }

  // Registered in a property initializer, so it exists before the activity starts. On RESULT_OK it
  // takes persistable read and write permission on the chosen tree, which keeps the grant after
  // restarts. It then selects the remembered row only if the adapter now reports it as writeable.
  val requestWritePermissionContract =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      if (it.resultCode == Activity.RESULT_OK) {
        val treeUri = it.data?.data
        treeUri?.let {
          contentResolver.takePersistableUriPermission(
              it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          )

          if (lastSelectedActiveFolder >= 0) {
            val recyclerView = folderlist
            if (recyclerView?.adapter != null) {
              val adapter = recyclerView.adapter as LocalFolderSelectionAdapter
              if (adapter.getItemAtPosition(lastSelectedActiveFolder).isWriteable) {
                setActiveFolder(lastSelectedActiveFolder)
              }
            }
          }
        }
      }
    }

  // Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException.
  lateinit var changeWritePermissionResultContract: ActivityResultLauncher<Intent>

  companion object {
    // Log tag used for the bucket path message in onItemClicked.
    val TAG = "LocalFolderSelectionActivity"

    val ACTIVITY_ID = 3025

    // Extra keys for use in intents
    val EXTRA_BUCKET_NAME = "bucket_name"
    // Extra keys: the bucket ones are written into the result, and the show_none and
    // return_on_select ones are read from the launching intent.
    val EXTRA_BUCKET_ID = "bucket_id"
    val EXTRA_SHOW_NONE_OPTION = "show_none"
    val EXTRA_RETURN_ON_SELECT = "return_on_select"
  }

  // Assigned in onCreate and launched by addNewFolderDialog. The same lateinit rule as
  // changeWritePermissionResultContract applies.
  lateinit var addNewFolderResultContract: ActivityResultLauncher<Intent>
}
