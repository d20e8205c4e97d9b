/*
 * Runs the floating pet as a foreground service. onCreate loads the clip catalog and touch sounds,
 * starts in the foreground, adds an overlay window (a WebView plus a hidden tab view) and listens
 * for screen on and off and for display changes. Clips are chosen by PetStateMachine and played in
 * the page through eval; handleClipEnd plays the next clip directly or after a gap. Touch handling
 * decides between a drag, a long-press menu and a tap. The menu, the bubbles, idle sleep and
 * collapse each have their own posted runnable on mainHandler, and each is removed before it is
 * posted again, so at most one of each is pending.
 */
package com.dralevik.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.pet.listeners.BubbleContent;
import app.pet.listeners.ImageSource;
import app.pet.listeners.OverlayActionRunnable;
import app.pet.listeners.PetChromeClient;
import app.pet.listeners.PetDisplayListener;
import app.pet.listeners.PetJsBridge;
import app.pet.listeners.PetSettings;
import app.pet.listeners.PetWebViewClient;
import app.pet.listeners.ScreenStateReceiver;
import app.pet.listeners.SeekBarListener;
import app.pet.listeners.TextItem;

import com.dralevik.pet.core.BubbleScheduler;
import com.dralevik.pet.core.ClickSoundGate;
import com.dralevik.pet.core.MovePlanner;
import com.dralevik.pet.core.PetAction;
import com.dralevik.pet.core.PetCatalog;
import com.dralevik.pet.core.PetStateMachine;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.random.Random;

/**
 * Floats the pet over other apps: a foreground service whose overlay window holds a WebView that
 * plays the clips of pet.html. Started by the settings screen; its start intents carry what to
 * do: apply the settings, collapse, restore or stop.
 */
public final class PetOverlayService extends Service implements View.OnTouchListener {
    /**
     * These start actions come from MainActivity; onStartCommand maps each to apply, collapse,
     * restore or stop.
     */
    public static final String ACTION_APPLY = "com.dralevik.pet.action.APPLY";
    public static final String ACTION_COLLAPSE = "com.dralevik.pet.action.COLLAPSE";
    public static final String ACTION_RESTORE = "com.dralevik.pet.action.RESTORE";
    public static final String ACTION_STOP = "com.dralevik.pet.action.STOP";

    static final String PAGE_URL = "file:///android_asset/pet.html";
    /**
     * play builds each clip URL as VIDEOS + dir + "/" + clip, relative to the page.
     */
    static final String VIDEOS = "characters/dralevik/videos/";
    /**
     * Loaded in order into soundIds; playTouchSound uses the checked sound ids as 1-based indexes
     * into this list.
     */
    static final int[] TOUCH_SOUNDS = {R.raw.touch_1, R.raw.touch_2, R.raw.touch_3, R.raw.touch_4,
            R.raw.touch_5, R.raw.touch_6, R.raw.touch_7, R.raw.touch_8, R.raw.touch_9, R.raw.touch_10,
            R.raw.touch_11, R.raw.touch_12};

    /**
     * Set in onCreate and cleared in onDestroy; MainActivity reads it to decide whether to send
     * intents and which toggle label to show.
     */
    public static boolean running;

    /**
     * All delayed work runs here; onDestroy removes every pending callback at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PetSettings settings;
    public com.dralevik.pet.PetSettings kotlinSettings;
    public final MovePlanner movePlanner = new MovePlanner(2f, 2f);
    /**
     * Set by play for a Move clip: the window's x at start and a target x within the free width.
     */
    public float moveStartX;
    public float moveEndX;
    /**
     * Set when a clip starts; runScheduledNextPage, restorePet and wakePet read it.
     */
    public boolean playing;
    public boolean moveActive;
    public boolean videoErrorNotified;
    /**
     * Read before scheduling bubbles, playing next clips and resuming; it is not set anywhere in
     * this class.
     */
    public boolean screenOff;
    public boolean autoCollapsed;
    public boolean sleeping;
    /**
     * The rotation last handled; runRotationFallback acts only while the display's rotation
     * differs from it.
     */
    public int lastRotation;
    /**
     * Set by runConfigurationChanged from the old screen size, consumed and cleared by
     * handleDisplayChanged.
     */
    public boolean preRotLeftEdge;
    public boolean preRotRightEdge;
    public boolean preRotTopEdge;
    public boolean preRotBottomEdge;
    /**
     * Root of the pet window, null before createWindow and after onDestroy; many methods return
     * early while it is null.
     */
    public FrameLayout container;

