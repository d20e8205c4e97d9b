/*
 * Supplies a PetOverlayService value through a(), computed at call time. Selector 0 returns
 * renderTurnMenuFor's result, 1 returns clickMenuAction's result, and any other value returns
 * currentState's result.
 */
package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

public final class OverlayStateProvider implements t1.a_2 {
    public final int selector;
    public final PetOverlayService service;

    public OverlayStateProvider(PetOverlayService service, int selector) {
        this.selector = selector;
        this.service = service;
    }

    @Override
    public final Object a() {
        int actionId = selector;
        PetOverlayService receiver = service;
        switch (actionId) {
            case 0:
                return PetOverlayService.renderTurnMenuFor(receiver);
            case 1:
                return PetOverlayService.clickMenuAction(receiver);
            default:
                return PetOverlayService.currentState(receiver);
        }
    }
}
