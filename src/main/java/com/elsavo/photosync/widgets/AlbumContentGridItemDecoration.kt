/*
 * Sets per-item spacing for an album content RecyclerView in one of three modes chosen on each
 * call: a list layout, an aspect grid when the aspect preference is "aspect", or a square grid.
 * Sizes come from AlbumContentGridSettings and resource dimensions and go through PhotoSyncApp.px
 * before being stored in outRect. In every mode the item at layout position 0 ends with no
 * offsets. Moments views add a top gap taken from listview_moments_margin_after_filter_section.
 */
package com.elsavo.photosync.widgets

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.fragments.AlbumContentGridSettings
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.MomentsSection
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * gridSettings is read again on every call rather than cached. gridSpanSize must be positive
 * because it is used as a divisor and as a modulus.
 */
open class AlbumContentGridItemDecoration(private val gridSettings: AlbumContentGridSettings) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (gridSettings.gridIsListLayout) {
            val screenWidth = gridSettings.screenWidthDP
            // This is the horizontal space left after every span takes its maximum width; for
            // example, a width of 400 with 1 span of 360 leaves 40.
            val marginTotal = screenWidth - (gridSettings.gridSpanSize * gridSettings.gridMaxSpanWidthDP)

            // spans:           1-2-3-4
            // image-0 + margin-size
            // 0-image-1 + 2x margin-size
            // 0-image-2 + 3x margin-size
            val itemPosition = parent.getChildLayoutPosition(view)
            val gridPosition = itemPosition
            // The leftover space is split into span+1 equal gaps, one for each edge around and
            // between spans, so 40 over 1 span gives 20 on each side.
            val mediaMargin = marginTotal / (gridSettings.gridSpanSize + 1)
            // The cast requires the adapter to be an AlbumContentAdapter or absent; with no
            // adapter, the item is spaced as ordinary media.
            val adapter = parent.adapter as AlbumContentAdapter?
            val mediaAtIndex: MediaFile? = if (adapter != null) {
                adapter.getItemAt(gridPosition)
            } else {
                null
            }
            outRect.top = 0
            outRect.bottom = PhotoSyncApp.px(1)

            // Only single-span lists get side insets; with more than one span, every item has zero
            // left and right insets.
            if (gridSettings.gridSpanSize == 1) {
                // 0-image-1 + 2x margin-size
                if (gridSettings.gridIsMoments) {
                    if (mediaAtIndex != null) {
                        // Moments section rows run edge to edge and get the moments top gap in
                        // place of the default top of 0.
                        if (mediaAtIndex is MomentsSection) {
                            outRect.left = 0
                            outRect.right = 0
                            outRect.top = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.listview_moments_margin_after_filter_section).toInt())
                        } else {
                            outRect.left = PhotoSyncApp.px(mediaMargin)
                            outRect.right = PhotoSyncApp.px(mediaMargin)
                        }
                    } else {
                        outRect.left = PhotoSyncApp.px(mediaMargin)
                        outRect.right = PhotoSyncApp.px(mediaMargin)
                    }
                } else {
                    outRect.left = PhotoSyncApp.px(mediaMargin)
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                }
            } else {
                outRect.left = 0
                outRect.right = 0
            }

            // This runs last, so position 0 ends with a zero rect whatever was chosen above.
            if (itemPosition == 0) {
                outRect.left = PhotoSyncApp.px(0)
                outRect.right = PhotoSyncApp.px(0)
                outRect.top = PhotoSyncApp.px(0)
                outRect.bottom = PhotoSyncApp.px(0)
            }
        } else {
            // Any preference value other than "aspect" falls through to the square grid.
            if (PhotoSyncPrefs.squareAspectViewMode == "aspect") {
                // Aspect view
                val itemPosition = parent.getChildLayoutPosition(view)
                val margin = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()

                // Leftover width after each column takes its image plus a margin on both sides,
                // halved per column; for example, width 400, image 90, margin 4 and 4 spans gives
                // (400 - 98*4) / 8 = 1, so each side gets 4 + 1 = 5.
                val spacingPx = (gridSettings.screenWidthDP - ((gridSettings.imageSizeDP + (margin * 2)) * gridSettings.gridSpanSize)) / (gridSettings.gridSpanSize * 2)

                outRect.top = PhotoSyncApp.px(margin)
                outRect.bottom = PhotoSyncApp.px(margin)

                // All three column cases set the same insets, so every column in this mode is
                // padded equally.
                if (itemPosition%gridSettings.gridSpanSize == 0) {
                    outRect.left = PhotoSyncApp.px(margin + spacingPx)
                    outRect.right = PhotoSyncApp.px(margin + spacingPx)
                } else if ((itemPosition+1)%gridSettings.gridSpanSize == 0) {
                    outRect.left = PhotoSyncApp.px(margin + spacingPx)
                    outRect.right = PhotoSyncApp.px(margin + spacingPx)
                } else {
                    outRect.left = PhotoSyncApp.px(margin + spacingPx)
                    outRect.right = PhotoSyncApp.px(margin + spacingPx)
                }

                // In moments views only position 1 gets the larger top gap, not the rest of its
                // row.
                if (gridSettings.gridIsMoments && itemPosition == 1) {
                    outRect.top = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.listview_moments_margin_after_filter_section).toInt())
                }

                if (itemPosition == 0) {
                    outRect.left = PhotoSyncApp.px(0)
                    outRect.right = PhotoSyncApp.px(0)
                    outRect.top = PhotoSyncApp.px(0)
                    outRect.bottom = PhotoSyncApp.px(0)
                }
            } else {
                // Square view
                val itemPosition = parent.getChildLayoutPosition(view)

                outRect.top = 0
                outRect.bottom = PhotoSyncApp.px(1)

                // Columns are derived from the raw layout position, with position 0 counted as
                // column 0. With 3 spans, positions 1, 2, 4 and 5 get a px(1) right gap, while 3
                // and 6 get none.
                if (itemPosition%gridSettings.gridSpanSize == 0) {
                    outRect.left = 0
                    outRect.right = 0
                } else if ((itemPosition+1)%gridSettings.gridSpanSize == 0) {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(1)
                } else {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(1)
                }

                if (gridSettings.gridIsMoments && itemPosition == 1) {
                    outRect.top = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.listview_moments_margin_after_filter_section).toInt())
                }

                if (itemPosition == 0) {
                    outRect.left = PhotoSyncApp.px(0)
                    outRect.right = PhotoSyncApp.px(0)
                    outRect.top = PhotoSyncApp.px(0)
                    outRect.bottom = PhotoSyncApp.px(0)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AlbumContentGridItemDecoration"
    }

}
