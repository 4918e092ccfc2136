package com.elsavo.photosync.widgets;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

/**
 * Horizontal spacing as in the grid version; items get no top or bottom offset.
 */
public class RemoteGalleryListItemSpacingDecoration extends RemoteGalleryGridItemSpacingDecoration {

    /**
     * Private copies, set from the same arguments as the parent's.
     */
    private double imageSize;
    private double screenWidth;

    /**
     * The float width widens to double for the parent constructor.
     */
    public RemoteGalleryListItemSpacingDecoration(float width, int size) {
        super(width, size);
        imageSize = PhotoSyncApp.INSTANCE.px(size);
        screenWidth = width;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int spanCount = 1;
        double leftMargin = 0.0;
        double rightMargin = 0.0;
        // Non-grid managers fall back to one span: all items then use the left-item branch.
        try {
            GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
            spanCount = lm.getSpanCount();
        } catch (ClassCastException e) {
        }

        int position = parent.getChildLayoutPosition(view);

        //the space left after subtracting the x images
        //divide that amount by 2*x to get equal distances to each side of each image
        double spaceLeftToPadding = screenWidth-(spanCount*imageSize);
        // 4 spans with 1000 left over: 1000/8 = 125, residual 0.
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
            // Odd residual 3: 3/2 truncates to 1 on the left, 2 on the right.
            rightMargin = spaceLeftAfterPadding-leftMargin;
        }

        outRect.top = 0;
        outRect.bottom =  0;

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
