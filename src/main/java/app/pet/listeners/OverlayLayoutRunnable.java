/*
 * Runnable that holds a set of overlay layout arguments and, when it runs, passes them unchanged
 * to one of two PetOverlayService calibration methods. The two constructors take the same values
 * in different orders, and the one called sets selector: 0 for calibrateOverlay and 1 for
 * calibrateOverlayFrame. Both targets receive the arguments in one order, frame first and callback
 * last.
 */
package app.pet.listeners;

import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dralevik.pet.PetOverlayService;

public final class OverlayLayoutRunnable implements java.lang.Runnable {
    public final int selector;
    public final FrameLayout frame;
    /**
     * The array is held by reference, so writes to it after construction are visible when the
     * runnable runs.
     */
    public final int[] positions;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * The origin is copied as ints at construction, so later changes to the caller's variables do
     * not reach the run.
     */
    public final int originX;
    public final int originY;
    public final PetOverlayService service;
    public final int width;
    public final int height;
    public final t1.a_2 callback;

    public OverlayLayoutRunnable(FrameLayout frame, int[] positions, WindowManager.LayoutParams layoutParams,
            int originX, int originY, PetOverlayService service, int width, int height, t1.a_2 callback) {
        this.selector = 0;
        this.frame = frame;
        this.positions = positions;
        this.layoutParams = layoutParams;
        this.originX = originX;
        this.originY = originY;
        this.service = service;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    /**
     * Java tells this constructor from the first one only by where service appears in the argument
     * list. Moving service after originY at a call site switches the target to calibrateOverlay.
     */
    public OverlayLayoutRunnable(FrameLayout frame, int[] positions, WindowManager.LayoutParams layoutParams,
            PetOverlayService service, int originX, int originY, int width, int height, t1.a_2 callback) {
        this.selector = 1;
        this.frame = frame;
        this.positions = positions;
        this.layoutParams = layoutParams;
        this.service = service;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int actionId = selector;
        int x = originX;
        switch (actionId) {
            case 0: {
                int widthParam = width;
                // width is copied into a local first, but it is the same value the default case
                // passes directly.
                PetOverlayService.calibrateOverlay(frame, positions, layoutParams, x, originY, service, widthParam, height, callback);
                break;
            }
            default: {
                PetOverlayService.calibrateOverlayFrame(frame, positions, layoutParams, x, originY, service, width, height, callback);
                break;
            }
        }
    }
}
