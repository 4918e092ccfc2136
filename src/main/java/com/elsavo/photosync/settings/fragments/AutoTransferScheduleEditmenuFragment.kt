package com.elsavo.photosync.settings.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elsavo.extensions.setWidthDP
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.decorations.MediaContextButtonSeparatorDecoration
import com.elsavo.photosync.settings.adapters.ScheduleEditmenuAdapter
import com.elsavo.photosync.settings.adapters.ScheduleEditmenuAdapter.ScheduleEditmenuListener

/**
 * [DialogFragment] that allows to choose from editing actions like edit, delete, or pause of an auto transfer schedule
 */
class AutoTransferScheduleEditmenuFragment(private val schedule: Schedule, private val listener: ScheduleEditmenuListener, private val callerLocation: IntArray) : AppCompatDialogFragment() {
    /**
     * The fragment manager rebuilds a showing menu with this constructor after a configuration
     * change or a restored process. The listeners of the screen that opened it cannot be rebuilt,
     * so the rebuilt menu closes itself in onCreate.
     */
    constructor() : this(Schedule(), object : ScheduleEditmenuListener {
        override fun onPause(dialog: DialogInterface?, schedule: Schedule) {}
        override fun onEdit(dialog: DialogInterface?, schedule: Schedule) {}
        override fun onDelete(dialog: DialogInterface?, schedule: Schedule) {}
    }, IntArray(2))

    /**
     * The list that contains the dialog options items.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * The recyclerview adapter.
     */
    private lateinit var recyclerViewAdapter: ScheduleEditmenuAdapter
    private lateinit var recylerViewLayoutManager: GridLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no attached activity, creation fails with IllegalStateException rather than
        // returning a null dialog.
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = MaterialAlertDialogBuilder(it, PhotoSyncApp.getThemeStyle(24))
            builder.background = ResourcesCompat.getDrawable(PhotoSyncApp.getResources(), PhotoSyncApp.getResourceForTheme(R.drawable.material_design_window_background_light, R.drawable.material_design_window_background_dark), null)
            val layoutInflater = requireActivity().layoutInflater;
            val inflatedView: View = layoutInflater.inflate(R.layout.dialog_fragment_schedule_editmenu, null)
            // A safe cast, so if the view is missing or has another type, the setup calls below
            // are skipped instead of crashing.
            recyclerView = inflatedView.findViewById<View>(R.id.recycler_view) as? RecyclerView
            recyclerView?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.color.TBLongtapMenuBackgroundColorLight, R.color.TBLongtapMenuBackgroundColorDark))
            // A span count of 1 lays the actions out as a single-column list.
            recylerViewLayoutManager =  GridLayoutManager(it, 1)
            // Forward the chosen action together with this fragment's dialog
            recyclerViewAdapter = ScheduleEditmenuAdapter(it, schedule, object: ScheduleEditmenuListener {
                override fun onDelete(dialog: DialogInterface?, schedule: Schedule) {
                    // The adapter's own dialog argument is ignored and the fragment's dialog is
                    // passed instead. The cast holds because onCreateDialog returns
                    // builder.create().
                    listener.onDelete(this@AutoTransferScheduleEditmenuFragment.dialog as AlertDialog, schedule)
                }

                override fun onEdit(dialog: DialogInterface?, schedule: Schedule) {
                    listener.onEdit(this@AutoTransferScheduleEditmenuFragment.dialog as AlertDialog, schedule)
                }

                override fun onPause(dialog: DialogInterface?, schedule: Schedule) {
                    listener.onPause(this@AutoTransferScheduleEditmenuFragment.dialog as AlertDialog, schedule)
                }

            })

            recyclerView?.addItemDecoration(MediaContextButtonSeparatorDecoration(ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme(R.drawable.longtap_menu_item_divider_light, R.drawable.longtap_menu_item_divider_dark), null), false, false))

            // Connect recycler view to the correct layoutManager
            recyclerView?.layoutManager = recylerViewLayoutManager

            // Connect recycler view to the correct recyclerViewAdapter
            recyclerView?.adapter = recyclerViewAdapter

            builder.setCancelable(true)

            // Set the dialog
            builder.setView(inflatedView)

            // Create the AlertDialog object and return it
            builder.create()
        }?: throw IllegalStateException("Activity cannot be null")
    }

    /**
     * Reads callerLocation[0] and [1], so the array needs at least two entries. A location of (0,
     * 0) leaves the window at its default position.
     */
    override fun onResume() {
        super.onResume()

        // On tablets, set the width of the dialog to 400dp
        if (PhotoSyncApp.isTablet()) {
            setWidthDP(400)
        }

        // reposition the dialog window relative to the screen center, near the caller
        if (callerLocation[0]+callerLocation[1] != 0) {
            dialog?.let {
                it.window?.let {
                    val additionalY: Int = callerLocation[1] - PhotoSyncApp.screenHeight()/2
                    val layoutParams: WindowManager.LayoutParams = it.attributes
                    layoutParams.x = 0
                    // The y offset is measured from the screen centre, so this puts the window
                    // near the caller's height and then lifts it by one and a half times px(44).
                    // For example, with a screen height of 2000, a caller y of 1500 and px(44) =
                    // 132, y = 500 − 198 = 302.
                    layoutParams.y = additionalY - PhotoSyncApp.px(44)*3/2
                    it.attributes = layoutParams
                }
            }
        }

        (dialog as AlertDialog).setCancelable(true)
    }


}
