/*
 * Drives the app from a timed splash to either the entry choice or the home, depending on whether
 * a playlist URL is already stored. Activation and login both end in load(). load() downloads and
 * parses the M3U through fetch() on a worker thread and, only on success, stores the URL, keeps
 * the entries and builds the home. The home groups entries into categories, skips hidden ones, and
 * adds a hero, the discover feeds and category rows. Picking an entry goes through the parental
 * gate before play() opens it in ExoPlayer, in VideoView or in an external app. Back follows the
 * back field that each show() call sets.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Início do app: abertura, entrada, carga da lista, home, configurações e player. */
public final class MainActivity extends Activity implements Discovery.Search {
    /**
     * A cached pool gives each fetch a thread, created on demand; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so work posted from the worker threads runs UI code on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private PosterLoader posters;
    /**
     * Replaced whole on each successful load, and read both by the home and by search.
     */
    private List<PlaylistParser.Entry> entries = new ArrayList<>();
    /**
     * The home view is kept so that Back from the player can show it again without rebuilding it.
     */
    private View home;
    private TvHero hero;
    /** What Back does on a screen over the home; null where Back leaves the app. */
    private Runnable back;
    /**
     * Set by play() for the engine in use and cleared by stop(); package-visible, so tests can
     * read them.
     */
    ExoPlayer player;
    VideoView video;

    /**
     * Turns a response body into a value on the worker thread; any exception it throws becomes the
     * failure message.
     */
    interface Parse<T> { T from(String body) throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = Profiles.preferences(this);
        posters = new PosterLoader();
        setContentView(new StartupSplash(this));
        // Waits out the splash duration before choosing the first screen.
        main.postDelayed(() -> {
            String url = prefs.getString("playlist_url", null);
            if (url == null) showEntry();
            else load(url, null, message -> { showEntry(); say(message); });
        }, StartupSplash.DURATION_MS);
    }

