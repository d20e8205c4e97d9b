package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

import behavior.MovePlanner;

/**
 * Posted once per playback progress callback. It moves the window horizontally along the planned
 * start-to-end path.
 */
public final class MoveRunnable implements Runnable {
    public final PetOverlayService service;
    public final double fraction;

    public MoveRunnable(PetOverlayService petOverlayService, double d2) {
        this.service = petOverlayService;
        this.fraction = d2;
    }

    @Override
    public final void run() {
        float f2;
        PetOverlayService petOverlayService = this.service;
        if (petOverlayService.moveActive) {
            MovePlanner movePlanner = petOverlayService.movePlanner;
            float f3 = petOverlayService.moveStartX;
            float f4 = petOverlayService.moveEndX;
            float f5 = (float) this.fraction;
            movePlanner.getClass();
            // If start and end are the same, the window stays at that X and no easing is applied.
            if (f4 == f3) {
                f2 = f4;
            } else {
                // X holds at the start until easeIn/10 and at the end after 1 - easeOut/10, moving
                // linearly between. For example, easeIn 2, easeOut 2 and fraction 0.5 give the
                // midpoint.
                float f6 = movePlanner.easeIn / 10.0f;
                float f7 = 1.0f - (movePlanner.easeOut / 10.0f);
                f2 = f3;
                if (!(f5 <= f6)) {
                    if (f5 >= f7) {
                        f2 = f4;
                    } else {
                        f2 = f3 + ((f5 - f6) * (f4 - f3)) / (f7 - f6);
                    }
                }
            }
            // Only X changes; Y stays at the current screen position.
            petOverlayService.moveWindowToScreen(f2, petOverlayService.currentScreenY());
        }
    }
}
