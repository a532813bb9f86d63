/*
 * Mediates between the main activity (IMainActivity) and SoundsFileSystem. It turns share intents
 * into sound-creation requests and records microphone audio into a temporary .m4a file in the
 * cache directory. It also copies sound files on a background thread and shows an info message on
 * first launch. Recording state is kept in mRecorder, recording and tempOutputFile. The expected
 * sequence is startRecordingAudio, then stopRecordingAudio, then either saveRecorderedAudio or
 * deleteRecorderedAudio; onDestroy runs the stop and delete steps.
 */
package net.valbenor.sounds.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.valbenor.sounds.Interfaces.IMainActivity;
import net.valbenor.sounds.R;
import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.utils.SoundsFileSystem;

public class MainActivityPresenter {
    private static final String SETTINGS_TAG = "SoundsSettingsTag";
    private static final String FIRST_TIME_SETTINGS_TAG = "SoundsFirstTimeLaunched";

    private Context activityContext;
    private IMainActivity listener;
    private SoundsFileSystem soundsFileSystem;

    private MediaRecorder mRecorder;
    private boolean recording = false;
    private File tempOutputFile = null;

    public MainActivityPresenter(Context context, final IMainActivity listener) {
        this.activityContext = context;
        this.listener = listener;
        this.soundsFileSystem = new SoundsFileSystem(this.activityContext);
        // Runs during construction, so the listener must already be able to show the info message.
        checkFirstTimeLaunched();
    }

    public void handleSendSounds(Intent intent) {
        final Uri soundUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (soundUri != null) {
            // The name is the last path segment without its extension, e.g. "/x/song.mp3" gives
            // "song".
            final String fileName = getNameForUri(soundUri);
            listener.createSingleSoundFromUri(fileName, soundUri);
        }
    }

    public String getValidSoundFilename(String filename) {
        return this.soundsFileSystem.getValidSoundFilename(filename);
    }

    public void handleSendMultipleSounds(Intent intent) {
        final ArrayList<Uri> soundUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A multiple-share intent without a stream list is ignored.
        if (soundUris != null) {
            this.listener.showRenameMultipleSounds(soundUris);
        }
    }

    public boolean startRecordingAudio() {
        boolean result = true;
        // Stops any recording still in progress, so calling this twice does not leave an earlier
        // recorder running.
        stopRecordingAudio();
        mRecorder = new MediaRecorder();
        // MediaRecorder requires this setup order: source, output format, output file, encoder,
        // prepare, then start.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try {
            File outputDir = activityContext.getCacheDir(); // context being the Activity pointer
            tempOutputFile = File.createTempFile("tmp", ".m4a", outputDir);
        } catch (Exception e) {
            Log.e("WPP VOICE NOTES", "temp file creation failed");
            this.errorRecordingEvent(e);
            mRecorder.release();
            this.showErrorRecordingDialog();
            return false;
        }
        mRecorder.setOutputFile(tempOutputFile.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("WPP VOICE NOTES", "prepare recording failed");
        }
        try {
            mRecorder.start();
        } catch (Exception ie) {
            this.stopRecordingAudio();
            mRecorder.release();
            this.showErrorRecordingDialog();
            this.errorRecordingEvent(ie);
            Log.e("WPP VOICE NOTES", "start recording failed");
            return false;
        }
        recording = true;
        return result;
    }

    private void showErrorRecordingDialog() {
        // Builds the dialog on activityContext, which therefore has to be an Activity. The dialog
        // cannot be cancelled, and its OK button only dismisses it.
        AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
        alert.setTitle(activityContext.getString(R.string.sorrydialog));
        alert.setMessage(activityContext.getString(R.string.copyfailed))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void errorRecordingEvent(Exception exp) {
        FirebaseCrash.report(exp);
    }

    public void stopRecordingAudio() {
        try {
            // Does nothing unless a recording was started. A failure in stop is only printed, and
            // the recorder is released all the same.
            if (mRecorder != null && recording) {
                Thread.sleep(600);
                mRecorder.stop();
                mRecorder.release();
                recording = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder.release();
            recording = false;
        }
    }

    private void closeTmpFile() {
        if (tempOutputFile != null && tempOutputFile.exists()) {
            tempOutputFile.delete();
        }
    }


    public void saveRecorderedAudio() {
        final String hintName = "Audio";
        listener.createSingleSoundFromUri(hintName, Uri.parse("file://" + this.tempOutputFile.getPath()));
    }

    public void deleteRecorderedAudio() {
        this.closeTmpFile();
    }

    public boolean hasValidExtension(String file) {
        return soundsFileSystem.hasValidExtension(file);
    }

    public Thread saveNewFile(final Uri soundUri, final String filename, final IMainActivityPresenter listener) {
        // No thread when the file already is at its target path
        return (soundUri.getPath().compareToIgnoreCase(soundsFileSystem.getSoundsDir() + filename) == 0) ? null : new Thread() {
            public void run() {
                final String newPath = soundsFileSystem.addSound(soundUri, filename);
                Handler mainHandler = new Handler(MainActivityPresenter.this.activityContext.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // An empty or null path from addSound is treated as a failed copy.
                        if (!Strings.isNullOrEmpty(newPath)) {
                            listener.onSoundSaveSuccess(new Sound(Files.getNameWithoutExtension(newPath), newPath));
                        } else {
                            listener.onSoundSaveError();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        };
    }

    private String getNameForUri(Uri soundUri) {
        final File f = new File(soundUri.getPath());
        return Files.getNameWithoutExtension(f.getName());
    }

    public void checkFirstTimeLaunched() {
        final SharedPreferences preferences = this.activityContext.getSharedPreferences(SETTINGS_TAG, Context.MODE_PRIVATE);
        // A missing key counts as the first launch. After the message is shown, commit writes
        // false synchronously, so it is shown only once.
        final boolean isFirstTime = preferences.getBoolean(FIRST_TIME_SETTINGS_TAG, true);
        if (isFirstTime) {
            this.listener.showInfoMessage();
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean(FIRST_TIME_SETTINGS_TAG, false);
            preferencesEditor.commit();
        }
    }

    public void onDestroy() {
        this.stopRecordingAudio();
        this.deleteRecorderedAudio();
    }

    public interface IMainActivityPresenter {
        void onSoundSaveSuccess(Sound sound);

        void onSoundSaveError();
    }
}
