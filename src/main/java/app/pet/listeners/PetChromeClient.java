/*
 * Gives video elements in the page a blank 1×1 ARGB_8888 bitmap as their default poster image.
 */
package app.pet.listeners;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;

public final class PetChromeClient extends WebChromeClient {
    @Override
    public final Bitmap getDefaultVideoPoster() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return bitmap;
    }
}
