/*
 * The settings screen for the floating pet. onCreate gives every switch, button, radio group and
 * slider a listener that is built with this activity and the control's index in the matching id
 * array, and those listeners call the static handlers below. A handler saves the value through one
 * of the two settings objects and then calls pushUpdate, which sends ACTION_APPLY to
 * PetOverlayService only while it is running. Every onResume posts a render that fills all
 * controls from the saved values with updatingUi set, so the change listeners those setters fire
 * write nothing back. Bubble texts are saved by a runnable posted on bubbleSaveHandler, and that
 * pending save is dropped when the render or the save button sets the text.
 */
package com.dralevik.pet;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pet.listeners.BrightnessSeekListener;
import app.pet.listeners.BubbleTextWatcher;
import app.pet.listeners.ChipSelectionListener;
import app.pet.listeners.MainActivityCheckListener;
import app.pet.listeners.MainActivityClickListener;
import app.pet.listeners.MainActivityDispatcher;
import app.pet.listeners.MainActivityRadioListener;
import app.pet.listeners.MainActivityRunnable;
import app.pet.listeners.PetSettings;
import app.pet.listeners.SoundAdapter;
import app.pet.listeners.SoundSequenceSwipeCallback;
import app.pet.listeners.ValueSeekListener;

import com.dralevik.pet.core.PetCatalog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

import util.PrefsEditor;

/**
 * The settings screen. Each control gets its listener with the selector that the listener's
 * numbering names, and the listeners call the static handlers below, activity first. Every change
 * is saved under the key PetSettings reads and pushed to the running pet.
 */
public final class MainActivity extends AppCompatActivity {
    /** The switches, in MainActivityCheckListener's numbering. */
    private static final int[] CHECK_IDS = {
            R.id.switch_position_locked, R.id.switch_edge_snap, R.id.switch_battery_saver,
            R.id.switch_auto_collapse_off, R.id.switch_fullscreen_hide, R.id.switch_strong_keep_alive,
            R.id.switch_hide_from_recents, R.id.switch_random_selection, R.id.switch_idle_sleep,
            R.id.switch_keep_on_top, R.id.switch_no_move, R.id.switch_bubble_enabled,
            R.id.switch_bubble_random, R.id.switch_click_bubble, R.id.switch_animation_gap,
            R.id.switch_bubble_image_enabled, R.id.switch_bubble_image_random,
            R.id.switch_click_bubble_image, R.id.switch_sound_sequence};
    /** The buttons, in MainActivityClickListener's numbering. */
    private static final int[] CLICK_IDS = {
            R.id.btn_brightness_reset, R.id.btn_restore_sound_order, R.id.btn_select_all_random,
            R.id.btn_clear_random, R.id.btn_clear_sound_sequence, R.id.btn_pick_images,
            R.id.btn_delete_selected_images, R.id.btn_toggle_image_list, R.id.btn_save_bubble,
            R.id.btn_pet_toggle, R.id.btn_overlay_settings, R.id.btn_vendor_float, R.id.btn_collapse,
            R.id.btn_notification_permission, R.id.btn_battery_settings};
    /** The radio groups, in MainActivityRadioListener's numbering. */
    private static final int[] RADIO_IDS = {R.id.radio_corner, R.id.radio_facing, R.id.radio_bubble_style};
    /**
     * The value sliders with their labels, in MainActivityDispatcher's numbering. Selector 10 lists
     * asset files and has no slider.
     */
    private static final int[] SEEK_IDS = {
            R.id.seek_size, R.id.seek_bottom_offset, R.id.seek_random_interval, R.id.seek_opacity,
            R.id.seek_idle_sleep, R.id.seek_sound_sensitivity, R.id.seek_sound_min_interval,
            R.id.seek_sound_volume, R.id.seek_speed, R.id.seek_bubble_interval, 0,
            R.id.seek_animation_gap};
    /**
     * Parallel to SEEK_IDS: entry i is the label of slider i, and 0 marks ASSET_SELECTOR, which
     * showValue is never called with.
     */
    private static final int[] LABEL_IDS = {
            R.id.label_size, R.id.label_bottom_offset, R.id.label_random_interval, R.id.label_opacity,
            R.id.label_idle_sleep, R.id.label_sound_sensitivity, R.id.label_sound_min_interval,
            R.id.label_sound_volume, R.id.label_speed, R.id.label_bubble_interval, 0,
            R.id.label_animation_gap};
    /**
     * Format strings that take the slider value as their one argument, indexed the same way as
     * LABEL_IDS.
     */
    private static final int[] LABEL_FORMATS = {
            R.string.status_size, R.string.status_bottom_offset, R.string.status_random_interval,
            R.string.status_opacity, R.string.status_idle_sleep, R.string.status_sound_sensitivity,
            R.string.status_sound_min_interval, R.string.status_sound_volume, R.string.status_speed,
            R.string.status_bubble_interval, 0, R.string.status_animation_gap};
    /**
     * Both slider loops skip this index because its SEEK_IDS entry is 0; the dispatcher built with
     * it is handed to PetCatalog.scanAssets instead.
     */
    private static final int ASSET_SELECTOR = 10;

