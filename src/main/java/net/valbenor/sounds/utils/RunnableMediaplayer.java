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
        // Polls the shared flag and calls start again on every pass, until another holder sets the
        // flag to true.
        while( !exitFlag.getValue())
        {
            mp.start();
        }
    }
}
