/*
 * Shows songs from a cursor in a list where each row has a title and a favorite icon that toggles
 * the song's flag through DataManager. Tapping a row loads that song by id and posts it on the
 * event bus as a SongSelectedEvent. The adapter starts with no cursor, and rows appear only once
 * onSongsAvailable receives one. The search action view sends typed and submitted queries to
 * DataManager, puts back a query DataManager already holds when the menu is built, and reacts to
 * SearchRequestedEvent.
 */
package be.zenvizo.studentencodex.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import be.zenvizo.studentencodex.R;
import be.zenvizo.studentencodex.data.DataManager;
import be.zenvizo.studentencodex.data.SongsDatabase;
import be.zenvizo.studentencodex.otto.BusProvider;
import be.zenvizo.studentencodex.otto.SearchRequestedEvent;
import be.zenvizo.studentencodex.otto.SongSelectedEvent;

import butterknife.InjectView;

import com.squareup.otto.Subscribe;

/**
 * Shows the list of songs.
 */
public class SongListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    @InjectView(android.R.id.list)
    ListView mListView;
    @InjectView(android.R.id.empty)
    View mEmptyView;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Holds the checked row so onSaveInstanceState can persist it; INVALID_POSITION means no row
     * is checked.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private SimpleCursorAdapter mAdapter;

    private SearchView mSearchActionView;
    private MenuItem mSearchMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // The id is the row's _id from the adapter's cursor, used to fetch the full song; the
        // cursor is closed only after the event has been posted.
        Cursor c = DataManager.getInstance().getSong(id);
        c.moveToFirst();
        BusProvider.getInstance().post(new SongSelectedEvent(SongsDatabase.readSong(c)));
        c.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mListView and mEmptyView are used here, so they must already be bound when
        // onActivityCreated runs.
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        // Created without a cursor and with flags 0, so it neither requeries nor observes content
        // on its own. The "title" column is mapped to text1, and the favorite icon is handled in
        // bindView.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_song, null,
                new String[] { "title" }, new int[] {
                android.R.id.text1 }, 0) {
            @Override
		    public void bindView(View itemView, Context context, Cursor cursor) {
                super.bindView(itemView, context, cursor);
                // id and favorite are captured for each bind, so the listener set below acts on
                // the values of the row that was bound last into this recycled view. favorite is
                // true only when the column equals 1.
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                final boolean favorite =cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
                ImageView favoriteIcon = (ImageView)itemView.findViewById(android.R.id.icon);
			    favoriteIcon.setImageResource(favorite?R.drawable.ic_favorite_on:R.drawable.ic_favorite_off_light);
			    favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (favorite) {
                            DataManager.getInstance().removeFromFavorites(id);
                        } else {
                            DataManager.getInstance().addToFavorites(id);
                        }
                        // Rebinds the visible rows from the current cursor, so the icon changes
                        // only if that cursor reflects the new flag.
                        mAdapter.notifyDataSetChanged();
                    }
                });
			}
		};
        mListView.setAdapter(mAdapter);
    }

    @Subscribe
    public void onSongsAvailable(DataManager.SongsAvailableEvent event) {
        // Until this first arrives the adapter has no cursor, and the list shows mEmptyView.
        mAdapter.swapCursor(event.cursor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // For example, a saved value of 3 checks row 3 again and sets mActivatedPosition to 3.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no row is checked, so a later restore finds no key and the
        // position stays INVALID_POSITION.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Uses mListView, so it is valid only after the views are bound.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        mListView.setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION clears the row that was checked before, because there is no row at the
        // new position to check.
        if (position == ListView.INVALID_POSITION) {
            mListView.setItemChecked(mActivatedPosition, false);
        } else {
            mListView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_song_list, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchActionView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchActionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                DataManager.getInstance().searchSongs(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing searches only while the view is expanded, and returning false leaves text
                // changes made while it is iconified to SearchView.
                if (!mSearchActionView.isIconified()) {
                    DataManager.getInstance().searchSongs(s);
                    return true;
                } else {
                    return false;
                }
            }
        });
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Clearing the text on collapse goes through the query listener above, so the song
                // search can be reset.
                mSearchActionView.setQuery("", true);
                return true;
            }
        });
        // Expands the search again when DataManager already holds a query, so a search in progress
        // stays visible when the menu is rebuilt.
        final String query = DataManager.getInstance().getCurrentQuery();
        if (!TextUtils.isEmpty(query)) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
            mSearchActionView.setQuery(query, true);
        }
    }

    @Subscribe
    public void onSearchRequested(SearchRequestedEvent event) {
        // The search fields exist only after onCreateOptionsMenu, so events that arrive earlier
        // are dropped. Empty queries are also ignored.
        if (mSearchActionView != null && mSearchMenuItem != null && !TextUtils.isEmpty(event.query)) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
            mSearchActionView.setQuery(event.query, true);
        }

    }

}