    /**
     * Holds the prefs that saveFlag and the string-keyed reads use; kotlinSettings is the second
     * settings object, read and written through typed getters and setters.
     */
    public PetSettings settings;
    /** True until the first render, so controls restored with the screen write nothing back. */
    public boolean updatingUi = true;
    /**
     * Kept as a field so that onRenderUiPosted and onBrightnessResetClicked can set its progress.
     */
    public SeekBar seekBrightness;
    /**
     * Main-looper handler for the bubble-text save and the render; bubbleSaveRunnable is the
     * single instance queued there, so removeCallbacks on it cancels a pending save.
     */
    public Handler bubbleSaveHandler;
    public MainActivityRunnable bubbleSaveRunnable;
    /**
     * Owns the sound order (orderedKeys) and checked set (checkedKeys) that persistSoundSequence
     * and onToggle save.
     */
    public SoundAdapter soundAdapter;
    private com.dralevik.pet.PetSettings kotlinSettings;
    private EditText bubbleTexts;
    private ChipGroup randomChips;
    private LinearLayout imageList;
    private ActivityResultLauncher<String> imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both settings objects are created before any listener exists, because the first render
        // reads through them.
        settings = new PetSettings(this);
        kotlinSettings = new com.dralevik.pet.PetSettings(this);
        // The loop index is the listener's selector, so CHECK_IDS order must match
        // MainActivityCheckListener's numbering and the checks array in onRenderUiPosted.
        for (int i = 0; i < CHECK_IDS.length; i++) {
            ((CompoundButton) findViewById(CHECK_IDS[i])).setOnCheckedChangeListener(new MainActivityCheckListener(this, i));
        }
        // The index i becomes the click listener's selector, so CLICK_IDS order decides which
        // static onXxxClicked each button reaches.
        for (int i = 0; i < CLICK_IDS.length; i++) {
            findViewById(CLICK_IDS[i]).setOnClickListener(new MainActivityClickListener(this, i));
        }
        for (int i = 0; i < RADIO_IDS.length; i++) {
            ((RadioGroup) findViewById(RADIO_IDS[i])).setOnCheckedChangeListener(new MainActivityRadioListener(this, i));
        }
        // Each slider gets a ValueSeekListener wrapping a dispatcher of its own index, which
        // routes to the matching onXxxChanged below.
        for (int i = 0; i < SEEK_IDS.length; i++) {
            if (i != ASSET_SELECTOR) {
                ((SeekBar) findViewById(SEEK_IDS[i])).setOnSeekBarChangeListener(
                        new ValueSeekListener(this, new MainActivityDispatcher(this, i)));
            }
        }
        // Brightness lies outside the SEEK arrays and uses its own listener and label
        // (updateBrightnessLabel).
        seekBrightness = findViewById(R.id.seek_brightness);
        seekBrightness.setOnSeekBarChangeListener(new BrightnessSeekListener(this));