    Random rng = Random.Default;
    PetCatalog catalog;
    BubbleScheduler bubbleScheduler = new BubbleScheduler(Random.Default);
    WindowManager windowManager;
    DisplayManager displayManager;
    /**
     * The pet window's geometry, shared by layout, drag, collapse and the tab, and used to place
     * the menu and bubbles.
     */
    WindowManager.LayoutParams params;
    WebView webView;
    View tab;
    LinearLayout menu;
    FrameLayout bubble;
    SoundPool soundPool;
    /**
     * Parallel to TOUCH_SOUNDS; SoundPool.load returns the id that play needs.
     */
    final int[] soundIds = new int[TOUCH_SOUNDS.length];
    ScreenStateReceiver screenReceiver;
    PetDisplayListener displayListener;
    boolean facingLeft;
    /**
     * Set when a Move clip starts so the next clip end saves the new position once.
     */
    boolean moveEnded;
    /**
     * Passed to pickNext as the clip that just played.
     */
    String lastClip;
    /**
     * Far in the past, so the first random clip passes the interval check; uptimeMillis minus
     * Long.MIN_VALUE / 2 stays below Long.MAX_VALUE, where subtracting Long.MIN_VALUE itself would
     * overflow.
     */
    long lastRandomAtMs = Long.MIN_VALUE / 2;
    /**
     * -1 means no tap yet; playTouchSound always overwrites it.
     */
    long lastClickMs = -1;
    /**
     * The same half-minimum start as lastRandomAtMs, so the first sound passes the
     * minimum-interval gate.
     */
    long lastSoundMs = Long.MIN_VALUE / 2;
    /**
     * Position in the checked sounds, advanced by rapid taps and wrapped with the list size.
     */
    int soundIndex;
    /**
     * Rolling counters for sequential bubbles, wrapped with the list size at each use.
     */
    int textIndex;
    int imageIndex;
    int screenW;
    int screenH;
    /**
     * Finger position and window origin at ACTION_DOWN; a drag moves the window by the finger's
     * offset from them.
     */
    float downRawX;
    float downRawY;
    int downX;
    int downY;
    /**
     * dragging is set once the finger passes the touch slop; longPressed is set when the menu
     * shows, so the lift is not taken as a tap.
     */
    boolean dragging;
    boolean longPressed;

    // The posted work, each its own OverlayActionRunnable, so one can be cancelled alone.
    final Runnable showMenuWork = new OverlayActionRunnable(this, 0);
    final Runnable configurationWork = new OverlayActionRunnable(this, 1);
    final Runnable nextPageWork = new OverlayActionRunnable(this, 2);
    final Runnable scheduleBubbleWork = new OverlayActionRunnable(this, 3);
    final Runnable idleSleepWork = new OverlayActionRunnable(this, 4);
    final Runnable rotationFallbackWork = new OverlayActionRunnable(this, 5);
    final Runnable hideMenuWork = new OverlayActionRunnable(this, 6);
    final Runnable petTouchWork = new OverlayActionRunnable(this, 7);
    final Runnable showBubbleWork = new OverlayActionRunnable(this, 8);

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Raised first, so that MainActivity routes intents here from now on.
        running = true;
        settings = new PetSettings(this);
        kotlinSettings = new com.dralevik.pet.PetSettings(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Lists each clip folder in assets; a null listing or IOException gives an empty list, so
        // the missing clip type is simply not played.
        catalog = PetCatalog.Companion.scanAssets(dir -> {
            try {
                String[] names = getAssets().list(dir);
                return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
            } catch (IOException e) {
                return Collections.<String>emptyList();
            }
        }, "dralevik");
        // Comes before the window and sounds, because a service started with
        // startForegroundService must call startForeground soon after it starts.
        startInForeground();
        // At most two sounds overlap; the usage marks them as short interface feedback.
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        for (int i = 0; i < TOUCH_SOUNDS.length; i++) {
            // Loading is asynchronous; the ids are kept for playTouchSound.
            soundIds[i] = soundPool.load(this, TOUCH_SOUNDS[i], 1);
        }
        createWindow();
        screenReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver needs an export flag, and this one takes the screen
            // broadcasts without being exported.
            registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
        displayListener = new PetDisplayListener(this);
        // Display events arrive on the main thread, the same thread as all the other pet work.
        displayManager.registerDisplayListener(displayListener, mainHandler);
    }

    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before the notification uses it; low importance keeps it silent.
        manager.createNotificationChannel(new NotificationChannel("pet", getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = new Notification.Builder(this, "pet")
                .setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true);
        // The notification opens the app only when the package has a launch intent.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground type is given; both branches use notification id 1.
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as with a sticky restart, carries no action and only reaches the return
        // below.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
        } else if (ACTION_APPLY.equals(action)) {
            applyUpdate();
        } else if (ACTION_COLLAPSE.equals(action)) {
            collapsePet();
        } else if (ACTION_RESTORE.equals(action)) {
            restorePet();
        }
        // Strong keep-alive: the system restarts the pet after killing it.
        return settings.prefs.getBoolean("strong_keep_alive", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops every posted runnable, so none runs against windows removed below.
        mainHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(screenReceiver);
        displayManager.unregisterDisplayListener(displayListener);
        // The bubble and menu windows are removed first, then the pet window; the WebView is
        // destroyed only after its window is gone.
        hideBubble();
        runHideMenu(this);
        // Nulling container makes later calls such as updateWindow and applyUpdate return without
        // touching the removed window.
        if (container != null) {
            windowManager.removeView(container);
            webView.destroy();
            container = null;
        }
        soundPool.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rotation check is posted to run after this callback returns.
        mainHandler.post(configurationWork);
    }

