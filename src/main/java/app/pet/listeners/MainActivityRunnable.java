/*
 * Runnable that calls one MainActivity method when it runs. Selector 0 saves the bubble texts, and
 * any other value calls onRenderUiPosted. The activity and selector are fixed at construction.
 */
package app.pet.listeners;

import com.dralevik.pet.MainActivity;

public final class MainActivityRunnable implements java.lang.Runnable {
    public final int selector;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int actionId = selector;
        MainActivity receiver = activity;
        switch (actionId) {
            case 0:
                MainActivity.onBubbleTextsSave(receiver);
                break;
            default:
                MainActivity.onRenderUiPosted(receiver);
                break;
        }
    }
}
