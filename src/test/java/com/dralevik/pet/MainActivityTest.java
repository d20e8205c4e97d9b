/*
 * Robolectric tests that open MainActivity through the package's launcher intent and use its
 * controls the way a user would. Each test then checks two things: the values stored in
 * preferences, read through a PetSettings built on the same application, and the intents sent to
 * PetOverlayService. The static PetOverlayService.running flag decides whether the screen talks to
 * a live pet, so launch sets it before the activity is created. Click, switch and slider helpers
 * each assert that the last service intent was ACTION_APPLY. Because lastSent drains the
 * started-service queue, each check sees only intents sent since the one before.
 */
package com.dralevik.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pet.listeners.SoundViewHolder;

import com.dralevik.pet.core.BubbleScheduler;
import com.google.android.material.chip.ChipGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The settings screen, opened by the launcher intent and driven through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shares the application with the activity, so its prefs show exactly what the screen wrote.
     */
    private final app.pet.listeners.PetSettings settings = new app.pet.listeners.PetSettings(application);
    /**
     * Kept so a test can recreate the activity, as the first test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * running is static and outlives a single test, so it is reset after every test to keep one
     * test's pet from leaking into the next.
     */
    @After
    public void forgetThePet() {
        PetOverlayService.running = false;
    }

    /**
     * Sets running before the activity is built so the screen sees it at creation. The assertion
     * also proves the manifest's launcher entry resolves to MainActivity. The final idle lets work
     * the screen posted during setup, up to one second ahead, run before any check.
     */
    private void launch(boolean petRunning) {
        PetOverlayService.running = petRunning;
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle(1000);
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due in
     * that span.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** The action of the last intent sent to the pet, all earlier ones dropped. */
    private String lastSent() {
        // Pops started services until the queue is empty, so the result is the last action or null
        // when nothing was sent, and the next call starts from an empty queue.
        String action = null;
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            action = intent.getAction();
        }
        return action;
    }

    /** Clicks as the user would and checks that the running pet was told to apply it. */
    private void clickApplied(View control) {
        control.performClick();
        // Checks the pet was told to reapply, not merely that the preference changed.
        assertEquals(PetOverlayService.ACTION_APPLY, lastSent());
    }

    private void clickApplied(int id) {
        clickApplied(view(id));
    }

    /** Flips a switch as the user would and checks that its key holds the new state. */
    private void flip(int id, String key) {
        boolean was = this.<CompoundButton>view(id).isChecked();
        clickApplied(id);
        // The default is the old state, so a key the click never wrote reads back as was and fails
        // against !was; a missing write cannot pass by accident.
        assertEquals(key, !was, settings.prefs.getBoolean(key, was));
    }

    /** Drags a slider to a value as the user would. */
    private void slide(int id, int progress) {
        SeekBar bar = view(id);
        // The slider's own listener is driven with fromUser true, between start and stop tracking,
        // in the order a real drag reports them.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        // Each drag must end with exactly an apply as the newest intent.
        assertEquals(PetOverlayService.ACTION_APPLY, lastSent());
    }

    private SoundViewHolder soundRow(int position) {
        // Cast so tests can reach the row's label, check box and drag handle.
        return (SoundViewHolder) this.<RecyclerView>view(R.id.sound_list).findViewHolderForAdapterPosition(position);
    }

    private void assertOpened(String action) {
        // Consumes the next started activity; its data must be this package's URI, so each system
        // page opens for this app.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, page.getAction());
        assertEquals("package:com.dralevik.pet", page.getDataString());
    }

    /**
     * Seeds stored values and expects each control to show them: order "3,1" with "3" checked puts
     * a checked sound 3 first, and only the second random chip is on. Edge snap shows on although
     * it was not seeded. Loading must neither send an intent nor store the default bubble texts.
     */
    @Test
    public void opensShowingEverySavedValueWithoutWritingItBack() {
        settings.prefs.edit().putInt("size_percent", 55).putString("corner", "tl").putBoolean("keep_on_top", true)
                .putString("random_selected_keys", "random_2.webm").putString("sound_sequence_order", "3,1")
                .putString("sound_sequence_checked", "3").putFloat("pos_x_ratio", 0.5f).commit();
        launch(true);
        assertEquals(55, this.<SeekBar>view(R.id.seek_size).getProgress());
        assertEquals("大小 55%", text(R.id.label_size));
        assertTrue(this.<CompoundButton>view(R.id.corner_tl).isChecked());
        assertTrue(this.<CompoundButton>view(R.id.switch_keep_on_top).isChecked());
        assertTrue(this.<CompoundButton>view(R.id.switch_edge_snap).isChecked());
        ChipGroup chips = view(R.id.chip_group_random);
        assertEquals(2, chips.getChildCount());
        assertFalse(((CompoundButton) chips.getChildAt(0)).isChecked());
        assertTrue(((CompoundButton) chips.getChildAt(1)).isChecked());
        assertEquals("音效 3", soundRow(0).labelView.getText().toString());
        assertTrue(soundRow(0).checkBox.isChecked());
        assertEquals(String.join("\n", BubbleScheduler.Companion.getDEFAULT_TEXTS()), text(R.id.edit_bubble_texts));
        assertNull(lastSent());
        assertFalse(settings.prefs.contains("bubble_texts"));
        // recreated (turned), the screen restores its controls and still writes nothing back
        activity = controller.recreate().get();
        // After recreation the stored position ratio survives, so restoring the corner control did
        // not act like a corner click, which removes it.
        idle(1000);
        assertTrue(settings.prefs.contains("pos_x_ratio"));
        assertNull(lastSent());
    }

    /**
     * With overlay drawing not allowed, the first click opens the permission page and starts no
     * service. Once allowed, it starts the service and the label flips. With running set, the same
     * button stops the service.
     */
    @Test
    public void startButtonStartsThePetOrOpensTheOverlayPage() {
        launch(false);
        view(R.id.btn_pet_toggle).performClick();
        assertOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertNull(shadowOf(application).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        view(R.id.btn_pet_toggle).performClick();
        assertEquals(PetOverlayService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals("停止宠物", text(R.id.btn_pet_toggle));

        PetOverlayService.running = true;
        view(R.id.btn_pet_toggle).performClick();
        assertEquals(PetOverlayService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals("启动宠物", text(R.id.btn_pet_toggle));
    }

    /**
     * Nothing is sent while no pet runs. Afterwards the stored collapsed flag, read at click time,
     * chooses between collapse and restore.
     */
    @Test
    public void collapseSendsCollapseOrRestoreOnlyToARunningPet() {
        launch(false);
        view(R.id.btn_collapse).performClick();
        assertNull(lastSent());
        PetOverlayService.running = true;
        view(R.id.btn_collapse).performClick();
        assertEquals(PetOverlayService.ACTION_COLLAPSE, lastSent());
        settings.setCollapsed(true);
        view(R.id.btn_collapse).performClick();
        assertEquals(PetOverlayService.ACTION_RESTORE, lastSent());
    }

    /**
     * The notification button first asks for POST_NOTIFICATIONS. Once that is granted, it opens
     * the app notification page, naming the package by extra instead of by data URI.
     */
    @Test
    public void systemPageButtonsOpenTheirPages() {
        launch(false);
        view(R.id.btn_overlay_settings).performClick();
        assertOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        view(R.id.btn_vendor_float).performClick();
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        view(R.id.btn_battery_settings).performClick();
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        view(R.id.btn_notification_permission).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        view(R.id.btn_notification_permission).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("com.dralevik.pet", page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Opacity and speed are stored as progress divided by 100: 50 gives 0.5f and 150 gives 1.5f.
     * Size and brightness keep the raw value.
     */
    @Test
    public void lookSlidersCornerAndFacingAreSavedAndApplied() {
        launch(true);
        slide(R.id.seek_size, 70);
        assertEquals(70, settings.getSizePercent());
        assertEquals("大小 70%", text(R.id.label_size));
        slide(R.id.seek_opacity, 50);
        assertEquals(0.5f, settings.prefs.getFloat("opacity", 0f), 0f);
        slide(R.id.seek_speed, 150);
        assertEquals(1.5f, settings.getSpeed(), 0f);
        slide(R.id.seek_bottom_offset, 30);
        assertEquals(30, settings.prefs.getInt("bottom_offset_dp", 0));
        slide(R.id.seek_brightness, 110);
        assertEquals(110, settings.getPetBrightness());
        assertEquals("亮度 110%", text(R.id.label_brightness));
        clickApplied(R.id.btn_brightness_reset);
        assertEquals(100, settings.getPetBrightness());
        // Reset moves the slider as well as the stored value.
        assertEquals(100, activity.seekBrightness.getProgress());

        // Seeds a stored position so the corner click can be seen removing it.
        settings.prefs.edit().putFloat("pos_x_ratio", 0.5f).putFloat("pos_y_ratio", 0.5f).commit();
        clickApplied(R.id.corner_tl);
        assertEquals("tl", settings.getCorner());
        assertFalse(settings.prefs.contains("pos_x_ratio"));
        clickApplied(R.id.facing_right);
        // The default true makes a missing write fail.
        assertFalse(settings.prefs.getBoolean("facing_left", true));
    }

    @Test
    public void togglesAreSavedAndHideFromRecentsActsOnTheTask() {
        launch(true);
        // A single shadow task is installed, so hiding from recents has exactly one task to act
        // on.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(activity.getSystemService(ActivityManager.class)).setAppTasks(Arrays.asList(task));
        flip(R.id.switch_position_locked, "position_locked");
        flip(R.id.switch_edge_snap, "edge_snap");
        flip(R.id.switch_no_move, "no_move");
        flip(R.id.switch_battery_saver, "battery_saver");
        flip(R.id.switch_keep_on_top, "keep_on_top");
        flip(R.id.switch_fullscreen_hide, "fullscreen_hide");
        flip(R.id.switch_auto_collapse_off, "auto_collapse_off");
        flip(R.id.switch_strong_keep_alive, "strong_keep_alive");
        flip(R.id.switch_hide_from_recents, "hide_from_recents");
        assertTrue(shadowOf(task).isExcludedFromRecents());
    }

    /**
     * Clicking the second chip selects only its key, select all checks every chip, and clear
     * unchecks them and stores an empty set.
     */
    @Test
    public void randomActionsIntervalOnlySelectedChipsSelectAllAndClear() {
        launch(true);
        slide(R.id.seek_random_interval, 30);
        assertEquals(30, settings.getRandomIntervalSec());
        flip(R.id.switch_random_selection, "random_selection_enabled");
        ChipGroup chips = view(R.id.chip_group_random);
        clickApplied(chips.getChildAt(1));
        assertEquals(new HashSet<>(Arrays.asList("random_2.webm")), settings.getRandomSelectedKeys());
        clickApplied(R.id.btn_select_all_random);
        assertEquals(new HashSet<>(Arrays.asList("random_1.webm", "random_2.webm")), settings.getRandomSelectedKeys());
        assertTrue(((CompoundButton) chips.getChildAt(0)).isChecked());
        clickApplied(R.id.btn_clear_random);
        assertTrue(settings.getRandomSelectedKeys().isEmpty());
        assertFalse(((CompoundButton) chips.getChildAt(1)).isChecked());
    }

    @Test
    public void idleSleepAndAnimationGapAreSaved() {
        launch(true);
        flip(R.id.switch_idle_sleep, "idle_sleep_enabled");
        slide(R.id.seek_idle_sleep, 120);
        assertEquals(120, settings.getIdleSleepSec());
        flip(R.id.switch_animation_gap, "animation_gap_enabled");
        slide(R.id.seek_animation_gap, 7);
        assertEquals(7, settings.getAnimationGapSeconds());
        // The gap label shows the slider's seconds unchanged.
        assertEquals("动画间隔 7 秒", text(R.id.label_animation_gap));
    }

    /**
     * Typed bubble text is saved 300 ms after the last change, trimmed per line with blank lines
     * dropped, mirrored to a backup file, and applied. The save button stores at once, and no
     * second apply follows a second later.
     */
    @Test
    public void bubbleSettingsAndTextsSavedAfterTypingStopsOrOnSave() throws Exception {
        launch(true);
        flip(R.id.switch_bubble_enabled, "bubble_enabled");
        slide(R.id.seek_bubble_interval, 40);
        assertEquals(40, settings.getBubbleIntervalSec());
        flip(R.id.switch_bubble_random, "bubble_random");
        flip(R.id.switch_click_bubble, "click_bubble");
        clickApplied(R.id.bubble_blue);
        assertEquals("blue", settings.getBubbleStyle());

        EditText box = view(R.id.edit_bubble_texts);
        // "one\n\n two " becomes ["one", "two"].
        box.setText("one\n\n two ");
        // At 299 ms nothing is stored yet; one more millisecond reaches the 300 ms mark.
        idle(299);
        assertFalse(settings.prefs.contains("bubble_texts"));
        idle(1);
        assertEquals(Arrays.asList("one", "two"), settings.getBubbleTexts());
        File backup = new File(application.getExternalFilesDir(null), "bubble_texts_backup.txt");
        // The backup holds the cleaned lines joined by newlines.
        assertEquals("one\ntwo", new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
        assertEquals(PetOverlayService.ACTION_APPLY, lastSent());

        box.setText("three");
        clickApplied(R.id.btn_save_bubble);
        assertEquals(Arrays.asList("three"), settings.getBubbleTexts());
        idle(1000);
        // Nothing further arrives, so the button save leaves no second apply pending.
        assertNull(lastSent());
    }

    /**
     * A picked image is copied from its content URI into app files, listed, checked and deleted;
     * the list shows and hides on its toggle.
     */
    @Test
    public void bubbleImagesArePickedIntoAppStorageListedAndDeleted() throws Exception {
        launch(true);
        flip(R.id.switch_bubble_image_enabled, "bubble_image_enabled");
        flip(R.id.switch_bubble_image_random, "bubble_image_random");
        flip(R.id.switch_click_bubble_image, "click_bubble_image");

        view(R.id.btn_pick_images).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://pictures/cat.png");
        // Three known bytes let the copy's length prove it was copied whole.
        shadowOf(application.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(uri));
        List<String> images = settings.getBubbleImages();
        assertEquals(1, images.size());
        File copy = new File(images.get(0));
        // The stored path points inside app storage, not at the picked URI.
        assertTrue(copy.getPath().startsWith(application.getFilesDir().getPath()));
        assertEquals(3, copy.length());
        assertEquals(PetOverlayService.ACTION_APPLY, lastSent());

        View list = view(R.id.image_list);
        view(R.id.btn_toggle_image_list).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        ((CheckBox) ((android.view.ViewGroup) list).getChildAt(0)).setChecked(true);
        clickApplied(R.id.btn_delete_selected_images);
        assertFalse(copy.exists());
        assertTrue(settings.getBubbleImages().isEmpty());
        view(R.id.btn_toggle_image_list).performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Sensitivity and minimum interval are stored as the raw milliseconds; volume 40 becomes 0.4.
     */
    @Test
    public void touchSoundsSlidersChecksDragRestoreAndClear() {
        launch(true);
        flip(R.id.switch_sound_sequence, "sound_enabled");
        slide(R.id.seek_sound_sensitivity, 500);
        assertEquals(500, settings.getSoundSensitivityMs());
        slide(R.id.seek_sound_min_interval, 200);
        assertEquals(200, settings.getSoundMinIntervalMs());
        slide(R.id.seek_sound_volume, 40);
        assertEquals(0.4f, settings.getSoundVolume(), 0.001f);

        clickApplied(soundRow(0).checkBox);
        // With nothing checked before, ticking the first row stores only sound 1, so the default
        // order starts with 1.
        assertEquals("1", settings.prefs.getString("sound_sequence_checked", null));

        RecyclerView list = view(R.id.sound_list);
        SoundViewHolder row = soundRow(0);
        // Presses the centre of row 0's drag handle, then moves down half a row four times, two
        // rows in all, with time for the list to settle between moves.
        float x = row.dragHandle.getLeft() + row.dragHandle.getWidth() / 2f;
        float y = row.itemView.getTop() + row.itemView.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            y += row.itemView.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
        // The drag leaves sound 2 ahead of sound 1 among the twelve, and the new order is applied.
        assertEquals("2,1,3,4,5,6,7,8,9,10,11,12", settings.prefs.getString("sound_sequence_order", null));
        assertEquals(PetOverlayService.ACTION_APPLY, lastSent());

        clickApplied(R.id.btn_restore_sound_order);
        assertEquals(app.pet.listeners.PetSettings.defaultSoundOrder, settings.getSoundSequenceOrder());
        clickApplied(R.id.btn_clear_sound_sequence);
        assertTrue(settings.getSoundSequenceChecked().isEmpty());
        idle(1000);
        // After clear and an idle, the rebuilt first row shows unchecked.
        assertFalse(soundRow(0).checkBox.isChecked());
    }
}
