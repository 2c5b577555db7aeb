/*
 * Opens the app's single private preferences file and reads profile values kept in it, with
 * defaults for values never set. It also hashes input with a salt, and decides whether the current
 * profile may open an entry, leaving the adult check to ParentalControl.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The app's one preferences file and the active profile stored in it. */
final class Profiles {
    private Profiles() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("evsanix", Context.MODE_PRIVATE);
    }

    static String id(SharedPreferences preferences) {
        // Without a stored profile_id every caller sees "default".
        return preferences.getString("profile_id", "default");
    }

    static boolean kids(SharedPreferences preferences) {
        return preferences.getBoolean("profile_kids", false);
    }

    /** Salted SHA-256 of the input, in lowercase hex. */
    static String hash(String input, String salt) {
        // The salt is put before the input. The 32-byte digest becomes 64 hex characters, two per
        // byte.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((salt + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /** Um perfil infantil nunca abre conteúdo adulto. */
    static boolean allowed(SharedPreferences preferences, PlaylistParser.Entry entry) {
        // Returns false only when the profile is a kids profile and the entry counts as adult;
        // every other combination is allowed.
        return !(kids(preferences) && ParentalControl.adult(entry));
    }
}