    // ---------- window ----------

    private void createWindow() {
        container = new FrameLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings web = webView.getSettings();
        web.setJavaScriptEnabled(true);
        web.setMediaPlaybackRequiresUserGesture(false);
        web.setAllowFileAccess(true);
        webView.setWebViewClient(new PetWebViewClient(this));
        webView.setWebChromeClient(new PetChromeClient());
        // The page calls back into the service through the object named "PetBridge".
        webView.addJavascriptInterface(new PetJsBridge(this), "PetBridge");
        // Both the WebView and the tab send their touches to onTouch, so one handler serves the
        // full and the collapsed pet.
        webView.setOnTouchListener(this);
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The collapsed pet: a plain tab at the screen's side.
        tab = new View(this);
        GradientDrawable tabShape = new GradientDrawable();
        tabShape.setColor(0xFFFF7043);
        tabShape.setCornerRadius(dp(8));
        tab.setBackground(tabShape);
        tab.setVisibility(View.GONE);
        tab.setOnTouchListener(this);
        container.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Hide in fullscreen: another app's fullscreen hides the status bar for this window too.
        container.setOnSystemUiVisibilityChangeListener(visibility -> container.setVisibility(
                settings.prefs.getBoolean("fullscreen_hide", false)
                        && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? View.INVISIBLE : View.VISIBLE));
        // Starts at 1x1, replaced by layoutPet before addView; not focusable, so keys stay with
        // the app beneath, and not limited to the screen bounds.
        params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Sets the baseline that later rotation checks compare with.
        lastRotation = currentRotation();
        facingLeft = settings.prefs.getBoolean("facing_left", true);
        layoutPet();
        container.setAlpha(kotlinSettings.getOpacity());
        windowManager.addView(container, params);
        // Loaded after the window is added; when the saved state is collapsed, collapsePet swaps
        // to the tab at once.
        webView.loadUrl(PAGE_URL);
        if (settings.isCollapsed()) {
            collapsePet();
        }
    }

    int dp(float value) {
        // Converts dp to pixels, rounded: at density 2.75, dp(8) gives 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void readScreen() {
        Point size = new Point();
        // The real size of the default display, including system bars.
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        screenW = size.x;
        screenH = size.y;
    }

    /** Size from the size percent; place from the saved ratios, or else the corner and bottom offset. */
    private void layoutPet() {
        readScreen();
        // A square pet sized from the shorter side: 1080x2400 at 30% gives 324.
        int side = Math.min(screenW, screenH) * settings.getSizePercent() / 100;
        params.width = side;
        params.height = side;
        float xRatio = kotlinSettings.getPosXRatio();
        float yRatio = kotlinSettings.getPosYRatio();
        // Saved ratios place the pet within the free range: x ratio 0.5 on 1080 with side 324
        // gives x = round(0.5 * 756) = 378.
        if (xRatio != com.dralevik.pet.PetSettings.POS_UNSET && yRatio != com.dralevik.pet.PetSettings.POS_UNSET) {
            params.x = Math.round(xRatio * (screenW - side));
            params.y = Math.round(yRatio * (screenH - side));
        } else {
            String corner = settings.getCorner();
            // Corner strings ending in "l" sit at the left and those starting with "t" at the top;
            // bottom corners are raised by the bottom offset in dp.
            params.x = corner.endsWith("l") ? 0 : screenW - side;
            params.y = corner.startsWith("t") ? 0 : screenH - side - dp(kotlinSettings.getBottomOffsetDp());
        }
    }

