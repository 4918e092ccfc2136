/*
 * Spaces out the cells of a grid laid out by a GridLayoutManager: columns get horizontal space
 * only on their inner sides, every item gets bottom space, and items past the first row also get
 * top space.
 */
package com.elsavo.photosync.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AlbumContentGridDecoration extends RecyclerView.ItemDecoration {
	
    private int horizontalSpace = 0;
    private int vertialSpace = 0;
 
    public AlbumContentGridDecoration(int horizontalPadding, int verticalPadding) {
        this.horizontalSpace = horizontalPadding;
        this.vertialSpace = verticalPadding;
    }
 
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // The cast means this decoration only works with a GridLayoutManager; any other layout
        // manager throws ClassCastException here.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
     
        int spanCount = layoutManager.getSpanCount();
        // For example, with 3 spans position 5 gives column 2, the last column, so only its left
        // edge gets space.
        int itemColumn = itemPosition % spanCount;
         
        if(itemColumn != 0) {
        	outRect.left += horizontalSpace;
        }
        if(itemColumn != (spanCount - 1)) {
        	outRect.right += horizontalSpace;
        }
 
        
        outRect.bottom += vertialSpace;
        if (itemPosition >= spanCount) {
            // every row below the first gets top spacing
        	outRect.top += vertialSpace;
        }
         
        
    }
	
}
