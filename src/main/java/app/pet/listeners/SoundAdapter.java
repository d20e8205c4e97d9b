/*
 * Backs the sound list. Each id in orderedKeys becomes one row with a label, a checkbox reflecting
 * checkedKeys and a drag handle. Labels come from allLabels at position id minus one, with a
 * formatted "音效 n" label when no entry exists. touchHelper is assigned after construction. Drag
 * listeners read it only at touch time, so rows bound before it is set can still start a drag once
 * it exists.
 */
package app.pet.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.pet.R;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import util.PrefsEditor;

public final class SoundAdapter extends RecyclerView.Adapter {
    public final List allLabels;
    public final Function0 onToggle;
    public ItemTouchHelper touchHelper;
    /**
     * Not final, and getItemCount reads it on every call, so assigning a new list changes the row
     * count.
     */
    public List orderedKeys;
    public Set checkedKeys;

    public SoundAdapter(List allLabels, List orderedKeys, Set checkedKeys, Function0 toggleCallback) {
        this.allLabels = allLabels;
        this.orderedKeys = orderedKeys;
        this.checkedKeys = checkedKeys;
        this.onToggle = toggleCallback;
    }

    @Override
    public final int getItemCount() {
        return this.orderedKeys.size();
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final SoundViewHolder soundViewHolder = (SoundViewHolder) viewHolder;
        final int n = ((Number) this.orderedKeys.get(position)).intValue();
        final List allLabels = this.allLabels;
        // Ids are 1-based, so id 1 reads allLabels[0]. With twelve labels, id 13 falls back to the
        // formatted label.
        final int n2 = n - 1;
        String formatLabel;
        String s;
        if (n2 >= 0 && n2 < allLabels.size()) {
            s = (String) allLabels.get(n2);
        } else {
            s = null;
        }
        if (s != null) {
            formatLabel = s;
        } else {
            formatLabel = PrefsEditor.formatLabel("音效 ", n);
        }
        soundViewHolder.labelView.setText(formatLabel);
        final CompoundButton checkBox = soundViewHolder.checkBox;
        // The old listener is cleared before setChecked, so rebinding a recycled row does not fire
        // the previous row's listener and toggle the wrong id.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(this.checkedKeys.contains(n));
        checkBox.setOnCheckedChangeListener(new ChipSelectionListener(soundViewHolder, 1, this));
        final DragTouchListener dragTouchListener = new DragTouchListener(this, soundViewHolder);
        // A new drag listener on each bind ties the handle to the holder now showing this id.
        soundViewHolder.dragHandle.setOnTouchListener(dragTouchListener);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.item_sound, viewGroup, false);
        return new SoundViewHolder(inflate);
    }
}