        bubbleSaveHandler = new Handler(Looper.getMainLooper());
        bubbleSaveRunnable = new MainActivityRunnable(this, 0);
        bubbleTexts = findViewById(R.id.edit_bubble_texts);
        // The watcher is attached before the first render, so setText there also queues a save,
        // which the render then removes.
        bubbleTexts.addTextChangedListener(new BubbleTextWatcher(this));

        randomChips = findViewById(R.id.chip_group_random);
        // Builds one chip per clip in the catalog's random list for the "dralevik" character; the
        // asset listing goes through the dispatcher with selector 10.
        PetCatalog catalog = PetCatalog.Companion.scanAssets(new MainActivityDispatcher(this, ASSET_SELECTOR), "dralevik");
        for (String key : catalog.getRandom()) {
            Chip chip = new Chip(this);
            chip.setText(key);
            // The tag holds the clip key, which checkRandomChips and onRenderUiPosted read back to
            // match chips against the saved selection.
            chip.setTag(key);
            chip.setCheckable(true);
            // Chip changes go to onRandomActionToggled with this key; its saveUserChange guard
            // keeps the render's setChecked from saving.
            chip.setOnCheckedChangeListener(new ChipSelectionListener(this, 0, key));
            randomChips.addView(chip);
        }

        // The adapter receives a fresh ArrayList copy of the saved order, so reordering it does
        // not touch the list settings returned; the callback saves the checked keys and pushes
        // them on every toggle.
        soundAdapter = new SoundAdapter(Arrays.asList(getResources().getStringArray(R.array.sound_labels)),
                new ArrayList(settings.getSoundSequenceOrder()), settings.getSoundSequenceChecked(), () -> {
                    settings.saveSoundChecked(soundAdapter.checkedKeys);
                    pushUpdate();
                    return Unit.INSTANCE;
                });
        // Swipes and drags in the sound list are handled by SoundSequenceSwipeCallback; the
        // adapter also keeps the helper it is attached with.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SoundSequenceSwipeCallback(this));
        soundAdapter.touchHelper = touchHelper;
        RecyclerView soundList = findViewById(R.id.sound_list);
        soundList.setLayoutManager(new LinearLayoutManager(this));
        soundList.setAdapter(soundAdapter);
        touchHelper.attachToRecyclerView(soundList);

        imageList = findViewById(R.id.image_list);
        // Registering here, during onCreate, is required because activity-result launchers must be
        // registered before the activity starts.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
                new MainActivityDispatcher(this, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted instead of called, so the render runs after onResume returns and re-reads saved
        // values on every return to the screen.
        bubbleSaveHandler.post(new MainActivityRunnable(this, 1));
    }

    /** The running pet re-reads and applies every setting. */
    public void pushUpdate() {
        sendToPet(PetOverlayService.ACTION_APPLY);
    }

    private void sendToPet(String action) {
        // A stopped pet is never started from here; it picks up saved values from its own settings
        // when it next starts.
        if (PetOverlayService.running) {
            startService(new Intent(this, PetOverlayService.class).setAction(action));
        }
    }

    public void persistSoundSequence() {
        // Saves the adapter's current order, for example after a swipe reorder or the
        // restore-order button.
        settings.saveSoundOrder(soundAdapter.orderedKeys);
        pushUpdate();
    }

    public void updateBrightnessLabel() {
        ((TextView) findViewById(R.id.label_brightness)).setText(getString(R.string.status_brightness, settings.getPetBrightness()));
    }

    /**
     * The selector indexes LABEL_IDS and LABEL_FORMATS together: selector 3 with value 80 shows
     * status_opacity formatted with 80.
     */
    private void showValue(int selector, int value) {
        ((TextView) findViewById(LABEL_IDS[selector])).setText(getString(LABEL_FORMATS[selector], value));
    }

