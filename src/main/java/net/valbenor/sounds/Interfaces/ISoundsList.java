package net.valbenor.sounds.Interfaces;

import android.os.Parcelable;
import android.view.MenuItem;

/**
 * Receives the item chosen in the grid's action mode. Parcelable, as the fragment keeps it in its
 * arguments.
 */
public interface ISoundsList extends Parcelable {
    void onMenuItemSelected(MenuItem item);
}
