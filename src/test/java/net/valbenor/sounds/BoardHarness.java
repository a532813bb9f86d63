package net.valbenor.sounds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.utils.SoundsFileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity as the launcher or a sharing app does, on empty storage, and destroys it
 * after each test, since the grid's fragment is one for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardHarness {
    protected static final String SOUNDS = SoundsFileSystem.rootDir + "sounds/";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void emptyStorage() {
        delete(new File(SoundsFileSystem.rootDir));
    }

    @After
    public void destroyActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected MainActivity start(Intent intent) {
        destroyActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected GridView grid() {
        return activity.findViewById(R.id.sounds_list_grid_layout);
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getCount(); i++) {
            names.add(((Sound) grid().getItemAtPosition(i)).getSoundName());
        }
        return names;
    }

    /** Runs the main looper until the condition holds, while other threads do their part. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a sound file under sounds/, such as "Bark.mp3" or "fix/Bell.mp3". */
    protected static File soundFile(String name, byte[] content) throws IOException {
        File file = new File(SOUNDS + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /** Types the name into the given name dialog and presses OK. */
    protected static void answerName(AlertDialog dialog, String name) {
        nameField(dialog).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The name field of a name dialog, or null for another dialog. */
    protected static EditText nameField(AlertDialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
