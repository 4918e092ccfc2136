package com.elsavo.photosync.widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

/**
 * Pads each cell equally and adds the rounding leftover to the outer edges of the first and last
 * columns.
 */
public class AlbumContentGridItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "AlbumContentGridItemSpacingDecoration";
    private double imageSize;
    private double screenWidth;

    public AlbumContentGridItemSpacingDecoration(float width, int size) {
        imageSize = PhotoSyncApp.INSTANCE.px(size);
        screenWidth = width;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int spanCount = 1;
        double leftMargin = 0.0;
        double rightMargin = 0.0;
        // Any manager other than GridLayoutManager keeps spanCount at 1.
        try {
            GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
            spanCount = lm.getSpanCount();
        } catch (ClassCastException e) {
        }

        int position = parent.getChildLayoutPosition(view);

        //the space left after subtracting the x images
        //divide that amount by 2*x to get equal distances to each side of each image
        double spaceLeftToPadding = screenWidth-(spanCount*imageSize);
        // E.g. width 1000, image 300, 3 spans: 100 left over, 100/6 rounds to 17, residual 100-102
        // = -2.
        double spacePadding = Math.round(spaceLeftToPadding/(spanCount*2f));

        //calculate the residual that should be added so the left and right img are aligned with the container
        int spaceLeftAfterPadding = Double.valueOf(spaceLeftToPadding-(spanCount*2f*spacePadding)).intValue();

        //split the residual between the left and the right edge
        if ((spaceLeftAfterPadding % 2) == 0) {
            // Integer division: a residual of 5 splits into 2 and 3.
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = leftMargin;
        } else {
            //an odd residual gives the extra pixel to the right side
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = spaceLeftAfterPadding-leftMargin;
        }

        // Rows end up 2*spacePadding apart, matching the column gap.
        outRect.top = Double.valueOf(Math.round(spacePadding)).intValue();
        outRect.bottom =  Double.valueOf(Math.round(spacePadding)).intValue();

        // Column is position modulo spanCount, valid only while each item spans one column.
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
