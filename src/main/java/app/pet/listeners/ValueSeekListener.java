package app.pet.listeners;

import android.widget.SeekBar;

import com.dralevik.pet.MainActivity;

import kotlin.jvm.functions.Function1;

public final class ValueSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final Function1 callback;

    public ValueSeekListener(MainActivity activity, Function1 onChanged) {
        this.activity = activity;
        this.callback = onChanged;
    }

    /**
     * Only user drags made outside a UI refresh reach the callback. progress is autoboxed to
     * Integer, which matches the casts in MainActivityDispatcher.invoke.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && !activity.updatingUi) {
            callback.invoke(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
