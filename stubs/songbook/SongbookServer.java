package songbook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the songbook server, which is not to be had here. It serves
 * GET /codex/xml/codexsongsupdate/{since}: the changes of its data file newer than {since}, as the
 * feed the app's SongsParser reads.
 * <p/>
 * The data file is read at each request. One change a line, tab-separated: the time it changed
 * (yyyy.MM.dd.HH.mm.ss, like {since}), the action (insert, edit, update, delete), then id, title,
 * text, extraInfo, year, page, musicalScore and writers, where \n stands for a line break. Empty
 * lines and lines starting with # are skipped.
 * <p/>
 * Usage: java songbook.SongbookServer data-file port (0 picks a free one)
 */
public class SongbookServer {
    private static final String PATH = "/codex/xml/codexsongsupdate/";
    private static final String[] SONG_TAGS = {
            "id", "title", "text", "extraInfo", "year", "page", "musicalScore", "writers" };

    private final HttpServer mServer;
    private final Path mDataFile;

    public SongbookServer(Path dataFile, int port) throws IOException {
        mDataFile = dataFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = feed(parseTime(exchange.getRequestURI().getPath().substring(PATH.length())));
        } catch (ParseException e) {
            status = 400;
            body = "Bad time: " + e.getMessage();
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = "Cannot read " + mDataFile + ": " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (status == 200 ? "text/xml" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String feed(Date since) throws IOException, ParseException {
        StringBuilder songs = new StringBuilder();
        int count = 0;
        for (String line : Files.readAllLines(mDataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            if (!parseTime(fields[0]).after(since)) {
                continue;
            }
            count++;
            songs.append("<song>");
            for (int i = 0; i < SONG_TAGS.length; i++) {
                String value = i + 2 < fields.length ? fields[i + 2].replace("\\n", "\n") : "";
                songs.append(element(SONG_TAGS[i], value));
            }
            songs.append(element("action", fields[1])).append("</song>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<songs>\n<summary>"
                + element("count", String.valueOf(count)) + "</summary>\n" + songs + "</songs>\n";
    }

    private static String element(String tag, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }

    private static Date parseTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US);
        format.setLenient(false);
        return format.parse(time);
    }

    public static void main(String[] args) throws IOException {
        SongbookServer server = new SongbookServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Songbook stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }
}