    private void updateWindow() {
        if (container != null) {
            windowManager.updateViewLayout(container, params);
        }
    }

    public void moveWindowToScreen(float x, float y) {
        // Clamps so the window stays on screen: x = -50 gives 0, and x = 900 with width 324 on
        // 1080 gives 756.
        params.x = Math.round(Math.max(0, Math.min(x, screenW - params.width)));
        params.y = Math.round(Math.max(0, Math.min(y, screenH - params.height)));
        updateWindow();
    }

    public float currentScreenY() {
        return params.y;
    }

    void savePosition() {
        // Stores place as a fraction of the free range, so the place survives size and rotation
        // changes; Math.max(1, …) avoids division by zero when the pet fills the width: x 378 over
        // 756 gives 0.5.
        kotlinSettings.setPosXRatio(params.x / (float) Math.max(1, screenW - params.width));
        kotlinSettings.setPosYRatio(params.y / (float) Math.max(1, screenH - params.height));
    }

    public int currentRotation() {
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
    }

    /** Re-places the pet on the turned screen, on the side it stood. */
    public void handleDisplayChanged() {
        // Updating lastRotation here turns a later runRotationFallback for the same turn into a
        // no-op.
        lastRotation = currentRotation();
        if (settings.isCollapsed()) {
            readScreen();
            // A collapsed pet keeps its tab size; it stays on the right when x was above 0.
            placeTab(params.x > 0);
        } else {
            layoutPet();
        }
        // An edge noted before the turn wins over the ratio placement, so a pet at the right edge
        // stays flush right on the new screen.
        if (preRotLeftEdge || preRotRightEdge) {
            params.x = preRotLeftEdge ? 0 : screenW - params.width;
        }
        if (preRotTopEdge || preRotBottomEdge) {
            params.y = preRotTopEdge ? 0 : screenH - params.height;
        }
        // Cleared so a later display change without a turn does not reuse old edges.
        preRotLeftEdge = preRotRightEdge = preRotTopEdge = preRotBottomEdge = false;
        updateWindow();
    }

    // ---------- settings applied live ----------

    public void applyMirror() {
        // Passes the opposite of facingLeft as the mirror flag to the page.
        eval("Pet.setMirror(" + !facingLeft + ")");
    }

    public void applySpeed() {
        eval("Pet.setSpeed(" + settings.getSpeed() + ")");
    }

    public void applyBrightness() {
        eval("Pet.setBrightness(" + settings.getPetBrightness() + ")");
    }

    /** Re-reads every setting the pet shows: size, place, opacity, facing, speed, brightness, timers. */
    public void applyUpdate() {
        if (container == null) {
            // Nothing to apply before the window exists or after onDestroy.
            return;
        }
        // A collapsed pet keeps its tab geometry; only alpha, page settings and timers change.
        if (!settings.isCollapsed()) {
            layoutPet();
            // Keep on top: adding the window again puts it above the other overlays.
            if (settings.prefs.getBoolean("keep_on_top", false)) {
                windowManager.removeView(container);
                windowManager.addView(container, params);
            } else {
                updateWindow();
            }
        }
        container.setAlpha(kotlinSettings.getOpacity());
        // Facing is re-read because MainActivity can change it.
        facingLeft = settings.prefs.getBoolean("facing_left", true);
        applyMirror();
        applySpeed();
        applyBrightness();
        // Both timers restart with the new intervals.
        resetIdleTimer();
        scheduleBubble();
    }

    public void eval(String js) {
        if (webView != null) {
            // The result of the script is not used.
            webView.evaluateJavascript(js, null);
        }
    }

    // ---------- playing ----------

    public void startPet() {
        // Without idle clips nothing starts; a sleeping or collapsed pet waits for wakePet or
        // restorePet.
        if (catalog.getIdle().isEmpty() || sleeping || settings.isCollapsed()) {
            return;
        }
        play(new PetStateMachine(catalog).pickIdle(rng));
        resetIdleTimer();
        scheduleBubble();
    }

