/*
 * Unit tests pin down the pet's core rules: how the next action is chosen, clip picking, the asset
 * folder scan, horizontal move interpolation, bubble delays and click-sound gating. Every random
 * draw comes from a scripted Random built by fixed, so each outcome is fixed and can be asserted
 * exactly. Only the catalog is shared, and each test builds its own machines, planners and
 * schedulers, so tests can run in any order.
 */
package com.dralevik.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralevik.pet.core.BubbleScheduler;
import com.dralevik.pet.core.ClickSoundGate;
import com.dralevik.pet.core.MovePlanner;
import com.dralevik.pet.core.PetAction;
import com.dralevik.pet.core.PetCatalog;
import com.dralevik.pet.core.PetStateMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.random.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules the pet's behaviour rests on (in the sandbox: kotlin's Random reads android.os.Build). */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /** A Random whose nextFloat is fixed and whose nextInt walks a given sequence. */
    static Random fixed(float f, int... ints) {
        // Each call to fixed gets its own counter i, so successive nextInt calls walk ints in
        // order and wrap around with the modulo; with no ints, nextInt always gives 0.
        return new Random() {
            int i;
            @Override public int nextBits(int bits) { return 0; }
            @Override public float nextFloat() { return f; }
            @Override public int nextInt(int until) { return ints.length == 0 ? 0 : ints[i++ % ints.length] % until; }
            // Returns the largest value below the bound, so any code drawing a long lands on its
            // top value.
            @Override public long nextLong(long until) { return until - 1; }
        };
    }

    /**
     * Only the last list holds more than one clip, which gives the avoid-last-clip test below
     * something to move to.
     */
    static final PetCatalog CATALOG = new PetCatalog(List.of("i.webm"), List.of("t.webm"), List.of("m.webm"),
            List.of("c.webm"), List.of("d.webm"), List.of("a.webm", "b.webm", "c.webm"));

    /**
     * The pick is a percentage: fixed(pick / 100f) turns 29.9 into a nextFloat of 0.299.
     */
    private static Class<?> next(float pick, boolean noMove, boolean space, boolean saver) {
        return new PetStateMachine(CATALOG).pickNext(fixed(pick / 100f), noMove, space, null, saver).getClass();
    }

    @Test
    public void pickNextFollowsTheWeightBands() {
        // Each probe sits just below a band's upper edge, so with saver off the test expects Idle
        // below 30, Turn below 40 and Move below 60, and from 60 on Action.
        assertEquals(PetAction.Idle.class, next(29.9f, false, true, false));
        assertEquals(PetAction.Turn.class, next(39.9f, false, true, false));
        assertEquals(PetAction.Move.class, next(59.9f, false, true, false));
        assertEquals(PetAction.Action.class, next(60f, false, true, false));
        // no move, or no room to move: the move band goes to random actions
        assertEquals(PetAction.Action.class, next(45f, true, true, false));
        assertEquals(PetAction.Action.class, next(45f, false, false, false));
        // battery saver: 60:10:10:20
        assertEquals(PetAction.Idle.class, next(59.9f, false, true, true));
        assertEquals(PetAction.Turn.class, next(69.9f, false, true, true));
        assertEquals(PetAction.Move.class, next(79.9f, false, true, true));
        // 75 falls in the saver's move band, and with moving off it becomes an Action.
        assertEquals(PetAction.Action.class, next(75f, true, true, true));
    }

    @Test
    public void pickActionAvoidsTheLastClipAndRejectsAnEmptyCategory() {
        PetStateMachine machine = new PetStateMachine(CATALOG);
        // the candidate (index 0) equals the last clip, so the offset 1 + 1 moves it to index 2
        assertEquals("c.webm", machine.pickAction(fixed(0f, 0, 1), "a.webm").getClip());
        assertEquals("i.webm", machine.pickIdle(fixed(0f)).getClip());
        try {
            // A default catalog has no idle clips, and picking from it must throw rather than
            // return.
            new PetStateMachine(new PetCatalog()).pickIdle(fixed(0f));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scanAssetsKeepsWebmNamesSortedPerFolder() {
        List<String> asked = new ArrayList<>();
        PetCatalog catalog = PetCatalog.Companion.scanAssets(dir -> {
            asked.add(dir);
            // The random folder mixes a bare name, a path-prefixed name with an upper-case
            // extension and a non-webm file.
            return dir.endsWith("/random")
                    ? Arrays.asList("z.webm", dir + "/b.WEBM", "notes.txt")
                    : Collections.<String>emptyList();
        }, "dralevik");
        // The folder prefix is stripped, the extension match ignores case, the txt file is dropped
        // and the rest is sorted.
        assertEquals(Arrays.asList("b.WEBM", "z.webm"), catalog.getRandom());
        assertEquals(6, asked.size());
        assertEquals("characters/dralevik/videos/idle", asked.get(0));
    }

    @Test
    public void movePlannerHoldsAtBothEndsAndInterpolatesBetween() {
        MovePlanner planner = new MovePlanner(2f, 2f);
        // At 0.2 x is still at the start, and at 0.8 it is already at the end.
        assertEquals(0f, planner.xAt(0f, 100f, 10f, 0.2f), 0f);
        assertEquals(50f, planner.xAt(0f, 100f, 10f, 0.5f), 0.001f);
        assertEquals(100f, planner.xAt(0f, 100f, 10f, 0.8f), 0f);
        // A zero third argument keeps x at the start even at the midpoint.
        assertEquals(0f, planner.xAt(0f, 100f, 0f, 0.5f), 0f);
    }

    @Test
    public void bubbleDelayCoversTheRangeInclusively() {
        // nextLong returns its top value, so a 60 000 result shows the upper bound is included; in
        // the next line a maximum below the minimum gives the minimum.
        assertEquals(60_000L, new BubbleScheduler(fixed(0f)).nextDelayMs(20_000L, 60_000L));
        assertEquals(20_000L, new BubbleScheduler(fixed(0f)).nextDelayMs(20_000L, 10_000L));
        try {
            new BubbleScheduler(fixed(0f)).pickText(Collections.<String>emptyList());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void clickSoundGateRules() {
        assertFalse(ClickSoundGate.INSTANCE.isRapidClick(1000, -1, 700));
        // 1000 minus 400 is 600, under 700, so this counts as rapid; at 1100 the gap is exactly
        // 700 and no longer does.
        assertTrue(ClickSoundGate.INSTANCE.isRapidClick(1000, 400, 700));
        assertFalse(ClickSoundGate.INSTANCE.isRapidClick(1100, 400, 700));
        // A gap of exactly 100 plays the sound, and 99 does not.
        assertTrue(ClickSoundGate.INSTANCE.shouldPlaySound(1100, 1000, 100));
        assertFalse(ClickSoundGate.INSTANCE.shouldPlaySound(1099, 1000, 100));
    }
}
