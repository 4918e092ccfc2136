/*
 * A LinearLayoutManager with the same two changes as the grid version: predictive item animations
 * are off, and an IndexOutOfBoundsException thrown while laying out children is logged at debug
 * level rather than rethrown.
 */
package com.elsavo.photosync.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

import org.apache.log4j.Logger;

public class PhotoSyncLinearLayoutManager extends LinearLayoutManager {

    public static final String TAG = "PhotoSyncLinearLayoutManager";

    public PhotoSyncLinearLayoutManager(Context context) {
        super(context);
    }

    public PhotoSyncLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public PhotoSyncLinearLayoutManager(Context context, AttributeSet attributeSet, int test, int test2) {
        super(context, attributeSet, test, test2);
    }

    /**
     * False disables predictive add and remove animations for lists using this manager.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An out-of-range index ends this layout pass early; the error goes only to the debug log.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.getLogger(TAG).debug(PhotoSyncApp.INSTANCE.getLogInfo() + PhotoSyncApp.INSTANCE.getExceptionMessage(e, "Tried to access wrong item index: "));
        }
    }

}