    void play(PetAction action) {
        String dir;
        String clip;
        // Maps each action type to its asset folder; any other action is treated as a random clip.
        if (action instanceof PetAction.Idle) {
            dir = PetCatalog.DIR_IDLE;
            clip = ((PetAction.Idle) action).getClip();
        } else if (action instanceof PetAction.Turn) {
            dir = PetCatalog.DIR_TURN;
            clip = ((PetAction.Turn) action).getClip();
        } else if (action instanceof PetAction.Move) {
            dir = PetCatalog.DIR_MOVE;
            clip = ((PetAction.Move) action).getClip();
        } else if (action instanceof PetAction.Click) {
            dir = PetCatalog.DIR_CLICK;
            clip = ((PetAction.Click) action).getClip();
        } else if (action instanceof PetAction.Drag) {
            dir = PetCatalog.DIR_DRAG;
            clip = ((PetAction.Drag) action).getClip();
        } else {
            dir = PetCatalog.DIR_RANDOM;
            clip = ((PetAction.Action) action).getClip();
            // Only random clips stamp this time, which playNext compares with the random interval.
            lastRandomAtMs = SystemClock.uptimeMillis();
        }
        lastClip = clip;
        playing = true;
        moveActive = false;
        if (action instanceof PetAction.Move) {
            float maxX = screenW - params.width;
            moveStartX = params.x;
            // The target lies in the free width; a target closer than half the pet's width goes to
            // the far side: maxX 756, start 378, target 450 gives a distance of 72 < 162, and
            // because 378 is not above 378 the target becomes 756.
            moveEndX = rng.nextFloat() * maxX;
            if (Math.abs(moveEndX - moveStartX) < params.width / 2f) {
                moveEndX = moveStartX > maxX / 2 ? 0 : maxX;
            }
            moveActive = true;
            // The next clip end saves the position the move reached.
            moveEnded = true;
            // The pet faces the way it walks.
            facingLeft = moveEndX < moveStartX;
            applyMirror();
        }
        eval("Pet.play('" + VIDEOS + dir + "/" + clip + "')");
    }

    /** The next clip by the state machine's weights, within the random selection and interval; no move while dragged. */
    void playNext() {
        // Random clips are limited to the user's selection, and a machine is built over a catalog
        // that holds only those.
        List<String> random = settings.filterRandomSelection(catalog.getRandom());
        PetStateMachine machine = new PetStateMachine(new PetCatalog(catalog.getIdle(), catalog.getTurn(),
                catalog.getMove(), catalog.getClick(), catalog.getDrag(), random));
        // A move needs free width at least the pet's width: 1080 - 324 = 756 ≥ 324.
        boolean hasMoveSpace = !catalog.getMove().isEmpty() && screenW - params.width >= params.width;
        // Moves are turned off by the no-move switch and while dragging.
        PetAction next = machine.pickNext(rng, kotlinSettings.getNoMove() || dragging, hasMoveSpace, lastClip,
                kotlinSettings.getBatterySaver());
        // A random pick falls back to idle when no random clip is allowed or the interval has not
        // passed: with a 30 s interval, a random clip 12 s after the last gives idle.
        if (next instanceof PetAction.Action && (random.isEmpty()
                || SystemClock.uptimeMillis() - lastRandomAtMs < settings.getRandomIntervalSec() * 1000L)) {
            next = machine.pickIdle(rng);
        }
        play(next);
    }

    public void handleClipEnd() {
        // The move's position is saved even when no next clip follows.
        if (moveEnded) {
            moveEnded = false;
            savePosition();
        }
        if (sleeping || screenOff || settings.isCollapsed() || container == null) {
            return;
        }
        // Removed first so a clip end never leaves two next-clip runs pending.
        mainHandler.removeCallbacks(nextPageWork);
        if (settings.prefs.getBoolean("animation_gap_enabled", false)) {
            // With the gap on, the next clip waits: 5 seconds gives 5000 ms.
            mainHandler.postDelayed(nextPageWork, settings.getAnimationGapSeconds() * 1000L);
        } else {
            playNext();
        }
    }

    public static void runScheduledNextPage(PetOverlayService service) {
        // State is checked again because it may have changed during the gap.
        if (!service.playing && !service.sleeping && !service.screenOff && !service.settings.isCollapsed()) {
            service.playNext();
        }
    }

