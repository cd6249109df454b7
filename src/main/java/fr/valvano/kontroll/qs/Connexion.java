package fr.valvano.kontroll.qs;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liaison par WebSocket. Reconnexion automatique après 3 s tant que la
 * liaison est active.
 *
 * Protocole : texte = messages JSON, binaire = paquets de données ; la
 * liaison n'est déclarée connectée qu'à la réception du premier « ok ».
 */
final class Connexion {

    interface Ecouteur {
        /** Connexion (ré)établie : message de bonjour à envoyer. */
        JSONObject bonjour();

        void etat(boolean connecte);

        void message(JSONObject m);

        void binaire(byte[] donnees);
    }

    private final Ecouteur ecouteur;
    private final Handler minuteur;  // tourne sur un fil dédié
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    private volatile String url;
    private volatile WebSocket ws;
    private volatile boolean actif;
    private volatile boolean connecte;

    Connexion(Ecouteur ecouteur) {
        this.ecouteur = ecouteur;
        HandlerThread t = new HandlerThread("kontroll-connexion");
        t.start();
        minuteur = new Handler(t.getLooper());
    }

    boolean connecte() { return connecte; }

    synchronized void demarrer(String adresse) {
        // Calling again with the same address while active does nothing.
        if (actif && adresse.equals(url)) return;
        if (actif) arreter();
        url = adresse;
        actif = true;
        ouvrir();
    }

    synchronized void arreter() {
        actif = false;
        // Cancels any pending reconnection.
        minuteur.removeCallbacksAndMessages(null);
        WebSocket w = ws;
        // ws is cleared before the close, so the callbacks of this socket are ignored as stale.
        ws = null;
        if (w != null) w.close(1000, "Fermeture");
        if (connecte) {
            connecte = false;
            ecouteur.etat(false);
        }
    }

    private synchronized void ouvrir() {
        if (!actif) return;
        Request req;
        try {
            // A malformed address is retried every 3 s until arreter() or a new demarrer().
            req = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            planifier();
            return;
        }
        ws = client.newWebSocket(req, new Auditeur());
    }

    private void planifier() {
        // Any earlier pending attempt is removed, so only one reconnection is ever scheduled.
        minuteur.removeCallbacksAndMessages(null);
        minuteur.postDelayed(this::ouvrir, 3000);
    }

    boolean envoyer(JSONObject m) {
        WebSocket w = ws;
        // Sends are refused until the first "ok" has arrived.
        return w != null && connecte && w.send(m.toString());
    }

    boolean envoyerBinaire(byte[] d) {
        WebSocket w = ws;
        return w != null && connecte && w.send(ByteString.of(d));
    }

    /** Octets en attente d'envoi. */
    long enAttente() {
        WebSocket w = ws;
        return w == null ? 0 : w.queueSize();
    }

    static JSONObject msg(String t, Object... kv) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", t);
            // A trailing key without a value is ignored, null values are skipped, and each key
            // must be a String.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException ignore) {
        }
        return o;
    }

    // -------------------------------------------------------------------

    private final class Auditeur extends WebSocketListener {
        /**
         * Callbacks from a socket that has since been replaced are ignored.
         */
        private boolean courant(WebSocket w) { return w == ws; }

        @Override
        public void onOpen(WebSocket w, Response r) {
            // ouvrir() holds the lock until ws is assigned, so an open that comes first waits here.
            synchronized (Connexion.this) {
                // A socket that opens after it was replaced is closed straight away.
                if (!courant(w)) { w.close(1000, null); return; }
            }
            // « connecté » n'est annoncé qu'à la réception du premier « ok ».
            w.send(ecouteur.bonjour().toString());
        }

        @Override
        public void onMessage(WebSocket w, String texte) {
            if (!courant(w)) return;
            JSONObject m;
            try { m = new JSONObject(texte); } catch (JSONException e) { return; }
            if ("ok".equals(m.optString("t")) && !connecte) {
                connecte = true;
                ecouteur.etat(true);
            }
            ecouteur.message(m);
        }

        @Override
        public void onMessage(WebSocket w, ByteString octets) {
            if (!courant(w)) return;
            ecouteur.binaire(octets.toByteArray());
        }

        @Override
        public void onClosing(WebSocket w, int code, String raison) {
            // Answers the peer's close. perdu() can then run again from onClosed, but it returns
            // early because ws is already null.
            w.close(1000, null);
            perdu(w);
        }

        @Override
        public void onClosed(WebSocket w, int code, String raison) {
            perdu(w);
        }

        @Override
        public void onFailure(WebSocket w, Throwable t, Response r) {
            perdu(w);
        }

        private void perdu(WebSocket w) {
            synchronized (Connexion.this) {
                if (!courant(w)) return;
                ws = null;
                if (connecte) {
                    connecte = false;
                    ecouteur.etat(false);
                }
                if (actif) planifier();
            }
        }
    }
}
