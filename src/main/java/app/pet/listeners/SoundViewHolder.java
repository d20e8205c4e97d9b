/*
 * Holds the three views of an item_sound row: a checkbox, a label and a drag handle that is a
 * TextView. Each is looked up once by id when the holder is created, so binding does not search
 * the view tree again. The casts throw if a view has a different type.
 */
package app.pet.listeners;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.pet.R;

public final class SoundViewHolder extends RecyclerView.ViewHolder {
    public final CheckBox checkBox;
    public final TextView labelView;
    public final TextView dragHandle;

    public SoundViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.chk);
        this.checkBox = (CheckBox) findViewById;
        View findViewById2 = view.findViewById(R.id.label);
        this.labelView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.drag_handle);
        this.dragHandle = (TextView) findViewById3;
    }
}
