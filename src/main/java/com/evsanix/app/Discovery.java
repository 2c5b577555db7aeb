/*
 * Builds the discovery views for today's games and trending titles from JSON served at ORIGIN +
 * "/api/discover/" + tab. The inline path (mount, section) fetches off the main thread, reuses a
 * copy kept in SharedPreferences while cachedFeed accepts it, and posts back to the main looper to
 * draw a horizontal strip of cards. The dialog path (show, load) always fetches fresh and lists
 * entries in a scrolling AlertDialog. Both paths hide trending items without a true "kids" flag
 * when Profiles.kids is true, and both pass the user's picks to a Search listener.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Discovery {
  /**
   * Read once at class load from the JVM system property evsanix.panel; every request URL and the
   * default game banner are built by appending to it.
   */
  public static final String ORIGIN = System.getProperty("evsanix.panel", "https://panel.example");

  /**
   * Callback for the user's picks: prioritizeLive is true for game and channel picks and false for
   * title searches; game passes the item's whole "channels" string unsplit as the query.
   */
  interface Search { void open(String query, boolean prioritizeLive); default void game(JSONObject game) { open(game.optString("channels"), true); } }

  /**
   * A games feed needs a "games" array and a "date" equal to GameChannels.day(), so a stored feed
   * from an earlier day is refused even inside its TTL; any other tab needs only a "results"
   * array.
   */
  static boolean validFeed(JSONObject data, String tab) {
    if (data.optJSONArray(tab.equals("games") ? "games" : "results") == null) return false;
    return !tab.equals("games") || GameChannels.day().equals(data.optString("date"));
  }

  // Stored feed is reused for five minutes (games) or one hour (trending).
  static JSONObject cachedFeed(SharedPreferences prefs, String tab, long now) {
    String key = "discover_visual_" + tab;
    long at = prefs.getLong(key + "_time", 0);
    long ttl = tab.equals("games") ? 5 * 60_000L : 60 * 60_000L;
    // A zero (absent) timestamp, one later than now, or an age at or past the TTL all count as a
    // miss: a games entry saved at 1,000,000 ms is still used at 1,299,999 and dropped at
    // 1,300,000.
    if (at <= 0 || at > now || now - at >= ttl) return null;
    try {
      // A stored string that fails to parse ends in the catch and returns null like a miss, so the
      // caller fetches again.
      JSONObject cached = new JSONObject(prefs.getString(key, ""));
      return validFeed(cached, tab) ? cached : null;
    } catch (Exception ignored) { return null; }
  }

  /**
   * Appends child at full width with a bottom margin given in dp and converted through
   * EvsanixUi.dp.
   */
  static void space(LinearLayout parent, View child, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = EvsanixUi.dp(parent.getContext(), bottom);
    parent.addView(child, params);
  }

  /**
   * Appends the games section, then the trending section; each starts its own fetch, so they fill
   * in independently.
   */
  static void mount(Activity activity, SharedPreferences prefs, LinearLayout container, PosterLoader images, Search listener) {
    section(activity, prefs, container, images, listener, "games", "JOGOS DO DIA", "Hoje • " + GameChannels.day() + " • horários de Brasília");
    section(activity, prefs, container, images, listener, "trending", "EM ALTA", "Filmes e séries que estão em destaque");
  }

  /**
   * Adds a titled section to root whose body first shows a loading text, then the card strip, an
   * empty message, or a retry button.
   */
  static void section(Activity activity, SharedPreferences prefs, LinearLayout root, PosterLoader images, Search listener, String tab, String title, String description) {
    LinearLayout section = EvsanixUi.column(activity);
    space(root, section, 24);
    space(section, EvsanixUi.text(activity, title, 22, EvsanixUi.WHITE, true), 5);
    space(section, EvsanixUi.text(activity, description, 13, EvsanixUi.MUTED, false), 12);
    LinearLayout body = EvsanixUi.column(activity);
    section.addView(body);
    // Captured at build time so the posted result can tell that the profile switched during the
    // fetch.
    boolean kids = Profiles.kids(prefs);
    // Shared with the refresh button; each run creates a one-thread executor that is shut down
    // right after the task is submitted, so its thread ends once that task finishes.
    Runnable load = () -> {
      body.removeAllViews();
      body.addView(EvsanixUi.text(activity, "Carregando destaques…", 13, EvsanixUi.MUTED, false));
      ExecutorService executor = Executors.newSingleThreadExecutor();
      android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
      executor.execute(() -> {
        JSONArray rows = null; String message = "";
        try {
          String key = "discover_visual_" + tab;
          JSONObject data = cachedFeed(prefs, tab, System.currentTimeMillis());
          if (data == null) {
            Request request = new Request.Builder().url(ORIGIN + "/api/discover/" + tab).build();
            try (Response response = SecureDns.PANEL.newCall(request).execute()) {
              // The body is parsed before the status check, so a failing reply that is not JSON
              // reports the parser's message instead of its "error" field.
              String payload = response.body().string(); data = new JSONObject(payload);
              if (!response.isSuccessful()) throw new Exception(data.optString("error", "Fonte indisponível"));
              if (!validFeed(data, tab)) throw new Exception("Programação recebida inválida.");
              // The payload is stored only after status and shape both pass, stamped with the
              // write time, so cachedFeed only ever returns a reply that passed validFeed.
              prefs.edit().putString(key, payload).putLong(key + "_time", System.currentTimeMillis()).apply();
            }
          }
          // Cached and fetched data both passed validFeed, so rows stays null only when an
          // exception skipped this line.
          rows = data.optJSONArray(tab.equals("games") ? "games" : "results");
        } catch (Exception e) { message = e.getMessage() == null ? e.toString() : e.getMessage(); }
        JSONArray finalRows = rows; String failure = message;
        // Views are touched only in this callback on the main looper.
        main.post(() -> {
          // Skip stale results: the screen is gone, the section was replaced, or the profile changed.
          if (activity.isFinishing() || activity.isDestroyed() || section.getParent() != root
              || !section.isAttachedToWindow() || Profiles.kids(prefs) != kids) return;
          body.removeAllViews();
          if (finalRows == null) {
            Button retry = new Button(activity); retry.setText("Tentar novamente • " + failure); body.addView(retry);
            // Drops this section and builds a new one, which space appends at the end of root; the
            // old section is detached, so any callback still pending for it fails the getParent
            // check.
            retry.setOnClickListener(view -> { section.removeAllViews(); root.removeView(section); section(activity, prefs, root, images, listener, tab, title, description); });
            return;
          }
          HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
          LinearLayout strip = EvsanixUi.row(activity); int visible = 0;
          for (int i = 0; i < finalRows.length(); i++) {
            // The kids filter applies only to trending items; games always pass, and visible
            // counts the items that survive.
            JSONObject item = finalRows.optJSONObject(i); if (item == null || !tab.equals("games") && kids && !item.optBoolean("kids")) continue; visible++;
            // Game cards are 286 dp wide with 145 dp of media; trending cards are 156 dp wide with
            // 225 dp of media.
            boolean game = tab.equals("games"); int width = EvsanixUi.dp(activity, game ? 286 : 156);
            LinearLayout card = EvsanixUi.column(activity); card.setPadding(0, 0, 0, EvsanixUi.dp(activity, 12));
            card.setBackground(EvsanixUi.round(activity, EvsanixUi.CARD, 18, true)); card.setClipToOutline(true);
            FrameLayout media = new FrameLayout(activity); media.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { 0xFF51269D, 0xFF122832 }));
            ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); media.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The stadium banner is used only when a game has no "image" key; a trending item
            // without "poster" hands the loader an empty string.
            String image = item.optString(game ? "image" : "poster", game ? ORIGIN + "/banners/stadium-night-v1.png" : ""); images.load(poster, image);
            if (game) {
              LinearLayout crests = EvsanixUi.row(activity); crests.setGravity(Gravity.CENTER);
              for (String key : new String[] { "homeLogo", "awayLogo" }) {
                ImageView crest = new ImageView(activity); crest.setScaleType(ImageView.ScaleType.FIT_CENTER); crest.setPadding(12, 12, 12, 12);
                images.load(crest, item.optString(key)); crests.addView(crest, new LinearLayout.LayoutParams(EvsanixUi.dp(activity, 82), EvsanixUi.dp(activity, 82)));
              }
              media.addView(crests, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            card.addView(media, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, EvsanixUi.dp(activity, game ? 145 : 225)));
            String heading = game ? item.optString("home") + " × " + item.optString("away") : item.optString("title");
            TextView headingView = EvsanixUi.text(activity, heading, game ? 17 : 15, EvsanixUi.WHITE, true); headingView.setPadding(12, 12, 12, 4); headingView.setMaxLines(2); headingView.setEllipsize(TextUtils.TruncateAt.END); card.addView(headingView);
            TextView tag = EvsanixUi.text(activity, game ? item.optString("time") + " • " + item.optString("competition") : "Buscar no meu catálogo", 12, EvsanixUi.ACCENT, true); tag.setPadding(12, 4, 12, 4); card.addView(tag);
            String channels = item.optString("channels"); if (game) { TextView channelsView = EvsanixUi.text(activity, channels.isEmpty() ? "Transmissão a confirmar" : channels, 13, EvsanixUi.WHITE, false); channelsView.setPadding(12, 4, 12, 4); card.addView(channelsView); }
            // channels is read from the item even for trending cards, where it is not shown on
            // screen.
            card.setFocusable(true); card.setClickable(true); card.setContentDescription(heading + ". " + tag.getText() + ". " + channels);
            // Focus swaps in 10 dp of elevation and the purple background; losing focus restores
            // the plain card.
            card.setOnFocusChangeListener((view, focused) -> { view.setElevation(EvsanixUi.dp(activity, focused ? 10 : 0)); view.setBackground(EvsanixUi.round(activity, focused ? 0xFF51269D : EvsanixUi.CARD, 18, true)); });
            // Games go to listener.game with the whole item; trending titles search by heading
            // without live priority.
            card.setOnClickListener(view -> { if (game) listener.game(item); else listener.open(heading, false); });
            if (game) { TextView action = EvsanixUi.text(activity, "▶ Ver transmissão", 14, EvsanixUi.ACCENT, true); action.setPadding(12, 8, 12, 4); card.addView(action); }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT); params.rightMargin = EvsanixUi.dp(activity, 14); strip.addView(card, params);
          }
          // With nothing visible, the strip is discarded and only the message is shown.
          if (visible == 0) body.addView(EvsanixUi.text(activity, tab.equals("games") ? "Nenhum jogo encontrado hoje." : "Nenhum destaque disponível para este perfil.", 14, EvsanixUi.MUTED, false));
          else { scroller.addView(strip); body.addView(scroller); }
          // The source line is added after every successful load, below either the strip or the
          // empty message.
          space(body, EvsanixUi.text(activity, tab.equals("games") ? "Programação: ESPN / FUTNATV" : "Fonte: TMDB • não endossado ou certificado pelo TMDB", 10, EvsanixUi.MUTED, false), 8);
        });
      }); executor.shutdown();
    }; load.run();
    // Only the games section gets a refresh button; it removes both cache keys so the next run
    // misses the cache and fetches, even within the five-minute window.
    if (tab.equals("games")) {
      TextView refresh = EvsanixUi.button(activity, "Atualizar jogos", false); space(section, refresh, 4);
      refresh.setOnClickListener(view -> { prefs.edit().remove("discover_visual_games").remove("discover_visual_games_time").apply(); load.run(); });
    }
  }

  /**
   * Item 0 opens games; any other choice opens trending.
   */
  static void show(Activity activity, SharedPreferences prefs, Search listener) {
    new AlertDialog.Builder(activity).setTitle("Descobrir").setItems(new String[] { "Jogos do dia • canais e horários", "Em alta • TMDB" },
      (dialog, choice) -> load(activity, prefs, choice == 0 ? "games" : "trending", listener)).show();
  }

  /**
   * Fetches with no cache and no validFeed check, behind a progress dialog the user can cancel.
   */
  static void load(Activity activity, SharedPreferences prefs, String tab, Search listener) {
    ProgressDialog loading = ProgressDialog.show(activity, "Descobrir", "Consultando programação…", true, true);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      // optJSONArray can replace the empty array with null when the key is absent; with no error
      // set, neither branch below runs and the dialog opens empty.
      JSONArray rows = new JSONArray(); String error = "";
      try {
        Request request = new Request.Builder().url(ORIGIN + "/api/discover/" + tab).build();
        try (Response response = SecureDns.PANEL.newCall(request).execute()) {
          JSONObject data = new JSONObject(response.body().string());
          if (!response.isSuccessful()) throw new Exception(data.optString("error", "Serviço indisponível"));
          rows = data.optJSONArray(tab.equals("games") ? "games" : "results");
        }
      } catch (Exception e) { error = e.getMessage() == null ? e.toString() : e.getMessage(); }
      JSONArray finalRows = rows; String failure = error;
      new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
        // If the activity is ending, nothing is dismissed or shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        loading.dismiss();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(24, 16, 24, 16);
        scroll.addView(content);
        // The one-element holder lets button lambdas built before the dialog reach it; popup[0] is
        // assigned before show(), so it is set by the time any button can be clicked.
        final AlertDialog[] popup = new AlertDialog[1];
        if (!failure.isEmpty()) {
          TextView message = new TextView(activity);
          message.setText(failure);
          content.addView(message);
        } else if (finalRows != null) {
          for (int i = 0; i < finalRows.length(); i++) {
            JSONObject item = finalRows.optJSONObject(i);
            // Unlike section, the kids profile is read here at draw time.
            if (item == null || !tab.equals("games") && Profiles.kids(prefs) && !item.optBoolean("kids")) continue;
            String title = tab.equals("games") ? item.optString("time") + " • " + item.optString("home") + " × " + item.optString("away") : item.optString("title");
            TextView line = new TextView(activity);
            line.setText(title + (tab.equals("games") ? "\n" + item.optString("competition") + "\n" + (item.optString("channels").isEmpty() ? "Transmissão a confirmar" : item.optString("channels")) : ""));
            line.setTextSize(18);
            line.setPadding(0, 18, 0, 8);
            content.addView(line);
            if (tab.equals("games")) {
              // "A, B" yields two buttons, "Buscar A" and "Buscar B", each trimmed; an empty
              // string yields none.
              String[] channels = item.optString("channels").isEmpty() ? new String[0] : item.optString("channels").split(",");
              for (String channel : channels) {
                Button watch = new Button(activity);
                watch.setText("Buscar " + channel.trim());
                content.addView(watch);
                // The list dialog closes before the search opens, with live channels prioritised.
                watch.setOnClickListener(view -> { popup[0].dismiss(); listener.open(channel.trim(), true); });
              }
            } else {
              Button search = new Button(activity);
              search.setText("Buscar no meu catálogo");
              content.addView(search);
              search.setOnClickListener(view -> { popup[0].dismiss(); listener.open(title, false); });
            }
          }
          TextView note = new TextView(activity);
          note.setText(tab.equals("games") ? "Horário de Brasília • ESPN / FUTNATV. Transmissões sujeitas a alterações." : "TMDB. Este produto usa a API TMDB, mas não é endossado ou certificado pelo TMDB. A disponibilidade depende do catálogo do seu acesso.");
          content.addView(note);
          // Only an empty array replaces the note; when every item was filtered out, the source
          // note stays.
          if (finalRows.length() == 0) note.setText("Nenhum resultado disponível.");
        }
        // "Fechar" has no listener, so it only closes the dialog.
        popup[0] = new AlertDialog.Builder(activity).setTitle(tab.equals("games") ? "Jogos do dia" : "Em alta • TMDB").setView(scroll).setPositiveButton("Fechar", null).create();
        popup[0].show();
      });
      // Shutdown runs inside the task itself, which is allowed; the running task still completes.
      executor.shutdown();
    });
  }
}
