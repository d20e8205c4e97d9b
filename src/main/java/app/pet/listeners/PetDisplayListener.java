/*
 * Reacts only to changes of the default display by posting overlay action 11 to the service's main
 * handler. Added and removed displays are ignored.
 */
package app.pet.listeners;

import android.hardware.display.DisplayManager;
import android.view.Display;

import com.dralevik.pet.PetOverlayService;

public final class PetDisplayListener implements DisplayManager.DisplayListener {
    public final PetOverlayService service;

    public PetDisplayListener(PetOverlayService petOverlayService) {
        this.service = petOverlayService;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // only the default display
        if (displayId == Display.DEFAULT_DISPLAY) {
            PetOverlayService petOverlayService = this.service;
            // The work is posted to mainHandler instead of running inside the callback, so the
            // overlay action runs on that handler's thread.
            petOverlayService.mainHandler.post(new OverlayActionRunnable(petOverlayService, 11));
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
