/*
 * Decides whether 18+ playlist entries and categories may be shown or opened, and runs the PIN
 * dialogs that unlock them. Names are tested against the ADULT pattern after accents are stripped.
 * A match is let through only if the current access code and profile hold a session unlock, or the
 * entry holds a five-minute grant. Both kinds of unlock live in static in-memory collections, so
 * they last as long as the process. verify checks input against a salted hash in a private
 * preferences file and locks out after repeated failures; gate, unlockPrompt and settings call it,
 * then record a grant or session or store a new hash through change.
 */
package com.evsanix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

final class ParentalControl {
    /**
     * Maps a key from key() to the elapsedRealtime instant its unlock expires; entries are removed
     * only by clear or lockSession, and expired ones simply fail the comparison in allowed.
     */
    private static final Map<String, Long> grants = new HashMap<>();
    /**
     * Holds the sessionKey values whose whole session was unlocked through unlockPrompt.
     */
    private static final Set<String> sessions = new HashSet<>();
    /**
     * Activities that currently show a gate dialog; weak keys let a discarded activity drop out
     * without an explicit removal.
     */
    private static final Set<Activity> prompting =
        Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Matches "18+" or "+18" with optional spaces in between, or whole words such as adult,
     * adultos, xxx, porno or eroticas, in any letter case.
     */
    private static final Pattern ADULT = Pattern.compile(
        "18\\s*\\+|\\+\\s*18|\\b(adultos?|adults?|xxx|porno|pornografia|pornographic|erotic[oa]s?)\\b",
        Pattern.CASE_INSENSITIVE
    );

    private static String sessionKey(Context context) {
        SharedPreferences p = Profiles.preferences(context);
        // Uses the access code, or the playlist URL when no access code is stored, joined with the
        // profile id, so each login and profile is unlocked separately.
        return p.getString("access_code", p.getString("playlist_url", "")) + ":" + Profiles.id(p);
    }

    static boolean sessionUnlocked(Context context) {
        // When Profiles.kids is true the session counts as locked even if its key is in sessions.
        return !Profiles.kids(Profiles.preferences(context)) && sessions.contains(sessionKey(context));
    }

