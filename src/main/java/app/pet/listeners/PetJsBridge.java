/*
 * Exposes three methods to the page's JavaScript through @JavascriptInterface. JavaScript calls
 * these on a WebView background thread, so each method only posts a runnable to the service's main
 * handler. A clip end posts action 9. A progress report posts a move step built from the played
 * fraction. A video error posts a runnable built with this bridge.
 */
package app.pet.listeners;

import android.webkit.JavascriptInterface;

import com.dralevik.pet.PetOverlayService;

public final class PetJsBridge {
    public final PetOverlayService service;

    public PetJsBridge(PetOverlayService petOverlayService) {
        this.service = petOverlayService;
    }

    @JavascriptInterface
    public final void onClipEnd() {
        PetOverlayService petOverlayService = this.service;
        petOverlayService.mainHandler.post(new OverlayActionRunnable(petOverlayService, 9));
    }

    @JavascriptInterface
    public final void onProgress(double fraction, double duration) {
        PetOverlayService petOverlayService = this.service;
        // Each progress report posts its own MoveRunnable, so the overlay position follows the
        // fraction reported most recently.
        petOverlayService.mainHandler.post(new MoveRunnable(petOverlayService, fraction));
    }

    @JavascriptInterface
    public final void onVideoError() {
        PetOverlayService petOverlayService = this.service;
        petOverlayService.mainHandler.post(new OverlayActionRunnable(petOverlayService, this));
    }
}
