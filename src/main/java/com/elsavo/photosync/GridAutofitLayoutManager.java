/*
 * Extends GridLayoutManager so the number of columns adapts to the available space for a target
 * column width. The constructors start with one span and record the width. On the next layout pass
 * where the width has changed, the span count is recomputed from the usable width (vertical) or
 * height (horizontal) and the flag is cleared. Later passes skip this work until setColumnWidth
 * changes the value.
 */
package com.elsavo.photosync;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.log4j.Logger;

public class GridAutofitLayoutManager extends GridLayoutManager
{
	public static final String TAG = GridAutofitLayoutManager.class.getSimpleName();
	private int mColumnWidth;
    private boolean mColumnWidthChanged = true;

    public GridAutofitLayoutManager(Context context, int columnWidth)
    {
        /* Initially set spanCount to 1, will be changed automatically later. */
        super(context, 1);
        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }
 
    public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout)
    {
        /* Initially set spanCount to 1, will be changed automatically later. */
        super(context, 1, orientation, reverseLayout);
        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }
 
    private int checkedColumnWidth(Context context, int columnWidth)
    {
        // Zero or negative widths are replaced with 85dp in pixels; at density 2.0 that is 170
        // pixels.
        if (columnWidth <= 0)
        {
            /* Default for columnWidth is 85dp. */
            columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, context.getResources().getDisplayMetrics());
        }
        return columnWidth;
    }
 
    public void setColumnWidth(int newColumnWidth)
    {
        // Non-positive or unchanged widths are ignored, so they never trigger a recount.
        if (newColumnWidth > 0 && newColumnWidth != mColumnWidth)
        {
            mColumnWidth = newColumnWidth;
            mColumnWidthChanged = true;
        }
    }
 
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
		try
		{
	        if (mColumnWidthChanged && mColumnWidth > 0)
	        {
	            int totalSpace;
	            if (getOrientation() == RecyclerView.VERTICAL)
	            {
	                totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
	            }
                else
                {
	                totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
	            }
	            // Integer division floors the result, with at least one span: 1080 usable pixels
	            // and 255-pixel columns give 4.
	            int spanCount = Math.max(1, totalSpace / mColumnWidth);
	            setSpanCount(spanCount);
	            mColumnWidthChanged = false;
	        }
	
	        super.onLayoutChildren(recycler, state);
		}
		catch(IndexOutOfBoundsException indexOutOfBoundsException)
	    {
	    	// An index error during layout is logged at debug level, and that layout pass is
	    	// dropped instead of crashing.
	    	Logger.getLogger(TAG).debug(PhotoSyncApp.getApp().getLogInfo() + PhotoSyncApp.getExceptionMessage(indexOutOfBoundsException,"Tried to access wrong item index: "));
	    }    	
	}
}
