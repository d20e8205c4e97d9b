package app.pet.listeners;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * A finger down on a row's drag handle starts a vertical drag at once, without waiting for a long
 * press.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final SoundAdapter adapter;
    public final SoundViewHolder holder;

    public DragTouchListener(SoundAdapter adapter, SoundViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event free for other handling.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ItemTouchHelper itemTouchHelper = adapter.touchHelper;
            if (itemTouchHelper != null) {
                // start dragging the row; the callback's movement flags allow drag up/down only
                itemTouchHelper.startDrag(this.holder);
            }
        }
        return false;
    }
}
