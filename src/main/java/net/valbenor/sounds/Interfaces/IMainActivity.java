package net.valbenor.sounds.Interfaces;

import android.net.Uri;

import java.util.ArrayList;

/**
 * What MainActivityPresenter asks of the screen.
 */
public interface IMainActivity {
    void showInfoMessage();

    void createSingleSoundFromUri(String name, Uri uri);

    void showRenameMultipleSounds(ArrayList<Uri> uris);
}
