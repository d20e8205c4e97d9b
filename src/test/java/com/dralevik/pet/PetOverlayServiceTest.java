/*
 * Robolectric tests that create and start PetOverlayService, call its WebViewClient's
 * onPageFinished by hand, and then act as the page would through the PetBridge interface and as
 * the user would through touches, broadcasts and service intents. The RecordingWebView shadow
 * keeps every evaluated script, so a test can check both their order and the newest one.
 * Preferences are written into "pet_settings" before or during a test. Randomness is pinned by
 * swapping service.rng or the bubble scheduler for CoreRulesTest.fixed values, and time advances
 * only through idle.
 */
package com.dralevik.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.pet.listeners.ImageSource;
import app.pet.listeners.PetJsBridge;
import app.pet.listeners.TextItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The pet overlay, driven as the page and the user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PetOverlayServiceTest.RecordingWebView.class)
public class PetOverlayServiceTest {
    /** Keeps every script the service evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instances; setUp clears it so each test
         * starts empty.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegates after recording so the shadow's usual handling is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Prefix of every play script; assertions add the folder, the file and the closing "')".
     */
    static final String VIDEOS = "Pet.play('characters/dralevik/videos/";
    SharedPreferences prefs;
    ServiceController<PetOverlayService> controller;
    PetOverlayService service;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pet_settings", 0);
    }

    PetOverlayService start() {
        // Creates the service and delivers a first start command with flags 0 and start id 1.
        controller = Robolectric.buildService(PetOverlayService.class).create().startCommand(0, 1);
        service = controller.get();
        // Playback and settings scripts are expected only after this page-finished call.
        shadowOf(service.webView).getWebViewClient().onPageFinished(service.webView, PetOverlayService.PAGE_URL);
        return service;
    }

    String lastScript() {
        // Fails with an index error if nothing was evaluated.
        return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    }

    PetJsBridge bridge() {
        return (PetJsBridge) shadowOf(service.webView).getJavascriptInterface("PetBridge");
    }

    void touch(int action, float x, float y) {
        // Down and event times are both now, so gesture timing follows the looper clock.
        long now = SystemClock.uptimeMillis();
        service.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Size 50 gives a width of 160, and size 60 gives 192 in a later test, 3.2 px per percent.
     * Corner "tl" puts the window at 0,0. facing_left false makes the first script
     * setMirror(true), before speed, brightness and the idle clip.
     */
    @Test
    public void windowAtCornerWithSettingsAppliedPlaysOnceThePageLoads() {
        prefs.edit().putInt("size_percent", 50).putString("corner", "tl").putFloat("opacity", 0.5f)
                .putBoolean("facing_left", false).putFloat("speed", 1.5f).putInt("pet_brightness", 80).commit();
        start();
        assertTrue(PetOverlayService.running);
        assertEquals(PetOverlayService.PAGE_URL, shadowOf(service.webView).getLastLoadedUrl());
        assertEquals(160, service.params.width);
        assertEquals(0, service.params.x);
        assertEquals(0, service.params.y);
        assertEquals(0.5f, service.container.getAlpha(), 0f);
        assertEquals(Arrays.asList("Pet.setMirror(true)", "Pet.setSpeed(1.5)", "Pet.setBrightness(80)",
                VIDEOS + "idle/idle_1.webm')"), RecordingWebView.scripts.subList(0, 4));
        assertTrue(service.playing);
        controller.destroy();
        assertFalse(PetOverlayService.running);
    }

    @Test
    public void clipEndPlaysTheNextAndAMoveFollowsProgress() {
        start();
        // A fixed 0.45 picks a move clip; progress 0.5 must put x halfway between the move's start
        // and end, within 1 px.
        service.rng = CoreRulesTest.fixed(0.45f);
        bridge().onClipEnd();
        idle(0);
        assertEquals(VIDEOS + "move/move_1.webm')", lastScript());
        assertTrue(service.moveActive);
        bridge().onProgress(0.5, 4);
        idle(0);
        assertEquals((service.moveStartX + service.moveEndX) / 2, service.params.x, 1f);
        // with the animation gap on, the next clip waits for it
        prefs.edit().putBoolean("animation_gap_enabled", true).putInt("animation_gap_seconds", 2).commit();
        service.rng = CoreRulesTest.fixed(0.1f);
        bridge().onClipEnd();
        // With a 2 s gap, nothing plays at 1.9 s and the position is already saved; at 2.1 s the
        // idle clip starts.
        idle(1900);
        assertFalse(service.playing);
        assertTrue(prefs.contains("pos_x_ratio"));
        idle(200);
        assertEquals(VIDEOS + "idle/idle_1.webm')", lastScript());
    }

    /**
     * Sounds follow the stored order "3,1", not the checked list, so the first tap plays touch_3
     * and a tap 150 ms later plays touch_1.
     */
    @Test
    public void tapPlaysClickClipTouchSoundsInCheckedOrderAndBubble() {
        prefs.edit().putBoolean("sound_enabled", true).putString("sound_sequence_order", "3,1")
                .putString("sound_sequence_checked", "1,3").putBoolean("click_bubble", true).commit();
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        assertEquals(VIDEOS + "click/click_1.webm')", lastScript());
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.touch_3));
        assertFalse(shadowOf(service.soundPool).wasResourcePlayed(R.raw.touch_1));
        assertTrue(service.bubble.getTag() instanceof TextItem);
        idle(150);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.touch_1));
    }

    @Test
    public void dragMovesTheWindowSnapsToTheEdgeAndSavesTheRatio() {
        start();
        int startY = service.params.y;
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 0, 200);
        assertEquals(VIDEOS + "drag/drag_1.webm')", lastScript());
        // Moving the finger up 100 px moves the window up 100 px and starts the drag clip.
        assertEquals(startY - 100, service.params.y);
        // a drag that outlasts its clip gets no move clip under the finger
        service.rng = CoreRulesTest.fixed(0.45f);
        bridge().onClipEnd();
        idle(0);
        assertFalse(service.moveActive);
        touch(MotionEvent.ACTION_UP, 0, 200);
        // Released at x 0, the window snaps to the left edge and stores ratio 0.
        assertEquals(0, service.params.x);
        assertEquals(0f, prefs.getFloat("pos_x_ratio", -1f), 0f);
        // locked: the window stays
        prefs.edit().putBoolean("position_locked", true).commit();
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(0, service.params.x);
    }

    @Test
    public void longPressShowsTheSlidersMenuThatHidesAgain() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding past the long-press timeout opens the menu; child 1 is the size slider and child
        // 3 the brightness slider.
        idle(ViewConfiguration.getLongPressTimeout());
        LinearLayout menu = service.menu;
        assertNotNull(menu);
        SeekBar size = (SeekBar) menu.getChildAt(1);
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 60, true);
        assertEquals(60, prefs.getInt("size_percent", 0));
        assertEquals(192, service.params.width);
        SeekBar brightness = (SeekBar) menu.getChildAt(3);
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 70, true);
        assertEquals("Pet.setBrightness(70)", lastScript());
        // After 8 s untouched the menu is gone.
        idle(8000);
        assertNull(service.menu);
    }

    /**
     * With interval 10 and a scheduler fixed at 0, every delay is 30 s: nothing at 29.9 s, text
     * "a" at 30 s, hidden 4 s later, then "b" 30 s after that, since texts are not random.
     */
    @Test
    public void bubblesComeOnScheduleInOrderAndHideAgain() throws Exception {
        prefs.edit().putInt("bubble_interval_sec", 10).putBoolean("bubble_random", false)
                .putString("bubble_texts", "a\nb").putString("bubble_style", "blue").commit();
        start();
        // the longest delay of [T, 3T] each time
        service.bubbleScheduler = new com.dralevik.pet.core.BubbleScheduler(CoreRulesTest.fixed(0f));
        controller.withIntent(new Intent(PetOverlayService.ACTION_APPLY)).startCommand(0, 2);
        idle(29_900);
        assertNull(service.bubble);
        idle(100);
        assertEquals(new TextItem("a"), service.bubble.getTag());
        idle(4_000);
        assertNull(service.bubble);
        idle(30_000);
        assertEquals(new TextItem("b"), service.bubble.getTag());
        // with images on, a picture is shown, decoded no larger than the bubble shows it
        File picture = new File(service.getFilesDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs.edit().putBoolean("bubble_image_enabled", true).putString("bubble_images", picture.getPath()).commit();
        // 4 s for "b" to hide plus the 30 s delay brings the image bubble.
        idle(34_000);
        assertEquals(new ImageSource(picture.getPath()), service.bubble.getTag());
        ImageView image = (ImageView) service.bubble.getChildAt(0);
        // The 1200 px wide picture is decoded smaller than its source.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() < 1200);
    }

    @Test
    public void collapseToATabAndRestore() {
        prefs.edit().putBoolean("idle_sleep_enabled", true).putInt("idle_sleep_sec", 10).commit();
        start();
        service.rng = CoreRulesTest.fixed(0.45f);
        bridge().onClipEnd();
        idle(0);
        controller.withIntent(new Intent(PetOverlayService.ACTION_COLLAPSE)).startCommand(0, 2);
        assertEquals(View.VISIBLE, service.tab.getVisibility());
        // Collapsed, the window becomes the 20 px tab at x 300, the right edge of the 320 px wide
        // default screen.
        assertEquals(20, service.params.width);
        assertEquals(300, service.params.x);
        // the paused move clip reports its progress once more: the tab stays at its edge
        bridge().onProgress(0.5, 4);
        idle(0);
        assertEquals(300, service.params.x);
        assertTrue(prefs.getBoolean("collapsed", false));
        // the screen coming on leaves the collapsed pet paused; restoring it wakes it from sleep
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        // The screen coming back on leaves a collapsed pet paused.
        assertEquals("Pet.pause()", lastScript());
        idle(10_000);
        assertTrue(service.sleeping);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // Pressing on the pet and releasing on the tab restores it: collapsed cleared, awake, tab
        // gone, width back to 128.
        service.tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(0);
        assertFalse(prefs.getBoolean("collapsed", true));
        assertFalse(service.sleeping);
        assertEquals(View.GONE, service.tab.getVisibility());
        assertEquals(128, service.params.width);
        // a pet saved as collapsed comes back collapsed
        controller.destroy();
        prefs.edit().putBoolean("collapsed", true).commit();
        // A restart with collapsed stored shows the tab at once.
        start();
        assertEquals(View.VISIBLE, service.tab.getVisibility());
    }

    @Test
    public void screenRotationIdleSleepAndTheVideoErrorToast() {
        prefs.edit().putBoolean("idle_sleep_enabled", true).putInt("idle_sleep_sec", 10).commit();
        start();
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals("Pet.pause()", lastScript());
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertTrue(RecordingWebView.scripts.contains("Pet.resume()"));
        idle(10_000);
        assertTrue(service.sleeping);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        idle(0);
        assertFalse(service.sleeping);
        // the screen turns: the pet stays at the right-hand corner of the turned screen
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
        DisplayManager displays = service.getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90);
        new app.pet.listeners.PetDisplayListener(service).onDisplayChanged(Display.DEFAULT_DISPLAY);
        idle(0);
        assertEquals(470 - 128, service.params.x);
        // Two video errors in a row show only one toast.
        bridge().onVideoError();
        bridge().onVideoError();
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(service.getString(R.string.video_error_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomClipsKeepToTheSelectionAndTheInterval() {
        prefs.edit().putBoolean("random_selection_enabled", true).putString("random_selected_keys", "random_2.webm")
                .putInt("random_interval_sec", 5).commit();
        start();
        // A fixed 0.9 picks a random clip, limited to the one selected key. The clip right after
        // it is idle, because 5 s have not passed; after 5 s a random clip may come again.
        service.rng = CoreRulesTest.fixed(0.9f);
        bridge().onClipEnd();
        idle(0);
        assertEquals(VIDEOS + "random/random_2.webm')", lastScript());
        bridge().onClipEnd();
        idle(0);
        assertEquals(VIDEOS + "idle/idle_1.webm')", lastScript());
        idle(5_000);
        bridge().onClipEnd();
        idle(0);
        assertEquals(VIDEOS + "random/random_2.webm')", lastScript());
    }

    /**
     * With a 300 ms minimum, a second tap 100 ms later plays no sound, so touch_2 never plays.
     */
    @Test
    public void soundIsNotReplayedWithinTheMinimumIntervalAndScreenOffCanCollapse() {
        prefs.edit().putBoolean("sound_enabled", true).putString("sound_sequence_checked", "1,2")
                .putInt("sound_min_interval_ms", 300).putBoolean("auto_collapse_off", true).commit();
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(100);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.touch_1));
        assertFalse(shadowOf(service.soundPool).wasResourcePlayed(R.raw.touch_2));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // With auto collapse on, screen off collapses the pet and screen on restores it.
        assertTrue(prefs.getBoolean("collapsed", false));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertFalse(prefs.getBoolean("collapsed", true));
        // a pet the user collapsed stays collapsed when the screen comes on again
        controller.withIntent(new Intent(PetOverlayService.ACTION_COLLAPSE)).startCommand(0, 2);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        // A collapse the user asked for survives screen off and on.
        assertTrue(prefs.getBoolean("collapsed", false));
    }
}
