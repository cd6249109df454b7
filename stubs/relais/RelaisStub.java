/*
 * A MockWebServer upgrades every request to a WebSocket whose listener remembers the latest phone
 * connection. Transfers are tracked by fid: incoming ones as open output streams, outgoing ones as
 * eight-permit semaphores that acknowledgements refill.
 */
package relais;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;

/**
 * STAND-IN : relais de substitution, à la place du serveur de relais et du programme du
 * technicien, qu'on ne peut pas avoir ici. Serveur WebSocket (MockWebServer d'OkHttp) sur
 * 127.0.0.1 : répond « ok » au « hote » du téléphone, affiche chaque message reçu, envoie
 * chaque ligne JSON tapée, envoie un fichier (« fichier CHEMIN ») comme le technicien, accuse
 * chaque image d'écran (« ack ») en écrivant ses zones JPEG dans un dossier, et y reçoit les
 * fichiers du téléphone (morceaux acquittés, « termine » à la fin).
 *
 * <p>Lancement : {@code RelaisStub PORT DOSSIER}.
 */
public final class RelaisStub {

    private static final int MORCEAU = 128 * 1024, FENETRE = 8;

    private final MockWebServer serveur = new MockWebServer();
    private final File dossier;
    private final PrintStream sortie;
    private volatile WebSocket telephone;
    /** Messages JSON reçus du téléphone, dans l'ordre. */
    public final BlockingQueue<JSONObject> recus = new LinkedBlockingQueue<>();
    private final Map<Long, OutputStream> receptions = new HashMap<>();
    private final Map<Long, Semaphore> envois = new HashMap<>();
    private int images;

    public RelaisStub(File dossier, PrintStream sortie) {
        this.dossier = dossier;
        this.sortie = sortie;
        dossier.mkdirs();
    }

