/*
 * Tests syncing against a SongbookServer on loopback that serves a TSV data file, and against a
 * raw HttpServer that sends a cut-off feed. Each test points the static Utils.SERVER_URL at its
 * own server before starting the activity.
 */
package be.zenvizo.studentencodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import be.zenvizo.studentencodex.util.PrefsUtils;
import be.zenvizo.studentencodex.util.Utils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import songbook.SongbookServer;

/**
 * Syncs from the songbook stand-in in stubs/, which serves the changes of its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * A relative path, resolved against the working directory.
     */
    private static final Path SHIPPED_DATA = Paths.get("stubs/songs.tsv");

    private SongbookServer server;
    private HttpServer brokenServer;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (brokenServer != null) {
            brokenServer.stop(0);
        }
    }

    private void serve(Path data) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        server = new SongbookServer(data, 0);
        Utils.SERVER_URL = "http://127.0.0.1:" + server.getPort() + "/";
    }

    private void startAndWaitForSync() throws Exception {
        // Read before start, because start may already trigger the sync. Waiting for both a
        // changed last sync and a hidden progress bar means the sync was recorded and no call is
        // still outstanding.
        long before = PrefsUtils.getLastSync();
        start();
        waitUntil(() -> PrefsUtils.getLastSync() != before && progress().getVisibility() == View.GONE);
    }

    @Test
    public void firstStartSyncsEverythingSinceTheEpoch() throws Exception {
        serve(SHIPPED_DATA);
        long before = System.currentTimeMillis();
        startAndWaitForSync();
        assertEquals(Arrays.asList("Ad astra (new)", "Gaudeamus igitur", "Loreley"), titles());
        assertEquals(4, progress().getMax());
        // The recorded time must be no earlier than the start of this test.
        assertTrue(PrefsUtils.getLastSync() >= before);
    }

    @Test
    public void startWithinEightHoursAsksNothing() throws Exception {
        serve(SHIPPED_DATA);
        // Seven hours back is not due, so no request goes out, the last sync stays as it was, and
        // the empty database shows no titles.
        long lastSync = System.currentTimeMillis() - 7 * HOUR;
        PrefsUtils.setLastSync(lastSync);
        start();
        assertEquals(View.GONE, progress().getVisibility());
        // The pause gives a request that should not happen time to show up before the checks.
        Thread.sleep(300);
        idle();
        assertEquals(lastSync, PrefsUtils.getLastSync());
        assertEquals(0, titles().size());
    }

    @Test
    public void laterSyncAsksSinceTheLastSyncAndAppliesOnlyNewChanges() throws Exception {
        Path data = Files.createTempFile("songs", ".tsv");
        // The test appends to a temporary copy, leaving the shipped file as it was.
        Files.copy(SHIPPED_DATA, data, StandardCopyOption.REPLACE_EXISTING);
        serve(data);
        startAndWaitForSync();

        PrefsUtils.setLastSync(System.currentTimeMillis() - 9 * HOUR);
        // Stamped an hour ago in the server's time format, the two appended changes are newer than
        // the since time nine hours back; the expected maximum of 2 means only they are sent.
        String changed = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - HOUR));
        Files.write(data, Arrays.asList(changed + "\tedit\t1\tLorelei\tIch weiss nicht",
                changed + "\tdelete\t2"), StandardOpenOption.APPEND);
        startAndWaitForSync();
        // The edit of id 1 and the delete of id 2 expect Loreley to be renamed and Gaudeamus
        // igitur to be gone.
        assertEquals(Arrays.asList("Ad astra (new)", "Lorelei"), titles());
        assertEquals(2, progress().getMax());
    }

    /** Starts with one song and a sync that is due, which fails and must change neither. */
    private void startAndCheckTheFailedSyncChangedNothing() throws Exception {
        insert(song("1", "Ad astra", "", "7"));
        // Nine hours back makes the sync due.
        long lastSync = System.currentTimeMillis() - 9 * HOUR;
        PrefsUtils.setLastSync(lastSync);
        start();
        waitUntil(() -> progress().getVisibility() == View.GONE);
        // A last sync recorded by mistake would come just after the progress bar hides.
        Thread.sleep(300);
        idle();
        assertEquals(lastSync, PrefsUtils.getLastSync());
        assertEquals(Arrays.asList("Ad astra"), titles());
    }

    @Test
    public void serverErrorLeavesSongsAndLastSyncAsTheyWere() throws Exception {
        // The missing file makes the server's read throw, so it answers with status 500.
        serve(Paths.get("stubs/missing.tsv"));
        startAndCheckTheFailedSyncChangedNothing();
    }

    @Test
    public void feedThatBreaksOffLeavesSongsAndLastSyncToFetchItAgain() throws Exception {
        byte[] feed = "<?xml version=\"1.0\"?><songs><song><id>2</id><title>Lorel"
                .getBytes(StandardCharsets.UTF_8);
        brokenServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        brokenServer.createContext("/", exchange -> {
            // The declared length matches the bytes sent, so the transfer completes, but the XML
            // stops inside an element.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        brokenServer.start();
        Utils.SERVER_URL = "http://127.0.0.1:" + brokenServer.getAddress().getPort() + "/";
        startAndCheckTheFailedSyncChangedNothing();
    }
}
