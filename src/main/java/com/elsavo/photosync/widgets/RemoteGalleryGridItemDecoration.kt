/*
 * Sets per-item spacing for a remote gallery RecyclerView in one of three modes: a list layout, a
 * tablet grid when PhotoSyncApp.isTablet is set, or a phone grid with thin gaps. In list mode, the
 * horizontal margins depend on the item's column and on whether the view is the gallery root.
 * Sizes come from RemoteContentGridSettings and resource dimensions and go through
 * PhotoSyncApp.px.
 */
package com.elsavo.photosync.widgets

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.RemoteContentGridSettings

/**
 * gridSpanSize must be positive because every path uses it as a divisor and as a modulus.
 */
open class RemoteGalleryGridItemDecoration(private val gridSettings: RemoteContentGridSettings) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (gridSettings.gridIsListLayout) {
            val screenWidthDP = gridSettings.screenWidthDP
            // Leftover width after all spans reach their maximum width, shared as span+1 equal
            // gaps; for example, 400 - 3*120 = 40, and 40 / 4 = 10.
            val marginTotal = screenWidthDP - (gridSettings.gridSpanSize * gridSettings.gridMaxSpanWidthDP)

            val itemPosition = parent.getChildLayoutPosition(view)
            val mediaMargin =
                marginTotal / (gridSettings.gridSpanSize + 1)

            outRect.top = 0
            outRect.bottom = PhotoSyncApp.px(1)

            // At the gallery root, the first column carries both edge gaps and every other column
            // only its right gap. With 3 spans, positions 0, 1 and 2 get 10+10, 0+10 and 0+10,
            // which adds up to the 40 of leftover width.
            if (gridSettings.isGallery && gridSettings.isRoot) {
                // 0-image-1 + 2x margin-size
                if (itemPosition % gridSettings.gridSpanSize == 0) {
                    outRect.left = PhotoSyncApp.px(mediaMargin)
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                } else if ((itemPosition + 1) % gridSettings.gridSpanSize == 0) {
                    outRect.left = if (gridSettings.gridSpanSize == 1) PhotoSyncApp.px(mediaMargin) else 0
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                } else {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                }
                // Returning here skips both the moments top gap and the clearing of position 0
                // below.
                return
            } else {
                // Outside the gallery root, the last column carries both edge gaps instead; with 3
                // spans, positions 3, 4 and 5 get 0+10, 0+10 and 10+10.
                if (itemPosition % gridSettings.gridSpanSize == 0) {
                    outRect.left =
                        if (gridSettings.gridSpanSize == 1) PhotoSyncApp.px(mediaMargin) else 0
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                } else if ((itemPosition + 1) % gridSettings.gridSpanSize == 0) {
                    outRect.left = PhotoSyncApp.px(mediaMargin)
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                } else {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(mediaMargin)
                }
            }

            // The row right after position 0 gets the moments top gap, for example positions 1 to
            // 3 with 3 spans; single-span lists get none.
            if (gridSettings.gridSpanSize > 1 && itemPosition > 0 && itemPosition < gridSettings.gridSpanSize + 1) {
                outRect.top = PhotoSyncApp.px(PhotoSyncApp.getFloatDimen(R.dimen.listview_moments_margin_after_filter_section).toInt())
            }

            // This runs last, so position 0 ends with a zero rect whatever insets were set above.
            if (itemPosition == 0) {
                outRect.right = PhotoSyncApp.px(0)
                outRect.left = PhotoSyncApp.px(0)
                outRect.bottom = PhotoSyncApp.px(0)
                outRect.top = PhotoSyncApp.px(0)
            }
        } else {
            if (PhotoSyncApp.isTablet) {
                val itemPosition = parent.getChildLayoutPosition(view)
                val margin =
                    PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()

                // Calculate how much we have to increase the item container to fill the full width of the screen.
                val spacingPx =
                    (gridSettings.screenWidthDP - ((gridSettings.imageSizeDP + margin * 2) * gridSettings.gridSpanSize)) / (gridSettings.gridSpanSize * 2)
                // Each side gets the resource margin plus an equal share of the width left after
                // every column takes its image and two margins, and all three column cases set the
                // same values.
                outRect.top = PhotoSyncApp.px(margin)
                outRect.bottom = PhotoSyncApp.px(margin)

                if (itemPosition % gridSettings.gridSpanSize == 0) {
                    outRect.left =
                        PhotoSyncApp.px(margin + spacingPx)
                    outRect.right =
                        PhotoSyncApp.px(margin + spacingPx)
                } else if ((itemPosition + 1) % gridSettings.gridSpanSize == 0) {
                    outRect.left =
                        PhotoSyncApp.px(margin + spacingPx)
                    outRect.right =
                        PhotoSyncApp.px(margin + spacingPx)
                } else {
                    outRect.left =
                        PhotoSyncApp.px(margin + spacingPx)
                    outRect.right =
                        PhotoSyncApp.px(margin + spacingPx)
                }

                if (itemPosition == 0) {
                    outRect.right = PhotoSyncApp.px(0)
                    outRect.left = PhotoSyncApp.px(0)
                    outRect.bottom = PhotoSyncApp.px(0)
                    outRect.top = PhotoSyncApp.px(0)
                }
            } else {
                val itemPosition = parent.getChildLayoutPosition(view)
                outRect.top = 0
                outRect.bottom = PhotoSyncApp.px(1)

                // Phone grid: every item gets a px(1) bottom gap, and a px(1) right gap unless its
                // position % span is 0.
                if (itemPosition % gridSettings.gridSpanSize == 0) {
                    outRect.left = 0
                    outRect.right = 0
                } else if ((itemPosition + 1) % gridSettings.gridSpanSize == 0) {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(1)
                } else {
                    outRect.left = 0
                    outRect.right = PhotoSyncApp.px(1)
                }

                // At the gallery root, position 0 keeps the grid insets set above instead of being
                // cleared.
                if ((gridSettings.isGallery && gridSettings.isRoot).not()) {
                    if (itemPosition == 0) {
                        outRect.left = PhotoSyncApp.px(0)
                        outRect.right = PhotoSyncApp.px(0)
                        outRect.top = PhotoSyncApp.px(0)
                        outRect.bottom = PhotoSyncApp.px(0)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "RemoteGalleryGridItemDecoration"
    }
}
