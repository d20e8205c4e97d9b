/*
 * Calls one of thirty PetOverlayService static methods each time a() is invoked and returns its
 * result, with the selector from construction deciding which. Selectors 0 to 28 each name one
 * method. Any other value, negatives included, reaches provideOverlayValue. Nothing is cached, so
 * every call to a() runs the method again and one provider can be asked repeatedly for a fresh
 * value.
 */
package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

public final class OverlayValueProvider implements t1.a_2 {
    /**
     * This value is fixed per instance. For example, 10 makes a() call buildMainMenu while 11
     * calls mainMenu, which are two different methods.
     */
    public final int selector;
    public final PetOverlayService service;

    public OverlayValueProvider(PetOverlayService service, int selector) {
        this.selector = selector;
        this.service = service;
    }

    @Override
    public final Object a() {
        int actionId = selector;
        // Every call targets the service instance given at construction.
        PetOverlayService receiver = service;
        switch (actionId) {
            case 0:
                return PetOverlayService.ensureOverlayAction(receiver);
            case 1:
                return PetOverlayService.displayChangedMenu(receiver);
            case 2:
                return PetOverlayService.onDisplayChangedRestore(receiver);
            case 3:
                return PetOverlayService.idleMenu(receiver);
            case 4:
                return PetOverlayService.idleMenuAlt(receiver);
            case 5:
                return PetOverlayService.tabMenu(receiver);
            case 6:
                return PetOverlayService.moveMenuSub(receiver);
            case 7:
                return PetOverlayService.randomMenuSub(receiver);
            case 8:
                return PetOverlayService.randomMenu(receiver);
            case 9:
                return PetOverlayService.randomActionMenu(receiver);
            case 10:
                return PetOverlayService.buildMainMenu(receiver);
            case 11:
                return PetOverlayService.mainMenu(receiver);
            case 12:
                return PetOverlayService.onMainMenuOpen(receiver);
            case 13:
                return PetOverlayService.tipMenu(receiver);
            case 14:
                return PetOverlayService.mainMenuAlt(receiver);
            case 15:
                return PetOverlayService.renderMainMenuFor(receiver);
            case 16:
                return PetOverlayService.mainMenuSub(receiver);
            case 17:
                return PetOverlayService.onMainMenuAction(receiver);
            case 18:
                return PetOverlayService.onMainMenuSelect(receiver);
            case 19:
                return PetOverlayService.runMainMenuAction(receiver);
            case 20:
                return PetOverlayService.onMainMenuTap(receiver);
            case 21:
                return PetOverlayService.renderIdleMenuAction(receiver);
            case 22:
                return PetOverlayService.turnMenuSub(receiver);
            case 23:
                return PetOverlayService.turnMenu(receiver);
            case 24:
                return PetOverlayService.onMoveMenuPick(receiver);
            case 25:
                return PetOverlayService.moveMenuHome(receiver);
            case 26:
                return PetOverlayService.configMenu(receiver);
            case 27:
                return PetOverlayService.renderClickMenuFor(receiver);
            case 28:
                return PetOverlayService.clickMenu(receiver);
            default:
                // This is also the result for any selector above 28 or below 0.
                return PetOverlayService.provideOverlayValue(receiver);
        }
    }
}
