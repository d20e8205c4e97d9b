package app.pet.listeners;

import K.P_2;

import a0.g0_2;
import a0.t_2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.pet.MainActivity;
import com.dralevik.pet.R;

import java.util.WeakHashMap;

public final class SoundSequenceSwipeCallback extends t_2 {
    public final MainActivity activity;

    public SoundSequenceSwipeCallback(MainActivity activity) {
        this.activity = activity;
        this.a = -1;
    }

    /**
     * Restores the elevation saved in the view's tag, but only when the tag is a Float. The tag is
     * then cleared so a stale value is never reapplied. The sequence is persisted only after the
     * view is reset.
     */
    public final void e(RecyclerView recyclerView, g0_2 viewHolder) {
        View view = viewHolder.a;

        Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float elevation = ((Float) tag).floatValue();
            // Reading the static field makes sure P_2 is initialized
            WeakHashMap viewMap = P_2.a;
            K.H_2.k(view, elevation);
        }

        view.setTag(R.id.item_touch_helper_previous_elevation, null);

        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);

        activity.persistSoundSequence();
    }
}
