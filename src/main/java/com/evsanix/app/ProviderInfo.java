/*
 * Asks the provider's player_api for a movie's cover and backdrop, taking the host, credentials
 * and video id from the entry's URL. An entry whose URL does not fit the movie pattern gives null,
 * and so does any network or JSON failure, instead of an exception.
 */
package com.evsanix.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Arte de filmes pedida ao próprio provedor da entrada (API player_api do painel IPTV). */
final class ProviderInfo {
    /**
     * The groups are origin, user name, password and id; the file extension after the last dot is
     * dropped.
     */
    private static final Pattern MOVIE = Pattern.compile("(https?://[^/]+)/movie/([^/]+)/([^/]+)/([^/.]+)\\.[^/]+");

    static final class Details {
        final String cover;
        final String backdrop;

        Details(String cover, String backdrop) {
            this.cover = cover;
            this.backdrop = backdrop;
        }
    }

    private ProviderInfo() {}

    /** Blocks on the network: callers run it off the main thread. Null when nothing is known. */
    static Details details(PlaylistParser.Entry entry) {
        Matcher movie = MOVIE.matcher(entry.url);
        if (!movie.matches()) return null;
        // HttpUrl's query builder encodes each value, so credentials with reserved characters keep
        // their meaning.
        HttpUrl url = HttpUrl.get(movie.group(1) + "/player_api.php").newBuilder()
            .addQueryParameter("username", movie.group(2)).addQueryParameter("password", movie.group(3))
            .addQueryParameter("action", "get_vod_info").addQueryParameter("vod_id", movie.group(4)).build();
        try (Response response = SecureDns.PANEL.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return null;
            JSONObject info = new JSONObject(response.body().string()).optJSONObject("info");
            if (info == null) return null;
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            // Missing fields come back as empty strings; only the first backdrop is used, and an
            // absent array gives "".
            return new Details(info.optString("movie_image"), backdrops == null ? "" : backdrops.optString(0));
        } catch (Exception e) {
            return null;
        }
    }
}
