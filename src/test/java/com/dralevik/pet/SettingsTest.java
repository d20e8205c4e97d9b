/*
 * Tests two settings classes built on the same application context and checks that each sees the
 * other's writes. The tests cover clamping of numeric values, sound order and checked sounds, the
 * fallback chain for bubble texts, and filtering of images, style and random selection. Several
 * tests write raw values straight through settings.prefs to skip the setters, then check that the
 * getters normalize what they read.
 */
package com.dralevik.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralevik.pet.core.BubbleScheduler;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both settings classes over the one preferences file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final app.pet.listeners.PetSettings settings = new app.pet.listeners.PetSettings(context);
    /**
     * Built on the same context as settings, so a write through one instance is read back through
     * the other.
     */
    private final PetSettings kotlinSettings = new PetSettings(context);

    @Test
    public void clampsHoldOnBothSidesOfTheSharedKeys() {
        // 5 is read back as 20 through the other class, so 20 is the lower bound on whichever side
        // applies it.
        kotlinSettings.setSizePercent(5);
        assertEquals(20, settings.getSizePercent());
        // commit() writes synchronously, so the getters below see these out-of-range raw values:
        // 200 becomes 90, 9 becomes 2 and -5 becomes 0.
        settings.prefs.edit().putInt("size_percent", 200).putFloat("speed", 9f).putInt("pet_brightness", -5).commit();
        assertEquals(90, settings.getSizePercent());
        assertEquals(90, kotlinSettings.getSizePercent());
        assertEquals(2f, settings.getSpeed(), 0f);
        assertEquals(0, settings.getPetBrightness());
        settings.setPetBrightness(500);
        assertEquals(120, settings.getPetBrightness());
    }

    @Test
    public void soundOrderIsAPermutationAndCheckedSoundsFollowIt() {
        assertEquals(app.pet.listeners.PetSettings.defaultSoundOrder, settings.getSoundSequenceOrder());
        // The duplicate 3 and the out-of-range 15 are dropped, and the missing ids follow in
        // ascending order.
        settings.saveSoundOrder(Arrays.asList(3, 3, 15, 1));
        assertEquals(Arrays.asList(3, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12), settings.getSoundSequenceOrder());
        // 13 lies outside the sound ids and is not stored.
        settings.saveSoundChecked(new HashSet<>(Arrays.asList(1, 3, 13)));
        assertEquals("1,3", settings.prefs.getString("sound_sequence_checked", null));
        // Checked sounds follow the saved order, so 3 comes before 1.
        assertEquals(Arrays.asList(3, 1), settings.getCheckedSounds());
        // "x" does not parse and 0 is out of range, so the trimmed 12 comes first.
        settings.prefs.edit().putString("sound_sequence_order", "x, 12,0").commit();
        assertEquals(12, settings.getSoundSequenceOrder().get(0));
    }

    @Test
    public void bubbleTextsComeFromPreferencesThenBackupThenDefaults() throws Exception {
        assertEquals(BubbleScheduler.Companion.getDEFAULT_TEXTS(), settings.getBubbleTexts());
        File backup = new File(context.getExternalFilesDir(null), "bubble_texts_backup.txt");
        try (FileWriter writer = new FileWriter(backup)) {
            // Surrounding spaces and blank lines are expected to be removed on read.
            writer.write(" one \n\ntwo");
        }
        assertEquals(Arrays.asList("one", "two"), settings.getBubbleTexts());
        // Reading from the backup also copies the texts into preferences.
        assertTrue(settings.prefs.contains("bubble_texts"));
        kotlinSettings.setBubbleTexts(Arrays.asList("three"));
        assertEquals(Arrays.asList("three"), settings.getBubbleTexts());
        // A blank stored value gives an empty list, not the defaults.
        settings.prefs.edit().putString("bubble_texts", "  ").commit();
        assertEquals(0, settings.getBubbleTexts().size());
    }

    @Test
    public void bubbleImagesDropMissingFilesAndStyleFallsBack() throws Exception {
        File image = File.createTempFile("pet", ".png");
        settings.saveBubbleImages(new ArrayList<>(Arrays.asList(image.getPath(), "/no/such.png")));
        assertEquals(Arrays.asList(image.getPath()), settings.getBubbleImages());
        // An unknown style name falls back to yellow.
        settings.prefs.edit().putString("bubble_style", "red").commit();
        assertEquals("yellow", settings.getBubbleStyle());
    }

    @Test
    public void randomSelectionFiltersOnlyWhenOnAndMatching() {
        List<String> all = Arrays.asList("a.webm", "b.webm", "c.webm");
        settings.saveRandomKeys(new java.util.LinkedHashSet<>(Arrays.asList(" c.webm", "a.webm", "gone.webm")));
        // With the flag off, the full list comes back unchanged.
        assertEquals(all, settings.filterRandomSelection(all));
        settings.prefs.edit().putBoolean("random_selection_enabled", true).commit();
        // Keys are trimmed, unknown names are dropped, and the result follows the saved key order.
        assertEquals(Arrays.asList("c.webm", "a.webm"), settings.filterRandomSelection(all));
        // When no saved key matches, the whole list is returned.
        settings.saveRandomKeys(new HashSet<>(Arrays.asList("gone.webm")));
        assertEquals(all, settings.filterRandomSelection(all));
    }
}
