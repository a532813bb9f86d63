/*
 * Shows the available sounds in a grid, plays one on tap and opens a contextual action bar on long
 * press. The host activity must implement ISoundsList; it becomes the listener in onAttach and
 * receives the action-bar item clicks. onCreateView builds the grid, and onActivityCreated then
 * loads the base sounds through SoundsFileSystem, wraps them in a sorted SoundAdapter and wires
 * the click handlers. The fragment passes itself to that adapter as its AnswerInterface.
 * Filtering, adding, removing and renaming sounds are all delegated to the adapter. Because of
 * this order, the touch listener and onPause need the adapter to exist.
 */
package net.valbenor.sounds.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

import net.valbenor.sounds.Interfaces.AnswerInterface;
import net.valbenor.sounds.Interfaces.ISoundsList;
import net.valbenor.sounds.MainActivity;
import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.SoundAdapter;
import net.valbenor.sounds.models.Sound;
import net.valbenor.sounds.utils.SoundsFileSystem;

public class SoundsListFragment extends Fragment implements AnswerInterface {

    private static final String TAG = SoundsListFragment.class.getSimpleName();
    private static final String ARG_LISTENER = "paramListener";
    /**
     * Holds the single instance handed out by newInstance, kept for the life of the process.
     */
    private static SoundsListFragment fragment;

    private SoundsFileSystem soundsFileSystem;
    private ISoundsList soundsListListener;
    /**
     * Non-null while the contextual action bar is shown; both long-press paths check it so only
     * one mode is open at a time.
     */
    private ActionMode actionMode;
    private View longPressedView;
    /**
     * Position of the long-pressed item, recorded when the action mode starts and reset to 0 in
     * onCreate.
     */
    private int selectedSongPosition;
    private GridView gridView;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The host activity handles the chosen action. Finishing the mode afterwards triggers
            // onDestroyActionMode, which clears the selection.
            soundsListListener.onMenuItemSelected(item);
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_selected_sound, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each of these ids must exist in menu_selected_sound, or setIcon below is called on
            // null.
            MenuItem loop = menu.findItem(R.id.menu_loop_play);
            MenuItem share = menu.findItem(R.id.menu_share_sound);
            MenuItem rename = menu.findItem(R.id.menu_rename_sound);
            MenuItem delete = menu.findItem(R.id.menu_delete_sound);

            loop.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_undo).colorRes(R.color.white_actionbar).actionBarSize());
            share.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_share_alt).colorRes(R.color.white_actionbar).actionBarSize());
            rename.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_pencil).colorRes(R.color.white_actionbar).actionBarSize());
            delete.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_trash_o).colorRes(R.color.white_actionbar).actionBarSize());

            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(longPressedView != null) {
                longPressedView.setSelected(false);
            }
            // Clearing this lets the next long press start a new action mode.
            actionMode = null;
        }
    };
    private SoundAdapter adapter;
    private List<Sound> soundsList;

    public SoundsListFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the shared instance of this fragment, creating it
     * with the given listener on first use.
     *
     * @param listener the sounds list listener.
     * @return The instance of fragment SoundsListFragment.
     */
    public static SoundsListFragment newInstance(ISoundsList listener) {
        // The listener is stored only when the instance is first created; listeners passed in
        // later calls are ignored.
        if (fragment == null) {
            fragment = new SoundsListFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_LISTENER, listener);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        selectedSongPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sounds_list, container, false);
        this.gridView = rootView.findViewById(R.id.sounds_list_grid_layout);

        // Any touch on the grid stops the current playback. Returning false leaves the touch
        // unconsumed, so the grid still delivers the click, which then plays the tapped sound.
        this.gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adapter.getReproductor().stopReproductor();
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the fragment leaves the foreground; the adapter is created in
        // onActivityCreated, which runs before onPause.
        adapter.getReproductor().stopReproductor();
    }

    @Override
    public void clearTextFilter() {
        gridView.clearTextFilter();
        // Clears the grid's own text filter and also re-runs the adapter's filter with an empty
        // string.
        adapter.getFilter().filter("");
    }

    @Override
    public void setFilterText(String newText) {
        adapter.getFilter().filter(newText);
    }

    /**
     * The framework calls this Activity overload on platforms that predate onAttach(Context). Both
     * overloads demand that the host implements ISoundsList and throw otherwise.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof ISoundsList) {
            soundsListListener = (ISoundsList) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ISoundsList");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ISoundsList) {
            soundsListListener = (ISoundsList) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ISoundsList");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        soundsFileSystem = new SoundsFileSystem(getActivity());
        soundsList = soundsFileSystem.loadBaseSounds();

        adapter = new SoundAdapter(getActivity(), soundsList, this);
        // Sorting happens before the adapter is attached, so the first layout already shows the
        // sorted list.
        adapter.sortSounds();
        gridView.setTextFilterEnabled(true);
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = true;
                // While an action mode is open, a further long press is reported as not handled,
                // so no second mode starts.
                if (actionMode != null) {
                    result = false;
                } else {
                    actionMode = getActivity().startActionMode(mActionModeCallback);
                    selectedSongPosition = position;
                    view.setSelected(true);
                    longPressedView = view;
                    gridView.setItemChecked(position, true);
                }
                return result;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping any item closes an open action bar before playing that sound.
                if (actionMode != null) {
                    actionMode.finish();
                }
                final SoundAdapter adapter = (SoundAdapter) parent.getAdapter();
                adapter.getReproductor().stopAndplaySound((adapter.getSound(position).getUri()));
                playedSoundEvent();
            }
        });
    }

    private void playedSoundEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "1");
        // Analytics may not be initialised, in which case the event is skipped; every play logs
        // "sound_played" with item_name "1".
        if(MainActivity.analytics != null)
        {
            MainActivity.analytics.logEvent("sound_played", bundle);
        }
    }

    @Override
    public void onSoundAdded(Sound sound) {
        adapter.addSound(sound);
    }

    @Override
    public void onSoundRemoved(Sound sound) {
        adapter.removeSound(sound);
    }

    @Override
    public void onSoundNameChanged(int position, String name) {
        adapter.setName(position, name);
    }

    @Override
    public Sound getSound(int position) {
        return adapter.getItem(selectedSongPosition);
    }

    @Override
    public Sound getSound(String name) {
        Sound result = null;
        Sound current;
        // Case-insensitive match on the name, the first match wins, and the result is null when
        // nothing matches. The name must be non-null.
        for (int i = 0; i < this.adapter.getCount(); i++) {
            current = adapter.getItem(i);
            if (current.getSoundName().compareToIgnoreCase(name) == 0) {
                result = current;
                break;
            }
        }
        return result;
    }

    @Override
    public void onSoundLongClicked(View view, int position) {
        // Runs the same steps as the grid's long-click listener and is ignored while an action
        // mode is already open.
        if (actionMode == null) {
            selectedSongPosition = position;
            actionMode = getActivity().startActionMode(mActionModeCallback);
            view.setSelected(true);
            longPressedView = view;
            gridView.setItemChecked(position, true);
        }
    }

    public int getScrollValue() {
        // Returns 0 before onCreateView has created the grid; setScrollValue likewise does nothing
        // then.
        return this.gridView == null ? 0 : gridView.getScrollY();
    }

    public void setScrollValue(int value) {
        if (this.gridView != null)
            this.gridView.setScrollY(value);
    }
}
