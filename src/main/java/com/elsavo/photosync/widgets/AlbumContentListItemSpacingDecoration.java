package com.elsavo.photosync.widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

/**
 * Same horizontal layout as the grid decoration but with no vertical spacing.
 */
public class AlbumContentListItemSpacingDecoration extends AlbumContentGridItemSpacingDecoration {

    private static final String TAG = "AlbumContentListItemSpacingDecoration";
    /**
     * Own copies, since the parent's fields are private; both are set from the same arguments.
     */
    private double imageSize;
    private double screenWidth;

    public AlbumContentListItemSpacingDecoration(float width, int size) {
        super(width, size);
        imageSize = PhotoSyncApp.INSTANCE.px(size);
        screenWidth = width;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int spanCount = 1;
        double leftMargin = 0.0;
        double rightMargin = 0.0;
        // Without a GridLayoutManager spanCount stays 1, so every item takes the left branch and
        // rightMargin is never applied.
        try {
            GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
            spanCount = lm.getSpanCount();
        } catch (ClassCastException e) {
        }

        int position = parent.getChildLayoutPosition(view);

        //the space left after subtracting the x images
        //divide that amount by 2*x to get equal distances to each side of each image
        double spaceLeftToPadding = screenWidth-(spanCount*imageSize);
        // Example: width 1080, image 300, 3 spans: 180 left over, 180/6 = 30, residual 0.
        double spacePadding = Math.round(spaceLeftToPadding/(spanCount*2f));

        //calculate the residual that should be added so the left and right img are aligned with the container
        int spaceLeftAfterPadding = Double.valueOf(spaceLeftToPadding-(spanCount*2f*spacePadding)).intValue();

        //split the residual between the left and the right edge
        if ((spaceLeftAfterPadding % 2) == 0) {
            // Truncating integer division: residual 7 gives 3 left, 4 right.
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = leftMargin;
        } else {
            //an odd residual gives the extra pixel to the right side
            leftMargin = spaceLeftAfterPadding/2;
            rightMargin = spaceLeftAfterPadding-leftMargin;
        }

        // Rows touch; only horizontal padding is applied.
        outRect.top = 0;
        outRect.bottom = 0;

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
