/*
 * Handles WebView page loading for the pet overlay. When a page finishes, the service reapplies
 * mirroring, speed and brightness to it. It then starts the pet, unless the screen is off. Load
 * errors are only logged under the tag PetOverlay. Both the older code-based callback and the
 * request-based one are handled, and the latter logs only main-frame failures, so failed
 * subresources produce no log line.
 */
package app.pet.listeners;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralevik.pet.PetOverlayService;

public final class PetWebViewClient extends WebViewClient {
    public final PetOverlayService service;

    public PetWebViewClient(PetOverlayService petOverlayService) {
        this.service = petOverlayService;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        PetOverlayService petOverlayService = this.service;
        // These three settings are applied before startPet, so they are already in effect when the
        // pet starts.
        petOverlayService.applyMirror();
        petOverlayService.applySpeed();
        petOverlayService.applyBrightness();
        // While the screen is off, the pet is not started here. Screen-on handling starts it later
        // if it is not playing.
        if (!petOverlayService.screenOff) {
            petOverlayService.startPet();
        }
    }

    @Override
    public final void onReceivedError(WebView webView, int i, String str, String str2) {
        super.onReceivedError(webView, i, str, str2);
        StringBuilder sb = new StringBuilder("页面加载失败 code=");
        sb.append(i);
        sb.append(" url=");
        sb.append(str2);
        sb.append(" desc=");
        sb.append(str);
        Log.w("PetOverlay", sb.toString());
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // The request-based callback fires for subresources too, so the request is checked and
        // only main-frame failures are logged.
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        if (webResourceRequest != null) {
            boolean isForMainFrame = webResourceRequest.isForMainFrame();
            if (isForMainFrame) {
                Uri url = webResourceRequest.getUrl();
                CharSequence charSequence = null;
                // A null error leaves the description null, which appends as the text "null".
                if (webResourceError != null) {
                    charSequence = webResourceError.getDescription();
                }
                StringBuilder sb = new StringBuilder("页面加载失败 url=");
                sb.append(url);
                sb.append(" desc=");
                sb.append(charSequence);
                Log.w("PetOverlay", sb.toString());
            }
        }
    }
}
