/*
 * Shows one page of a multi-page quick-start sequence. create() builds the fragment: it puts the
 * page index into the arguments bundle and sets the floating flag directly on the instance.
 * onCreate reads the index back, and onCreateView uses the index and the flag to inflate one of
 * six layouts. onCreateView then fills the image with a drawable picked from a light/dark pair and
 * tags the root view with the page index.
 */
package com.elsavo.photosync.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs

class QuickStartPageFragment : Fragment() {
    /**
     * Comes from the arguments in onCreate and stays 0 when no arguments are set; any value
     * outside 0 to 4 is shown as the sixth page.
     */
    var pageNumber: Int = 0
        private set
    /**
     * Only create() sets this, and it is not stored in the arguments bundle, so an instance built
     * any other way keeps false and uses the non-floating layouts.
     */
    private var isFloating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            pageNumber = args.getInt(ARG_PAGE, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: ViewGroup

        val layout: Int

        // Index and flag pick the layout together, e.g. pageNumber 2 with isFloating true inflates
        // quickstart_floating_page_03, while pageNumber 7 or -1 falls to the else branch and
        // inflates quickstart_page_06 or its floating twin.
        when (pageNumber) {
            0 -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_01 else R.layout.quickstart_page_01
            }
            1 -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_02 else R.layout.quickstart_page_02
            }
            2 -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_03 else R.layout.quickstart_page_03
            }
            3 -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_04 else R.layout.quickstart_page_04
            }
            4 -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_05 else R.layout.quickstart_page_05
            }
            else -> {
                layout = if (isFloating) R.layout.quickstart_floating_page_06 else R.layout.quickstart_page_06
            }
        }
        // attachToRoot is false so the parent container can attach the view itself; the cast
        // requires each of these layouts to have a ViewGroup at its root.
        rootView = inflater.inflate(layout, container, false) as ViewGroup

        // Nullable, so a layout without quickstartImage just skips every setImageResource call
        // below through the safe call.
        val imageView =
            rootView.findViewById<View?>(R.id.quickstartImage) as AppCompatImageView?

        when (pageNumber) {
            // The first page alone has two image sets, chosen by PhotoSyncPrefs.isRelease40; each
            // branch passes a light and a dark drawable id to PhotoSyncApp.getResourceForTheme and
            // shows the id it returns.
            0 -> {
                if (PhotoSyncPrefs.isRelease40) {
                    imageView?.setImageResource(
                        PhotoSyncApp.getResourceForTheme(
                            com.elsavo.photosync.R.drawable.quickstart_40_1_light,
                            com.elsavo.photosync.R.drawable.quickstart_40_1_dark
                        )
                    )
                } else {
                    imageView?.setImageResource(
                        PhotoSyncApp.getResourceForTheme(
                            com.elsavo.photosync.R.drawable.quickstart_1_light,
                            com.elsavo.photosync.R.drawable.quickstart_1_dark
                        )
                    )
                }
            }
            1 -> {
                imageView?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        com.elsavo.photosync.R.drawable.quickstart_2_light,
                        com.elsavo.photosync.R.drawable.quickstart_2_dark
                    )
                )
            }
            2 -> {
                imageView?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        com.elsavo.photosync.R.drawable.quickstart_3_light,
                        com.elsavo.photosync.R.drawable.quickstart_3_dark
                    )
                )
            }
            3 -> {
                imageView?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        com.elsavo.photosync.R.drawable.quickstart_4_light,
                        com.elsavo.photosync.R.drawable.quickstart_4_dark
                    )
                )
            }
            4 -> {
                imageView?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        com.elsavo.photosync.R.drawable.quickstart_5_light,
                        com.elsavo.photosync.R.drawable.quickstart_5_dark
                    )
                )
            }
            else -> {
                imageView?.setImageResource(
                    PhotoSyncApp.getResourceForTheme(
                        com.elsavo.photosync.R.drawable.quickstart_6_light,
                        com.elsavo.photosync.R.drawable.quickstart_6_dark
                    )
                )
            }
        }

        val titleView = rootView.findViewById<View?>(R.id.quickstartTitle) as AppCompatTextView?
        val contentView1 = rootView.findViewById<View?>(R.id.quickstartText1) as AppCompatTextView?
        val contentView2 = rootView.findViewById<View?>(R.id.quickstartText2) as AppCompatTextView?

        if (!isAdded) {
            // The view is already inflated at this point but is dropped, so an unattached fragment
            // returns no view.
            return null
        }

        // The page index stored as the tag lets code that holds only the view work out which page
        // it shows.
        rootView.tag = pageNumber

        return rootView
    }

    companion object {
        private val TAG = "QuickStartPageFragment"

        /**
         * Argument key holding the page index
         */
        const val ARG_PAGE: String = "page"

        /**
         * Create a new instance of QuickStartPageFragment with the given arguments
         * @param pageNumber Page index of this fragment
         * @param isFloating Whether to use the floating layout variant
         * @return New fragment instance
         */
        fun create(pageNumber: Int, isFloating: Boolean): QuickStartPageFragment {
            val fragment = QuickStartPageFragment()

            val args = Bundle()
            args.putInt(ARG_PAGE, pageNumber)
            fragment.arguments = args

            // Set after construction and before the fragment is added, so the flag is in place by
            // the time onCreateView picks a layout.
            fragment.isFloating = isFloating

            return fragment
        }
    }
}
