package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

import com.dralevik.pet.core.MovePlanner;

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
            // X holds at the start for the planner's lead seconds and at the end for its tail
            // seconds of a 10 s move, moving linearly between; equal ends give that X.
            f2 = movePlanner.xAt(f3, f4, 10.0f, f5);
            // Only X changes; Y stays at the current screen position.
            petOverlayService.moveWindowToScreen(f2, petOverlayService.currentScreenY());
        }
    }
}
