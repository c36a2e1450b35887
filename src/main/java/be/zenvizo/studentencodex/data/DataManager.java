/*
 * Singleton that opens the song database, fetches updates from the server and publishes results
 * over the Otto bus. loadData calls the sync endpoint with the last sync time, parses the streamed
 * XML into the database, and then posts a fresh song list. A count of in-flight requests is posted
 * on every change so the UI can show activity. The current search query and filter are shared
 * state that decide which cursor each SongsAvailableEvent carries; searchSongs, applyFilter and
 * the favorite methods change or reuse them and repost the list. Parser progress events are cached
 * so the producers can replay them to late subscribers.
 */
package be.zenvizo.studentencodex.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import be.zenvizo.studentencodex.otto.BusProvider;
import be.zenvizo.studentencodex.util.PrefsUtils;
import be.zenvizo.studentencodex.util.Utils;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import retrofit.RestAdapter;
import retrofit.client.Response;

import rx.Observer;

/**
 * Singleton controller between UI components and App's data layer.
 */
public class DataManager {

    /**
     * Values for applyFilter; produceSongsAvailableEvent treats any other value like FILTER_ALL.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_FAVORITES = 1;

    private static DataManager instance = null;

    /**
     * Dot-separated pattern for the since path segment, in the default time zone; a last sync of 0
     * is sent as the epoch instant.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US);

    private CodexServer mServer;
    private SongsDatabase mDb;
    /**
     * Sync requests started and not yet finished; each change is posted as a
     * NetworkStatusUpdatedEvent.
     */
    private int mOutstandingNetworkCalls = 0;
    /**
     * Latest parser progress, cached from the bus so a subscriber that registers mid-parse can be
     * given it.
     */
    private int mParseProgress;
    private int mParseMax;
    private int mFilter = FILTER_ALL;
    /**
     * When non-empty this overrides mFilter; null or empty means no search is active.
     */
    private String mQuery;

    private final Context mContext = PrefsUtils.getContext();

