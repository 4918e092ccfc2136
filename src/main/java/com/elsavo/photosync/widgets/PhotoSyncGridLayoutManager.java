/*
 * A GridLayoutManager that turns off predictive item animations and catches
 * IndexOutOfBoundsException during child layout, logging it at debug level instead of letting it
 * propagate. The constructors only pass their arguments through.
 */
package com.elsavo.photosync.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;

import org.apache.log4j.Logger;

public class PhotoSyncGridLayoutManager extends GridLayoutManager {

    public static final String TAG = "PhotoSyncGridLayoutManager";

    public PhotoSyncGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public PhotoSyncGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public PhotoSyncGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false tells RecyclerView not to run predictive add and remove animations for this
     * layout.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If the base layout throws on an out-of-range index, that layout pass stops early and the
        // exception is only logged with the app's log info, not rethrown.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.getLogger(TAG).debug(PhotoSyncApp.INSTANCE.getLogInfo() + PhotoSyncApp.INSTANCE.getExceptionMessage(e, "Tried to access wrong item index: "));
        }
    }

}
