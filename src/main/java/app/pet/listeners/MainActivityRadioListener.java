/*
 * Forwards radio-group selection changes to MainActivity. Selector 0 goes to onCornerChanged, 1
 * goes to onFacingChanged, and any other value goes to onBubbleStyleChanged. Each handler receives
 * the group and the newly checked button id.
 */
package app.pet.listeners;

import android.widget.RadioGroup;

import com.dralevik.pet.MainActivity;

public final class MainActivityRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final int selector;
    public final MainActivity activity;

    public MainActivityRadioListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup host, int id) {
        int actionId = selector;
        MainActivity receiver = activity;
        switch (actionId) {
            case 0:
                // id is the checked button's view id, and RadioGroup reports -1 when its selection
                // is cleared.
                MainActivity.onCornerChanged(receiver, host, id);
                break;
            case 1:
                MainActivity.onFacingChanged(receiver, host, id);
                break;
            default:
                MainActivity.onBubbleStyleChanged(receiver, host, id);
                break;
        }
    }
}
