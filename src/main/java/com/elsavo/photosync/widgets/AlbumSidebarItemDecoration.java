/*
 * Draws a horizontal divider below each child of a RecyclerView, layered over the children because
 * it runs in onDrawOver. Both constructors load the same divider drawable, passing the app theme
 * on Lollipop and later; the second also sets an inset applied at both ends of every divider. Each
 * pass rereads the list's width and padding, so dividers follow layout changes.
 */
package com.elsavo.photosync.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;

public class AlbumSidebarItemDecoration extends RecyclerView.ItemDecoration {
    protected Drawable mDivider;
    private int mItemPadding;

    /**
     * Leaves mItemPadding at 0, so dividers span the full padded width of the list.
     */
    public AlbumSidebarItemDecoration(Resources resources) {
        super();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDivider = resources.getDrawable(R.drawable.album_sidebar_divider, PhotoSyncApp.INSTANCE.getAppContext().getTheme());
        } else {
            mDivider = resources.getDrawable(R.drawable.album_sidebar_divider);
        }
    }

    public AlbumSidebarItemDecoration(Resources resources, int item_padding) {
        super();
        mItemPadding = item_padding;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDivider = resources.getDrawable(R.drawable.album_sidebar_divider, PhotoSyncApp.INSTANCE.getAppContext().getTheme());
        } else {
            mDivider = resources.getDrawable(R.drawable.album_sidebar_divider);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Horizontal extent follows the list's padding and the item padding, not each child's margins.
        int left = parent.getPaddingLeft() + mItemPadding;
        int right = parent.getWidth() - parent.getPaddingRight() - mItemPadding;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height; e.g. a child bottom of 300 with a margin of 8 and a 2 px drawable
            // gives bounds from 308 to 310.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
