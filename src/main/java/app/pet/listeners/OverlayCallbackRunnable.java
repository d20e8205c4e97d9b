/*
 * Runnable that hands its stored callback to one of three PetOverlayService methods when it runs.
 * Selector 0 picks runWithCallback, 1 picks runScheduledCallback, and any other value picks
 * runOnceCallback. The service, callback and selector are all fixed at construction.
 */
package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

public final class OverlayCallbackRunnable implements java.lang.Runnable {
    public final int selector;
    public final PetOverlayService service;
    public final t1.a_2 callback;

    public OverlayCallbackRunnable(PetOverlayService service, t1.a_2 callback, int selector) {
        this.selector = selector;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int actionId = selector;
        PetOverlayService receiver = service;
        switch (actionId) {
            case 0:
                PetOverlayService.runWithCallback(receiver, callback);
                break;
            case 1:
                PetOverlayService.runScheduledCallback(receiver, callback);
                break;
            default:
                PetOverlayService.runOnceCallback(receiver, callback);
                break;
        }
    }
}
