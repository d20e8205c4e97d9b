/*
 * Runnable that stores a view, a positions array, layout parameters, the service, an origin, a
 * float delay and a callback. When it runs, it passes them all to finishTabCalibration for
 * selector 0 or finishTabCalibrationAlt for selector 1. The constructor called decides the
 * selector: service before layoutParams gives 0, and layoutParams before service gives 1. Both
 * targets take the same argument order, view first and callback last.
 */
package app.pet.listeners;

import android.view.View;
import android.view.WindowManager;

import com.dralevik.pet.PetOverlayService;

public final class OverlayPlacementRunnable implements java.lang.Runnable {
    public final int selector;
    public final View view;
    /**
     * The array is held by reference, so its contents are read when the runnable runs, not when it
     * is built.
     */
    public final int[] positions;
    public final WindowManager.LayoutParams layoutParams;
    public final PetOverlayService service;
    public final int originX;
    public final int originY;
    /**
     * delay is passed through unchanged to either target.
     */
    public final float delay;
    public final t1.a_2 callback;

    public OverlayPlacementRunnable(View view, int[] positions, PetOverlayService service,
            WindowManager.LayoutParams layoutParams, int originX, int originY, float delay, t1.a_2 callback) {
        this.selector = 0;
        this.view = view;
        this.positions = positions;
        this.service = service;
        this.layoutParams = layoutParams;
        this.originX = originX;
        this.originY = originY;
        this.delay = delay;
        this.callback = callback;
    }

    /**
     * Only the order of layoutParams and service separates this constructor from the first one, so
     * swapping those two arguments at a call site changes which method runs.
     */
    public OverlayPlacementRunnable(View view, int[] positions, WindowManager.LayoutParams layoutParams,
            PetOverlayService service, int originX, int originY, float delay, t1.a_2 callback) {
        this.selector = 1;
        this.view = view;
        this.positions = positions;
        this.layoutParams = layoutParams;
        this.service = service;
        this.originX = originX;
        this.originY = originY;
        this.delay = delay;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int actionId = selector;
        switch (actionId) {
            case 0: {
                int originXVal = originX;
                int originYVal = originY;
                PetOverlayService.finishTabCalibration(view, positions, layoutParams, service, originXVal, originYVal, delay, callback);
                break;
            }
            default: {
                int[] realLocation = positions;
                int ox = originX;
                int oy = originY;
                PetOverlayService.finishTabCalibrationAlt(view, realLocation, layoutParams, service, ox, oy, delay, callback);
                break;
            }
        }
    }
}
