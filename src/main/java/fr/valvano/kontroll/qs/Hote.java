package fr.valvano.kontroll.qs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mode hôte (QS) : anonyme par identifiant + mot de passe, demandes, consentement, chat. */
final class Hote implements Connexion.Ecouteur {
    private static Hote instance;

    interface Vue { void majHote(); }
    /**
     * The application context is kept so the singleton outlives any activity that first asked for
     * it.
     */
    static synchronized Hote get(Context c) {
        if (instance == null) instance = new Hote(c.getApplicationContext());
        return instance;
    }

    final String id;                       // identifiant anonyme (9 chiffres)
    private volatile String mdp;           // mot de passe aléatoire (régénérable sans changer l'id)
    private final Connexion cnx;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Session
    private volatile boolean enSession;
    private String sidAttente, techAttente;
    private boolean accepte;               // consentement donné, en attente de "debut"
    private long echeance;
    private String tech;
    private String dernierStatut;
    /**
     * Capture and Fichiers are volatile because the connection's worker thread reads them while
     * the UI thread can null them in finSession; callers copy them to a local once before use.
     */
    private volatile Capture capture;
    private volatile Fichiers fichiers;
    private PowerManager.WakeLock eveil;

    private ServiceKontroll service;       // mis à jour par le service (notification)
    private final List<Vue> vues = new CopyOnWriteArrayList<>();