    // ---------- touch ----------

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Records the finger and window origin, restarts idle sleep, and arms the long-press
            // menu with the system timeout.
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                longPressed = false;
                resetIdleTimer();
                mainHandler.postDelayed(showMenuWork, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                // A drag starts once the finger moves past the touch slop, never after a long
                // press or while collapsed, and it cancels the pending menu.
                if (!dragging && !longPressed && !settings.isCollapsed() && Math.hypot(dx, dy) > slop) {
                    dragging = true;
                    mainHandler.removeCallbacks(showMenuWork);
                    if (sleeping) {
                        wakePet();
                    }
                    if (!catalog.getDrag().isEmpty()) {
                        play(new PetStateMachine(catalog).pickDrag(rng));
                    }
                }
                // A locked position still plays the drag clip but keeps the window still.
                if (dragging && !kotlinSettings.getPositionLocked()) {
                    moveWindowToScreen(downX + dx, downY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                mainHandler.removeCallbacks(showMenuWork);
                if (dragging) {
                    dragging = false;
                    if (!kotlinSettings.getPositionLocked()) {
                        if (kotlinSettings.getEdgeSnap()) {
                            // Edge snap goes to the side holding the window's centre: centre 600
                            // on 1080 goes right, and moveWindowToScreen clamps screenW to screenW
                            // - width.
                            boolean right = params.x + params.width / 2 > screenW / 2;
                            moveWindowToScreen(right ? screenW : 0, params.y);
                        }
                        savePosition();
                    }
                } else if (!longPressed) {
                    // A tap is handled in a posted runnable, outside the touch callback.
                    mainHandler.post(petTouchWork);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mainHandler.removeCallbacks(showMenuWork);
                dragging = false;
                return true;
            default:
                // Returning true for the handled actions consumes them, so the WebView's own touch
                // handling never receives them.
                return false;
        }
    }

    /** A tap: restores a collapsed pet, wakes a sleeping one, else click clip, sound and bubble. */
    public static void runPetTouch(PetOverlayService service) {
        // A tap on a collapsed pet restores it and does nothing else, and a tap on a sleeping pet
        // only wakes it.
        if (service.settings.isCollapsed()) {
            service.restorePet();
            return;
        }
        if (service.sleeping) {
            service.wakePet();
            return;
        }
        runHideMenu(service);
        if (!service.catalog.getClick().isEmpty()) {
            service.play(new PetStateMachine(service.catalog).pickClick(service.rng));
        }
        service.playTouchSound();
        PetSettings settings = service.settings;
        // An image bubble takes precedence over a text bubble when both tap options are on and
        // images exist.
        if (settings.prefs.getBoolean("click_bubble_image", false) && !settings.getBubbleImages().isEmpty()) {
            service.showBubble(service.nextImage());
        } else if (settings.prefs.getBoolean("click_bubble", false)) {
            service.showBubble(service.nextText());
        }
    }

    /** Rapid taps walk the checked sounds in their order; a slower tap starts again at the first. */
    void playTouchSound() {
        long now = SystemClock.uptimeMillis();
        // The tap time is recorded even when no sound plays, so rapid-tap detection always
        // measures against the last tap.
        boolean rapid = ClickSoundGate.INSTANCE.isRapidClick(now, lastClickMs, settings.getSoundSensitivityMs());
        lastClickMs = now;
        List checked = settings.getCheckedSounds();
        if (!kotlinSettings.getSoundEnabled() || checked.isEmpty()
                || !ClickSoundGate.INSTANCE.shouldPlaySound(now, lastSoundMs, settings.getSoundMinIntervalMs())) {
            return;
        }
        // Rapid taps step through the checked sounds and wrap (with three checked: 1, 2, 0), while
        // a slower tap starts at index 0.
        soundIndex = rapid ? (soundIndex + 1) % checked.size() : 0;
        int id = ((Number) checked.get(soundIndex)).intValue();
        float volume = settings.getSoundVolume();
        // Checked sound ids are 1-based, so id 1 plays soundIds[0].
        soundPool.play(soundIds[id - 1], volume, volume, 1, 0, 1f);
        lastSoundMs = now;
    }

    // ---------- menu ----------

    /** Long press: the menu with the size and brightness sliders. */
    public static void runShowMenu(PetOverlayService service) {
        // Set even when the menu already exists, so the lift that follows is not taken as a tap.
        service.longPressed = true;
        if (service.menu != null || service.container == null) {
            return;
        }
        LinearLayout menu = new LinearLayout(service);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(0xEE263238);
        int pad = service.dp(12);
        menu.setPadding(pad, pad, pad, pad);
        PetSettings settings = service.settings;
        // Mode 0 is size over 20 to 90 percent and mode 1 is brightness over 0 to 120;
        // SeekBarListener gets the mode and the label to update.
        service.addSlider(menu, 0, 20, 90, settings.getSizePercent(), R.string.status_size);
        service.addSlider(menu, 1, 0, 120, settings.getPetBrightness(), R.string.status_brightness);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(service.dp(240),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // The 240 dp menu sits 120 dp above the pet and is clamped within the screen.
        lp.x = Math.max(0, Math.min(service.params.x, service.screenW - lp.width));
        lp.y = Math.max(0, service.params.y - service.dp(120));
        service.windowManager.addView(menu, lp);
        service.menu = menu;
        // The menu hides itself after 8 seconds unless runHideMenu runs first.
        service.mainHandler.postDelayed(service.hideMenuWork, 8000L);
    }

    private void addSlider(LinearLayout menu, int mode, int min, int max, int value, int labelRes) {
        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setText(getString(labelRes, value));
        SeekBar bar = new SeekBar(this);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBarListener(this, label, mode));
        menu.addView(label);
        menu.addView(bar);
    }

    public static void runHideMenu(PetOverlayService service) {
        // The auto-hide is cancelled first; with no menu shown nothing else happens.
        service.mainHandler.removeCallbacks(service.hideMenuWork);
        if (service.menu != null) {
            service.windowManager.removeView(service.menu);
            service.menu = null;
        }
    }

    // ---------- bubbles ----------

    public void scheduleBubble() {
        // Any pending bubble is dropped first, so only one is ever queued; none is queued while
        // off, asleep, collapsed or without a window.
        mainHandler.removeCallbacks(showBubbleWork);
        if (kotlinSettings.getBubbleEnabled() && !screenOff && !sleeping && container != null
                && !settings.isCollapsed()) {
            mainHandler.postDelayed(showBubbleWork,
                    bubbleScheduler.nextDelayMs(kotlinSettings.getBubbleMinMs(), kotlinSettings.getBubbleMaxMs()));
        }
    }

    /** The bubble is due: a text, or an image when images are on; hidden after BUBBLE_SHOW_MS. */
    public static void showScheduledBubble(PetOverlayService service) {
        PetSettings settings = service.settings;
        // Scheduled bubbles also prefer images when image bubbles are on and images exist.
        if (settings.prefs.getBoolean("bubble_image_enabled", false) && !settings.getBubbleImages().isEmpty()) {
            service.showBubble(service.nextImage());
        } else {
            service.showBubble(service.nextText());
        }
    }

    /** Hides the shown bubble and schedules the next. */
    public static void runScheduleBubble(PetOverlayService service) {
        // Runs when a shown bubble's time is up and queues the next one.
        service.hideBubble();
        service.scheduleBubble();
    }

    TextItem nextText() {
        List texts = settings.getBubbleTexts();
        if (texts.isEmpty()) {
            // No texts gives null, and showBubble then only hides the current bubble.
            return null;
        }
        if (settings.prefs.getBoolean("bubble_random", true)) {
            return new TextItem(bubbleScheduler.pickText(texts));
        }
        // The sequential order wraps: with three texts it shows 0, 1, 2, 0.
        return new TextItem((String) texts.get(textIndex++ % texts.size()));
    }

    ImageSource nextImage() {
        List images = settings.getBubbleImages();
        // Requires a non-empty list; both callers check it before calling.
        int index = settings.prefs.getBoolean("bubble_image_random", true) ? rng.nextInt(images.size())
                : imageIndex++ % images.size();
        return new ImageSource((String) images.get(index));
    }

    void showBubble(BubbleContent content) {
        // A new bubble always replaces the old one.
        hideBubble();
        if (content == null || container == null) {
            return;
        }
        bubble = new FrameLayout(this);
        String style = settings.getBubbleStyle();
        GradientDrawable shape = new GradientDrawable();
        // The style tag from the settings screen picks the fill: white, blue, or a pale yellow for
        // anything else.
        shape.setColor("white".equals(style) ? Color.WHITE : "blue".equals(style) ? 0xFF90CAF9 : 0xFFFFF59D);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(1), 0xFF616161);
        bubble.setBackground(shape);
        int pad = dp(8);
        bubble.setPadding(pad, pad, pad, pad);
        if (content instanceof TextItem) {
            TextView text = new TextView(this);
            text.setTextColor(0xFF212121);
            text.setText(((TextItem) content).text);
            bubble.addView(text);
        } else {
            ImageView image = new ImageView(this);
            String path = ((ImageSource) content).path;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first decode reads only the size; the sample size keeps the longest side near
            // 120 dp: 4000 px with dp(120) = 330 gives 12.
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / dp(120));
            options.inJustDecodeBounds = false;
            image.setImageBitmap(BitmapFactory.decodeFile(path, options));
            image.setAdjustViewBounds(true);
            image.setMaxWidth(dp(120));
            image.setMaxHeight(dp(120));
            bubble.addView(image);
        }
        bubble.setTag(content);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = params.x;
        // Placed 64 dp above the pet, clamped at the top of the screen.
        lp.y = Math.max(0, params.y - dp(64));
        windowManager.addView(bubble, lp);
        // The pending bubble is dropped and the hide is queued; when it runs, runScheduleBubble
        // hides this bubble and schedules the next.
        mainHandler.removeCallbacks(showBubbleWork);
        mainHandler.postDelayed(scheduleBubbleWork, BubbleScheduler.BUBBLE_SHOW_MS);
    }

