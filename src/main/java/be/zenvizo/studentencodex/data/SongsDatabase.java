package be.zenvizo.studentencodex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.zenvizo.studentencodex.util.PrefsUtils;

public class SongsDatabase {

    //Database fields
    public static final String KEY_ID = "_id";

    /**
     * UNIQUE in the schema: inserting an existing onlineid fails with -1. SongsParser relies on
     * this to fall back to an update.
     */
    public static final String KEY_ONLINEID = "onlineid";

    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_EXTRA_INFO = "extraInfo";
    public static final String KEY_YEAR = "year";
    public static final String KEY_PAGE = "page";
    public static final String KEY_MUSICAL_SCORE = "musical_score";
    public static final String KEY_WRITERS = "writers";
    public static final String KEY_FAVORITE = "favorite";

    private static final String DATABASE_NAME = "StudentenCodex";
    private static final int VERSION_INITIAL = 1;
    private static final int VERSION_ADDED_WRITERS = 2;
    /**
     * Raising this needs a matching case in onUpgrade. Without one, the table is dropped and
     * rebuilt, and favorites are lost.
     */
    private static final int DATABASE_VERSION = VERSION_ADDED_WRITERS;
    private static final String DATABASE_TABLE = "songs";
    private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_ONLINEID + " text UNIQUE," +
                    KEY_TITLE + " text," +
                    KEY_TEXT + " text," +
                    KEY_EXTRA_INFO + " text," +
                    KEY_YEAR + " text," +
                    KEY_PAGE + " text," +
                    KEY_MUSICAL_SCORE + " text," +
                    KEY_WRITERS + " text," +
                    KEY_FAVORITE + " integer" +
                    ");";

    private final Context mCtx;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    public SongsDatabase(Context context) {
        this.mCtx = context;
    }

    /**
     * Open the database, create a new one if necessary
     *
     * @return this SongsDatabase
     * @throws SQLException if the database cannot be opened
     */
    public SongsDatabase open() throws SQLException {
        // getWritableDatabase creates the file or runs onCreate/onUpgrade as needed.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();

        return this;
    }

    public boolean isOpen() {
        // Valid only after open(); before that mDb is null.
        return mDb.isOpen();
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Create a new song using the fields provided. If the Song is successfully created
     * return the new rowId for that song, otherwise return
     * a -1 to indicate failure.
     *
     * @param song to insert
     * @return rowId or -1 if failed
     */
    public long createSong(Song song) {
        ContentValues values = getContentValues(song);
        // New songs start as non-favorite. updateSong leaves this column alone, so favorites
        // survive server edits.
        values.put(KEY_FAVORITE, 0);
        return mDb.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Update a song using the object provided. The song to be updated is
     * specified using the onlineId field.
     *
     * @param song to update in the database
     * @return the number of rows updated
     */
    public long updateSong(Song song) {
        ContentValues values = getContentValues(song);
        String where = KEY_ONLINEID + " = ?";
        // Matches by onlineId. A null onlineId turns into the string "null" here.
        return mDb.update(DATABASE_TABLE, values, where, new String[]{String.valueOf(song.onlineId)});
    }

    private ContentValues getContentValues(Song song) {
        ContentValues values = new ContentValues();
        values.put(KEY_ONLINEID, song.onlineId);
        values.put(KEY_TITLE, song.title);
        values.put(KEY_TEXT, song.text);
        values.put(KEY_EXTRA_INFO, song.extraInfo);
        values.put(KEY_YEAR, song.year);
        values.put(KEY_PAGE, song.page);
        values.put(KEY_MUSICAL_SCORE, song.musicalScore);
        values.put(KEY_WRITERS, song.writers);
        return values;
    }

    public Boolean deleteSong(Song song) {
        // Removes by onlineId. The result is true whether or not a row matched.
        mDb.delete(DATABASE_TABLE, KEY_ONLINEID + " = ?", new String[]{song.onlineId});

        return true;
    }

    public long createFavorite(long id) {
        ContentValues values = new ContentValues();
        values.put(KEY_FAVORITE, 1);
        // Builds e.g. _id = '42'. SQLite applies the integer column's affinity, so the quoted text
        // still matches row 42.
        String where = String.format("%s = '%s'", KEY_ID, id);
        return mDb.update(DATABASE_TABLE, values, where, null);
    }

    public long createFavorite(String favoriteid) {
        ContentValues values = new ContentValues();
        values.put(KEY_FAVORITE, 1);
        String where = KEY_ONLINEID + " = ?";
        return mDb.update(DATABASE_TABLE, values, where, new String[]{String.valueOf(favoriteid)});
    }

    public long deleteFavorite(long id) {
        ContentValues values = new ContentValues();
        values.put(KEY_FAVORITE, 0);
        String where = String.format("%s = '%s'", KEY_ID, id);
        return mDb.update(DATABASE_TABLE, values, where, null);
    }

    public long deleteFavorite(String favoriteid) {
        ContentValues values = new ContentValues();
        values.put(KEY_FAVORITE, 0);
        String where = KEY_ONLINEID + " = ?";
        return mDb.update(DATABASE_TABLE, values, where, new String[]{String.valueOf(favoriteid)});
    }

    /**
     * Return a Cursor to all existing songs ordered by title.
     *
     * @return Cursor
     */
    public Cursor selectAllSongs() {
        // Only _id, title and favorite are selected, so readSong cannot read this cursor.
        String sql = "SELECT "
                + KEY_ID + ", "
                + KEY_TITLE + ", "
                + KEY_FAVORITE
                + " FROM "
                + DATABASE_TABLE + " ORDER BY " + KEY_TITLE + " ASC";

        return mDb.rawQuery(sql, null);
    }

    /**
     * Return a Cursor to a song that has a matching ID.
     *
     * @param id of the song
     * @return Cursor
     */
    public Cursor selectSongById(long id) {
        return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_ID + " = " + id, null);
    }

    /**
     * Return a Cursor to a song that has a matching online ID.
     *
     * @param onlineid of the song
     * @return Cursor
     */
    public Cursor selectSongByOnlineId(String onlineid) {
        return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_ONLINEID + " = ?",
                new String[]{String.valueOf(onlineid)});
    }

