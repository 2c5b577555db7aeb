/*
 * Runs MainActivity under Robolectric against a MockWebServer that answers as the panel, as the
 * provider's playlist and player_api, and as the discover feeds. Static flags and sets, reset
 * before each test, steer the dispatcher's answers and record every path requested. Helpers start
 * the activity past the splash, poll until background work shows on screen, and find views by
 * text, description or tag in the live view tree and in the latest dialog.
 */
package com.evsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the program, from MainActivity's start, against a panel and a provider on this machine.
 * Discovery.ORIGIN is read once per Robolectric sandbox, so only this class loads Discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Started in the static block so that BASE and LIST are known before any test runs.
     */
    static final MockWebServer SERVER = new MockWebServer();
    static final String BASE;
    /**
     * Exactly what the login dialog builds for BASE plus "/", "ana" and "s@nha": the trailing
     * slash is dropped and "@" is encoded as %40.
     */
    static final String LIST;
    /**
     * Written by the tests and read on the server's thread, hence the concurrent collections and
     * the volatile flags.
     */
    static final Set<String> RELEASED = new CopyOnWriteArraySet<>();
    static final List<String> ASKED = new CopyOnWriteArrayList<>();
    static volatile String gamesDate;
    static volatile boolean trendingDown;
    static volatile boolean trendingCut;

    static {
        try { SERVER.start(); } catch (Exception e) { throw new IllegalStateException(e); }
        BASE = "http://127.0.0.1:" + SERVER.getPort();
        LIST = BASE + "/get.php?username=ana&password=s%40nha&type=m3u_plus&output=ts";
        System.setProperty("evsanix.panel", BASE);
        SERVER.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Every path, query included, is recorded so that tests can assert which requests
                // were made.
                ASKED.add(path);
                // The date field comes from gamesDate, so a test can serve a stale day.
                if (path.equals("/api/discover/games")) return json(200, "{\"date\":\"" + gamesDate + "\",\"games\":[{\"home\":\"Flamengo\",\"away\":\"Palmeiras\","
                    + "\"time\":\"21:30\",\"competition\":\"Brasileirão\",\"channels\":\"ESPN, Premiere\"}]}");
                // Declares gzip over a body that is not gzip, so reading it fails; a test expects
                // an EOFException from this.
                if (path.equals("/api/discover/trending") && trendingCut) return new MockResponse().addHeader("Content-Encoding", "gzip").setBody("x");
                if (path.equals("/api/discover/trending")) return trendingDown ? json(503, "{\"error\":\"Painel fora do ar\"}")
                    : json(200, "{\"results\":[{\"title\":\"Coração Valente\"},{\"title\":\"O Poderoso Chefão\"},{\"title\":\"Divertida Mente\",\"kids\":true}]}");
                // 16 is the length of "/api/activation/", which leaves just the code to look up.
                if (path.startsWith("/api/activation/")) return RELEASED.contains(path.substring(16))
                    ? json(200, "{\"playlist_url\":\"" + LIST + "\"}") : json(404, "{\"error\":\"Código ainda não liberado\"}");
                // Five entries: two live channels under Esportes, two movies under Filmes and one
                // live channel under Adultos.
                if (path.equals(LIST.substring(BASE.length()))) return json(200, String.join("\n", "#EXTM3U",
                    "#EXTINF:-1 tvg-logo=\"" + BASE + "/espn.png\" group-title=\"Esportes\",ESPN Brasil", BASE + "/live/u/p/1.m3u8",
                    "#EXTINF:-1 group-title=\"Filmes\",Premiere do Ano", BASE + "/movie/u/p/5.mp4",
                    "#EXTINF:-1 group-title=\"Esportes\",PREMIERE Clubes", BASE + "/live/u/p/2.m3u8",
                    "#EXTINF:-1 group-title=\"Filmes\",Coracao Valente", BASE + "/movie/u/p/7.mp4",
                    "#EXTINF:-1 group-title=\"Adultos\",Canal Quente", BASE + "/live/u/p/9.ts"));
                // Any other credentials get a 401 whose error field becomes the dialog message.
                if (path.startsWith("/get.php")) return json(401, "{\"error\":\"Usuário ou senha inválidos\"}");
                // Only a cover is given, so ProviderInfo turns the missing backdrop into "".
                if (path.startsWith("/player_api.php")) return json(200, "{\"info\":{\"movie_image\":\"" + BASE + "/cover.png\"}}");
                // Every other path, posters included, gets a 404.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    MainActivity activity;
    SharedPreferences prefs;

    @Before public void reset() {
        RELEASED.clear();
        ASKED.clear();
        // Feeds default to today so that they pass the date check.
        gamesDate = GameChannels.day();
        trendingDown = false;
        trendingCut = false;
        ParentalControl.clear();
        // The same preferences file the activity uses.
        prefs = Profiles.preferences(RuntimeEnvironment.getApplication());
    }

    void start(boolean withList) {
        // commit writes synchronously, so the URL is stored before onCreate reads it.
        if (withList) prefs.edit().putString("playlist_url", LIST).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the delayed start past the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartupSplash.DURATION_MS));
        if (withList) until(() -> find("CATEGORIAS") != null);
    }

    static void until(BooleanSupplier done) {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so that
        // results posted by worker threads run, and the final assertion fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    View content() {
        // The first child of the content frame is the view last passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The first view on screen whose text or description starts with the given text. */
    View find(String text) {
        return find(content(), text);
    }

    static View find(View root, String text) {
        return find(root, view -> {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            return shown != null && shown.toString().startsWith(text);
        });
    }

    static View find(View view, Predicate<View> match) {
        // Searches depth-first, parent before children, and returns the first match.
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void click(String tag) {
        // Idles afterwards so that work posted by the click has run.
        content().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void splashThenEntryChoiceWithActivationFocused() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash is up before the delay has passed.
        assertTrue(content() instanceof StartupSplash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartupSplash.DURATION_MS));
        assertTrue(content() instanceof EntryChoiceView);
        assertTrue(content().findViewWithTag("tv_entry_activate").isFocused());
    }

    @Test public void releasedActivationCodeOpensTheHome() {
        start(false);
        click("tv_entry_activate");
        String code = prefs.getString("access_code", "");
        // Six uppercase hex pairs joined by colons.
        assertTrue(code.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(message().contains(code));
        // Released only after the dialog opened, so pressing it finds the code ready.
        RELEASED.add(code);
        press(dialog());
        until(() -> find("CATEGORIAS") != null);
        assertEquals(LIST, prefs.getString("playlist_url", null));
    }

    EditText[] login(String server, String user, String password) {
        click("tv_entry_login");
        ViewGroup box = (ViewGroup) shadowOf(dialog()).getView();
        String[] values = {server, user, password};
        EditText[] fields = new EditText[3];
        for (int i = 0; i < 3; i++) {
            fields[i] = (EditText) box.getChildAt(i);
            fields[i].setText(values[i]);
        }
        press(dialog());
        return fields;
    }

    @Test public void loginWithTheProvidersAccountOpensTheHome() {
        start(false);
        // The trailing slash on the server address must be dropped for the built URL to equal
        // LIST.
        login(BASE + "/", "ana", "s@nha");
        until(() -> find("CATEGORIAS") != null);
        assertEquals(LIST, prefs.getString("playlist_url", null));
    }

    @Test public void refusedEntriesKeepTheDialogWithTheReason() {
        start(false);
        // A blank user name must stop the press before any request is made.
        EditText[] fields = login(BASE, "", "x");
        assertNotNull(fields[1].getError());
        assertTrue(ASKED.isEmpty());
        fields[1].setText("ana");
        // With a wrong password, the provider's 401 reason shows in the dialog, which stays open.
        press(dialog());
        until(() -> message().contains("Usuário ou senha inválidos"));
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        click("tv_entry_activate");
        press(dialog());
        // With an unreleased code, the panel's 404 reason shows in the same way.
        until(() -> message().contains("Código ainda não liberado"));
        assertTrue(dialog().isShowing());
        assertNull(prefs.getString("playlist_url", null));
    }

    @Test public void storedListOpensTheHomeWithHeroDiscoverAndCategories() {
        start(true);
        View hero = find(content(), view -> view instanceof TvHero);
        assertNotNull(hero);
        // Movies lead the featured list, so the first movie fills the hero together with its kind
        // label.
        assertNotNull(find(hero, "Premiere do Ano"));
        assertNotNull(find(hero, "Filme"));
        // The hero asks player_api for that movie's art, with id 5 taken from its URL.
        until(() -> ASKED.stream().anyMatch(path -> path.contains("action=get_vod_info&vod_id=5")));
        until(() -> find("Flamengo × Palmeiras") != null && find("O Poderoso Chefão") != null);
        assertNotNull(find("Esportes  •  2"));
        assertNotNull(find("Filmes  •  2"));
        // The Adultos category is hidden while the session is locked.
        assertNull(find("Adultos"));
        find("Filmes  •").performClick();
        // Items keep the list order within the category.
        assertEquals("Coracao Valente  •  Filme", shadowOf(dialog()).getItems()[1].toString());
    }

    @Test public void discoverFeedsNeedTodayAndExpire() throws Exception {
        JSONObject games = new JSONObject().put("date", GameChannels.day()).put("games", new JSONArray());
        assertTrue(Discovery.validFeed(games, "games"));
        // A feed dated any day but today is rejected, and so is a feed checked under the wrong
        // key.
        assertFalse(Discovery.validFeed(new JSONObject(games.toString()).put("date", "2020-01-01"), "games"));
        assertFalse(Discovery.validFeed(games, "trending"));
        prefs.edit().putString("discover_visual_games", games.toString()).putLong("discover_visual_games_time", 600_000L).commit();
        // Together these checks accept the cache up to 299999 ms after the stored time, and reject
        // it at 300000 ms or at any time before it was stored.
        assertNotNull(Discovery.cachedFeed(prefs, "games", 899_999L));
        assertNull(Discovery.cachedFeed(prefs, "games", 900_000L));
        assertNull(Discovery.cachedFeed(prefs, "games", 500_000L));
    }

    @Test public void discoverFailuresRetryAndKidsFilter() {
        // A day-old games feed and a 503 trending feed must each show a retry card with its
        // reason.
        gamesDate = LocalDate.parse(GameChannels.day()).minusDays(1).toString();
        trendingDown = true;
        start(true);
        until(() -> find("Tentar novamente • Programação recebida inválida.") != null);
        until(() -> find("Tentar novamente • Painel fora do ar") != null);
        gamesDate = GameChannels.day();
        trendingDown = false;
        // The kids profile is turned on before retrying, so the trending results come back
        // filtered.
        prefs.edit().putBoolean("profile_kids", true).commit();
        find("Tentar novamente • Painel").performClick();
        find("Tentar novamente • Programação").performClick();
        until(() -> find("Divertida Mente") != null && find("Flamengo × Palmeiras") != null);
        // Only results marked kids remain.
        assertNull(find("O Poderoso Chefão"));
        // The trending feed now breaks mid-read, and the Descobrir dialog must show the exception
        // text.
        trendingCut = true;
        find("Descobrir").performClick();
        shadowOf(dialog()).clickOnItem(1);
        until(() -> "Em alta • TMDB".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertNotNull(find(shadowOf(dialog()).getView(), "java.io.EOFException"));
    }

    @Test public void gameCardAndDiscoverDialogSearchTheCatalog() {
        start(true);
        until(() -> find("Flamengo × Palmeiras") != null);
        find("Flamengo × Palmeiras").performClick();
        CharSequence[] items = shadowOf(dialog()).getItems();
        // The channels "ESPN, Premiere" match three entries, and live ones come first, so PREMIERE
        // Clubes is second.
        assertEquals(3, items.length);
        assertEquals("PREMIERE Clubes  •  Ao vivo", items[1].toString());
        // The accented title finds the unaccented entry through folding.
        find("Coração Valente").performClick();
        assertEquals("Coracao Valente  •  Filme", shadowOf(dialog()).getItems()[0].toString());
        find("O Poderoso Chefão").performClick();
        // No entry matches, so the dialog shows the empty message.
        assertEquals("Nenhum conteúdo encontrado.", message());
        find("Descobrir").performClick();
        shadowOf(dialog()).clickOnItem(0);
        until(() -> "Jogos do dia".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        // The search button inside the games dialog.
        find(shadowOf(dialog()).getView(), "Buscar ESPN").performClick();
        assertEquals("ESPN Brasil  •  Ao vivo", shadowOf(dialog()).getItems()[0].toString());
    }

    /**
     * Opens a category, picks its first item and idles so that the player starts.
     */
    void openFirst(String category) {
        find(category).performClick();
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void entriesPlayThroughTheChosenEngine() {
        start(true);
        openFirst("Esportes");
        // ExoPlayer is the default engine, and the live .m3u8 URL is requested as .ts.
        assertEquals(BASE + "/live/u/p/1.ts", activity.player.getCurrentMediaItem().localConfiguration.uri.toString());
        activity.onBackPressed();
        // Back has released the player.
        assertNull(activity.player);
        find("Player").performClick();
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("android", prefs.getString("player_engine", null));
        openFirst("Esportes");
        // The android engine keeps the .m3u8 form.
        assertEquals(BASE + "/live/u/p/1.m3u8", shadowOf(activity.video).getVideoURIString());
        activity.onBackPressed();
        prefs.edit().putString("player_engine", "vlc").commit();
        // With vlc, the hero's watch button hands the movie to an external app by intent.
        click("tv_hero_watch");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.videolan.vlc", intent.getPackage());
        assertEquals(BASE + "/movie/u/p/5.mp4", intent.getDataString());
    }

    @Test public void adultContentNeedsThePinAndKidsNeverSeeIt() {
        start(true);
        // Search finds the adult channel even though its category is hidden, and opening it asks
        // for the PIN.
        activity.open("quente", false);
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Controle parental · 18+", String.valueOf(shadowOf(dialog()).getTitle()));
        ((EditText) shadowOf(dialog()).getView()).setText("0000");
        press(dialog());
        // After the test PIN is entered, the channel plays.
        assertEquals(BASE + "/live/u/p/9.ts", activity.player.getCurrentMediaItem().localConfiguration.uri.toString());
        activity.onBackPressed();
        find("Configurações").performClick();
        // Unlocking the session from settings also asks for the PIN.
        click("tv_settings_adult");
        ((EditText) shadowOf(dialog()).getView()).setText("0000");
        press(dialog());
        assertNotNull(find("Bloquear conteúdo adulto"));
        activity.onBackPressed();
        // Back rebuilds the home, which now shows the adult category.
        until(() -> find("Adultos") != null);
        prefs.edit().putBoolean("profile_kids", true).commit();
        activity.open("quente", false);
        shadowOf(dialog()).clickOnItem(0);
        // A kids profile is refused even though the session was unlocked earlier, and the session
        // is found locked at the end.
        assertEquals("Conteúdo bloqueado", ShadowToast.getTextOfLatestToast());
        assertFalse(ParentalControl.sessionUnlocked(activity));
    }

    @Test public void settingsKeysChangeStateAndRebuildThePanel() {
        start(true);
        find("Configurações").performClick();
        // A mode key stores the mode and rebuilds the panel with the new selection.
        click("tv_settings_mode_1");
        assertEquals("Antispoiler", prefs.getString("stream_mode", null));
        assertNotNull(find("Antispoiler, selecionado"));
        click("tv_settings_performance");
        assertTrue(prefs.getBoolean("tv_reduce_motion", false));
        assertNotNull(find("Modo Desempenho: LIGADO"));
        prefs.edit().putString("continue_watching", "[]").putString("favorites", "[]").commit();
        click("tv_settings_continue");
        click("tv_settings_favorites");
        // Both lists are removed from preferences.
        assertFalse(prefs.contains("continue_watching") || prefs.contains("favorites"));
        assertEquals("Favoritos removidos.", ShadowToast.getTextOfLatestToast());
        click("tv_settings_pin");
        // The PIN key opens the parental control dialog.
        assertEquals("Controle parental", String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().dismiss();
        click("tv_settings_list");
        // The list key leaves settings for the entry choice.
        assertTrue(content() instanceof EntryChoiceView);
    }
}
