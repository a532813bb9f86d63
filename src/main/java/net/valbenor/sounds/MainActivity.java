/*
 * Hosts the sound board. onCreate builds a MainActivityPresenter and places a SoundsListFragment,
 * given this activity as its ISoundsList, in the content view. It then hands any shared-sound
 * intent to the presenter. The presenter calls back through IMainActivity to ask for names, and
 * through IMainActivityPresenter to report a saved sound or a failed copy, which the fragment's
 * list then receives. Search text, the record toggle and the long-press actions all go from the
 * action bar or the grid to the fragment and the presenter. loopFlag ties the loop action to
 * onPause, which ends any running loop.
 */
package net.valbenor.sounds;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.io.File;
import java.util.ArrayList;

import net.valbenor.sounds.Interfaces.IMainActivity;
import net.valbenor.sounds.Interfaces.ISoundsList;
import net.valbenor.sounds.fragments.SoundsListFragment;
import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.presenters.MainActivityPresenter;
import net.valbenor.sounds.utils.BooleanFlag;
import net.valbenor.sounds.utils.RunnableMediaplayer;
import net.valbenor.sounds.utils.SoundsFileSystem;

/**
 * The board: the grid of sounds, a search field and a record button in the action bar, and the
 * actions chosen on a long-pressed sound. Sounds shared from other apps arrive here.
 */