    /**
     * Returns Unit.INSTANCE because the dispatcher callbacks return an Object; unlike the switch
     * handlers, this path does not check updatingUi.
     */
    private Object valueChanged(int selector, int value) {
        showValue(selector, value);
        pushUpdate();
        return Unit.INSTANCE;
    }

    /** Saves a change the user made, not one a refresh made, and pushes it to the pet. */
    private void saveUserChange(Runnable save) {
        // During a render updatingUi is true, so the save and the push are both skipped.
        if (!updatingUi) {
            save.run();
            pushUpdate();
        }
    }

    private void saveFlag(String key, boolean checked) {
        // The key must be the same string that onRenderUiPosted reads and that PetOverlayService
        // reads, such as "keep_on_top" or "fullscreen_hide".
        saveUserChange(() -> PrefsEditor.putBoolean(settings.prefs, key, checked));
    }

    private Uri packageUri() {
        // The "package:" URI that the overlay, app-details and battery settings pages use to show
        // this app.
        return Uri.parse("package:" + getPackageName());
    }

    private void showPetRunning(boolean running) {
        ((TextView) findViewById(R.id.btn_pet_toggle)).setText(running ? R.string.pet_stop : R.string.pet_start);
    }

    /**
     * The radio buttons carry the saved string as their tag; the saved value must match one
     * button's tag, because the result of findViewWithTag is used without a check.
     */
    private void checkTagged(int groupId, String tag) {
        RadioGroup group = findViewById(groupId);
        group.check(group.findViewWithTag(tag).getId());
    }

    /**
     * Sets every chip and then saves the whole set once; the insertion-ordered set keeps chip
     * order.
     */
    private void checkRandomChips(boolean checked) {
        Set<String> keys = new LinkedHashSet<>();
        // Raising updatingUi makes each chip's own listener skip its per-chip save while
        // setChecked runs.
        updatingUi = true;
        for (int i = 0; i < randomChips.getChildCount(); i++) {
            Chip chip = (Chip) randomChips.getChildAt(i);
            chip.setChecked(checked);
            if (checked) {
                keys.add((String) chip.getTag());
            }
        }
        updatingUi = false;
        // Clearing saves an empty set, because keys is filled only when checked is true.
        settings.saveRandomKeys(keys);
        pushUpdate();
    }

    private void fillImageList() {
        // Rebuilt from scratch after every add and delete; each box shows the file name but
        // carries the full path in its tag for deletion.
        imageList.removeAllViews();
        for (Object path : settings.getBubbleImages()) {
            CheckBox box = new CheckBox(this);
            box.setText(new File((String) path).getName());
            box.setTag(path);
            imageList.addView(box);
        }
    }

    private void excludeFromRecents(boolean exclude) {
        // Applies to every task of this app, not only the current one.
        for (ActivityManager.AppTask task : getSystemService(ActivityManager.class).getAppTasks()) {
            task.setExcludeFromRecents(exclude);
        }
    }

    // ---------- MainActivityRunnable ----------

    public static void onBubbleTextsSave(MainActivity activity) {
        // parseLines turns the edited text into the list, and the render joins that list back with
        // "\n", so each line is one bubble text.
        activity.kotlinSettings.setBubbleTexts(PetSettings.parseLines(activity.bubbleTexts.getText().toString()));
        activity.pushUpdate();
    }