    public void hideBubble() {
        // Cancelling the hide also cancels the next scheduling chained to it, so callers that want
        // more bubbles call scheduleBubble.
        mainHandler.removeCallbacks(scheduleBubbleWork);
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
    }

    // ---------- collapse, sleep, screen, rotation ----------

    /** Shrinks the pet to a tab at the nearer side, ends a move under way, and saves that it is collapsed. */
    public void collapsePet() {
        if (container == null) {
            return;
        }
        // Saved first, so the checks that follow and any posted work see the collapsed state.
        settings.setCollapsed(true);
        moveActive = false;
        runHideMenu(this);
        pausePet();
        readScreen();
        // The side is decided before placeTab changes the width: x 700 with width 324 has centre
        // 862, past 540, so the tab goes right.
        boolean right = params.x + params.width / 2 > screenW / 2;
        webView.setVisibility(View.INVISIBLE);
        tab.setVisibility(View.VISIBLE);
        placeTab(right);
        updateWindow();
    }

    private void placeTab(boolean right) {
        params.width = dp(20);
        params.height = dp(64);
        params.x = right ? screenW - params.width : 0;
        // The tab keeps the pet's height on screen, clamped to fit.
        params.y = Math.max(0, Math.min(params.y, screenH - params.height));
    }

    public void restorePet() {
        if (container == null) {
            return;
        }
        settings.setCollapsed(false);
        // Restoring also ends sleep.
        sleeping = false;
        tab.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The full size and place come back from the saved ratios or the corner.
        layoutPet();
        updateWindow();
        // With the screen off only the window is restored; playback and timers wait.
        if (screenOff) {
            return;
        }
        // A paused clip resumes, while a pet with no clip started yet gets a fresh idle.
        if (playing) {
            eval("Pet.resume()");
        } else {
            startPet();
        }
        scheduleBubble();
        resetIdleTimer();
    }

