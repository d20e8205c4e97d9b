/*
 * Dispatches compound-button check changes to MainActivity's static toggle handlers, so one class
 * can serve many switches, each given its own selector. The selector fixed at construction picks
 * the handler. Each change passes the target, the button and its new checked state straight
 * through, so the handler receives the state after the change. The listener keeps no other state.
 */
package app.pet.listeners;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.dralevik.pet.MainActivity;

/**
 * Target is typed KeyEvent.Callback and holds a MainActivity for selectors 0 to 18. A target of
 * another type with one of those selectors fails with ClassCastException on the first change, not
 * at construction.
 */
public final class MainActivityCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * This value is fixed per instance and chooses the handler. For example, 9 sends changes to
     * onKeepOnTopChanged and 18 sends them to onSoundSequenceChanged.
     */
    public final int selector;
    /**
     * The field is stored as KeyEvent.Callback rather than MainActivity, so each case does its own
     * cast before calling the handler.
     */
    public final KeyEvent.Callback target;

    public MainActivityCheckListener(KeyEvent.Callback callback, int selector) {
        this.selector = selector;
        this.target = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int actionId = selector;
        KeyEvent.Callback receiver = target;
        // Each case hands over buttonView so the handler can read or reset the button that
        // changed, and hands over isChecked as the state after the change.
        switch (actionId) {
            case 0:
                MainActivity.onPositionLockedChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 1:
                MainActivity.onEdgeSnapChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 2:
                MainActivity.onBatterySaverChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 3:
                MainActivity.onAutoCollapseChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 4:
                MainActivity.onFullscreenHideChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 5:
                MainActivity.onStrongKeepAliveChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 6:
                MainActivity.onHideFromRecentsChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 7:
                // Selector 7 reaches onRandomSelectionChanged. This is a separate handler from the
                // per-action onRandomActionToggled that ChipSelectionListener calls.
                MainActivity.onRandomSelectionChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 8:
                MainActivity.onIdleSleepEnabledChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 9:
                MainActivity.onKeepOnTopChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 10:
                MainActivity.onNoMoveChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 11:
                MainActivity.onBubbleEnabledChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 12:
                MainActivity.onBubbleRandomChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 13:
                MainActivity.onClickBubbleChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 14:
                MainActivity.onAnimationGapEnabledChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 15:
                MainActivity.onBubbleImageEnabledChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 16:
                MainActivity.onBubbleImageRandomChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 17:
                MainActivity.onClickBubbleImageChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            case 18:
                MainActivity.onSoundSequenceChanged((MainActivity) receiver, buttonView, isChecked);
                break;
            // Any other selector has no handler here, and the change is dropped.
            default:
                break;
        }
    }
}
