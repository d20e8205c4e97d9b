package app.pet.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralevik.pet.PetOverlayService;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final PetOverlayService service;

    public ScreenStateReceiver(PetOverlayService petOverlayService) {
        this.service = petOverlayService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or null action is ignored.
        String action;
        if (intent == null) {
            action = null;
        } else {
            action = intent.getAction();
        }
        if (action == null) {
        } else {
            // String-switch form: the hash selects the candidate and equals() confirms it, so each
            // hash constant must stay paired with its action literal.
            int hashCode = action.hashCode();
            PetOverlayService petOverlayService;
            if (hashCode != -2128145023) {
                if (hashCode == -1454123155 && action.equals("android.intent.action.SCREEN_ON")) {
                    petOverlayService = this.service;
                    // Screen on: a pet collapsed automatically at screen-off is restored.
                    // Otherwise, if the overlay exists and the pet is not collapsed, a sleeping pet
                    // is woken; if not sleeping, playback resumes, starts if it had stopped, and the
                    // bubble is rescheduled.
                    petOverlayService.screenOff = false;
                    if (petOverlayService.autoCollapsed) {
                        petOverlayService.autoCollapsed = false;
                        petOverlayService.restorePet();
                    } else if (petOverlayService.container == null || petOverlayService.settings.isCollapsed()) {
                    } else if (petOverlayService.sleeping) {
                        petOverlayService.wakePet();
                    } else {
                        petOverlayService.eval("Pet.resume()");
                        if (!petOverlayService.playing) {
                            petOverlayService.startPet();
                        }
                        petOverlayService.scheduleBubble();
                    }
                }
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                petOverlayService = this.service;
                // Screen off: the bubble is hidden. If auto_collapse_off is set, the overlay
                // exists and the pet is not collapsed already, the pet is collapsed and flagged so
                // screen-on restores it; otherwise the page is only paused.
                petOverlayService.screenOff = true;
                petOverlayService.hideBubble();
                PetSettings petSettings = petOverlayService.settings;
                if (!petSettings.prefs.getBoolean("auto_collapse_off", false) || petOverlayService.container == null
                        || petSettings.isCollapsed()) {
                    petOverlayService.eval("Pet.pause()");
                    return;
                }
                petOverlayService.autoCollapsed = true;
                petOverlayService.collapsePet();
            }
        }
    }
}