    /** Every control shows its saved value; updatingUi keeps the handlers from writing it back. */
    public static void onRenderUiPosted(MainActivity activity) {
        // Raised first so that every setChecked, setProgress and check below reaches handlers that
        // skip saving.
        activity.updatingUi = true;
        PetSettings settings = activity.settings;
        com.dralevik.pet.PetSettings kotlinSettings = activity.kotlinSettings;
        SharedPreferences prefs = settings.prefs;
        // Order must match CHECK_IDS; the defaults match the handlers' keys, for example
        // bubble_random and bubble_image_random default to true.
        boolean[] checks = {
                kotlinSettings.getPositionLocked(), kotlinSettings.getEdgeSnap(), kotlinSettings.getBatterySaver(),
                kotlinSettings.getAutoCollapseOnScreenOff(), prefs.getBoolean("fullscreen_hide", false),
                prefs.getBoolean("strong_keep_alive", false), prefs.getBoolean("hide_from_recents", false),
                prefs.getBoolean("random_selection_enabled", false), kotlinSettings.getIdleSleepEnabled(),
                prefs.getBoolean("keep_on_top", false), kotlinSettings.getNoMove(), kotlinSettings.getBubbleEnabled(),
                prefs.getBoolean("bubble_random", true), prefs.getBoolean("click_bubble", false),
                prefs.getBoolean("animation_gap_enabled", false), prefs.getBoolean("bubble_image_enabled", false),
                prefs.getBoolean("bubble_image_random", true), prefs.getBoolean("click_bubble_image", false),
                kotlinSettings.getSoundEnabled()};
        for (int i = 0; i < CHECK_IDS.length; i++) {
            ((CompoundButton) activity.findViewById(CHECK_IDS[i])).setChecked(checks[i]);
        }
        // Fractions are scaled back to the slider's percent: an opacity of 0.8f becomes 80, the
        // inverse of onOpacityChanged; index 10 is a placeholder that is never used.
        int[] values = {
                kotlinSettings.getSizePercent(), kotlinSettings.getBottomOffsetDp(), settings.getRandomIntervalSec(),
                Math.round(kotlinSettings.getOpacity() * 100), settings.getIdleSleepSec(),
                settings.getSoundSensitivityMs(), settings.getSoundMinIntervalMs(),
                Math.round(settings.getSoundVolume() * 100), Math.round(settings.getSpeed() * 100),
                settings.getBubbleIntervalSec(), 0, settings.getAnimationGapSeconds()};
        for (int i = 0; i < SEEK_IDS.length; i++) {
            if (i != ASSET_SELECTOR) {
                ((SeekBar) activity.findViewById(SEEK_IDS[i])).setProgress(values[i]);
                activity.showValue(i, values[i]);
            }
        }
        // Brightness is shown outside the SEEK loop because it has its own label format.
        activity.seekBrightness.setProgress(settings.getPetBrightness());
        activity.updateBrightnessLabel();
        // The facing group is checked directly by id, while the corner and bubble-style groups are
        // matched by tag.
        activity.checkTagged(R.id.radio_corner, kotlinSettings.getCorner());
        ((RadioGroup) activity.findViewById(R.id.radio_facing)).check(
                kotlinSettings.getFacingLeft() ? R.id.facing_left : R.id.facing_right);
        activity.checkTagged(R.id.radio_bubble_style, settings.getBubbleStyle());

        // Each chip is checked only when its tag key is in the saved selection.
        Set selected = settings.getRandomSelectedKeys();
        for (int i = 0; i < activity.randomChips.getChildCount(); i++) {
            Chip chip = (Chip) activity.randomChips.getChildAt(i);
            chip.setChecked(selected.contains(chip.getTag()));
        }
        // The adapter gets fresh copies of the saved order and checks, so edits made in it since
        // the last save are discarded.
        activity.soundAdapter.orderedKeys = new ArrayList(settings.getSoundSequenceOrder());
        activity.soundAdapter.checkedKeys = settings.getSoundSequenceChecked();
        activity.soundAdapter.notifyDataSetChanged();
        // Lists saved texts one per line, the same form parseLines reads back.
        activity.bubbleTexts.setText(TextUtils.join("\n", settings.getBubbleTexts()));
        // showing the saved texts is no typing: drop the save the watcher has just queued
        activity.bubbleSaveHandler.removeCallbacks(activity.bubbleSaveRunnable);
        activity.fillImageList();
        activity.showPetRunning(PetOverlayService.running);
        // Lowered only after every control is set, so later user changes are saved again.
        activity.updatingUi = false;
    }

    // ---------- MainActivityDispatcher ----------

    public static Object onSizeChanged(MainActivity activity, int value) {
        // Each slider handler stores through its setter and then passes its own SEEK index to
        // valueChanged for the label and push.
        activity.kotlinSettings.setSizePercent(value);
        return activity.valueChanged(0, value);
    }

