package net.valbenor.sounds.Interfaces;

import android.view.View;

import net.valbenor.sounds.models.Sound;

/**
 * What the grid of sounds answers to: its adapter, the search field and the activity.
 */
public interface AnswerInterface {
    void clearTextFilter();

    void setFilterText(String newText);

    void onSoundAdded(Sound sound);

    void onSoundRemoved(Sound sound);

    void onSoundNameChanged(int position, String name);

    Sound getSound(int position);

    Sound getSound(String name);

    void onSoundLongClicked(View view, int position);
}
