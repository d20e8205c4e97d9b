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

    public MoveRunnable(PetOverlayService petOverlayService, double fraction) {
        this.service = petOverlayService;
        this.fraction = fraction;
    }

    @Override
    public final void run() {
        float x;
        PetOverlayService petOverlayService = this.service;
        if (petOverlayService.moveActive) {
            MovePlanner movePlanner = petOverlayService.movePlanner;
            float startX = petOverlayService.moveStartX;
            float endX = petOverlayService.moveEndX;
            float progress = (float) this.fraction;
            // X holds at the start for the planner's lead seconds and at the end for its tail
            // seconds of a 10 s move, moving linearly between; equal ends give that X.
            x = movePlanner.xAt(startX, endX, 10.0f, progress);
            // Only X changes; Y stays at the current screen position.
            petOverlayService.moveWindowToScreen(x, petOverlayService.currentScreenY());
        }
    }
}
