/*
 * Robolectric tests of the ways a sound joins the board: one or several shared through a send
 * intent, an Opus file converted to m4a, and a kept recording. Each test starts MainActivity
 * through BoardHarness with an intent and answers the name dialogs the activity shows. It then
 * runs the main looper until the grid lists the name, while the saving thread writes the file. The
 * saved file's bytes are compared with AUDIO, the content every offered file is written with.
 */
package net.valbenor.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7 a shared sound, J8 several at once, J9 a recording, J10 Opus to m4a. */
public class AddSoundsTest extends BoardHarness {
    /**
     * 1500 bytes counting 0, 1, 2 and wrapping every 256, so a copy that is cut short or shifted
     * fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[1500];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    /** A file that a sharing app offers, outside the board's folders. */
    private static File offered(String name) throws IOException {
        // Written to the cache folder, outside sounds/, so a file under sounds/ can only come from
        // the board's own copy.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
        }
        return file;
    }

    private static Intent send(String type, Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    private void assertSaved(final String name, String file) throws Exception {
        // The grid listing the name marks the save as done; only then are the bytes read.
        idleUntil(() -> names().contains(name));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(SOUNDS + file).toPath()));
    }

    @Test
    public void sharedMp3IsSavedUnderTheTypedName() throws Exception {
        start(send("audio/mpeg", Uri.fromFile(offered("Ring Tone.mp3"))));
        // The typed name replaces the offered "Ring Tone", while the extension stays .mp3.
        answerName(latestDialog(), "Tone");
        assertSaved("Tone", "Tone.mp3");
    }

    @Test
    public void sharedOpusIsConvertedToM4a() throws Exception {
        File opus = offered("voice.opus");
        // Registers one Opus track for the file's path, so the extractor finds a track 0 with that
        // format and these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(opus.getPath()),
                MediaFormat.createAudioFormat("audio/opus", 48000, 1), AUDIO);
        start(send("audio/ogg", Uri.fromFile(opus)));
        answerName(latestDialog(), "voice");
        // The stand-in codecs pass the bytes through, and the muxer writes them as they come.
        assertSaved("voice", "voice.m4a");
        // The Opus source is not kept beside the converted file.
        assertFalse(new File(SOUNDS + "voice.opus").exists());
    }

    /** A sharing app's provider: audio/mpeg under a uri whose last segment has no dot. */
    public static class AudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Every uri opens the same offered file named 42, whatever its path.
                return ParcelFileDescriptor.open(offered("42"), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentUriOfKnownTypeWithNoDotIsSavedUnderItsOwnExtension() throws Exception {
        // Registers the provider under the authority the content uris below use.
        Robolectric.setupContentProvider(AudioProvider.class, "net.valbenor.player");
        start(send("audio/mpeg", Uri.parse("content://net.valbenor.player/audio/42")));
        answerName(latestDialog(), "Answer");
        assertSaved("Answer", "Answer.mp3");
        // No temporary copy is left behind once the sound is saved.
        assertFalse(new File(SOUNDS + "Answer.mp3.tmp").exists());
        // A last segment ending in .opus, of a known type, is copied under that type's extension.
        start(send("audio/mpeg", Uri.parse("content://net.valbenor.player/audio/voice.opus")));
        answerName(latestDialog(), "voice");
        assertSaved("voice", "voice.mp3");
    }

    @Test
    public void severalSharedSoundsAreEachNamedAndSaved() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(offered("one.mp3")), Uri.fromFile(offered("two.mp3"))));
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        List<String> offeredNames = new ArrayList<>();
        // Each name dialog is answered with its offered name plus "!", so the saved names prove
        // the typed text is used rather than the offered one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            EditText field = nameField((AlertDialog) dialog);
            // A null field marks a dialog that isn't a name dialog, which is skipped.
            if (field != null) {
                offeredNames.add(field.getText().toString());
                answerName((AlertDialog) dialog, field.getText() + "!");
            }
        }
        // Offered names drop the .mp3 extension and come in the order the uris were sent.
        assertEquals(Arrays.asList("one", "two"), offeredNames);
        assertSaved("one!", "one!.mp3");
        assertSaved("two!", "two!.mp3");
    }

    @Test
    public void keptRecordingIsSavedUnderTheNameAudio() throws Exception {
        start();
        // The first click starts recording; the second stops it and brings up the keep-or-discard
        // dialog.
        activity.findViewById(R.id.menu_record).performClick();
        activity.findViewById(R.id.menu_record).performClick();
        // The positive button is keep.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A kept recording is offered under the name Audio.
        assertEquals("Audio", nameField(latestDialog()).getText().toString());
        answerName(latestDialog(), "Audio");
        idleUntil(() -> names().contains("Audio"));
        // The recording is stored as an m4a file.
        assertTrue(new File(SOUNDS + "Audio.m4a").exists());
    }

    @Test
    public void recordingWithNoRoomForItsTempFileShowsTheErrorDialog() throws Exception {
        start();
        File cache = activity.getCacheDir();
        // The cache folder is replaced by a plain file of the same name, so nothing can be created
        // inside it when recording begins.
        cache.delete();
        assertTrue(cache.createNewFile());
        activity.findViewById(R.id.menu_record).performClick();
        // The failure shows as a dialog carrying the copyfailed text.
        assertEquals(activity.getString(R.string.copyfailed),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyNameIsRefusedAndNothingIsSaved() throws Exception {
        start(send("audio/mpeg", Uri.fromFile(offered("Ring Tone.mp3"))));
        // A blank name is refused with a toast.
        answerName(latestDialog(), "");
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // Gives any saving thread time to write before the folder is checked.
        Thread.sleep(100);
        idle();
        // Only the fix folder remains in sounds/, so no sound file was written.
        assertEquals(Arrays.asList("fix"), Arrays.asList(new File(SOUNDS).list()));
    }
}
