/*
 * Tests tapping a cell to play it and searching the grid by name. Players are observed through
 * ShadowMediaPlayer's create listener, and only files given media info can be opened, so a sound
 * without it stands for one that fails to load. Search is driven by typing into the search view's
 * text field and closing it with the back key.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J4 play with a tap, J5 search by name. */
public class PlayAndSearchTest extends BoardHarness {

    @Test
    public void tapPlaysTheSoundStoppingTheOneThatPlaysAndATouchOnTheGridStopsIt() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Keeps each MediaPlayer in creation order, so index 0 is the first tapped sound.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        // Keys the media info by plain file path, for both bundled sounds.
        for (String name : Arrays.asList("bye bye", "good morning")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUNDS + "fix/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        start();

        // No idle is needed: the assertions show playback starts within the click itself.
        grid().getChildAt(1).performClick();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(SOUNDS + "fix/good morning.mp3"), shadowOf(players.get(0)).getDataSource());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        // FirebaseAnalytics.logEvent writes "name params" under this tag, so the message starts
        // with the event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("sound_played"));

        // Tapping another cell releases the playing player (END) before a new one starts.
        grid().getChildAt(0).performClick();
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());

        // x = 5 and y = height - 5 put the touch near the grid's bottom edge.
        long now = SystemClock.uptimeMillis();
        // Below the cells, where the grid itself takes the touch.
        grid().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, grid().getHeight() - 5, 0));
        // Any touch the grid takes releases the current player.
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void aTapAfterASoundThatCouldNotBeOpenedStillPlays() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Strict players: a call in a state that a device refuses fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        // "good morning" has no media info, so tapping cell 1 leaves a player that could not be
        // opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUNDS + "fix/bye bye.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();

        grid().getChildAt(1).performClick();
        // The next tap must release the failed player without an invalid-state call and still
        // start a new one.
        grid().getChildAt(0).performClick();
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void searchKeepsTheSoundsWhoseNameHoldsTheTextInAnyCaseAndClosingShowsAll() throws Exception {
        start();
        // Clicking the search item opens the search view, whose text field has the id
        // search_src_text.
        activity.findViewById(R.id.menu_search).performClick();
        final EditText field = activity.findViewById(R.id.search_src_text);

        // "MORN" matches "good morning" although the case differs.
        field.setText("MORN");
        // Waits because the grid updates after the text changes, not within setText.
        idleUntil(() -> names().equals(Collections.singletonList("good morning")));
        // Each text filters the full list, not what the last one left.
        field.setText("Bye");
        idleUntil(() -> names().equals(Collections.singletonList("bye bye")));
        // Back closes the search field.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Closing the search brings back every sound in sorted order.
        idleUntil(() -> names().equals(Arrays.asList("bye bye", "good morning")));
    }
}
