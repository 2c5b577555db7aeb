/*
 * Turns M3U text into Entry objects. Each #EXTINF line is paired with the URL line after it, and
 * the logo, category and display name are taken from that info line.
 */
package com.evsanix.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lê o texto de uma lista M3U; o download fica com quem chama. */
final class PlaylistParser {
    /**
     * Matches key="value" pairs; keys hold letters, digits, underscores and hyphens, and a value
     * cannot contain a quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    static final class Entry {
        final String name;
        final String group;
        final String url;
        final String logo;

        Entry(String name, String group, String url, String logo) {
            this.name = name;
            this.group = group;
            this.url = url;
            this.logo = logo;
        }
    }

    private PlaylistParser() {}

    /** Each #EXTINF line describes the next line that is not a comment, which is its URL. */
    static List<Entry> parse(String m3u) {
        List<Entry> entries = new ArrayList<>();
        String info = null;
        // Splits on LF or CRLF; trimming each line also removes spaces before the markers.
        for (String raw : m3u.split("\r?\n")) {
            String line = raw.trim();
            // A second #EXTINF before any URL replaces the first, and a URL line with no pending
            // #EXTINF is skipped.
            if (line.startsWith("#EXTINF")) info = line;
            else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                String logo = "", group = "";
                Matcher attribute = ATTRIBUTE.matcher(info);
                while (attribute.find()) {
                    if (attribute.group(1).equals("tvg-logo")) logo = attribute.group(2);
                    if (attribute.group(1).equals("group-title")) group = attribute.group(2);
                }
                // The name is whatever follows the last comma: `#EXTINF:-1
                // group-title="Esportes",ESPN Brasil` gives "ESPN Brasil" with group "Esportes"
                // and logo "". With no comma the whole line becomes the name, and absent
                // attributes stay "".
                entries.add(new Entry(info.substring(info.lastIndexOf(',') + 1).trim(), group, line, logo));
                // Clearing info ties each info line to a single URL.
                info = null;
            }
        }
        return entries;
    }
}