    /**
     * Registering on the bus lets it receive parser progress and makes its producers known; the
     * database is opened once here and stays open for the singleton's life.
     */
    protected DataManager() {
        BusProvider.getInstance().register(this);

        mDb = new SongsDatabase(mContext);
        mDb.open();

        mServer = new RestAdapter.Builder()
                .setEndpoint(Utils.SERVER_URL)
                .build()
                .create(CodexServer.class);

    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Check if we should sync the data.
     * <p/>
     * Syncing is done if the local data is 8 hours too old
     *
     * @return sync
     */
    public boolean shouldSyncData() {
        // Eight hours is 28,800,000 ms, so a last sync 9 hours ago (32,400,000 ms) triggers a
        // sync. So does 0, which means never synced or reset by a database upgrade.
        long now = System.currentTimeMillis();
        long lastSync = PrefsUtils.getLastSync();
        return lastSync == 0 || now - lastSync > 8 * 60 * 60 * 1000;
    }

    /**
     * Start loading data asynchronously.
     */
    public void loadData() {
        // Balanced by the decrement in both onCompleted and onError, so each request counts as one
        // while it is in flight.
        incrementOutstandingNetworkCalls();
        // The response is streamed, so onNext reads the body straight from the connection while
        // parsing.
        mServer.sync(df.format(PrefsUtils.getLastSync())).subscribe(new Observer<Response>() {
            @Override
            public void onCompleted() {
                decrementOutstandingNetworkCalls();
                PrefsUtils.setLastSync(System.currentTimeMillis());
            }

            @Override
            public void onError(Throwable e) {
                // Last sync is left unchanged here, so the next shouldSyncData check asks for the
                // same range again.
                decrementOutstandingNetworkCalls();
                e.printStackTrace();
            }

            @Override
            public void onNext(Response response) {
                // Parse failures are rethrown, so Rx passes them to onError and the call never
                // reaches onCompleted, which would record a new last sync.
                try {
                    // A new parser per response, because the parser keeps the database and the
                    // count in fields.
                    SongsParser parser = new SongsParser();
                    parser.parse(response.getBody().in(), mDb);

                    // Update the UI
                    BusProvider.getInstance().post(produceSongsAvailableEvent());
                    PrefsUtils.setLastSync(new Date().getTime());
                } catch (XmlPullParserException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void incrementOutstandingNetworkCalls() {
        mOutstandingNetworkCalls += 1;
        BusProvider.getInstance().post(new NetworkStatusUpdatedEvent(mOutstandingNetworkCalls));
    }

    private void decrementOutstandingNetworkCalls() {
        mOutstandingNetworkCalls -= 1;
        BusProvider.getInstance().post(new NetworkStatusUpdatedEvent(mOutstandingNetworkCalls));
    }

    //region Event producers: songs available
    @Produce
    public NetworkStatusUpdatedEvent produceNetworkStatusUpdatedEvent() {
        // Otto calls producers when a subscriber registers, giving it the current count at once.
        return new NetworkStatusUpdatedEvent(mOutstandingNetworkCalls);
    }

    @Produce
    public SongsAvailableEvent produceSongsAvailableEvent() {
        // Search wins over the filter: with query "abc" and FILTER_FAVORITES, every song whose
        // title, text or page contains "abc" is returned. selectAllSongs yields only id, title and
        // favorite, while the other queries return every column.
        if (!TextUtils.isEmpty(mQuery)) {
            return new SongsAvailableEvent(mDb.searchSong(mQuery));
        }
        switch (mFilter) {
            case FILTER_ALL:
                return new SongsAvailableEvent(mDb.selectAllSongs());
            case FILTER_FAVORITES:
                return new SongsAvailableEvent(mDb.selectFavorites());
        }
        return new SongsAvailableEvent(mDb.selectAllSongs());
    }

    public Cursor getSong(long id){
        return mDb.selectSongById(id);
    }

    //region Communication with Cursor (songs)
    public void addToFavorites(long songId) {
        // The refreshed list is posted first because it shows the favorite flag, then a per-song
        // event for screens that show this song.
        mDb.createFavorite(songId);
        BusProvider.getInstance().post(produceSongsAvailableEvent());
        BusProvider.getInstance().post(new SongChangedEvent(songId));
    }

    public void removeFromFavorites(long songId) {
        mDb.deleteFavorite(songId);
        BusProvider.getInstance().post(produceSongsAvailableEvent());
        BusProvider.getInstance().post(new SongChangedEvent(songId));
    }

    public void applyFilter(int filter) {
        mFilter = filter;
        BusProvider.getInstance().post(produceSongsAvailableEvent());
    }

    public void searchSongs(String query) {
        mQuery = query;
        BusProvider.getInstance().post(produceSongsAvailableEvent());
    }

    public Cursor searchSongsByPage(String page) {
        return mDb.searchSongByPage(page);
    }
    //endregion

    public String getCurrentQuery() {
        return mQuery;
    }

    //region Listen for song parsing progress
    @Subscribe
    public void onSongsParsingProgress(SongsParsingProgressEvent event) {
        // Stored so produceSongsParsingProgressEvent can hand the latest state to subscribers that
        // register later.
        mParseMax = event.max;
        mParseProgress = event.progress;
    }

    // Expose the progress to the UI
    @Produce
    public SongsParsingProgressEvent produceSongsParsingProgressEvent() {
        return new SongsParsingProgressEvent(mParseProgress, mParseMax);
    }

    public static class SongsParsingProgressEvent {
        public final int progress;
        public final int max;

        public SongsParsingProgressEvent(int progress, int max) {
            this.progress = progress;
            this.max = max;
        }
    }
    //endregion

    public static class NetworkStatusUpdatedEvent {

        /**
         * Count at the moment the event was created, not a live value.
         */
        private final int mOustandingNetworkCalls;

        public NetworkStatusUpdatedEvent(int oustandingNetworkCalls) {
            mOustandingNetworkCalls = oustandingNetworkCalls;
        }

        public int getOustandingNetworkCalls() {
            return mOustandingNetworkCalls;
        }
    }

    public class SongsAvailableEvent {
        /**
         * Each post runs a fresh query, so every event carries a new cursor.
         */
        public final Cursor cursor;

        public SongsAvailableEvent(Cursor cursor) {
            this.cursor = cursor;
        }
    }

    public static class SongChangedEvent {
        public final long id;

        public SongChangedEvent(long id) {
            this.id = id;
        }
    }
}
