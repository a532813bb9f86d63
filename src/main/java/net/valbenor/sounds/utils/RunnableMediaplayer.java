package net.valbenor.sounds.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class RunnableMediaplayer implements Runnable {
    private BooleanFlag exitFlag;
    private Context context;
    private Uri uri;


    public RunnableMediaplayer(Context context, Uri uri, BooleanFlag exitFlag) {
        this.context = context;
        this.uri = uri;
        this.exitFlag = exitFlag;
    }

    @Override
    public void run() {
        // Run at background priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        MediaPlayer mp = MediaPlayer.create(context, uri);
        // create gives null for a file that is missing or can't be decoded: nothing to loop.
        if (mp == null) {
            return;
        }
        // Polls the shared flag and calls start again on every pass, until another holder sets the
        // flag to true; then the player is stopped and released.
        while( !exitFlag.getValue())
        {
            mp.start();
        }
        mp.stop();
        mp.release();
    }
}
