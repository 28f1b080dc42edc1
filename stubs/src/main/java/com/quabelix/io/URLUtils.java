// Stand-in for the maker's shared framework (not the original): reads URLs and recognizes full URLs.
package com.quabelix.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * URL helpers.
 */
public final class URLUtils {

    /**
     * A scheme of at least 2 characters followed by ":", so a Windows drive like "C:" is not a URL.
     */
    private static final Pattern FULL_URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]+:.*", Pattern.DOTALL);

    private URLUtils() {
    }

    /**
     * Reads the whole content of a URL as UTF-8 text.
     * @param url the URL to read
     * @return the content
     * @throws IOException if the URL is null or cannot be read
     */
    public static String readUrl(URL url) throws IOException {
        if (url == null) {
            throw new FileNotFoundException("No URL to read");
        }
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Tells whether a location starts with a scheme, like http:, https:, file: or jar:.
     * @param url the location
     * @return <code>true</code> for a full URL, <code>false</code> for a relative path
     */
    public static boolean isFullUrl(String url) {
        return url != null && FULL_URL.matcher(url).matches();
    }
}
