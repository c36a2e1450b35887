/*
 * Base for the Robolectric tests. Before each test it resets the static DataManager. It offers
 * helpers to launch MainActivity, drain or poll the main looper, seed the songs database, and read
 * the list, the progress bar and the toolbar menu.
 */
package be.zenvizo.studentencodex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.zenvizo.studentencodex.data.DataManager;
import be.zenvizo.studentencodex.data.Song;
import be.zenvizo.studentencodex.data.SongsDatabase;
import be.zenvizo.studentencodex.otto.BusProvider;
import be.zenvizo.studentencodex.util.PrefsUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, with a fresh DataManager: Robolectric keeps static fields from
 * one test to the next.
 */
public abstract class AppTest {
    protected Context context;
    protected ActivityController<MainActivity> controller;

    @Before
    public void freshApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Set before anything touches preferences or DataManager, since both go through the static
        // context in PrefsUtils.
        PrefsUtils.setContext(context);
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            // The bus is static too, so the old DataManager is taken off it before the field is
            // cleared; the next getInstance then builds a new one.
            BusProvider.getInstance().unregister(instance.get(null));
            instance.set(null, null);
        }
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // pause comes first so MainActivity unregisters from the bus. Nulling the controller
            // makes a second call a no-op, which is what lets start call this method.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected MainActivity start(Intent intent) {
        closeApp();
        // setup runs create, start, resume and visible. idle then runs the work queued on the main
        // looper in the meantime, such as events posted from other threads.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected MainActivity start() {
        return start(new Intent(context, MainActivity.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds, idling the looper each time so that results
        // handed to the main thread get delivered; past that limit it fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    protected static Song song(String id, String title, String text, String page) {
        Song song = new Song();
        song.onlineId = id;
        song.title = title;
        song.text = text;
        song.page = page;
        return song;
    }

    /** Puts songs into the app's own database, marking favorites by their online id. */
    protected void insert(Song... songs) {
        SongsDatabase db = new SongsDatabase(context).open();
        for (Song song : songs) {
            db.createSong(song);
            if (song.favorite) {
                db.createFavorite(song.onlineId);
            }
        }
        db.close();
    }

    protected ListView list() {
        return (ListView) controller.get().findViewById(android.R.id.list);
    }

    protected ProgressBar progress() {
        return (ProgressBar) controller.get().findViewById(R.id.progress);
    }

    protected Menu menu() {
        return ((Toolbar) controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** The titles the list holds, in its order. */
    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // In a cursor-backed list each item is the shared cursor moved to row i, so the title
            // is read before the next row is asked for.
            Cursor c = (Cursor) list().getItemAtPosition(i);
            titles.add(c.getString(c.getColumnIndex(SongsDatabase.KEY_TITLE)));
        }
        return titles;
    }
}
