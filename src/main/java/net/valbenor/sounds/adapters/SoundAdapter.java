/*
 * Backs the grid of sounds with two lists: allSounds holds every sound and sounds holds the ones
 * shown. Both start as the same list. A filter pass replaces sounds with a new list of matches,
 * after which adds and removes change both lists. Cells are built from sounds; taps go on to the
 * grid's item click and long presses to the AnswerInterface. Every change ends in
 * notifyDataSetChanged, so the grid redraws.
 */
package net.valbenor.sounds.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.valbenor.sounds.Interfaces.AnswerInterface;
import net.valbenor.sounds.R;
import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.utils.Reproductor;

/**
 * Cells of the grid of sounds. The filter shows the sounds whose name holds a text, drawn from
 * the full list; long presses on a cell go to the AnswerInterface.
 */
public class SoundAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private List<Sound> allSounds;
    private List<Sound> sounds;
    private AnswerInterface answerInterface;
    private Reproductor reproductor;

    public SoundAdapter(Context context, List<Sound> sounds, AnswerInterface answerInterface) {
        this.context = context;
        this.allSounds = sounds;
        this.sounds = sounds;
        this.answerInterface = answerInterface;
        this.reproductor = new Reproductor(context);
    }

    /**
     * Sorts by name ignoring case, as Sound.compareTo does.
     */
    public void sortSounds() {
        // Both lists are sorted; when they are the same list, the second sort finds it already in
        // order.
        Collections.sort(allSounds);
        Collections.sort(sounds);
        notifyDataSetChanged();
    }

    public Reproductor getReproductor() {
        return reproductor;
    }

    public void addSound(Sound sound) {
        allSounds.add(sound);
        // The same list means no filter has run yet, and adding to it twice would show the sound
        // twice.
        if (sounds != allSounds) {
            sounds.add(sound);
        }
        sortSounds();
    }

    public void removeSound(Sound sound) {
        // Removed from both lists; when they are the same list, the second remove finds nothing.
        allSounds.remove(sound);
        sounds.remove(sound);
        notifyDataSetChanged();
    }

    public void setName(int position, String name) {
        // position counts in the shown list, not in allSounds, and the sort after the rename can
        // move the sound to another cell.
        getItem(position).setSoundName(name);
        sortSounds();
    }

    public Sound getSound(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Sound getItem(int position) {
        return sounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which changes with every sort or filter.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.sound_item, parent, false);
        }
        ((ImageView) view.findViewById(Sound.getFavsoundId())).setImageResource(Sound.getNormalSoundImage());
        ((TextView) view.findViewById(R.id.soundname)).setText(getItem(position).getSoundName());
        // The cell takes the touches, so a tap is handed on to the grid's item click.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdapterView<?>) parent).performItemClick(v, position, getItemId(position));
            }
        });
        // Listeners are set on every bind, because a recycled view would otherwise keep the
        // position of the cell it showed before.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                answerInterface.onSoundLongClicked(v, position);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * One filter for the adapter, so that each text replaces the one before it.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are lowercased, so "bark" finds "Big Bark"; an empty text matches every
            // sound.
            String text = constraint.toString().toLowerCase();
            List<Sound> found = new ArrayList<Sound>();
            // Filtering always starts from allSounds, so both narrowing and widening the text
            // work.
            for (Sound sound : allSounds) {
                if (sound.getSoundName().toLowerCase().contains(text)) {
                    found.add(sound);
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // From here on, sounds is a list of its own, apart from allSounds.
            sounds = (List<Sound>) results.values;
            notifyDataSetChanged();
        }
    };
}