    public void demarrer(int port) throws IOException {
        serveur.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().withWebSocketUpgrade(new Ecouteur());
            }
        });
        serveur.start(InetAddress.getByName("127.0.0.1"), port);
        sortie.println("Relais prêt : " + adresse());
    }

    public String adresse() { return "ws://127.0.0.1:" + serveur.getPort() + "/ws"; }

    public void arreter() {
        couper();
        try { serveur.shutdown(); } catch (IOException e) { sortie.println("!! " + e.getMessage()); }
    }

    /** Coupe la liaison du téléphone (il se reconnecte de lui-même). */
    public void couper() { WebSocket w = telephone; if (w != null) w.close(1001, "Relais arrêté"); }

    /** Envoie un message JSON au téléphone. */
    public boolean envoyer(String json) {
        WebSocket w = telephone;
        return w != null && w.send(json);
    }

    /** Attend le prochain message de type t (les autres sont passés). */
    public JSONObject attendre(String t, long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        for (long reste = ms; reste > 0; reste = fin - System.currentTimeMillis()) {
            JSONObject m = recus.poll(reste, TimeUnit.MILLISECONDS);
            if (m != null && t.equals(m.optString("t"))) return m;
        }
        return null;
    }

    /** Envoie un fichier comme le technicien : début, morceaux de type 2 (fenêtre de 8), fin. */
    public void envoyerFichier(File f) throws Exception {
        long fid = System.nanoTime() & 0xFFFFFFFFL;
        Semaphore fenetre = new Semaphore(FENETRE);
        synchronized (envois) { envois.put(fid, fenetre); }
        envoyer(new JSONObject().put("t", "fichier-debut").put("fid", fid).put("nom", f.getName())
                .put("taille", f.length()).toString());
        try (InputStream in = new FileInputStream(f)) {
            byte[] t = new byte[MORCEAU];
            int n;
            while ((n = in.readNBytes(t, 0, MORCEAU)) > 0) {
                if (!fenetre.tryAcquire(30, TimeUnit.SECONDS)) throw new IOException("pas d’acquittement");
                ByteBuffer b = ByteBuffer.allocate(5 + n).order(ByteOrder.LITTLE_ENDIAN);
                b.put((byte) 2).putInt((int) fid).put(t, 0, n);
                telephone.send(ByteString.of(b.array()));
            }
        }
        envoyer(new JSONObject().put("t", "fichier-fin").put("fid", fid).toString());
        sortie.println("-> fichier " + f.getName() + " (" + f.length() + " octets)");
    }

    private final class Ecouteur extends WebSocketListener {
        @Override public void onOpen(WebSocket w, Response r) { telephone = w; }

        @Override public void onClosing(WebSocket w, int code, String raison) {
            w.close(1000, null);
            if (telephone == w) telephone = null;
        }

        @Override public void onFailure(WebSocket w, Throwable t, Response r) {
            if (telephone == w) telephone = null;
        }

        @Override public void onMessage(WebSocket w, String texte) {
            sortie.println("<- " + texte);
            try {
                JSONObject m = new JSONObject(texte);
                String t = m.optString("t");
                long fid = m.optLong("fid");
                if (t.equals("hote")) w.send("{\"t\":\"ok\"}");
                else if (t.equals("fichier-debut")) {
                    String nom = new File(m.optString("nom", "fichier")).getName();
                    synchronized (receptions) { receptions.put(fid, new FileOutputStream(new File(dossier, nom))); }
                } else if (t.equals("fichier-fin")) {
                    OutputStream o;
                    synchronized (receptions) { o = receptions.remove(fid); }
                    if (o != null) { o.close(); w.send(new JSONObject().put("t", "fichier-ack").put("fid", fid).put("termine", true).toString()); }
                } else if (t.equals("fichier-ack") || t.equals("fichier-erreur")) {
                    Semaphore s;
                    synchronized (envois) { s = envois.get(fid); }
                    if (s != null) s.release(t.equals("fichier-ack") && !m.optBoolean("termine") ? 1 : FENETRE);
                }
                recus.add(m);
            } catch (Exception e) {
                sortie.println("!! " + e.getMessage());
            }
        }

        @Override public void onMessage(WebSocket w, ByteString octets) {
            ByteBuffer b = octets.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            int type = b.get() & 0xFF;
            try {
                if (type == 1) image(b);
                else if (type == 2) {
                    long fid = b.getInt() & 0xFFFFFFFFL;
                    OutputStream o;
                    synchronized (receptions) { o = receptions.get(fid); }
                    if (o == null) return;
                    o.write(octets.toByteArray(), 5, octets.size() - 5);
                    sortie.println("<- morceau " + fid + " : " + (octets.size() - 5) + " octets");
                    w.send(new JSONObject().put("t", "fichier-ack").put("fid", fid).toString());
                }
            } catch (Exception e) {
                sortie.println("!! " + e.getMessage());
            }
        }

        /** Image d'écran : u8 ver, u16 L, u16 H, puis zones (u16 x, u16 y, u32 len, JPEG). */
        private void image(ByteBuffer b) throws Exception {
            int l = b.getShort() & 0xFFFF, h = b.getShort() & 0xFFFF, zones = 0, n = ++images;
            while (b.remaining() >= 8) {
                int x = b.getShort() & 0xFFFF, y = b.getShort() & 0xFFFF, len = b.getInt();
                byte[] jpeg = new byte[len];
                b.get(jpeg);
                try (OutputStream o = new FileOutputStream(new File(dossier, "ecran-" + n + "-" + x + "-" + y + ".jpg"))) { o.write(jpeg); }
                zones++;
            }
            sortie.println("<- écran " + n + " : " + l + "x" + h + ", " + zones + " zone(s)");
            recus.add(new JSONObject().put("t", "image").put("l", l).put("h", h).put("zones", zones));
            telephone.send("{\"t\":\"ack\"}");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage : RelaisStub PORT DOSSIER"); System.exit(2); }
        RelaisStub r = new RelaisStub(new File(args[1]), System.out);
        r.demarrer(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            l = l.trim();
            if (l.startsWith("fichier ")) r.envoyerFichier(new File(l.substring(8).trim()));
            else if (!l.isEmpty() && !r.envoyer(l)) System.out.println("!! pas de téléphone connecté");
        }
        r.arreter();
    }
}