    public static Object onBottomOffsetChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setBottomOffsetDp(value);
        return activity.valueChanged(1, value);
    }

    public static Object onRandomIntervalChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setRandomActionMinIntervalSec(value);
        return activity.valueChanged(2, value);
    }

    public static Object onOpacityChanged(MainActivity activity, int value) {
        // The slider gives a percent and the setting stores a fraction: 80 is saved as 0.8f.
        activity.kotlinSettings.setOpacity(value / 100f);
        return activity.valueChanged(3, value);
    }

    public static Object onIdleSleepSecChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setIdleSleepSec(value);
        return activity.valueChanged(4, value);
    }

    public static Object onSoundSensitivityChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setSoundSensitivityMs(value);
        return activity.valueChanged(5, value);
    }

    public static Object onSoundMinIntervalChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setSoundMinIntervalMs(value);
        return activity.valueChanged(6, value);
    }

    public static Object onSoundVolumeChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setSoundVolume(value / 100f);
        return activity.valueChanged(7, value);
    }

    public static Object onSpeedChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setSpeed(value / 100f);
        return activity.valueChanged(8, value);
    }

    public static Object onBubbleIntervalChanged(MainActivity activity, int value) {
        activity.kotlinSettings.setBubbleIntervalSec(value);
        return activity.valueChanged(9, value);
    }

    public static Object onAnimationGapSecondsChanged(MainActivity activity, int value) {
        // Saved clamped to 1 through 30 (0 becomes 1, 45 becomes 30), while the label shows the
        // slider value as given.
        activity.settings.prefs.edit().putInt("animation_gap_seconds", RangesKt.coerceIn(value, 1, 30)).apply();
        return activity.valueChanged(11, value);
    }

    /** The file names in an asset folder; none when the folder cannot be read. */
    public static List<String> listAssetFiles(MainActivity activity, String dir) {
        try {
            // An IOException from listing leaves the catalog with an empty list for that folder.
            return Arrays.asList(activity.getAssets().list(dir));
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** Copies each picked image into app storage and adds its path to the bubble images. */
    public static void onImagesPicked(MainActivity activity, List uris) {
        // Creates the folder when it is missing and works on a copy of the saved list, so earlier
        // images stay first.
        File dir = new File(activity.getFilesDir(), "bubble_images");
        dir.mkdirs();
        ArrayList paths = new ArrayList(activity.settings.getBubbleImages());
        for (Object uri : uris) {
            try (InputStream in = activity.getContentResolver().openInputStream((Uri) uri)) {
                // createTempFile gives each copy a unique "bubble_…img" name, so two picks of the
                // same image never overwrite each other.
                File file = File.createTempFile("bubble_", ".img", dir);
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies the stream with an 8192-byte buffer; both streams are closed by
                    // try-with-resources.
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                // The path is added only after a full copy; a failing URI skips to the catch and
                // adds nothing.
                paths.add(file.getPath());
            } catch (IOException e) {
                // an image that cannot be read is left out
            }
        }
        // Save, rebuild and push happen in that order, so the list and the pet show the saved
        // paths.
        activity.settings.saveBubbleImages(paths);
        activity.fillImageList();
        activity.pushUpdate();
    }

    // ---------- MainActivityCheckListener ----------

    public static void onPositionLockedChanged(MainActivity activity, CompoundButton button, boolean checked) {
        // The value stored through the kotlinSettings setter is what onRenderUiPosted reads back
        // through the matching getter.
        activity.saveUserChange(() -> activity.kotlinSettings.setPositionLocked(checked));
    }

    public static void onEdgeSnapChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setEdgeSnap(checked));
    }

    public static void onBatterySaverChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setBatterySaver(checked));
    }

    public static void onAutoCollapseChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setAutoCollapseOnScreenOff(checked));
    }

    public static void onFullscreenHideChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("fullscreen_hide", checked);
    }

    public static void onStrongKeepAliveChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("strong_keep_alive", checked);
    }

    /** Also acts when the screen opens with the flag saved, as showing it turns the switch on. */
    public static void onHideFromRecentsChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("hide_from_recents", checked);
        // This runs outside saveUserChange, so it also applies when the render turns the switch
        // on.
        activity.excludeFromRecents(checked);
    }

    public static void onRandomSelectionChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("random_selection_enabled", checked);
    }

    public static void onIdleSleepEnabledChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setIdleSleepEnabled(checked));
    }

    public static void onKeepOnTopChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("keep_on_top", checked);
    }

    public static void onNoMoveChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setNoMove(checked));
    }

    public static void onBubbleEnabledChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setBubbleEnabled(checked));
    }

    public static void onBubbleRandomChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("bubble_random", checked);
    }

    public static void onClickBubbleChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("click_bubble", checked);
    }

    public static void onAnimationGapEnabledChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("animation_gap_enabled", checked);
    }

    public static void onBubbleImageEnabledChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("bubble_image_enabled", checked);
    }

    public static void onBubbleImageRandomChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("bubble_image_random", checked);
    }

    public static void onClickBubbleImageChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("click_bubble_image", checked);
    }

    public static void onSoundSequenceChanged(MainActivity activity, CompoundButton button, boolean checked) {
        activity.saveUserChange(() -> activity.kotlinSettings.setSoundEnabled(checked));
    }

    // ---------- ChipSelectionListener ----------

    public static void onRandomActionToggled(MainActivity activity, String key, CompoundButton chip, boolean checked) {
        activity.saveUserChange(() -> {
            // Works on a copy of the saved set: adding a key already present or removing one that
            // is absent leaves the set unchanged, and it is saved either way.
            Set keys = new LinkedHashSet(activity.settings.getRandomSelectedKeys());
            if (checked) {
                keys.add(key);
            } else {
                keys.remove(key);
            }
            activity.settings.saveRandomKeys(keys);
        });
    }

    // ---------- MainActivityRadioListener ----------

    /** A chosen corner replaces the place the pet was dragged to. */
    public static void onCornerChanged(MainActivity activity, RadioGroup group, int id) {
        activity.saveUserChange(() -> {
            // The chosen button's tag is the corner string; PetOverlayService.layoutPet reads it
            // as left when it ends with "l" and top when it starts with "t".
            activity.kotlinSettings.setCorner((String) group.findViewById(id).getTag());
            activity.kotlinSettings.clearPosition();
        });
    }

    public static void onFacingChanged(MainActivity activity, RadioGroup group, int id) {
        activity.saveUserChange(() -> activity.kotlinSettings.setFacingLeft(id == R.id.facing_left));
    }

    public static void onBubbleStyleChanged(MainActivity activity, RadioGroup group, int id) {
        // The tag string is read by PetOverlayService.showBubble: "white", "blue", or any other
        // value for the yellow fill.
        activity.saveUserChange(() -> activity.settings.prefs.edit().putString("bubble_style", (String) group.findViewById(id).getTag()).apply());
    }

    // ---------- MainActivityClickListener ----------

    public static void onBrightnessResetClicked(MainActivity activity, View view) {
        // Not guarded by updatingUi: it saves 100 directly, moves the slider and pushes at once.
        activity.settings.setPetBrightness(100);
        activity.seekBrightness.setProgress(100);
        activity.updateBrightnessLabel();
        activity.pushUpdate();
    }

    public static void onRestoreSoundOrderClicked(MainActivity activity, View view) {
        // Copies PetSettings.defaultSoundOrder so that later reorders do not change the default
        // list.
        activity.soundAdapter.orderedKeys = new ArrayList(PetSettings.defaultSoundOrder);
        activity.soundAdapter.notifyDataSetChanged();
        activity.persistSoundSequence();
    }

    public static void onSelectAllRandomClicked(MainActivity activity, View view) {
        activity.checkRandomChips(true);
    }

    public static void onClearRandomClicked(MainActivity activity, View view) {
        activity.checkRandomChips(false);
    }

    /** Unchecks every sound; onToggle saves the checks and pushes them. */
    public static void onClearSoundSequenceClicked(MainActivity activity, View view) {
        // After the checks are cleared, onToggle saves the empty set and pushes it to the pet.
        activity.soundAdapter.checkedKeys = new LinkedHashSet();
        activity.soundAdapter.notifyDataSetChanged();
        activity.soundAdapter.onToggle.invoke();
    }

    public static void onPickImageClicked(MainActivity activity, View view) {
        // The MIME filter limits the picker to images; multiple can be chosen.
        activity.imagePicker.launch("image/*");
    }

    /** Deletes the checked images, files included. */
    public static void onDeleteSelectedImagesClicked(MainActivity activity, View view) {
        // Removes each checked path from a copy of the saved list and deletes its file, then
        // saves, rebuilds and pushes.
        ArrayList kept = new ArrayList(activity.settings.getBubbleImages());
        for (int i = 0; i < activity.imageList.getChildCount(); i++) {
            CheckBox box = (CheckBox) activity.imageList.getChildAt(i);
            if (box.isChecked()) {
                new File((String) box.getTag()).delete();
                // remove(Object) takes out the first entry equal to the tagged path.
                kept.remove(box.getTag());
            }
        }
        activity.settings.saveBubbleImages(kept);
        activity.fillImageList();
        activity.pushUpdate();
    }

    public static void onToggleImageListClicked(MainActivity activity, View view) {
        // Only shows or hides the list; nothing is saved.
        boolean shown = activity.imageList.getVisibility() == View.VISIBLE;
        activity.imageList.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public static void onSaveBubbleClicked(MainActivity activity, View view) {
        // Cancels any save the watcher has queued, so the texts are saved once, now.
        activity.bubbleSaveHandler.removeCallbacks(activity.bubbleSaveRunnable);
        onBubbleTextsSave(activity);
    }

    /** Stops the running pet, or starts it once the overlay permission is granted. */
    public static void onPetToggleClicked(MainActivity activity, View view) {
        Intent intent = new Intent(activity, PetOverlayService.class);
        // The static running flag decides the toggle, so the button acts on the service's state,
        // not on its own label.
        if (PetOverlayService.running) {
            activity.stopService(intent);
            activity.showPetRunning(false);
        } else if (!Settings.canDrawOverlays(activity)) {
            // Without overlay permission the permission page opens instead and the pet stays
            // stopped; a second tap after granting starts it.
            onOverlaySettingsClicked(activity, view);
        } else {
            // A foreground start is accepted because PetOverlayService calls startForeground in
            // its onCreate.
            activity.startForegroundService(intent);
            activity.showPetRunning(true);
        }
    }

    public static void onOverlaySettingsClicked(MainActivity activity, View view) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, activity.packageUri()));
    }

    /** The vendor's floating-window page, or this app's details page where there is none. */
    public static void onVendorFloatClicked(MainActivity activity, View view) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", activity.getPackageName());
        // When no activity handles the vendor action, the generic app-details page is used
        // instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.packageUri());
        }
        activity.startActivity(intent);
    }

    public static void onCollapseClicked(MainActivity activity, View view) {
        // Chooses restore or collapse from the saved flag; sendToPet does nothing while the pet is
        // stopped.
        activity.sendToPet(activity.settings.isCollapsed() ? PetOverlayService.ACTION_RESTORE : PetOverlayService.ACTION_COLLAPSE);
    }

    /** Asks for the notification permission where it is asked at run time, else opens the app's notification page. */
    public static void onNotificationPermissionClicked(MainActivity activity, View view) {
        // The runtime request exists only from API 33 (TIRAMISU) and is made only when the
        // permission is not yet granted; otherwise the app's notification settings open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
    }

    public static void onBatterySettingsClicked(MainActivity activity, View view) {
        // Opens the system request to exempt this package from battery optimizations.
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.packageUri()));
    }
}
