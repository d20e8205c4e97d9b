/*
 * Adapts MainActivity's static handlers to two callback shapes. As an ActivityResultCallback, it
 * passes the result list to onImagesPicked whatever the selector is. As a Function1, it maps its
 * selector to one handler and returns that handler's result. Most selectors expect an Integer,
 * such as the progress that ValueSeekListener boxes. Selector 10 instead takes a directory String
 * and returns the asset file listing.
 */
package app.pet.listeners;

import androidx.activity.result.ActivityResultCallback;

import com.dralevik.pet.MainActivity;

import kotlin.jvm.functions.Function1;

public final class MainActivityDispatcher implements Function1, ActivityResultCallback {
    public final int selector;
    public final MainActivity activity;

    public MainActivityDispatcher(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object arg) {
        // The result is cast to a raw List, and its elements are passed on without being checked.
        java.util.List uris = (java.util.List) arg;
        MainActivity.onImagesPicked(activity, uris);
    }

    @Override
    public final Object invoke(Object arg) {
        switch (selector) {
            case 0: {
                // Unboxing throws ClassCastException when arg is not an Integer, and
                // NullPointerException when it is null.
                int v = ((Integer) arg).intValue();
                return MainActivity.onSizeChanged(activity, v);
            }
            case 1: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onBottomOffsetChanged(activity, v);
            }
            case 2: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onRandomIntervalChanged(activity, v);
            }
            case 3: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onOpacityChanged(activity, v);
            }
            case 4: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onIdleSleepSecChanged(activity, v);
            }
            case 5: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onSoundSensitivityChanged(activity, v);
            }
            case 6: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onSoundMinIntervalChanged(activity, v);
            }
            case 7: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onSoundVolumeChanged(activity, v);
            }
            case 8: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onSpeedChanged(activity, v);
            }
            case 10: {
                String dir = (String) arg;
                // This is the only case that expects a String. An Integer here throws
                // ClassCastException.
                return MainActivity.listAssetFiles(activity, dir);
            }
            case 11: {
                int v = ((Integer) arg).intValue();
                return MainActivity.onAnimationGapSecondsChanged(activity, v);
            }
            default: {
                // This branch is also reached by any selector without a case, including 9 and
                // every value above 11.
                int v = ((Integer) arg).intValue();
                return MainActivity.onBubbleIntervalChanged(activity, v);
            }
        }
    }
}
