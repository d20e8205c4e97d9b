/*
 * Routes chip check changes to one of two behaviours chosen by selector. Selector 0 treats payload
 * as an action name and hands it, with the chip and its state, to
 * MainActivity.onRandomActionToggled. Any other selector treats owner as a SoundViewHolder and
 * payload as its SoundAdapter. It replaces the adapter's checkedKeys with a new set that has the
 * row's clip id added or removed, then calls the adapter's onToggle. The old set object is never
 * modified here.
 */
package app.pet.listeners;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.pet.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChipSelectionListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 selects the random-action path; every other value selects the sound-row path.
     */
    public final int selector;
    public final Object owner;
    public final Object payload;

    public ChipSelectionListener(Object target, int selector, Object action) {
        this.selector = selector;
        this.owner = target;
        this.payload = action;
    }

    public final void onCheckedChanged(CompoundButton chip, boolean isChecked) {
        switch (selector) {
            case 0: {
                String str = (String) this.payload;
                MainActivity.onRandomActionToggled((MainActivity) owner, str, chip, isChecked);
                break;
            }
            default: {
                // The position is read when the toggle happens, so it follows the row's current
                // place even after orderedKeys has been reordered by dragging.
                int index = ((SoundViewHolder) owner).getBindingAdapterPosition();
                // A holder with no position is ignored, and no adapter state changes.
                if (index != RecyclerView.NO_POSITION) {
                    SoundAdapter adapter = (SoundAdapter) this.payload;
                    // orderedKeys maps adapter positions to clip ids, so index 2 with orderedKeys
                    // [7, 3, 9] gives clip id 9.
                    int clipId = ((Number) adapter.orderedKeys.get(index)).intValue();
                    LinkedHashSet newChecked;
                    if (isChecked) {
                        // Copy of the checked ids with this id added
                        Set current = adapter.checkedKeys;
                        Integer boxedId = clipId;
                        // The set is sized so that size + 1 ids fit. LinkedHashSet keeps the
                        // existing ids in their order and puts the new id last. Checking an id
                        // that is already present leaves the contents unchanged.
                        newChecked = new LinkedHashSet<>(MapsKt.mapCapacity(current.size() + 1));
                        newChecked.addAll(current);
                        newChecked.add(boxedId);
                    } else {
                        // Copy of the checked ids without the first element equal to this id
                        Set current = adapter.checkedKeys;
                        Integer boxedId = clipId;
                        newChecked = new LinkedHashSet<>(MapsKt.mapCapacity(current.size()));
                        Iterator iterator = current.iterator();
                        boolean removed = false;
                        while (iterator.hasNext()) {
                            Object element = iterator.next();
                            boolean keep;
                            // The removed flag drops only the first match. An id that is absent
                            // simply leaves a full copy.
                            if (!removed && Intrinsics.areEqual(element, boxedId)) {
                                removed = true;
                                keep = false;
                            } else {
                                keep = true;
                            }
                            if (keep) {
                                newChecked.add(element);
                            }
                        }
                    }
                    // The new set is assigned before onToggle runs, so the callback sees the
                    // updated selection.
                    adapter.checkedKeys = newChecked;
                    adapter.onToggle.invoke();
                }
                break;
            }
        }
    }
}