    void resetIdleTimer() {
        mainHandler.removeCallbacks(idleSleepWork);
        if (kotlinSettings.getIdleSleepEnabled()) {
            // The sleep delay in seconds becomes milliseconds: 60 gives 60000; every touch down
            // restarts it.
            mainHandler.postDelayed(idleSleepWork, settings.getIdleSleepSec() * 1000L);
        }
    }

    /** The idle time is up: the pet sleeps until a touch or the screen coming on wakes it. */
    public static void scheduleIdleSleepFor(PetOverlayService service) {
        // Checked again because the setting or the state may have changed since the timer was
        // posted.
        if (!service.kotlinSettings.getIdleSleepEnabled() || service.sleeping || service.container == null) {
            return;
        }
        service.sleeping = true;
        // The playing flag is left as it is, so wakePet resumes the paused clip.
        service.pausePet();
    }

    /** Pauses the clip, hides the bubble and drops the pending bubble and next clip. */
    void pausePet() {
        hideBubble();
        // The bubble is hidden, pending bubbles are dropped, and the queued next clip after a gap
        // is cancelled.
        mainHandler.removeCallbacks(showBubbleWork);
        mainHandler.removeCallbacks(nextPageWork);
        eval("Pet.pause()");
    }

    public void wakePet() {
        sleeping = false;
        eval("Pet.resume()");
        // When no clip was ever started, a fresh idle starts instead.
        if (!playing) {
            startPet();
        }
        scheduleBubble();
        resetIdleTimer();
    }

    /** A configuration change: when the screen turned, note the edges the pet stood at. */
    public static void runConfigurationChanged(PetOverlayService service) {
        if (service.container == null || service.currentRotation() == service.lastRotation) {
            return;
        }
        WindowManager.LayoutParams p = service.params;
        // Edges are measured against the old screen size, since readScreen has not yet run for the
        // new rotation.
        service.preRotLeftEdge = p.x <= 0;
        service.preRotRightEdge = p.x >= service.screenW - p.width;
        service.preRotTopEdge = p.y <= 0;
        service.preRotBottomEdge = p.y >= service.screenH - p.height;
        // The fallback runs only if no display event has already handled the turn within 500 ms.
        service.mainHandler.postDelayed(service.rotationFallbackWork, 500L);
    }

    /** No display event came after the turn: re-place the pet from the noted edges. */
    public static void runRotationFallback(PetOverlayService service) {
        // A turn already handled by the display listener has updated lastRotation, so this does
        // nothing.
        if (running && service.currentRotation() != service.lastRotation) {
            service.handleDisplayChanged();
        }
    }
}