    /**
     * Each screen replaces the whole content and sets what Back does.
     */
    private void show(View view, Runnable onBack) {
        setContentView(view);
        back = onBack;
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showEntry() {
        // Stops the hero before its screen is replaced.
        closeHero();
        EntryChoiceView choice = new EntryChoiceView(this, this::activate, this::login);
        show(choice, null);
        // Activation gets focus so that a remote can press it straight away.
        choice.focusActivation();
    }

    /** A dialog whose positive button keeps it open, so that an error can be shown in it. */
    private AlertDialog dialog(String title, String message, View view, String action, Consumer<AlertDialog> pressed) {
        // The builder gets a null positive listener. The real listener is set once the dialog is
        // shown, when getButton can return the button, and it replaces the default behaviour that
        // would dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(view)
            .setPositiveButton(action, null).setNegativeButton("Voltar", null).create();
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> pressed.accept(dialog)));
        dialog.show();
        return dialog;
    }

    private void activate() {
        // The code is made once and stored, so reopening the dialog shows the same code.
        String code = prefs.getString("access_code", null);
        if (code == null) {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            StringBuilder mac = new StringBuilder();
            // Six random bytes become six uppercase hex pairs joined by colons, 17 characters in
            // the form XX:XX:XX:XX:XX:XX.
            for (byte b : bytes) mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
            code = mac.toString();
            prefs.edit().putString("access_code", code).apply();
        }
        String hint = "Seu código: " + code + "\nEnvie este código ao seu revendedor. Ele libera o seu acesso na hora.";
        String address = Discovery.ORIGIN + "/api/activation/" + code;
        dialog("Código de ativação", hint, null, "Já foi liberado", dialog -> {
            // Failures from the activation lookup and from the playlist it leads to are both added
            // under the hint in the same dialog, which stays open.
            Consumer<String> failed = message -> dialog.setMessage(hint + "\n\n" + message);
            // While the code is not yet released, the panel answers 404 with an error field, and
            // fetch turns that field into the message shown here.
            fetch(address, body -> new JSONObject(body).getString("playlist_url"), url -> load(url, dialog, failed), failed);
        });
    }

    private void login() {
        LinearLayout box = EvsanixUi.column(this);
        box.setPadding(EvsanixUi.dp(this, 20), 0, EvsanixUi.dp(this, 20), 0);
        String[] hints = {"Servidor (http://...)", "Usuário", "Senha"};
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            fields[i].setSingleLine(true);
            box.addView(fields[i]);
        }
        // Only the third field masks its text.
        fields[2].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String text = "Servidor, usuário e senha do seu provedor.";
        dialog("Entrar com login e senha", text, box, "Entrar", dialog -> {
            for (EditText field : fields) {
                // The first blank field gets an error and the press ends there, so no request is
                // made until all three fields are filled.
                if (field.getText().toString().trim().isEmpty()) { field.setError("Preencha este campo"); return; }
            }
            String url = fields[0].getText().toString().trim().replaceAll("/+$", "")
                + "/get.php?username=" + URLEncoder.encode(fields[1].getText().toString(), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(fields[2].getText().toString(), StandardCharsets.UTF_8)
                + "&type=m3u_plus&output=ts";
            load(url, dialog, message -> dialog.setMessage(text + "\n\n" + message));
        });
    }

    /** Runs the request and the parse off the main thread, then one of the callbacks on it. */
    private <T> void fetch(String url, Parse<T> parse, Consumer<T> done, Consumer<String> failed) {
        // The body is read before the status check so that an error answer can supply its own
        // message.
        worker.execute(() -> {
            T result = null;
            String error = null;
            try (Response response = SecureDns.PANEL.newCall(new Request.Builder().url(url).build()).execute()) {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    String message = "Servidor respondeu " + response.code();
                    // A JSON body's error field replaces the default "Servidor respondeu <code>";
                    // a body that is not JSON keeps the default.
                    try { message = new JSONObject(body).optString("error", message); } catch (JSONException ignored) {}
                    throw new IOException(message);
                }
                result = parse.from(body);
            } catch (Exception e) {
                // Network, HTTP and parse failures all end here; an exception without a message is
                // shown through toString, which gives at least its class name.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Copied into effectively final locals so that the main-thread lambda can capture
            // them.
            T value = result;
            String failure = error;
            main.post(() -> {
                // A result that arrives after the activity is destroyed is dropped, so no callback
                // touches a dead screen.
                if (isDestroyed()) return;
                if (failure == null) done.accept(value); else failed.accept(failure);
            });
        });
    }

    /** The list is stored as playlist_url only once it has loaded. */
    private void load(String url, AlertDialog dialog, Consumer<String> failed) {
        // On failure the URL is not stored, so a rejected login or a bad list never becomes the
        // start-up list.
        fetch(url, PlaylistParser::parse, list -> {
            // dialog is null when the stored list is loaded at start-up.
            if (dialog != null) dialog.dismiss();
            prefs.edit().putString("playlist_url", url).apply();
            entries = list;
            showHome();
        }, failed);
    }

    private void showHome() {
        closeHero();
        LinearLayout column = EvsanixUi.column(this);
        int pad = EvsanixUi.dp(this, 24);
        column.setPadding(pad, pad, pad, pad);
        LinearLayout header = EvsanixUi.row(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // With weight 1 the title takes the spare width, which pushes the buttons to the right.
        header.addView(EvsanixUi.text(this, "MisticPlay", 24, EvsanixUi.WHITE, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        String[] labels = {"Descobrir", "Player", "Configurações"};
        Runnable[] actions = {() -> Discovery.show(this, prefs, this), this::choosePlayer, this::showSettings};
        for (int i = 0; i < labels.length; i++) {
            // Only the first button, Descobrir, uses the primary style.
            TextView button = EvsanixUi.button(this, labels[i], i == 0);
            // Copied on each iteration so that each listener runs its own action.
            Runnable action = actions[i];
            button.setOnClickListener(v -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = EvsanixUi.dp(this, 10);
            header.addView(button, params);
        }
        Discovery.space(column, header, 16);
        // Adult categories stay out of the hero and the rows while the session is locked.
        List<PlaylistParser.Entry> featured = new ArrayList<>();
        Map<String, List<PlaylistParser.Entry>> groups = new LinkedHashMap<>();
        // Each category is matched once, however many entries it holds.
        Map<String, Boolean> hidden = new HashMap<>();
        for (PlaylistParser.Entry entry : entries) {
            // computeIfAbsent stores the answer per group, so ParentalControl is asked once per
            // category; hidden entries reach neither the rows nor the hero.
            if (hidden.computeIfAbsent(entry.group, group -> ParentalControl.categoryHidden(this, group))) continue;
            // LinkedHashMap keeps the categories in the order their first entry appears in the
            // list.
            groups.computeIfAbsent(entry.group, group -> new ArrayList<>()).add(entry);
            featured.add(entry);
        }
        // The key is true for live entries, and false sorts first. List.sort is stable, so movies
        // and series lead in list order, followed by live channels. With the test list this gives
        // Premiere do Ano, Coracao Valente, ESPN Brasil, PREMIERE Clubes.
        featured.sort(Comparator.comparing(entry -> ContentKind.of(entry) == ContentKind.LIVE));
        if (!featured.isEmpty()) {
            // The hero shows at most the first ten featured entries.
            hero = new TvHero(this, featured.subList(0, Math.min(10, featured.size())), posters, this::open);
            // Artwork is looked up through ProviderInfo.details, which blocks on the network.
            hero.setArtworkResolver(ProviderInfo::details);
            Discovery.space(column, hero, 0);
        }
        Discovery.mount(this, prefs, column, posters, this);
        Discovery.space(column, EvsanixUi.text(this, "CATEGORIAS", 22, EvsanixUi.WHITE, true), 12);
        for (Map.Entry<String, List<PlaylistParser.Entry>> group : groups.entrySet()) {
            // An entry without a group-title has an empty group, which is shown as "Sem
            // categoria".
            String name = group.getKey().isEmpty() ? "Sem categoria" : group.getKey();
            // The label is the name plus the entry count, such as "Esportes  •  2".
            TextView row = EvsanixUi.button(this, name + "  •  " + group.getValue().size(), false);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setOnClickListener(v -> choose(name, group.getValue()));
            Discovery.space(column, row, 8);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(EvsanixUi.BG);
        scroll.addView(column);
        home = scroll;
        show(scroll, null);
    }

    private void choose(String title, List<PlaylistParser.Entry> list) {
        String[] names = new String[list.size()];
        // Each item reads the name plus the kind label, such as "Coracao Valente  •  Filme".
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).name + "  •  " + ContentKind.label(ContentKind.of(list.get(i)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setNegativeButton("Fechar", null);
        // An empty list shows a message instead of items, and the Fechar button is still there.
        if (list.isEmpty()) builder.setMessage("Nenhum conteúdo encontrado.");
        else builder.setItems(names, (dialog, i) -> open(list.get(i)));
        builder.show();
    }

    private static String fold(String text) {
        // NFD splits each accented letter into a base letter and a combining mark; the marks are
        // removed and the result is lowercased, so "Coração" becomes "coracao".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Lists the entries whose name holds any of the comma-separated terms. */
    @Override public void open(String query, boolean prioritizeLive) {
        List<String> terms = new ArrayList<>();
        // The query is folded before it is split, so "ESPN, Premiere" yields "espn" and
        // "premiere"; blank pieces are dropped.
        for (String term : fold(query).split(",")) if (!term.trim().isEmpty()) terms.add(term.trim());
        List<PlaylistParser.Entry> found = new ArrayList<>();
        // Searches every loaded entry, including those in hidden categories; opening one still
        // passes through the parental gate.
        for (PlaylistParser.Entry entry : entries) {
            String name = fold(entry.name);
            if (terms.stream().anyMatch(name::contains)) found.add(entry);
        }
        // Here the key is false for live entries, so live entries come first: for "ESPN, Premiere"
        // the order is ESPN Brasil, PREMIERE Clubes, Premiere do Ano.
        if (prioritizeLive) found.sort(Comparator.comparing(entry -> ContentKind.of(entry) != ContentKind.LIVE));
        // An empty result still opens the dialog, showing its "Nenhum conteúdo encontrado."
        // message.
        choose("Busca: " + query, found);
    }

    private void open(PlaylistParser.Entry entry) {
        // Playback is passed to the gate as the allowed path, and a "Conteúdo bloqueado" toast as
        // the refused one.
        ParentalControl.gate(this, entry, () -> play(entry), () -> say("Conteúdo bloqueado"));
    }

    private void play(PlaylistParser.Entry entry) {
        String engine = PlaybackOptions.engine(prefs);
        // The stream format follows the engine: "hls" for the android engine and "ts" for the
        // others. In the tests, a live .m3u8 URL plays as .ts under ExoPlayer and keeps .m3u8
        // under VideoView.
        String url = PlaybackOptions.address(entry.url, ContentKind.of(entry) == ContentKind.LIVE, engine.equals("android") ? "hls" : "ts");
        if (PlaybackOptions.external(prefs)) {
            try {
                // The external branch returns before any in-app player is created.
                startActivity(PlaybackOptions.externalIntent(url, engine));
            } catch (ActivityNotFoundException e) {
                say("Nenhum player instalado abre este conteúdo.");
            }
            return;
        }
        View screen;
        if (engine.equals("android")) {
            video = new VideoView(this);
            video.setVideoURI(Uri.parse(url));
            video.start();
            screen = video;
        } else {
            SurfaceView surface = new SurfaceView(this);
            // A new ExoPlayer is built for each play() and released by stop().
            player = new ExoPlayer.Builder(this).build();
            player.setVideoSurfaceView(surface);
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.play();
            screen = surface;
        }
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Back stops playback before showing the saved home view, so the stream does not keep
        // playing behind it.
        show(frame, () -> { stop(); show(home, null); });
    }

    private void stop() {
        // The fields are nulled after release so that onPause and later calls don't reach a
        // released player.
        if (player != null) player.release();
        if (video != null) video.stopPlayback();
        player = null;
        video = null;
    }

    private void choosePlayer() {
        new AlertDialog.Builder(this).setTitle("Player")
            .setSingleChoiceItems(PlaybackOptions.LABELS, PlaybackOptions.index(prefs), (dialog, choice) -> {
                prefs.edit().putString("player_engine", PlaybackOptions.IDS[choice]).apply();
                dialog.dismiss();
            }).show();
    }

    private void showSettings() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Sem versão conhecida o painel mostra o campo vazio.
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(EvsanixUi.BG);
        scroll.addView(new TvSettings(this, prefs, version, this::setting));
        // Back from settings rebuilds the home instead of reusing the saved view, so a change to
        // the adult lock shows up in the category rows.
        show(scroll, this::showHome);
    }

    /** Handles one settings key, then rebuilds the panel so that it shows the new state. */
    private void setting(String key) {
        // Mode keys carry their value after the five-character "mode:" prefix. None of them
        // matches a case below, so they fall to default and the panel is rebuilt.
        if (key.startsWith("mode:")) prefs.edit().putString("stream_mode", key.substring(5)).apply();
        switch (key) {
            case "pin": ParentalControl.settings(this); break;
            case "adult":
                // While the session is locked, the PIN prompt is shown and its callback rebuilds
                // the panel; return skips the rebuild here.
                if (!ParentalControl.sessionUnlocked(this)) { ParentalControl.unlockPrompt(this, this::showSettings); return; }
                ParentalControl.lockSession(this);
                break;
            // Flips the stored flag, which reads as false when it was never set.
            case "performance": prefs.edit().putBoolean("tv_reduce_motion", !prefs.getBoolean("tv_reduce_motion", false)).apply(); break;
            case "continue": prefs.edit().remove("continue_watching").apply(); say("'Continuar assistindo' foi limpo."); break;
            case "favorites": prefs.edit().remove("favorites").apply(); say("Favoritos removidos."); break;
            // Changing the list returns to the entry choice without rebuilding settings.
            case "list": showEntry(); return;
            default: break;
        }
        showSettings();
    }

    private void closeHero() {
        if (hero != null) hero.close();
        hero = null;
    }

    @Override public void onBackPressed() {
        // back is cleared before the action runs, so a show() inside the action can set the next
        // Back handler without it being wiped.
        Runnable action = back;
        back = null;
        if (action == null) super.onBackPressed(); else action.run();
    }

    @Override protected void onPause() {
        super.onPause();
        if (hero != null) hero.pause();
        // onResume does not restart the player.
        if (player != null) player.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        // The hero may belong to the saved home while another screen is shown, so it resumes only
        // when attached.
        if (hero != null && hero.isAttachedToWindow()) hero.resume();
    }

    @Override protected void onDestroy() {
        closeHero();
        stop();
        // shutdownNow interrupts the worker threads; any results still posted are dropped by the
        // isDestroyed check.
        worker.shutdownNow();
        super.onDestroy();
    }
}
