package app.pet.listeners;

import android.hardware.display.DisplayManager;

import com.dralevik.pet.PetOverlayService;

/**
 * Display changes are forwarded to the main handler only for display id 0. Added and removed
 * displays are ignored.
 */
public final class PetDisplayListener implements DisplayManager.DisplayListener {
    public final PetOverlayService service;

    public PetDisplayListener(PetOverlayService petOverlayService) {
        this.service = petOverlayService;
    }

    @Override
    public final void onDisplayAdded(int i2) {
    }

    @Override
    public final void onDisplayChanged(int i2) {
        // only the default display
        if (i2 == 0) {
            PetOverlayService petOverlayService = this.service;
            petOverlayService.mainHandler.post(new OverlayActionRunnable(petOverlayService, 11));
        }
    }

    @Override
    public final void onDisplayRemoved(int i2) {
    }
}
