/*
 * Handles the two overlay sliders, chosen by mode: 0 is pet size, and any other value is
 * brightness. During a user drag, size is clamped to 20..90 and saved with apply, the label is
 * updated and the service applies the update. Brightness instead goes through setPetBrightness, a
 * label update and applyBrightness. When a brightness drag ends, the value is stored again and
 * committed to disk. Size does nothing on start or stop.
 */
package app.pet.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dralevik.pet.PetOverlayService;
import com.dralevik.pet.R;

import kotlin.ranges.RangesKt;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    public final PetOverlayService service;
    // 0: 宠物大小；其他：亮度
    public final int mode;
    public final TextView label;

    public SeekBarListener(PetOverlayService petOverlayService, TextView textView, int mode) {
        this.mode = mode;
        this.service = petOverlayService;
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    
        switch (mode) {
            case 0: {
                // Changes with fromUser false, such as setting progress in code, write nothing.
                if (fromUser) {
                    PetOverlayService petOverlayService = this.service;
                    PetSettings petSettings = petOverlayService.settings;
                    petSettings.prefs.edit().putInt("size_percent", RangesKt.coerceIn(progress, 20, 90)).apply();
                    // The label shows the raw progress, while the stored size is the value clamped
                    // to 20..90.
                    String string = petOverlayService.getString(R.string.status_size, new Object[]{progress});
                    this.label.setText(string);
                    petOverlayService.applyUpdate();
                }
                return;
                }
            default: {
                if (fromUser) {
                    PetOverlayService petOverlayService2 = this.service;
                    PetSettings petSettings2 = petOverlayService2.settings;
                    petSettings2.setPetBrightness(progress);
                    String string2 = petOverlayService2.getString(R.string.status_brightness, new Object[]{progress});
                    this.label.setText(string2);
                    petOverlayService2.applyBrightness();
                }
                return;
                }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
           
        // Both cases are empty, so touch start does nothing in either mode.
        switch (mode) {
            case 0: {
            }
            default: {
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
           
        switch (mode) {
            case 0: {
                // Size was already saved on every change, so nothing is done at drag end.
                return;
            }
            default: {
                PetOverlayService petOverlayService2 = this.service;
                PetSettings petSettings = petOverlayService2.settings;
                int i;
                // With no SeekBar, the stored brightness is reused, so the steps below only flush
                // the current value.
                if (seekBar != null) {
                    i = seekBar.getProgress();
                } else {
                    PetSettings petSettings2 = petOverlayService2.settings;
                    i = petSettings2.getPetBrightness();
                }
                petSettings.setPetBrightness(i);
                PetSettings petSettings3 = petOverlayService2.settings;
                // persistBrightness re-reads the value and commits it, making the apply-based
                // write above synchronous.
                petSettings3.persistBrightness();
                petOverlayService2.applyBrightness();
            }
        }
        
    }

}
