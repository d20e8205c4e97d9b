/*
 * Dispatches view clicks to MainActivity's static click handlers, passing the activity and the
 * clicked view. The handler is chosen by a selector fixed at construction. Selectors 0 to 13 each
 * have their own handler. Every other value, negatives included, falls to
 * onBatterySettingsClicked, so no click is dropped.
 */
package app.pet.listeners;

import android.view.View;

import com.dralevik.pet.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * This value is fixed per instance. For example, 5 routes clicks to onPickImageClicked and 9
     * routes them to onPetToggleClicked.
     */
    public final int selector;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int actionId = selector;
        MainActivity receiver = activity;
        switch (actionId) {
            case 0:
                MainActivity.onBrightnessResetClicked(receiver, view);
                break;
            case 1:
                MainActivity.onRestoreSoundOrderClicked(receiver, view);
                break;
            case 2:
                MainActivity.onSelectAllRandomClicked(receiver, view);
                break;
            case 3:
                MainActivity.onClearRandomClicked(receiver, view);
                break;
            case 4:
                MainActivity.onClearSoundSequenceClicked(receiver, view);
                break;
            case 5:
                MainActivity.onPickImageClicked(receiver, view);
                break;
            case 6:
                MainActivity.onDeleteSelectedImagesClicked(receiver, view);
                break;
            case 7:
                MainActivity.onToggleImageListClicked(receiver, view);
                break;
            case 8:
                MainActivity.onSaveBubbleClicked(receiver, view);
                break;
            case 9:
                MainActivity.onPetToggleClicked(receiver, view);
                break;
            case 10:
                MainActivity.onOverlaySettingsClicked(receiver, view);
                break;
            case 11:
                MainActivity.onVendorFloatClicked(receiver, view);
                break;
            case 12:
                MainActivity.onCollapseClicked(receiver, view);
                break;
            case 13:
                MainActivity.onNotificationPermissionClicked(receiver, view);
                break;
            // Unlike MainActivityCheckListener, the default branch here does real work, so an
            // unexpected selector runs the battery settings handler instead of doing nothing.
            default:
                MainActivity.onBatterySettingsClicked(receiver, view);
                break;
        }
    }
}
