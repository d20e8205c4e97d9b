package app.pet.listeners;

import core.ViewCompat;

import recycler.ItemTouchHelper;
import recycler.ItemTouchUtils;
import recycler.ViewHolder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.WeakHashMap;

/**
 * A finger down on a row's drag handle starts a vertical drag at once, without waiting for a long
 * press.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final SoundAdapter adapter;
    public final SoundViewHolder holder;

    public DragTouchListener(SoundAdapter adapter2, SoundViewHolder holder2) {
        adapter = adapter2;
        holder = holder2;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN. Returning false leaves the event free for other handling.
        if (motionEvent.getActionMasked() == 0) {
            ItemTouchHelper itemTouchHelper = adapter.touchHelper;
            if (itemTouchHelper != null) {
                // start dragging the row, the way ItemTouchHelper.startDrag does
                View recyclerView = itemTouchHelper.recyclerView;
                ViewHolder viewHolder = this.holder;
                itemTouchHelper.callback.getClass();
                WeakHashMap animatorMap = ViewCompat.animatorMap;
                // movement flags: drag up/down
                if ((ItemTouchUtils.convertToAbsoluteDirection(196611, recyclerView.getLayoutDirection()) & 0xff0000) == 0) {
                    Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
                } else if (viewHolder.itemView.getParent() != itemTouchHelper.recyclerView) {
                    Log.e("ItemTouchHelper",
                            "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
                } else {
                    VelocityTracker velocityTracker = itemTouchHelper.velocityTracker;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    // A fresh tracker and zeroed offsets make the drag measure from this touch.
                    // State 2 is the drag action state.
                    itemTouchHelper.velocityTracker = VelocityTracker.obtain();
                    itemTouchHelper.dy = 0.0F;
                    itemTouchHelper.dx = 0.0F;
                    itemTouchHelper.select(viewHolder, 2);
                }
            }
        }
        return false;
    }
}
