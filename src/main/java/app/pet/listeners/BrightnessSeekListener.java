/*
 * Keeps the pet brightness setting in step with a seek bar. During a user drag, each change stores
 * the new value, refreshes the label and pushes an update. On release, the bar's final position is
 * stored again, persisted and pushed. Changes made by code, or made while updatingUi is set, skip
 * the drag path.
 */
package app.pet.listeners;

import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dralevik.pet.MainActivity;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public BrightnessSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (!fromUser || activity.updatingUi) return;
        MainActivity caller = activity;
        PetSettings settings = caller.settings;
        settings.setPetBrightness(progress);
        caller.updateBrightnessLabel();
        caller.pushUpdate();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        MainActivity caller = activity;
        PetSettings settings = caller.settings;
        ProgressBar seekBar = caller.seekBrightness;
        // The value is read from the bar itself, so the saved value is the final position even
        // when earlier drag events were skipped.
        settings.setPetBrightness(seekBar.getProgress());
        PetSettings settings2 = caller.settings;
        settings2.persistBrightness();
        caller.pushUpdate();
    }
}
