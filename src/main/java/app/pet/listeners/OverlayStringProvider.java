/*
 * Binds a string to one of ten PetOverlayService methods and calls that method with it each time
 * a() is invoked, returning the method's result. Selectors 0 to 8 each pick one method, and any
 * other value calls moveMenuFor. The string and selector are fixed at construction, so each
 * distinct string needs its own instance.
 */
package app.pet.listeners;

import com.dralevik.pet.PetOverlayService;

public final class OverlayStringProvider implements t1.a_2 {
    public final int selector;
    public final PetOverlayService service;
    public final String text;

    public OverlayStringProvider(PetOverlayService service, String text, int selector) {
        this.selector = selector;
        this.service = service;
        this.text = text;
    }

    @Override
    public final Object a() {
        int actionId = selector;
        PetOverlayService receiver = service;
        switch (actionId) {
            case 0:
                return PetOverlayService.idleMenuFor(receiver, text);
            case 1:
                return PetOverlayService.onIdleMenuPick(receiver, text);
            case 2:
                return PetOverlayService.onRandomMenuPick(receiver, text);
            case 3:
                return PetOverlayService.buildTurnMenu(receiver, text);
            case 4: {
                // The local holds the same value as the field and only shadows it. Cases 4 and 6
                // pass exactly what the other cases pass.
                String text = this.text;
                return PetOverlayService.moveMenu(receiver, text);
            }
            case 5:
                return PetOverlayService.playTurnClip(receiver, text);
            case 6: {
                String text = this.text;
                return PetOverlayService.clickMenuFor(receiver, text);
            }
            case 7:
                return PetOverlayService.onClickMenuPick(receiver, text);
            case 8:
                return PetOverlayService.renderRandomMenuAction(receiver, text);
            default:
                return PetOverlayService.moveMenuFor(receiver, text);
        }
    }
}
