/*
 * Tests the first start: the bundled sounds are copied into the fix folder under names in the
 * device language, the grid lists them sorted ignoring case, and the info message shows only the
 * first time. Restarts call start() again in the same test.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import net.valbenor.sounds.models.Sound;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

/** J1 start and grid, J2 first-launch message, J3 Spanish names. */
public class StartTest extends BoardHarness {

    @Test
    public void firstStartCopiesBundledSoundsAndGridListsThemSortedIgnoringCase() throws Exception {
        start();
        // Exactly the two bundled files are in the fix folder.
        assertEquals(new TreeSet<>(Arrays.asList("bye bye.mp3", "good morning.mp3")),
                new TreeSet<>(Arrays.asList(new File(SOUNDS + "fix").list())));
        assertEquals(Arrays.asList("bye bye", "good morning"), names());

        // "Hello" sorts after "good morning" because case is ignored; a case-sensitive order would
        // put the capital H first.
        soundFile("Hello.mp3", new byte[] {1});
        start();
        assertEquals(Arrays.asList("bye bye", "good morning", "Hello"), names());
        ImageView picture = grid().getChildAt(2).findViewById(Sound.getFavsoundId());
        assertNotNull(picture.getDrawable());
        assertEquals("Hello", ((TextView) grid().getChildAt(2).findViewById(R.id.soundname)).getText().toString());
    }

    @Test
    public void infoMessageShowsOnFirstStartOnly() {
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.info_message),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        // Clearing recorded dialogs means a null after the restart proves no new dialog was shown.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishLocaleNamesTheBundledSoundsInSpanish() {
        start();
        // The TreeSet sorts the names, so the check does not depend on the order File.list
        // returns.
        assertArrayEquals(new String[] {"adiós.mp3", "buenos días.mp3"},
                new TreeSet<>(Arrays.asList(new File(SOUNDS + "fix").list())).toArray());
        assertEquals(Arrays.asList("adiós", "buenos días"), names());
    }
}
