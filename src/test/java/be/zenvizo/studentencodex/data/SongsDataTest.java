/*
 * Tests SongsDatabase and SongsParser directly: applying feed actions, rolling back a feed that
 * fails, upgrading a version 1 database, and a few queries.
 */
package be.zenvizo.studentencodex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.zenvizo.studentencodex.AppTest;
import be.zenvizo.studentencodex.util.PrefsUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongsDataTest extends AppTest {
    private SongsDatabase db;

    @After
    public void closeDatabase() {
        // Every test assigns db before this runs.
        db.close();
    }

    private void parse(String items) throws Exception {
        // The items are wrapped in the songs root the parser expects, and parse writes straight
        // into db.
        String feed = "<?xml version=\"1.0\"?><songs>" + items + "</songs>";
        new SongsParser().parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), db);
    }

    private static String item(String id, String title, String action) {
        return "<song><id>" + id + "</id><title>" + title + "</title><text>la</text><page>3</page>"
                + "<action>" + action + "</action></song>";
    }

    /** The stored song with that online id, or null. */
    private Song stored(String onlineId) {
        Cursor c = db.selectSongByOnlineId(onlineId);
        // readSong reads the row the cursor is on, so the cursor is first moved to the first row;
        // when there is no row the result is null.
        return c.moveToFirst() ? SongsDatabase.readSong(c) : null;
    }

    @Test
    public void feedAppliesInsertEditUpdateAndDelete() throws Exception {
        db = new SongsDatabase(context).open();
        parse("<summary><count>4</count></summary>" + item("1", "A", "insert") + item("2", "B", "insert")
                + item("3", "C", "insert") + item("4", "D", "insert"));
        db.createFavorite("2");
        // insert on the existing id 1 replaces its title, edit and update change 2 and 3, delete
        // drops 4, and insert adds 5. That leaves 1, 2, 3 and 5: four rows.
        parse(item("1", "A2", "insert") + item("2", "B2", "edit") + item("3", "C2", "update")
                + item("4", "", "delete") + item("5", "E", "insert"));
        assertEquals("A2", stored("1").title);
        assertEquals("B2", stored("2").title);
        // The favorite set before the edit must survive it.
        assertTrue(stored("2").favorite);
        assertEquals("C2", stored("3").title);
        assertEquals(null, stored("4"));
        assertEquals("E", stored("5").title);
        assertEquals(4, db.selectAllSongs().getCount());
    }

    @Test
    public void feedThatFailsToParseLeavesTheDatabaseAsItWas() throws Exception {
        db = new SongsDatabase(context).open();
        parse(item("1", "A", "insert"));
        try {
            // The bad count comes after the edit and the insert, and neither is kept, so the whole
            // feed is undone together.
            parse(item("1", "A2", "edit") + item("2", "B", "insert") + "<summary><count>many</count></summary>");
            fail();
        } catch (NumberFormatException expected) {
            // the feed is rolled back
        }
        assertEquals("A", stored("1").title);
        assertEquals(null, stored("2"));
    }

    /** A songs table of version 1 with the given columns after title, and a sync recorded. */
    private SQLiteDatabase version1Database(String columns) {
        // Opens the same file name that SongsDatabase opens, so the next open finds this version 1
        // schema.
        SQLiteDatabase v1 = context.openOrCreateDatabase("StudentenCodex", Context.MODE_PRIVATE, null);
        v1.execSQL("create table songs (_id integer primary key autoincrement, onlineid text UNIQUE,"
                + " title text, " + columns + ")");
        v1.setVersion(1);
        // A non-zero last sync shows whether the upgrade resets it to 0.
        PrefsUtils.setLastSync(12345);
        return v1;
    }

    @Test
    public void version1DatabaseIsUpgradedInPlace() {
        SQLiteDatabase v1 = version1Database("text text, extraInfo text, year text, page text, favorite integer");
        v1.execSQL("insert into songs (onlineid, title, favorite) values ('1', 'Ad astra', 1)");
        v1.close();

        db = new SongsDatabase(context).open();
        Song song = stored("1");
        assertEquals("Ad astra", song.title);
        // The old favorite column is carried over.
        assertTrue(song.favorite);
        song.writers = "Heine";
        db.updateSong(song);
        assertEquals("Heine", stored("1").writers);
        // 0 is the value of a device that never synced, so the next due sync asks for everything.
        assertEquals(0, PrefsUtils.getLastSync());
    }

    @Test
    public void version1DatabaseThatCannotBeAlteredIsRebuiltAndSyncedInFull() {
        // With musical_score as its only extra column, the table is rebuilt rather than upgraded
        // in place, yet createSong with writers must still work.
        version1Database("musical_score text").close();

        db = new SongsDatabase(context).open();
        Song song = song("1", "Ad astra", "", "7");
        song.writers = "Heine";
        db.createSong(song);
        assertEquals("Heine", stored("1").writers);
        assertEquals(0, PrefsUtils.getLastSync());
    }

    @Test
    public void publicCallsWorkAsWritten() {
        db = new SongsDatabase(context).open();
        db.createSong(song("1", "Ad astra", "", "7"));
        db.createSong(song("2", "Gaudeamus", "", "17"));
        db.createFavorite("1");
        db.createFavorite("2");
        db.deleteFavorite("2");
        assertFalse(stored("2").favorite);
        // Both songs contain a, but only Ad astra is still a favorite.
        assertEquals(1, db.searchSongFavorite("a").getCount());
        // Page 7 matches pages 7 and 17, so page search is by substring, and 8 matches neither.
        // DataManager works here because freshApp set the PrefsUtils context.
        assertEquals(2, DataManager.getInstance().searchSongsByPage("7").getCount());
        assertEquals(0, DataManager.getInstance().searchSongsByPage("8").getCount());
    }
}
