package be.zenvizo.studentencodex.util;

import java.util.Arrays;
import java.util.List;

/**
 * BARCODE_TYPES has a fixed size, because Arrays.asList rejects add and remove.
 */
public class Utils {
    /**
     * Server URL.
     */
    public static String SERVER_URL = "http://songbook.example/";

    /**
     * Barcode types supported by the app.
     */
    public static List<String> BARCODE_TYPES = Arrays.asList(
            "CODE_39");
}
