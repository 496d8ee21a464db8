/*
 * Checks whether a string is an absolute URL with a host and no query string. It first parses it
 * with URL, then rebuilds protocol, host, port and path into a string and parses that again with
 * the stricter URI parser. The string passes only if both parsers give a non-empty host.
 */
package hu.zalroro.macrofarm.model.http;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class HttpHelper {

    public static boolean isURLValid(String s) {

        URL url;
        try {
            url = new URL(s);
        } catch (MalformedURLException e) {
            return false;
        }

        if (url.getHost() == null || url.getHost().equals("")) {
            return false;
        }

        // Any non-empty query makes the string invalid, even when it is well formed.
        if (url.getQuery() != null && url.getQuery().length() > 0) {
            return false;
        }

        URI uri;
        try {
            // The rebuilt string has no query, user info or fragment, so only protocol, host, port
            // and path face URI's syntax rules.
            uri = new URI(urlToUri(url));
        } catch (URISyntaxException e) {
            return false;
        }

        return !(uri.getHost() == null || uri.getHost().equals(""));

    }

    private static String urlToUri(URL url) {
        StringBuilder sb = new StringBuilder();

        sb.append(url.getProtocol());
        sb.append("://");
        sb.append(url.getHost());

        // URL.getPort returns -1 when the string has no explicit port, and then no ":port" part is
        // added.
        int port = url.getPort();
        if (port > -1) {
            sb.append(':');
            sb.append(port);
        }

        String path = url.getPath();
        if (path != null && path.length() > 0) {
            sb.append(path);
        }

        return sb.toString();
    }
}