    /**
     * Return a Cursor to all favorite songs ordered by title
     *
     * @return Cursor
     */
    public Cursor selectFavorites() {
        return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_FAVORITE + " = 1" +
                " ORDER BY " + KEY_TITLE + " ASC", null);
    }

    /**
     * Return a Cursor to all songs that have a matching title, text or page
     *
     * @return Cursor
     */
    public Cursor searchSong(String queryString) {
        // The query is wrapped in % but not escaped, so a % or _ in it acts as a wildcard. SQLite
        // LIKE ignores case only for ASCII letters.
        String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_TITLE + " LIKE ?"
                + " OR " + KEY_TEXT + " LIKE ?"
                + " OR " + KEY_PAGE + " LIKE ?"
                + " ORDER BY " + KEY_TITLE + " ASC";
        return mDb.rawQuery(sql, new String[]{"%" + queryString + "%", "%" + queryString + "%", "%" + queryString + "%"});
    }

    public Cursor searchSongFavorite(String queryString) {
        // Matches titles only, unlike searchSong.
        String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_TITLE + " LIKE ?"
                + " AND " + KEY_FAVORITE + " = 1"
                + " ORDER BY " + KEY_TITLE + " ASC";
        return mDb.rawQuery(sql, new String[]{"%" + queryString + "%"});
    }

    /**
     * Return a Cursor to all songs that have a matching page
     *
     * @return Cursor
     */
    public Cursor searchSongByPage(String queryString) {
        String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_PAGE + " LIKE ?"
                + " ORDER BY " + KEY_TITLE + " ASC";

        return mDb.rawQuery(sql, new String[]{"%" + queryString + "%"});
    }

    /**
     * Expects a SELECT * cursor positioned on a row. getColumnIndex gives -1 for any missing
     * column.
     */
    public static Song readSong(Cursor cursor) {
        Song song = new Song();
        song.id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        song.onlineId = cursor.getString(cursor.getColumnIndex(KEY_ONLINEID));
        song.extraInfo = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
        song.year = cursor.getString(cursor.getColumnIndex(KEY_YEAR));
        song.page = cursor.getString(cursor.getColumnIndex(KEY_PAGE));
        song.text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
        song.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
        // Stored as 0 or 1; any other value reads as false.
        song.favorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) == 1;
        song.musicalScore = cursor.getString(cursor.getColumnIndex(KEY_MUSICAL_SCORE));
        song.writers = cursor.getString(cursor.getColumnIndex(KEY_WRITERS));
        return song;
    }

    //region Transactions
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }
    //endregion

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cases fall through in order. Each successful step moves oldVersion to the version it
            // reached.
            switch (oldVersion) {
                case VERSION_INITIAL:
                    // If either ALTER fails, oldVersion stays at VERSION_INITIAL and the table is
                    // recreated below, even when the first ALTER succeeded.
                    try {
                        // Add the new columns for a full update
                        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_MUSICAL_SCORE + " TEXT");
                        db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_WRITERS + " TEXT");

                        // Force full sync
                        PrefsUtils.setLastSync(0);

                        oldVersion = VERSION_ADDED_WRITERS;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
            }

            // Any version that could not be upgraded in place is rebuilt from scratch
            if (oldVersion != newVersion) {
                recreate(db);
            }
        }

        /**
         * Drops every row, favorites included, and forces a full sync to fetch the songs again.
         */
        private void recreate(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
            PrefsUtils.setLastSync(0);
        }
    }
}
