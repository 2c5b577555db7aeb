/*
 * Checks, through static calls on the application context, the PIN lock, adult filtering, player
 * choice and stream address, and M3U parsing with content kinds. Each test starts from setUp and
 * relies on defaults: PIN 0000 and engine "evsanix".
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: PIN, adult matching, playback options, playlists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context context;
    SharedPreferences prefs;

    @Before public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = Profiles.preferences(context);
        // Runs before every test, ahead of any verify call.
        ParentalControl.clear();
    }

    static PlaylistParser.Entry entry(String name, String group, String url) {
        return PlaylistParser.parse("#EXTINF:-1 group-title=\"" + group + "\"," + name + "\n" + url).get(0);
    }

    /**
     * Four wrong tries still let 0000 through, but five in a row lock it out, so the right PIN
     * fails as well.
     */
    @Test public void pinStartsAt0000LocksAfterFiveFailuresAndChanges() {
        assertTrue(ParentalControl.verify(context, "0000"));
        for (int i = 0; i < 4; i++) assertFalse(ParentalControl.verify(context, "1234"));
        assertTrue(ParentalControl.verify(context, "0000"));
        for (int i = 0; i < 5; i++) assertFalse(ParentalControl.verify(context, "1234"));
        assertFalse(ParentalControl.verify(context, "0000"));
        // Removing "blocked" from the evsanix_parental store lifts the lock so that change can be
        // tested.
        context.getSharedPreferences("evsanix_parental", Context.MODE_PRIVATE).edit().remove("blocked").commit();
        // A new PIN is refused when its confirmation differs, and once accepted the old PIN stops
        // working.
        assertFalse(ParentalControl.change(context, "0000", "4321", "4320"));
        assertTrue(ParentalControl.change(context, "0000", "4321", "4321"));
        assertFalse(ParentalControl.verify(context, "0000"));
        assertTrue(ParentalControl.verify(context, "4321"));
    }

    /**
     * One entry is adult by its group "Adultos", the other by "+18" in its name; an upper-case
     * accented category is still hidden.
     */
    @Test public void adultEntriesAndCategoriesAreRecognised() {
        assertTrue(ParentalControl.adult(entry("Canal", "Adultos", "http://h/live/u/p/1.ts")));
        assertTrue(ParentalControl.adult(entry("Filmes +18", "Filmes", "http://h/movie/u/p/1.mp4")));
        assertTrue(ParentalControl.categoryHidden(context, "ERÓTICOS"));
        assertFalse(ParentalControl.categoryHidden(context, "Esportes 4K"));
        PlaylistParser.Entry adult = entry("XXX", "Adultos", "http://h/live/u/p/2.ts");
        assertFalse(ParentalControl.allowed(context, adult));
        // ParentalControl rejects the entry, while Profiles lets it through until profile_kids is
        // set, and then still allows the kids entry.
        assertTrue(Profiles.allowed(prefs, adult));
        prefs.edit().putBoolean("profile_kids", true).commit();
        assertFalse(Profiles.allowed(prefs, adult));
        assertTrue(Profiles.allowed(prefs, entry("Desenhos", "Kids", "http://h/live/u/p/3.ts")));
    }

    @Test public void playbackEngineAndAddress() {
        assertEquals("evsanix", PlaybackOptions.engine(prefs));
        // With no player_engine stored, the external flag gives external true and index 3.
        prefs.edit().putBoolean("external_player", true).commit();
        assertTrue(PlaybackOptions.external(prefs));
        assertEquals(3, PlaybackOptions.index(prefs));
        // An unknown engine gives index 0 and external false, even though external_player is still
        // true.
        prefs.edit().putString("player_engine", "unknown").commit();
        assertEquals(0, PlaybackOptions.index(prefs));
        assertFalse(PlaybackOptions.external(prefs));
        // Only a live address is switched: with the flag on, .ts becomes .m3u8 for "hls" and .m3u8
        // becomes .ts for "ts". With the flag off, or for a /movie/ path, the URL is returned
        // unchanged.
        assertEquals("http://h/live/u/p/7.m3u8", PlaybackOptions.address("http://h/live/u/p/7.ts", true, "hls"));
        assertEquals("http://h/live/u/p/7.ts", PlaybackOptions.address("http://h/live/u/p/7.m3u8", true, "ts"));
        assertEquals("http://h/live/u/p/7.ts", PlaybackOptions.address("http://h/live/u/p/7.ts", false, "hls"));
        assertEquals("http://h/movie/u/p/7.ts", PlaybackOptions.address("http://h/movie/u/p/7.ts", true, "hls"));
    }

    @Test public void playlistEntriesAndTheirKinds() {
        // Mixed CRLF and LF lines; the header and #EXTVLCOPT lines are skipped, and the last URL
        // has no #EXTINF, so only two entries result.
        List<PlaylistParser.Entry> list = PlaylistParser.parse("#EXTM3U\r\n#EXTINF:-1 tvg-logo=\"http://h/a.png\" group-title=\"Filmes, Ação\",Duro de Matar\r\n"
            + "#EXTVLCOPT:http-user-agent=x\r\nhttp://h/movie/u/p/1.mkv\r\n#EXTINF:-1,Série X\nhttp://h/series/u/p/2.mp4\nhttp://h/live/u/p/3.ts\n");
        assertEquals(2, list.size());
        PlaylistParser.Entry movie = list.get(0);
        assertEquals("Duro de Matar", movie.name);
        // The comma inside the quoted group-title stays in the group, and the name is the text
        // after the attributes.
        assertEquals("Filmes, Ação", movie.group);
        assertEquals("http://h/a.png", movie.logo);
        assertEquals("http://h/movie/u/p/1.mkv", movie.url);
        // An entry without group-title gets an empty group, not null.
        assertEquals("", list.get(1).group);
        assertEquals("Filme", ContentKind.label(ContentKind.of(movie)));
        assertEquals("Série", ContentKind.label(ContentKind.of(list.get(1))));
        assertEquals("Ao vivo", ContentKind.label(ContentKind.of(entry("a", "b", "http://h/live/u/p/3.ts"))));
    }
}