public class MainActivity extends AppCompatActivity implements ISoundsList, IMainActivity,
        MainActivityPresenter.IMainActivityPresenter {

    /**
     * Static and reassigned on each onCreate, so it holds the instance from the latest activity
     * created.
     */
    public static FirebaseAnalytics analytics;

    private MainActivityPresenter presenter;
    private SoundsListFragment soundsListFragment;
    /**
     * Set while a sound loops; setting its value ends the loop.
     */
    private BooleanFlag loopFlag;
    /**
     * Whether a recording is running; only the record menu item changes it, and it becomes true
     * only when startRecordingAudio reports a start.
     */
    private boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Iconify.with(new FontAwesomeModule());
        analytics = FirebaseAnalytics.getInstance(this);
        // The activity is passed twice: once as the screen the presenter drives and once as the
        // listener for save results.
        presenter = new MainActivityPresenter(this, this);
        // The fragment receives this activity as its ISoundsList, which is why the activity
        // implements Parcelable.
        soundsListFragment = SoundsListFragment.newInstance(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, soundsListFragment).commit();

        Intent intent = getIntent();
        // Only the two send actions carry sounds; a launch with any other action just shows the
        // board.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            presenter.handleSendSounds(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            presenter.handleSendMultipleSounds(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's own handling; filtering
                // already follows each change of text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An emptied field clears the filter instead of filtering by an empty text, which
                // brings back the full list.
                if (newText.isEmpty()) {
                    soundsListFragment.clearTextFilter();
                } else {
                    soundsListFragment.setFilterText(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the record item is handled here; every other item goes to the superclass.
        if (item.getItemId() != R.id.menu_record) {
            return super.onOptionsItemSelected(item);
        }
        // A press while recording stops it first and then asks whether to keep it; the dialog's
        // answer decides whether the presenter saves or deletes the audio.
        if (recording) {
            recording = false;
            presenter.stopRecordingAudio();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.keep_recording)
                    .setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            presenter.saveRecorderedAudio();
                        }
                    })
                    .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            presenter.deleteRecorderedAudio();
                        }
                    })
                    .show();
        } else {
            // startRecordingAudio reports whether recording began, so a failed start leaves the
            // button showing record.
            recording = presenter.startRecordingAudio();
        }
        // The title follows the state after the press: stop while recording, record otherwise.
        item.setTitle(recording ? R.string.stop : R.string.record);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends a running loop, so a looping sound doesn't keep playing while the board is hidden.
        stopLoop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the superclass tears the activity down.
        presenter.onDestroy();
        super.onDestroy();
    }

    /**
     * Ends the sound that loops, if any, and tells whether one did.
     */
    private boolean stopLoop() {
        boolean looping = loopFlag != null;
        if (looping) {
            // The playing thread was given this same flag, so setting it ends that loop; clearing
            // the field lets the next loop press start a new one.
            loopFlag.setValue(true);
            loopFlag = null;
        }
        return looping;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // The grid checks the long-pressed cell, so its position is the sound's.
        final int position = ((GridView) findViewById(R.id.sounds_list_grid_layout)).getCheckedItemPosition();
        final Sound sound = soundsListFragment.getSound(position);
        int id = item.getItemId();
        if (id == R.id.menu_loop_play) {
            // The loop item toggles: if a loop was running it is only stopped, otherwise a fresh
            // flag starting at false goes to a new playing thread.
            if (!stopLoop()) {
                loopFlag = new BooleanFlag(false);
                new Thread(new RunnableMediaplayer(this, sound.getUri(), loopFlag)).start();
            }
        } else if (id == R.id.menu_share_sound) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // The stream is the sound's getSpecialUri, typed with its mime string, so the chooser
            // offers apps that take that kind of file.
            share.putExtra(Intent.EXTRA_STREAM, sound.getSpecialUri());
            share.setType(sound.getMimeString());
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } else if (id == R.id.menu_rename_sound) {
            askSoundName(sound.getSoundName(), new OnSoundNamed() {
                public void onSoundNamed(String name) {
                    // Another sound already under the name blocks the rename; finding this same
                    // sound passes, so retyping its current name goes ahead.
                    Sound other = soundsListFragment.getSound(name);
                    if (other != null && other != sound) {
                        Toast.makeText(MainActivity.this, R.string.name_taken, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The old path is captured before onSoundNameChanged, and getPath is read
                    // again after it for the target, so the two reads give the old and the new
                    // location.
                    File file = new File(sound.getPath());
                    soundsListFragment.onSoundNameChanged(position, name);
                    file.renameTo(new File(sound.getPath()));
                }
            });
        } else if (id == R.id.menu_delete_sound) {
            // Fixed sounds are refused with a toast; any other sound has its file removed and then
            // leaves the list.
            if (sound.getFixedSound()) {
                Toast.makeText(this, R.string.fixed_sound, Toast.LENGTH_LONG).show();
            } else {
                new SoundsFileSystem(this).removeSound(sound);
                soundsListFragment.onSoundRemoved(sound);
            }
        }
    }

    @Override
    public void showInfoMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.info_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void createSingleSoundFromUri(String name, final Uri uri) {
        // The dialog first offers the presenter's valid filename for the given name; only a name
        // confirmed there starts a save.
        askSoundName(presenter.getValidSoundFilename(name), new OnSoundNamed() {
            public void onSoundNamed(String name) {
                // saveNewFile may return null, and then nothing is started.
                Thread saving = presenter.saveNewFile(uri, name, MainActivity.this);
                if (saving != null) {
                    saving.start();
                }
            }
        });
    }

    @Override
    public void showRenameMultipleSounds(ArrayList<Uri> uris) {
        // One name dialog per uri, each offering the last path segment without its extension, e.g.
        // "one" for a uri ending in one.mp3.
        for (Uri uri : uris) {
            createSingleSoundFromUri(Files.getNameWithoutExtension(uri.getLastPathSegment()), uri);
        }
    }

    @Override
    public void onSoundSaveSuccess(Sound sound) {
        soundsListFragment.onSoundAdded(sound);
    }

    @Override
    public void onSoundSaveError() {
        Toast.makeText(this, R.string.copyfailed, Toast.LENGTH_LONG).show();
    }

    private interface OnSoundNamed {
        void onSoundNamed(String name);
    }

    /**
     * A dialog holding the name; OK hands on a name that isn't empty.
     */
    private void askSoundName(String name, final OnSoundNamed onSoundNamed) {
        // The field is built in code and set as the dialog's custom view, prefilled with the
        // suggested name.
        final EditText nameField = new EditText(this);
        nameField.setText(name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sound_name)
                .setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Surrounding spaces are trimmed, so a name of only spaces counts as
                        // empty; the dialog closes either way, and an empty name hands nothing on.
                        String text = nameField.getText().toString().trim();
                        if (text.isEmpty()) {
                            Toast.makeText(MainActivity.this, R.string.empty_name, Toast.LENGTH_LONG).show();
                        } else {
                            onSoundNamed.onSoundNamed(text);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are in the parcel contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing to keep: the activity is handed to the fragment, not sent anywhere.
    }
}
