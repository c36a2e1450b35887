package be.zenvizo.studentencodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.zenvizo.studentencodex.data.DataManager;
import be.zenvizo.studentencodex.data.Song;
import be.zenvizo.studentencodex.otto.BusProvider;
import be.zenvizo.studentencodex.ui.fragment.SongListFragment;
import be.zenvizo.studentencodex.util.PrefsUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Before
    public void syncedJustNow() {
        // With the last sync set to now, no sync is due at start (SyncTest finds none within seven
        // hours), so the list holds only the songs each test inserts.
        PrefsUtils.setLastSync(System.currentTimeMillis());
    }

    private static Song favorite(Song song) {
        song.favorite = true;
        return song;
    }

    private int star(int row) {
        ImageView icon = (ImageView) list().getChildAt(row).findViewById(android.R.id.icon);
        // Reads back which drawable resource the icon was made from; getChildAt only reaches rows
        // that the list has laid out.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsSongsByTitleWithTheirStars() {
        insert(favorite(song("1", "Gaudeamus", "", "3")), song("2", "Ad astra", "", "7"));
        start();
        // The songs go in as Gaudeamus, then Ad astra, but the list sorts by title. Row 0 is
        // therefore Ad astra with the off star, and row 1 is the favorite Gaudeamus.
        assertEquals(Arrays.asList("Ad astra", "Gaudeamus"), titles());
        assertEquals(R.drawable.ic_favorite_off_light, star(0));
        assertEquals(R.drawable.ic_favorite_on, star(1));
        assertEquals(View.GONE, controller.get().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void emptyViewShowsWhileThereAreNoSongs() {
        start();
        assertEquals(View.VISIBLE, controller.get().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tappingAStarFlipsIt() {
        insert(song("1", "Ad astra", "", "7"));
        start();
        list().getChildAt(0).findViewById(android.R.id.icon).performClick();
        // idle runs whatever the click queued on the main looper before the icon is read again.
        idle();
        assertEquals(R.drawable.ic_favorite_on, star(0));
        list().getChildAt(0).findViewById(android.R.id.icon).performClick();
        idle();
        assertEquals(R.drawable.ic_favorite_off_light, star(0));
    }

    @Test
    public void favoritesItemNarrowsTheListAndUncheckingRestoresIt() {
        insert(favorite(song("1", "Gaudeamus", "", "3")), song("2", "Ad astra", "", "7"));
        start();
        // performIdentifierAction goes through onOptionsItemSelected. The first call checks the
        // item and shows favorites only; the second unchecks it.
        menu().performIdentifierAction(R.id.action_favorites, 0);
        idle();
        assertEquals(Arrays.asList("Gaudeamus"), titles());
        menu().performIdentifierAction(R.id.action_favorites, 0);
        idle();
        assertEquals(Arrays.asList("Ad astra", "Gaudeamus"), titles());
    }

    @Test
    public void typingFiltersByTitleTextOrPageAndCollapsingRestores() {
        insert(song("1", "Ode 7", "", "1"), song("2", "Beer", "7 beers", "2"),
                song("3", "Codex", "", "17"), song("4", "Other", "", "4"));
        start();
        MenuItem search = menu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("7", false);
        idle();
        // Query 7 matches Ode 7 by title, Beer by its text 7 beers, and Codex by page 17, so pages
        // match by substring. Other matches nothing and drops out.
        assertEquals(Arrays.asList("Beer", "Codex", "Ode 7"), titles());
        MenuItemCompat.collapseActionView(search);
        idle();
        assertEquals(4, titles().size());
    }

    @Test
    public void searchIntentOpensTheSearchBoxAtLaunchAndWhileRunning() {
        insert(song("1", "Gaudeamus", "", "3"), song("2", "Ad astra", "", "7"));
        // This intent reaches handleSearch from onCreate; the later one comes through onNewIntent.
        start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "astra"));
        MenuItem search = menu().findItem(R.id.action_search);
        assertTrue(MenuItemCompat.isActionViewExpanded(search));
        assertEquals("astra", ((SearchView) MenuItemCompat.getActionView(search)).getQuery().toString());
        assertEquals(Arrays.asList("Ad astra"), titles());

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "deam"));
        idle();
        assertEquals("deam", ((SearchView) MenuItemCompat.getActionView(search)).getQuery().toString());
        assertEquals(Arrays.asList("Gaudeamus"), titles());
    }

    @Test
    public void tappingARowShowsTheSong() {
        insert(song("1", "Gaudeamus", "Gaudeamus igitur", "3"), song("2", "Ad astra", "Per aspera", "7"));
        start();
        // Position 1 in title order is Gaudeamus, so the dialog must show its title and text.
        list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gaudeamus", shadowOf(dialog).getTitle().toString());
        assertEquals("Gaudeamus igitur", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void progressBarShowsWhileCallsAreOutstanding() {
        start();
        ProgressBar progress = progress();
        // The test runs on the main looper, so these posts are delivered at once and no idle is
        // needed before the asserts.
        BusProvider.getInstance().post(new DataManager.NetworkStatusUpdatedEvent(1));
        // Posted as 1 and 2, this event leaves progress 1 and maximum 2.
        BusProvider.getInstance().post(new DataManager.SongsParsingProgressEvent(1, 2));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(2, progress.getMax());
        assertEquals(1, progress.getProgress());
        BusProvider.getInstance().post(new DataManager.NetworkStatusUpdatedEvent(0));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void activatedRowSurvivesARebuild() {
        insert(song("1", "Gaudeamus", "", "3"), song("2", "Ad astra", "", "7"));
        start();
        fragment().setActivateOnItemClick(true);
        list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
        // recreate builds a new activity from the saved state. The setting is applied again on the
        // rebuilt fragment, and the row checked before, position 1, must still be checked.
        controller.recreate();
        idle();
        fragment().setActivateOnItemClick(true);
        assertEquals(1, list().getCheckedItemPosition());
    }

    private SongListFragment fragment() {
        return (SongListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.song_list);
    }
}
