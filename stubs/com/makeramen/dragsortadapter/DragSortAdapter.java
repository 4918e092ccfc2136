package com.makeramen.dragsortadapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the drag-sort RecyclerView adapter (com.makeramen:dragsortadapter), which no
 * registry serves. Only the members the app calls: a row starts a drag with startDrag(), each step
 * over another row calls move(from, to), and onDrop() follows when the row is let go. Built on
 * androidx ItemTouchHelper.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ItemTouchHelper touchHelper;

    public DragSortAdapter(RecyclerView recyclerView) {
        setHasStableIds(true);
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start only through ViewHolder.startDrag().
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                int fromPosition = from.getBindingAdapterPosition();
                int toPosition = to.getBindingAdapterPosition();
                if (move(fromPosition, toPosition)) {
                    notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(view, viewHolder);
                onDrop();
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /** Moves the item at fromPosition to toPosition in the data; true when it moved. */
    public abstract boolean move(int fromPosition, int toPosition);

    /** The adapter position of the item with this stable id. */
    public abstract int getPositionForId(long id);

    /** Called once a dragged row has been let go. */
    public void onDrop() {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        public void startDrag() {
            adapter.touchHelper.startDrag(this);
        }
    }
}
