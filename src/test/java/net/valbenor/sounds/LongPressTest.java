/*
 * Tests the long-press menu on grid cells: each test starts the board, long-presses a cell and
 * clicks one action-bar item through choose, then checks files, grid names, toasts, started
 * intents or media players. Loop playback runs on its own thread, which the tests find by scanning
 * every live thread's stack for a RunnableMediaplayer frame and can then join. The loop test also
 * swaps the default uncaught-exception handler and restores it in a finally block.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;

import com.joanzapata.iconify.IconDrawable;

import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.utils.RunnableMediaplayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J6: a long press on a cell, then loop, share, rename or delete. */
public class LongPressTest extends BoardHarness {

    /**
     * Idles after the long press so the action menu exists before the item is looked up, and idles
     * after the click so the action's main-thread work is done before the caller asserts.
     */
    private void choose(int cell, int action) {
        grid().getChildAt(cell).performLongClick();
        idle();
        activity.findViewById(action).performClick();
        idle();
    }

    /**
     * Sees only threads that are inside RunnableMediaplayer code at the moment of the call, so a
     * loop thread that has not yet entered it or has already left is not counted.
     */
    private static List<Thread> loops() {
        List<Thread> loops = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(RunnableMediaplayer.class.getName())) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    @Test
    public void loopRunsOnItsOwnThreadUntilLoopIsChosenAgainThenReleasesItsPlayer() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow in creation order, so index 0 is the first looped sound and
        // index 1 the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        // Only "bye bye" gets media info (1000 ms long, no preparation delay); "good morning" gets
        // none, which the second half of the test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("file://" + SOUNDS + "fix/bye bye.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        View cell = grid().getChildAt(0);
        cell.performLongClick();
        idle();
        // The pressed cell is highlighted, and the action bar's icons are Iconify's.
        assertEquals(activity.getResources().getColor(R.color.sound_selected), ((ColorDrawable) cell.getBackground().getCurrent()).getColor());
        assertTrue(((ActionMenuItemView) activity.findViewById(R.id.menu_loop_play)).getItemData().getIcon() instanceof IconDrawable);

        activity.findViewById(R.id.menu_loop_play).performClick();
        // Polls rather than idling once, because the loop starts on a separate thread.
        idleUntil(() -> loops().size() == 1);
        Thread loop = loops().get(0);
        // Choosing loop again on the same cell stops it; the join waits at most 5 seconds, so a
        // loop that never ends fails the next assertion instead of hanging the test.
        choose(0, R.id.menu_loop_play);
        loop.join(5000);
        assertFalse(loop.isAlive());
        // END is the state a player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // "good morning" has no media info, so the player can't be made: the loop ends quietly.
        final List<Throwable> uncaught = new ArrayList<>();
        // The previous handler is restored in finally so later tests do not inherit this
        // collector.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            choose(1, R.id.menu_loop_play);
            // A second player shows the loop thread got as far as creating it; the sleep gives
            // that thread time to fail and reach the handler if it would throw.
            idleUntil(() -> players.size() == 2);
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void shareStartsAChooserWithTheSoundsUriAndType() {
        start();
        // Cell 1 is "good morning", since the grid is sorted by name.
        choose(1, R.id.menu_share_sound);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(((Sound) grid().getItemAtPosition(1)).getSpecialUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/mpeg", share.getType());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesAnEmptyOrTakenName() throws Exception {
        soundFile("Bark.mp3", new byte[] {1});
        soundFile("Woof.m4a", new byte[] {2});
        start();

        choose(0, R.id.menu_rename_sound);
        // "woof" clashes with Woof.m4a although case and extension differ.
        answerName(latestDialog(), "woof");
        assertEquals(activity.getString(R.string.name_taken), ShadowToast.getTextOfLatestToast());
        choose(0, R.id.menu_rename_sound);
        // A name of only a space counts as empty.
        answerName(latestDialog(), " ");
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // Both refused renames leave the grid and the file untouched.
        assertEquals(Arrays.asList("Bark", "Woof"), names());
        assertTrue(new File(SOUNDS + "Bark.mp3").exists());

        choose(0, R.id.menu_rename_sound);
        answerName(latestDialog(), "Yap");
        // The renamed sound moves after "Woof" in the sorted grid, and its file keeps the .mp3
        // extension.
        assertEquals(Arrays.asList("Woof", "Yap"), names());
        assertFalse(new File(SOUNDS + "Bark.mp3").exists());
        assertTrue(new File(SOUNDS + "Yap.mp3").exists());
    }

    @Test
    public void deleteRemovesFileAndCellButNotABundledSound() throws Exception {
        soundFile("Bark.mp3", new byte[] {1});
        soundFile("fix/Bell.mp3", new byte[] {2});
        start();

        // Cell 0 is "Bark", which sorts before "Bell".
        choose(0, R.id.menu_delete_sound);
        assertFalse(new File(SOUNDS + "Bark.mp3").exists());
        assertEquals(Arrays.asList("Bell"), names());

        // Cell 0 is now "Bell", which lives in the fix folder, so deleting it is refused with a
        // toast.
        choose(0, R.id.menu_delete_sound);
        assertEquals(activity.getString(R.string.fixed_sound), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(SOUNDS + "fix/Bell.mp3").exists());
        assertEquals(Arrays.asList("Bell"), names());
    }
}
