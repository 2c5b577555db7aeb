/*
 * Reads the stored playback choice and turns a stream URL into the address or intent used to play
 * it. engine resolves the choice, and index maps it into IDS and LABELS, which are parallel
 * arrays. external tells callers to use externalIntent instead of the built-in player.
 */
package com.evsanix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

final class PlaybackOptions {
    /**
     * Same order as LABELS, so an index from index() is valid for both.
     */
    static final String[] IDS = {"evsanix", "android", "vlc", "external"};
    static final String[] LABELS = {
        "MisticPlay (Media3)",
        "Player nativo do Android",
        "VLC instalado",
        "Outro player instalado"
    };

    /**
     * A stored player_engine wins. If it is absent, the external_player flag picks "external" or
     * "evsanix".
     */
    static String engine(SharedPreferences preferences) {
        return preferences.getString(
            "player_engine",
            preferences.getBoolean("external_player", false) ? "external" : "evsanix"
        );
    }

    static int index(SharedPreferences preferences) {
        String value = engine(preferences);
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(value)) return i;
        // A stored value not found in IDS falls back to the first option.
        return 0;
    }

    static boolean external(SharedPreferences preferences) {
        String engine = engine(preferences);
        return engine.equals("vlc") || engine.equals("external");
    }

    static String address(String url, boolean enabled, String format) {
        if (!enabled) return url;
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        // Only /live paths with three more segments ending in .ts or .m3u8 are rewritten. For
        // example, /live/u/p/123.ts with format "hls" becomes /live/u/p/123.m3u8, and any other
        // format yields .ts.
        if (path != null && path.matches("/live/[^/]+/[^/]+/[^/]+\\.(ts|m3u8)")) {
            uri = uri.buildUpon()
                .encodedPath(path.replaceFirst("\\.(ts|m3u8)$", format.equals("hls") ? ".m3u8" : ".ts"))
                .build();
            return uri.toString();
        }
        return url;
    }

    static Intent externalIntent(String url, String engine) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
        // Only VLC is pinned to a package; "external" leaves the player choice to the system.
        if (engine.equals("vlc")) intent.setPackage("org.videolan.vlc");
        return intent;
    }
}
