/*
 * Drives the main screen from the bus and the menu. onCreate records the application context,
 * starts a data load when DataManager says one is due, builds the layout, then treats a launching
 * search intent the same way as one that arrives later through onNewIntent. A search updates
 * DataManager's query before posting a SearchRequestedEvent. While resumed, the activity listens
 * on the bus: a selected song opens a dialog, and network and parsing events drive the progress
 * bar. The favorites item swaps DataManager's filter.
 */
package be.zenvizo.studentencodex;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import be.zenvizo.studentencodex.data.DataManager;
import be.zenvizo.studentencodex.otto.BusProvider;
import be.zenvizo.studentencodex.otto.SearchRequestedEvent;
import be.zenvizo.studentencodex.otto.SongSelectedEvent;
import be.zenvizo.studentencodex.util.PrefsUtils;

import com.squareup.otto.Subscribe;

/**
 * The start: shows the song list, syncs it when due and shows the selected song.
 */
public class MainActivity extends AppCompatActivity {
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DataManager reads the context from PrefsUtils when it is first created.
        PrefsUtils.setContext(getApplicationContext());
        DataManager dataManager = DataManager.getInstance();
        // loadData runs only when shouldSyncData is true; SyncTest expects no request when the
        // last sync is seven hours old and one when it is nine.
        if (dataManager.shouldSyncData()) {
            dataManager.loadData();
        }
        setContentView(R.layout.activity_main);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        // At this point no BaseFragment has reached onResume, so no fragment is registered yet for
        // the event posted here.
        handleSearch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest search intent rather than the
        // launching one.
        setIntent(intent);
        handleSearch(intent);
    }

    /**
     * The list reopens the search box with DataManager's current query when its menu is built,
     * and with the event's query when it already is.
     */
    private void handleSearch(Intent intent) {
        // Calling equals on the constant also covers an intent that has no action.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            DataManager.getInstance().searchSongs(query);
            BusProvider.getInstance().post(new SearchRequestedEvent(query));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favorites) {
            // The checked state is flipped by hand, and after the flip checked means favorites
            // only, so a first tap narrows the list and a second tap restores it.
            item.setChecked(!item.isChecked());
            DataManager.getInstance().applyFilter(item.isChecked()
                    ? DataManager.FILTER_FAVORITES : DataManager.FILTER_ALL);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onSongSelected(SongSelectedEvent event) {
        new AlertDialog.Builder(this)
                .setTitle(event.song.title)
                .setMessage(event.song.text)
                .show();
    }

    @Subscribe
    public void onNetworkStatusUpdated(DataManager.NetworkStatusUpdatedEvent event) {
        mProgress.setVisibility(event.getOustandingNetworkCalls() > 0 ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onSongsParsingProgress(DataManager.SongsParsingProgressEvent event) {
        // The maximum is set first so the progress value is not cut to an older, smaller maximum:
        // an event with progress 1 of 2 leaves 1 shown.
        mProgress.setMax(event.max);
        mProgress.setProgress(event.progress);
    }
}
