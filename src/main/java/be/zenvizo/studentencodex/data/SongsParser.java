/*
 * Reads the streamed songs XML and applies it to the database in one transaction. parse opens the
 * transaction, and readItems walks the root songs element, reading a summary count and each song
 * through readItem. It then applies each song's action as an insert, update or delete. Any
 * exception that escapes readItems rolls back the whole sync. Progress is posted on the bus as
 * (done, count) after the summary and after each song, and read and skip are the shared helpers
 * that move the pull parser past one element.
 */
package be.zenvizo.studentencodex.data;

import android.util.Xml;

import be.zenvizo.studentencodex.otto.BusProvider;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SongsParser {

    public static final String TAG_SONGS = "songs";

    public static final String TAG_SONG = "song";
    public static final String TAG_ID = "id";
    public static final String TAG_TITLE = "title";
    public static final String TAG_TEXT = "text";
    public static final String TAG_EXTRA_INFO = "extraInfo";
    public static final String TAG_YEAR = "year";
    public static final String TAG_PAGE = "page";
    public static final String TAG_MUSICAL_SCORE = "musicalScore";
    public static final String TAG_WRITERS = "writers";

    public static final String TAG_ACTION = "action";
    public static final String ACTION_INSERT = "insert";
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DELETE = "delete";

    public static final String TAG_SUMMARY = "summary";
    public static final String TAG_COUNT = "count";

    private SongsDatabase mDatabase;
    /**
     * Total announced by the summary element; it stays 0 until that element is read, so earlier
     * progress events carry a max of 0.
     */
    private int mCount = 0;

    public void parse(InputStream in, SongsDatabase database) throws XmlPullParserException, IOException {
        mDatabase = database;
        // Everything up to setTransactionSuccessful is one transaction; an exception skips that
        // call, so endTransaction rolls back every change of this sync.
        mDatabase.beginTransaction();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in, null);
            // Moves to the root start tag, past the XML declaration and whitespace.
            parser.nextTag();
            readItems(parser);
            mDatabase.setTransactionSuccessful();
        } finally {
            // Runs in finally so the streamed HTTP body is closed even when parsing fails.
            in.close();
            mDatabase.endTransaction();
        }
    }

    private void readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        int progress = 0;

        // Throws XmlPullParserException if the root element is not songs.
        parser.require(XmlPullParser.START_TAG, null, TAG_SONGS);
        // Child elements are consumed whole by the helpers, so the first end tag seen at this
        // level is the closing songs tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TAG_SUMMARY)) {
                mCount = readCount(parser);
                // Notify progress
                BusProvider.getInstance().post(new DataManager.SongsParsingProgressEvent(progress, mCount));
                continue;
            }

            if (name.equals(TAG_SONG)) {
                Song song = readItem(parser, progress);

                try {
                    // Insert falls back to update when the insert returns -1, as it does when the
                    // UNIQUE onlineid already exists. Edit and update overwrite by onlineId, and
                    // an unknown action changes nothing. A song without an action tag has a null
                    // action, which throws here, so the catch drops that song.
                    if (song.action.equals(ACTION_INSERT)) {
                        // Try creating a song... if it already exists it will return -1
                        if (mDatabase.createSong(song) == -1) {
                            mDatabase.updateSong(song);
                        }
                    } else if (song.action.equals(ACTION_EDIT) || song.action.equals(ACTION_UPDATE)) {
                        mDatabase.updateSong(song);
                    } else if (song.action.equals(ACTION_DELETE)) {
                        mDatabase.deleteSong(song);
                    }
                } catch (Exception e) {
                    // Do nothing, just don't crash
                }

                // Regularly notify progress
                progress++;
                // Counted even when the song was dropped; with a count of 120, the third song
                // posts (3, 120).
                BusProvider.getInstance().post(new DataManager.SongsParsingProgressEvent(progress, mCount));
                continue;
            }

            // Unknown children of songs are skipped along with their contents.
            skip(parser);
        }
    }


    public Song readItem(XmlPullParser parser, int index) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG_SONG);
        Song song = new Song();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // id, title, text and action must match exactly, but the later tags match by
            // substring, so a tag named pageNumber fills page. The checks run in order, so a name
            // containing two of them takes the first.
            if (name.equals(TAG_ID)) {
                song.onlineId = read(parser);
            } else if (name.equals(TAG_TITLE)) {
                song.title = read(parser);
            } else if (name.equals(TAG_TEXT)) {
                song.text = read(parser);
            } else if (name.contains(TAG_EXTRA_INFO)) {
                song.extraInfo = read(parser);
            } else if (name.contains(TAG_YEAR)) {
                song.year = read(parser);
            } else if (name.contains(TAG_PAGE)) {
                song.page = read(parser);
            } else if (name.contains(TAG_MUSICAL_SCORE)) {
                song.musicalScore = read(parser);
            } else if (name.contains(TAG_WRITERS)) {
                song.writers = read(parser);
            } else if (name.equals(TAG_ACTION)) {
                song.action = read(parser);
            } else {
                // Unmatched tags are skipped with their children, and fields whose tags are absent
                // stay null.
                skip(parser);
            }
        }

        return song;
    }

    public int readCount(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG_SUMMARY);
        int count = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals(TAG_COUNT)) {
                // Non-numeric text throws NumberFormatException, which escapes parse and rolls
                // back the transaction; a missing count element leaves 0.
                count = Integer.parseInt(read(parser));
            } else {
                skip(parser);
            }
        }

        return count;
    }

    private String read(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        // For an empty element like <year></year> the next event is the end tag, so "" is returned
        // and the parser stays on that end tag, as the callers' loops expect.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances to the element's closing tag so the caller's loop resumes after it.
            parser.nextTag();
        }
        return result;
    }

    public void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the current tag. For <a><b/></a> it reaches 2 at b, returns to 1
        // at b's end and 0 at </a>, so the parser is left on that end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
