/*
 * Debounces saving of bubble text by posting activity.bubbleSaveRunnable on
 * activity.bubbleSaveHandler 300 ms after each edit, so the save runs only once typing pauses.
 */
package app.pet.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.dralevik.pet.MainActivity;

public final class BubbleTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public BubbleTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        MainActivity caller = activity;
        // Cancelling before reposting means a burst of keystrokes ends in one save, not one per
        // character.
        caller.bubbleSaveHandler.removeCallbacks(caller.bubbleSaveRunnable);
        caller.bubbleSaveHandler.postDelayed(caller.bubbleSaveRunnable, 300L);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
