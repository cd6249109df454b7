package fr.valvano.kontroll.qs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Identifiant stable anonyme (9 chiffres dérivés de l'identifiant Android), mot de passe
 * aléatoire (rotatif), formatage, machine, nom d'appareil, et serveur de relais.
 */
final class Identite {
    private static final SecureRandom HASARD = new SecureRandom();

    private Identite() {}

    /** 9 chiffres déterministes dérivés de l'identifiant Android (salage "kontroll"). */
    static String id(Context c) {
        String graine = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android ID, manufacturer plus model is used, so identical models share an id.
        if (graine == null || graine.isEmpty()) graine = Build.MANUFACTURER + Build.MODEL;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((graine + "kontroll").getBytes(StandardCharsets.UTF_8));
            long v = ByteBuffer.wrap(h, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // The unsigned remainder is 0 to 899,999,999, and adding 100,000,000 always gives 9
            // digits. A remainder of 42 gives "100000042".
            return String.valueOf((Long.remainderUnsigned(v, 900_000_000L)) + 100_000_000L);
        } catch (Exception e) {
            // Every device that reaches this fallback shares this id.
            return "100000000";
        }
    }

    /** Format « 123 456 789 ». */
    static String formater(String id) {
        // Null or any length other than 9 is returned as is.
        if (id == null || id.length() != 9) return id;
        return id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6, 9);
    }

    // Sans caractères ambigus (0/O, 1/l…).
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

    /** Mot de passe aléatoire lisible (6 caractères). */
    static String nouveauMdp() {
        byte[] o = new byte[6];
        HASARD.nextBytes(o);
        StringBuilder sb = new StringBuilder();
        // Each random byte 0 to 255 is taken modulo the 31 letters. Byte 255 gives index 7, 'h'.
        for (byte b : o) sb.append(ALPHABET.charAt((b & 0xFF) % ALPHABET.length()));
        return sb.toString();
    }

    /**
     * Compare le mot de passe saisi (nettoyé, en minuscules) au mot de passe attendu en
     * temps constant : tout écart, même de longueur seule, fait échouer.
     */
    static boolean mdpCorrect(String saisi, String attendu) {
        // Spaces and case are removed from the entry, so " AbC234" checks as "abc234". The
        // expected value must not be null.
        String s = saisi == null ? "" : saisi.trim().toLowerCase(Locale.ROOT);
        byte[] a = s.getBytes(StandardCharsets.UTF_8);
        byte[] b = attendu.getBytes(StandardCharsets.UTF_8);
        // A length mismatch alone already makes diff non-zero. The loop always runs over the
        // expected length, whatever is typed.
        int diff = a.length ^ b.length; // phase constante : la longueur ne se lit pas
        for (int i = 0; i < b.length; i++)
            diff |= b[i] ^ (i < a.length ? a[i] : (byte) 0);
        return diff == 0;
    }

    /** Description lisible de la machine « Fabricant Modèle ». */
    static String machine() {
        String fab = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String mod = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (!fab.isEmpty()) fab = Character.toUpperCase(fab.charAt(0)) + fab.substring(1);
        // The manufacturer is dropped when the model already starts with it, ignoring case. An
        // empty manufacturer always matches, so the model alone is returned.
        if (mod.toLowerCase(Locale.ROOT).startsWith(fab.toLowerCase(Locale.ROOT))) return mod;
        return (fab + " " + mod).trim();
    }

    /**
     * Nom d'appareil attribué par l'utilisateur (paramètres Android), s'il existe ;
     * repli sur un libellé générique « Android » si rien n'a été renseigné.
     */
    static String nomAppareil(Context c) {
        try {
            String n = Settings.Global.getString(c.getContentResolver(), "device_name");
            if (n != null && !n.trim().isEmpty()) return n.trim();
        } catch (Exception ignore) {}
        return "Android";
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("kontroll", Context.MODE_PRIVATE);
    }

    static String serveur(Context c) {
        String s = prefs(c).getString("serveur", null);
        // Serveur de relais par défaut si aucun n'est enregistré.
        return s == null || s.isEmpty() ? "wss://relais.example/ws" : s;
    }

    static void enregistrerServeur(Context c, String s) {
        // An empty value removes the key, matching serveur, which treats empty as unset.
        if (s == null || s.isEmpty()) prefs(c).edit().remove("serveur").apply();
        else prefs(c).edit().putString("serveur", s).apply();
    }

    /**
     * Normalise l'adresse saisie : "http(s)://" transformé en "ws(s)://", schéma "wss://"
     * deviné en l'absence d'indication, et chemin "/ws" ajouté si aucun n'est fourni.
     * Renvoie null si l'adresse ne contient pas d'hôte.
     */
    static String normaliserServeur(String texte) {
        if (texte == null) return null;
        String adresse = texte.trim();
        if (adresse.isEmpty()) return null;
        // Schéma ramené en minuscules : un clavier de téléphone écrit souvent « Https:// ».
        int finSchema = adresse.indexOf("://");
        if (finSchema > 0 && adresse.substring(0, finSchema).matches("(?i)https?|wss?"))
            adresse = adresse.substring(0, finSchema).toLowerCase(Locale.ROOT)
                    + adresse.substring(finSchema);
        if (adresse.startsWith("https://")) adresse = "wss://" + adresse.substring(8);
        else if (adresse.startsWith("http://")) adresse = "ws://" + adresse.substring(7);
        else if (!adresse.startsWith("ws://") && !adresse.startsWith("wss://"))
            adresse = "wss://" + adresse;
        int debutHote = adresse.indexOf("://") + 3;
        if (adresse.indexOf('/', debutHote) < 0) adresse = adresse + "/ws";
        try {
            Uri u = Uri.parse(adresse);
            if (u.getHost() == null || u.getHost().isEmpty()) return null;
        } catch (Exception e) { return null; }
        return adresse;
    }
}
