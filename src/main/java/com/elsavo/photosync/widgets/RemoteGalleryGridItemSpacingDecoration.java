package com.elsavo.photosync.widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

/**
 * Spaces grid cells evenly; the outer columns also receive the pixels lost to rounding.
 */
public class RemoteGalleryGridItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "RemoteGalleryGridItemSpacingDecoration";
    private double imageSize;
    private double screenWidth;

    /**
     * width must be in the same unit as PhotoSyncApp.px(size), since the two are subtracted.
     */
    public RemoteGalleryGridItemSpacingDecoration(double width, int size) {
        imageSize = PhotoSyncApp.INSTANCE.px(size);
        screenWidth = width;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int spanCount = 1;
        double leftMargin = 0.0;
        double rightMargin = 0.0;
        try {
            GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
            spanCount = lm.getSpanCount();
        } catch (ClassCastException e) {
        }

        // NO_POSITION (-1) fails the first test when spanCount exceeds 1 and passes the second, so
        // it is padded as a right item.
        int position = parent.getChildLayoutPosition(view);

        //the space left after subtracting the x images
        //divide that amount by 2*x to get equal distances to each side of each image
        double spaceLeftToPadding = screenWidth-(spanCount*imageSize);
        // Rounding half up: 2 spans, 90 left over gives 22.5, rounded to 23, and a residual of
        // 90-92 = -2.
        double spacePadding = Math.round(spaceLeftToPadding/(spanCount*2f));

        //calculate the residual that should be added so the left and right img are aligned with the container
        int spaceLeftAfterPadding = Double.valueOf(spaceLeftToPadding-(spanCount*2f*spacePadding)).intValue();

        //split the residual between the left and the right edge
        if ((spaceLeftAfterPadding % 2) == 0) {
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = leftMargin;
        } else {
            //an odd residual gives the extra pixel to the right side
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = spaceLeftAfterPadding-leftMargin;
        }

        // Same vertical gap as the horizontal one between neighbours.
        outRect.top = Double.valueOf(Math.round(spacePadding)).intValue();
        outRect.bottom =  Double.valueOf(Math.round(spacePadding)).intValue();

        if (position % spanCount == 0) {
            //the very left item
            outRect.left = Double.valueOf(Math.round(leftMargin+spacePadding)).intValue();
            outRect.right = Double.valueOf(Math.round(spacePadding)).intValue();
        } else if ((position+1) % spanCount == 0) {
            //the very right item
            outRect.left = Double.valueOf(Math.round(spacePadding)).intValue();
            outRect.right = Double.valueOf(Math.round((spacePadding+rightMargin))).intValue();
        } else {
            //items in the middle
            outRect.left = Double.valueOf(Math.round(spacePadding)).intValue();
            outRect.right = Double.valueOf(Math.round(spacePadding)).intValue();
        }

    }
}
