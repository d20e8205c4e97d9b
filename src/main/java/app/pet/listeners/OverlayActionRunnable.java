/*
 * Runnable that performs one PetOverlayService action, chosen by selector, when it runs. Selectors
 * 0 to 8 call static service methods. Selector 9 ends a playing clip, and 10 reports a video load
 * failure once per service. Any other value reacts to a screen rotation. The constructor taking a
 * PetJsBridge always sets selector 10.
 */
package app.pet.listeners;

import android.util.Log;
import android.widget.Toast;

import com.dralevik.pet.PetOverlayService;
import com.dralevik.pet.R;

public final class OverlayActionRunnable implements java.lang.Runnable {
    public final int selector;
    public final PetOverlayService service;

    public OverlayActionRunnable(PetOverlayService service, int selector) {
        this.selector = selector;
        this.service = service;
    }

    public OverlayActionRunnable(PetOverlayService service, PetJsBridge bridge) {
        this.selector = 10;
        this.service = service;
    }

    @Override
    public final void run() {
        int actionId = selector;
        PetOverlayService receiver = service;
        switch (actionId) {
            case 0:
                PetOverlayService.runShowMenu(receiver);
                break;
            case 1:
                PetOverlayService.runConfigurationChanged(receiver);
                break;
            case 2:
                PetOverlayService.runScheduledNextPage(receiver);
                break;
            case 3:
                PetOverlayService.runScheduleBubble(receiver);
                break;
            case 4:
                PetOverlayService.scheduleIdleSleepFor(receiver);
                break;
            case 5:
                PetOverlayService.runRotationFallback(receiver);
                break;
            case 6:
                PetOverlayService.runHideMenu(receiver);
                break;
            case 7:
                PetOverlayService.runPetTouch(receiver);
                break;
            case 8:
                PetOverlayService.showScheduledBubble(receiver);
                break;
            case 9:
                // Checking playing first means only the first run after a clip starts reaches
                // handleClipEnd; a second run finds playing false and does nothing.
                if (receiver.playing) {
                    // Both flags are cleared before the call, so handleClipEnd runs with playing
                    // and moveActive already false.
                    receiver.playing = false;
                    receiver.moveActive = false;
                    receiver.handleClipEnd();
                }
                break;
            case 10:
                // videoErrorNotified latches to true, so later runs on the same service neither
                // log nor toast.
                if (!receiver.videoErrorNotified) {
                    receiver.videoErrorNotified = true;
                    // The warning is logged before the toast is attempted, so it is written even
                    // when showing the toast throws.
                    Log.w("PetOverlay", "视频加载/解码失败：可能是 WebView 不支持 VP9-alpha 透明视频");
                    try {
                        String errToastMsg = receiver.getString(R.string.video_error_toast);
                        Toast.makeText(receiver, errToastMsg, Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        // Toast failures are ignored
                    }
                }
                break;
            default:
                // This branch acts only while the static running flag is set and the current
                // rotation differs from lastRotation.
                if (PetOverlayService.running && receiver.currentRotation() != receiver.lastRotation) {
                    // The four pre-rotation edge flags are cleared before handleDisplayChanged, so
                    // it runs with all of them false.
                    receiver.preRotLeftEdge = false;
                    receiver.preRotRightEdge = false;
                    receiver.preRotTopEdge = false;
                    receiver.preRotBottomEdge = false;
                    receiver.handleDisplayChanged();
                }
                break;
        }
    }
}
