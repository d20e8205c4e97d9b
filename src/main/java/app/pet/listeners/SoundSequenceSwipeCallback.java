/*
 * Lets the user reorder the sound sequence list by dragging rows vertically. During a drag, each
 * step moves a clip id within the activity's SoundAdapter.orderedKeys and tells the adapter at
 * once, so the rows animate as the finger moves. When the row is released, clearView resets its
 * drag styling and persists the sequence, so a drag across many rows writes it only once.
 */
package app.pet.listeners;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.pet.MainActivity;
import com.dralevik.pet.R;

public final class SoundSequenceSwipeCallback extends ItemTouchHelper.Callback {
    public final MainActivity activity;

    public SoundSequenceSwipeCallback(MainActivity activity) {
        this.activity = activity;
    }

    /** Rows are dragged up and down; none is swiped away. */
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    /** Moves the dragged row in the adapter's order; clearView saves it when the drag ends. */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        SoundAdapter adapter = activity.soundAdapter;
        int from = viewHolder.getBindingAdapterPosition();
        int to = target.getBindingAdapterPosition();
        // Removing and then inserting at the target index shifts the rows in between. For example,
        // [A, B, C, D] moved from 0 to 2 becomes [B, C, A, D].
        adapter.orderedKeys.add(to, adapter.orderedKeys.remove(from));
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;

        // This override does not call super.clearView, so it restores the elevation
        // ItemTouchHelper saved under this tag when the drag began, then clears the tag and the
        // offsets itself. Without this, the row would stay raised and displaced.
        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float elevation = ((Float) tag).floatValue();
            ViewCompat.setElevation(view, elevation);
        }

        view.setTag(R.id.item_touch_helper_previous_elevation, null);

        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);

        // This runs after every drag, including one that ends where it started.
        activity.persistSoundSequence();
    }
}
