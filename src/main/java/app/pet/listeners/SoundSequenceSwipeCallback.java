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

    /**
     * Restores the elevation saved in the view's tag, but only when the tag is a Float. The tag is
     * then cleared so a stale value is never reapplied. The sequence is persisted only after the
     * view is reset.
     */
    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;

        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float elevation = ((Float) tag).floatValue();
            ViewCompat.setElevation(view, elevation);
        }

        view.setTag(R.id.item_touch_helper_previous_elevation, null);

        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);

        activity.persistSoundSequence();
    }
}
