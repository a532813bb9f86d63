/*
 * Plays one sound at a time through a MediaPlayer kept in a field. stopAndplaySound stops and
 * releases the current player before playSound creates and starts the next one.
 */
package net.valbenor.sounds.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class Reproductor {
    MediaPlayer mp;
    Context context;

    public Reproductor(Context context_) {
        context = context_;
    }

    public void playSound(Uri sound) {
        mp = new MediaPlayer();

        try {
            mp.setDataSource(sound.toString().replace("file://", ""));
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            // A player that could not be prepared can't be stopped: release it now.
            mp.release();
            mp = null;
        }
    }

    public void stopAndplaySound(Uri sound) {
        stopReproductor();
        playSound(sound);
    }

    public void stopReproductor() {
        if( mp != null ) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }
}