    /** Categoria 18+ fica escondida da navegação até o PIN. */
    static boolean categoryHidden(Context context, String category) {
        return !sessionUnlocked(context) && ADULT.matcher(
            Normalizer.normalize(category, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
        ).find();
    }

    static void lockSession(Context context) {
        sessions.remove(sessionKey(context));
        // Clears the grants of every profile, not only the current one.
        grants.clear();
    }

    static void unlockPrompt(Activity activity, Runnable unlocked) {
        EditText pin = password(activity, "PIN");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("PIN para desbloquear")
            .setView(pin).setPositiveButton("Desbloquear", null)
            .setNegativeButton("Voltar", null).create();
        // Setting the click listener after show replaces the builder's auto-dismiss, so a wrong
        // PIN leaves the dialog open with an error.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Kids Mode nunca desbloqueia conteúdo adulto.
            if (Profiles.kids(Profiles.preferences(activity))) return;
            if (verify(activity, pin.getText().toString())) {
                sessions.add(sessionKey(activity));
                dialog.dismiss();
                unlocked.run();
            }
            else pin.setError("PIN incorreto ou tentativas bloqueadas");
        }));
        dialog.setOnDismissListener(x -> pin.setText(""));
        dialog.show();
    }

    static boolean adult(PlaylistParser.Entry entry) {
        if (entry == null) return false;
        // NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
        // drops the marks, so "Eróticos" becomes "Eroticos" and matches the pattern.
        String text = Normalizer.normalize(entry.name + " " + entry.group, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "");
        return ADULT.matcher(text).find();
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("evsanix_parental", Context.MODE_PRIVATE);
    }

    private static String key(Context context, PlaylistParser.Entry entry) {
        SharedPreferences p = Profiles.preferences(context);
        // Unlike sessionKey, this falls back to an empty access code rather than the playlist URL;
        // the entry URL ties each grant to one stream.
        return p.getString("access_code", "") + ":" + Profiles.id(p) + ":" + entry.url;
    }

    static void clear() {
        grants.clear();
        sessions.clear();
    }

    static boolean allowed(Context context, PlaylistParser.Entry entry) {
        return !adult(entry) || sessionUnlocked(context)
            || grants.getOrDefault(key(context, entry), 0L) > SystemClock.elapsedRealtime();
    }

    static boolean verify(Context context, String input) {
        SharedPreferences storage = storage(context);
        long blockedUntil = storage.getLong("blocked", 0L);
        // While the lockout time lies in the future, every input is rejected without being counted
        // as a failure.
        if (System.currentTimeMillis() < blockedUntil) return false;
        boolean ok = false;
        if (input != null && input.length() <= 128) {
            // With no stored hash, only the initial PIN literal is accepted; null input or input
            // over 128 characters counts as a failure.
            if (storage.contains("hash")) {
                String salt = storage.getString("salt", "");
                String stored = storage.getString("hash", "");
                String calculated = Profiles.hash(input, salt);
                ok = MessageDigest.isEqual(
                    calculated.getBytes(StandardCharsets.UTF_8),
                    stored.getBytes(StandardCharsets.UTF_8)
                );
            } else ok = "0000".equals(input); // credencial local inicial.
        }
        // A success resets the count to zero. Example: four earlier failures plus this one give 5,
        // so blocked becomes now plus 30 seconds and the stored count restarts at 0; any other
        // outcome stores blocked as 0.
        int failures = ok ? 0 : storage.getInt("failures", 0) + 1;
        long block = failures >= 5 ? System.currentTimeMillis() + 30_000L : 0L;
        storage.edit().putInt("failures", failures >= 5 ? 0 : failures).putLong("blocked", block).apply();
        return ok;
    }

    static boolean change(Context context, String current, String replacement, String confirmation) {
        // Checking the current PIN spends an attempt and can start the lockout before the new
        // value is even examined.
        if (!verify(context, current)) return false;
        if (replacement == null || replacement.length() < 4 || replacement.length() > 128 || !replacement.equals(confirmation)) return false;
        // A fresh random salt is generated on every change.
        String salt = UUID.randomUUID().toString();
        storage(context).edit().putString("salt", salt).putString("hash", Profiles.hash(replacement, salt)).apply();
        // Drops all sessions and grants, so content must be unlocked again with the new PIN.
        clear();
        return true;
    }

    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable opened) {
        gate(activity, entry, opened, () -> {});
    }

    static void gate(Activity activity, PlaylistParser.Entry entry, Runnable opened, Runnable denied) {
        SharedPreferences profile = Profiles.preferences(activity);
        // Entries that the profile rejects go straight to denied, with no PIN offered.
        if (!Profiles.allowed(profile, entry)) { denied.run(); return; }
        if (allowed(activity, entry)) { opened.run(); return; }
        // Stops a second dialog from stacking on the same activity; the extra request gets neither
        // opened nor denied.
        if (prompting.contains(activity)) return;
        prompting.add(activity);
        EditText input = password(activity, "Senha parental");
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Controle parental · 18+")
            .setMessage("Digite a senha parental para abrir este conteúdo.")
            .setView(input)
            .setPositiveButton("Entrar", null)
            .setNegativeButton("Cancelar", (d, w) -> denied.run())
            .create();
        // The back key or a touch outside the dialog cancels it, which reports denial just like
        // the Cancel button.
        dialog.setOnCancelListener(x -> denied.run());
        // Runs on every close, including success, so the same activity can prompt again.
        dialog.setOnDismissListener(x -> {
            input.setText("");
            prompting.remove(activity);
        });
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(v -> {
                if (verify(activity, input.getText().toString())) {
                    // The grant lasts 300000 ms, five minutes of elapsed realtime, for this entry
                    // URL under the current access code and profile.
                    grants.put(key(activity, entry), SystemClock.elapsedRealtime() + 300_000L);
                    dialog.dismiss();
                    opened.run();
                } else {
                    input.setError("Senha incorreta ou tentativas bloqueadas por 30 segundos");
                }
            }));
        dialog.show();
    }

    private static EditText password(Activity activity, String hint) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setContentDescription(hint);
        // The 128-character cap matches the longest input verify will compare.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(128)});
        return input;
    }

    static void settings(Activity activity) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 12, 24, 12);
        TextView info = new TextView(activity);
        info.setText("Protege canais, filmes e séries 18+. Senha inicial: 0000. Use de 4 a 128 caracteres.");
        box.addView(info);
        EditText current = password(activity, "Senha parental atual");
        EditText replacement = password(activity, "Nova senha");
        EditText confirmation = password(activity, "Confirmar nova senha");
        box.addView(current);
        box.addView(replacement);
        box.addView(confirmation);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Controle parental").setView(box)
            .setPositiveButton("Salvar senha", null).setNegativeButton("Cancelar", null).create();
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(v -> {
                String next = replacement.getText().toString();
                // These checks run before change, so a short or mismatched new PIN is flagged on
                // its own field without spending a verify attempt.
                if (next.length() < 4) { replacement.setError("Use pelo menos 4 caracteres"); return; }
                if (!next.equals(confirmation.getText().toString())) { confirmation.setError("As senhas não conferem"); return; }
                if (change(activity, current.getText().toString(), next, confirmation.getText().toString())) {
                    dialog.dismiss();
                    Toast.makeText(activity, "Senha parental alterada", Toast.LENGTH_SHORT).show();
                } else current.setError("Senha incorreta ou tentativas bloqueadas por 30 segundos");
            }));
        dialog.setOnDismissListener(x -> {
            current.setText("");
            replacement.setText("");
            confirmation.setText("");
        });
        dialog.show();
    }
}