    /** Discussion de la session. */
    final List<Message> discussion = new ArrayList<>();
    static final class Message { final String de, texte, heure; final boolean moi;
        Message(String de, String texte, boolean moi) { this.de = de; this.texte = texte; this.moi = moi;
            this.heure = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date()); } }
    boolean discussionVisible;

    private final Context ctx;
    private Hote(Context c) {
        ctx = c; id = Identite.id(c); mdp = Identite.nouveauMdp(); cnx = new Connexion(this); }

    String mdp() { return mdp; }
    boolean connecte() { return cnx.connecte(); }
    boolean enSession() { return enSession; }
    boolean projectionActive() { return capture != null; }
    String tech() { return tech; }
    String dernierStatut() { return dernierStatut; }
    boolean demandeEnAttente() { return sidAttente != null && !accepte; }
    boolean accepteEnAttente() { return sidAttente != null && accepte; }
    String techAttente() { return techAttente; }
    /**
     * Rounds up, so 29,001 ms left shows 30; a past deadline shows 0, never a negative count.
     */
    int secondesRestantes() { return (int)Math.max(0, Math.ceil((echeance - System.currentTimeMillis())/1000.0)); }

    private boolean projectionDemandee;
    /**
     * True once per session until the UI calls projectionDemandee, so the permission screen is
     * offered only once.
     */
    boolean projectionAttendue() { return enSession && capture == null && !projectionDemandee; }
    void projectionDemandee() { projectionDemandee = true; }

    /**
     * Duplicates are refused. The copy-on-write list lets a view remove itself while maj is
     * iterating.
     */
    void ajouterVue(Vue v) { if (!vues.contains(v)) vues.add(v); }
    void retirerVue(Vue v) { vues.remove(v); }
    private void maj() { ui.post(() -> { for (Vue v : vues) v.majHote(); }); }

    /** Régénère le mot de passe, conserve l'identifiant. */
    void nouveauMdp() { mdp = Identite.nouveauMdp(); maj(); }

    void attacher(ServiceKontroll s) { service = s; }

    void demarrer() { cnx.demarrer(Identite.serveur(ctx)); }

    void changerServeur() {
        // Switching relay mid-session would drop the technician's connection, so it is refused.
        if (enSession) return;                            // pas pendant une session
        cnx.arreter(); cnx.demarrer(Identite.serveur(ctx)); maj();
    }

    /**
     * The end notice and the refusal are sent before the connection is stopped.
     */
    void quitter() {
        if (enSession) { cnx.envoyer(Connexion.msg("fin")); finSession("Session terminée."); }
        if (sidAttente != null) { repondre(false, "refuse"); }
        cnx.arreter();
        service = null;
        maj();
    }

    // ── Rappels Connexion (worker thread) ──
    @Override public JSONObject bonjour() {
        return Connexion.msg("hote", "id", id, "machine", Identite.machine(), "utilisateur", Identite.nomAppareil(ctx),
                "os", "Android " + Build.VERSION.RELEASE, "version", "1.0.0", "mode", "qs", "plateforme", "android");
    }

    /**
     * On connection loss a running session ends; a pending or accepted request is dropped, since
     * its sid cannot be answered any more.
     */
    @Override public void etat(boolean ok) {
        ui.post(() -> {
            if (!ok) {
                if (enSession) { finSession("Connexion au serveur perdue."); }
                else if (sidAttente != null) { sidAttente = null; accepte = false; Notifs.annulerDemande(ctx); }
            }
            maj();
        });
    }

    @Override public void binaire(byte[] d) {
        // Only frames longer than 5 bytes whose first byte is 2 reach Fichiers, and only during a
        // session.
        Fichiers f = fichiers;
        // 2 : morceau de fichier
        if (!enSession || f == null || d.length <= 5 || d[0] != 2) return;
        f.morceau(d);
    }

    /**
     * Called on the worker thread. Request and lifecycle messages are posted to the UI thread.
     * Capture and file messages run here directly.
     */
    @Override public void message(JSONObject m) {
        String t = m.optString("t");
        // — Avant la session —
        switch (t) {
            // These three are handled whether or not a session is running.
            case "demande": ui.post(() -> demande(m)); return;
            case "debut": ui.post(() -> debut(m)); return;
            case "fin":
                ui.post(() -> {
                    if (sidAttente != null) { sidAttente = null; accepte = false; Notifs.annulerDemande(ctx); }
                    if (enSession) finSession("Session terminée par le technicien.");
                    maj();
                });
                return;
            default: break;
        }
        // — Pendant la session : messages demandés par le technicien —
        if (!enSession) return;
        Fichiers f = fichiers;
        switch (t) {
            case "ack": { Capture c = capture; if (c != null) c.ack(); return; }
            case "qualite": { Capture c = capture; if (c != null) c.qualite(m.optString("q")); return; }
            case "ecran": envoyerEcrans(); return;
            case "sas": info("Non disponible sur Android."); return;
            case "fichier-debut": if (f != null) f.debut(m.optLong("fid"), m.optString("nom", "fichier"), m.optLong("taille")); return;
            case "fichier-fin": if (f != null) f.fin(m.optLong("fid")); return;
            case "fichier-ack": if (f != null) f.acquittement(m.optLong("fid"), m.optBoolean("termine")); return;
            case "fichier-erreur": if (f != null) f.erreur(m.optLong("fid")); return;
            default: break;
        }
        // — Messages de pilotage : exécutés via le service d'accessibilité —
        ui.post(() -> {
            // The session may have ended between the post and this run.
            if (!enSession) return;
            ServiceControle sc = ServiceControle.instance();
            switch (t) {
                case "souris": if (sc != null) sc.souris(m.optDouble("x", 0.0), m.optDouble("y", 0.0)); break;
                case "bouton": if (sc != null) sc.bouton(m.optInt("b", 0), m.optBoolean("bas")); break;
                case "molette": if (sc != null) sc.molette(m.optInt("dy", 0), m.optInt("dx", 0)); break;
                case "touche": if (sc != null) sc.touche(m.optString("code", null), m.optBoolean("bas"), m.optString("key", null)); break;
                case "texte": if (sc != null) sc.texte(m.optString("s", "")); break;
                case "android":
                    if (sc == null) { info("Contrôle à distance non activé sur l’appareil (accessibilité)."); break; }
                    if (!sc.actionAndroid(m.optString("action"))) info("Action non disponible sur cet appareil.");
                    break;
                case "pp": recevoirPP(m.optString("s", "")); break;
                case "chat": recevoirChat(m.optString("de", tech), m.optString("s", "")); break;
            }
        });
    }

    void info(String s) { cnx.envoyer(Connexion.msg("info", "s", s)); }

    /** Un seul écran (index 0), toujours principal, aux dimensions de la capture. */
    private void envoyerEcrans() {
        Point p;
        Capture c = capture;
        // Without a capture yet, the technician is told 0 x 0.
        if (c != null) p = c.tailleEcran(); else p = new Point(0, 0);
        try {
            cnx.envoyer(Connexion.msg("ecrans", "liste",
                    new JSONArray().put(new JSONObject()
                            .put("i", 0).put("l", p.x).put("h", p.y).put("principal", true)),
                    "actuel", 0));
        } catch (JSONException ignore) {}
    }

    // ── Demande de connexion entrante ──
    private void demande(JSONObject m) {
        String sid = m.optString("sid"), tech = m.optString("tech", "Un technicien");
        // While busy, a request is refused before its password is even checked.
        if (enSession) { cnx.envoyer(Connexion.msg("reponse", "sid", sid, "ok", false, "raison", "occupe")); return; }
        if (!Identite.mdpCorrect(m.optString("mdp"), mdp)) {
            cnx.envoyer(Connexion.msg("reponse", "sid", sid, "ok", false, "raison", "mdp")); return; }
        // The deadline is recorded so the UI can count down the same 30 s the timer enforces.
        sidAttente = sid; techAttente = tech; accepte = false; echeance = System.currentTimeMillis() + 30000L;
        // Any earlier timer is cleared so it cannot cut short this newer request.
        ui.removeCallbacks(delaiDemande); ui.postDelayed(delaiDemande, 30000L);
        Notifs.demande(ctx, tech);
        if (AppliQs.auPremierPlan()) ouvrirDemande();
        maj();
    }
    void ouvrirDemande() { try { ctx.startActivity(new Intent(ctx, ActiviteDemande.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)); } catch (Exception ignore) {} }
    /**
     * A timeout after consent does nothing: the request then waits only for "debut".
     */
    private final Runnable delaiDemande = () -> { if (sidAttente != null && !accepte) repondre(false, "delai"); };

    void repondre(boolean ok, String raison) {
        // Ignored when nothing is pending or consent is already given, so a late timeout or a
        // second tap cannot refuse an accepted request.
        if (sidAttente == null || accepte) return;
        ui.removeCallbacks(delaiDemande);
        Notifs.annulerDemande(ctx);
        // On consent the sid is kept, because debut must match it.
        if (ok) { accepte = true; cnx.envoyer(Connexion.msg("reponse", "sid", sidAttente, "ok", true)); }
        else { cnx.envoyer(Connexion.msg("reponse", "sid", sidAttente, "ok", false, "raison", raison == null ? "refuse" : raison));
            sidAttente = null; }
        maj();
    }

    private void debut(JSONObject m) {
        // Only a "debut" for the very request the user accepted starts a session.
        if (sidAttente == null || !accepte || !sidAttente.equals(m.optString("sid"))) return;
        sidAttente = null; accepte = false; enSession = true;
        tech = m.optString("tech", techAttente != null ? techAttente : "Technicien");
        projectionDemandee = false; dernierStatut = null;
        // Each session starts with an empty chat and a fresh Fichiers.
        synchronized (discussion) { discussion.clear(); }
        fichiers = new Fichiers(ctx, new Fichiers.Sortie() {
            @Override public boolean json(JSONObject o) { return cnx.envoyer(o); }
            @Override public boolean binaire(byte[] d) { return cnx.envoyerBinaire(d); }
            @Override public void information(String s) { ui.post(() -> Toast.makeText(ctx, s, Toast.LENGTH_LONG).show()); }
        });
        if (service != null) service.afficherSession(tech, false);
        demarrerPressePapier();
        garderEcranAllume(true);
        if (!ServiceControle.active(ctx) || ServiceControle.instance() == null)
            info("Contrôle à distance non activé sur l’appareil (accessibilité Android) : session en affichage seul. "
                    + "L’utilisateur peut l’activer depuis Kontroll QS.");
        // Reopens the request screen, which asks the user for screen projection.
        ouvrirDemande(); // obtention de la permission de projection de l'écran
        maj();
    }

    // ── Capture écran (projection obtenue par l'UI) ──
    void demarrerCapture(MediaProjection mp) {
        // If the session ended while the permission dialog was open, the projection is stopped at
        // once.
        if (!enSession) { mp.stop(); return; }
        Capture c = new Capture(ctx, mp, new Capture.Sortie() {
            @Override public boolean envoyer(byte[] image) { return cnx.envoyerBinaire(image); }
            @Override public void dimensionsChangees() { envoyerEcrans(); }
            @Override public void projectionArretee() {
                ui.post(() -> {
                    if (!enSession) return;
                    info("L’utilisateur a arrêté le partage d’écran.");
                    cnx.envoyer(Connexion.msg("fin"));
                    finSession("Partage d’écran arrêté.");
                });
            }
        });
        // Dimensions are sent right after start so the technician's view matches the capture.
        capture = c; c.demarrer(); envoyerEcrans(); maj();
    }
    void projectionRefusee() {
        if (!enSession) return;
        info("L’utilisateur n’a pas autorisé le partage de l’écran.");
        cnx.envoyer(Connexion.msg("fin"));
        finSession("Partage d’écran refusé : session terminée.");
    }

    void terminerParUtilisateur() {
        if (!enSession) return;
        cnx.envoyer(Connexion.msg("fin")); finSession("Vous avez terminé la session.");
    }

    private void finSession(String raison) {
        if (!enSession) return;
        enSession = false; sidAttente = null; accepte = false;
        // Each field is cleared before its object is stopped, so other threads reading it see null
        // rather than a stopping object.
        Capture c = capture; capture = null; if (c != null) c.arreter();
        Fichiers f = fichiers; fichiers = null; if (f != null) f.toutAnnuler();
        ServiceControle sc = ServiceControle.instance(); if (sc != null) sc.toutRelacher();
        arreterPressePapier();
        garderEcranAllume(false);
        dernierStatut = raison;
        if (service != null) service.afficherPret();
        maj();
    }

    void controleChange(boolean actif) {
        ui.post(() -> {
            if (enSession) info(actif ? "Contrôle à distance activé sur l’appareil."
                    : "Contrôle à distance désactivé sur l’appareil : affichage seul.");
            maj();
        });
    }

    /** Empêche l'écran de s'éteindre pendant toute la durée d'une session. */
    private void garderEcranAllume(boolean oui) {
        try {
            if (oui && eveil == null) {
                eveil = ctx.getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Kontroll:session");
                // The 4 h timeout (14,400,000 ms) frees the lock even if finSession never runs.
                eveil.acquire(4L * 3600_000L);
            } else if (!oui && eveil != null) {
                // A timed lock may already have expired, and releasing a lock that is not held
                // throws.
                if (eveil.isHeld()) eveil.release();
                eveil = null;
            }
        } catch (Exception ignore) {}
    }

    // ── Presse-papier partagé ──
    private ClipboardManager.OnPrimaryClipChangedListener ecouteurPP;
    private String dernierPP;
    private ClipboardManager pp() {
        return ctx.getSystemService(ClipboardManager.class); }
    private void demarrerPressePapier() {
        // The current clipboard is recorded first so existing content is not sent when the session
        // starts.
        dernierPP = lirePP(); ecouteurPP = this::verifierPressePapier;
        pp().addPrimaryClipChangedListener(ecouteurPP);
    }
    private void arreterPressePapier() {
        if (ecouteurPP != null) pp().removePrimaryClipChangedListener(ecouteurPP);
        ecouteurPP = null;
    }
    private String lirePP() {
        try {
            ClipData c = pp().getPrimaryClip();
            if (c == null || c.getItemCount() == 0) return null;
            CharSequence s = c.getItemAt(0).coerceToText(ctx);
            return s == null ? null : s.toString();
        } catch (Exception e) { return null; }
    }
    /** Envoie le presse-papier au technicien s'il a changé. */
    void verifierPressePapier() {
        if (!enSession) return;
        String v = lirePP();
        // Unchanged text, including text just received from the technician, is not sent back.
        if (v == null || v.equals(dernierPP)) return;
        dernierPP = v;
        // Text over 1,000,000 characters is marked as seen but never sent.
        if (v.length() <= 1000000) cnx.envoyer(Connexion.msg("pp", "s", v));
    }
    void ignorerPressePapier(String s) { dernierPP = s; } // quand c'est nous qui écrivons le presse-papier
    private void recevoirPP(String s) {
        // Recorded before writing so the change listener does not echo it back.
        dernierPP = s;
        try { pp().setPrimaryClip(ClipData.newPlainText("Kontroll", s)); }
        catch (Exception ignore) {}
    }

    // ── Chat ──
    private void recevoirChat(String de, String s) {
        if (s.isEmpty()) return;
        // An empty sender name falls back to the technician's name.
        synchronized (discussion) { discussion.add(new Message(de == null || de.isEmpty() ? tech : de, s, false)); }
        // A notification is shown only while the chat screen is hidden.
        if (!discussionVisible) Notifs.message(ctx, (de == null || de.isEmpty()) ? tech : de, s);
        maj();
    }
    void envoyerChat(String s) {
        // Whitespace-only text is dropped, and the trimmed text is both sent and stored.
        if (!enSession || s == null || s.trim().isEmpty()) return;
        s = s.trim();
        cnx.envoyer(Connexion.msg("chat", "s", s, "de", "Utilisateur"));
        synchronized (discussion) { discussion.add(new Message("Vous", s, true)); }
        maj();
    }

    /** Envoi d'un fichier vers le technicien. */
    void envoyerFichier(Uri u) {
        Fichiers f = fichiers;
        if (enSession && f != null) f.envoyer(u);
    }
}
