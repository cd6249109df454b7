package fr.valvano.kontroll.qs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Capture d'écran + encodage JPEG + diffusion par zones modifiées.
 *
 * Boucle :
 *  1. Prendre la dernière image ⇒ INT[] de pixels.
 *  2. Comparer à la précédente envoyée, tuile par tuile (64 px), on ne garde
 *     que les zones qui ont vraiment changé (cadre plein seulement s'il est
 *     demandé : changement de taille, reprise, jamais vu = jamais envoyé).
 *  3. Encoder en JPEG, empaqueter, envoyer en binaire via la sortie.
 *  4. N'envoyer la suivante qu'une fois l'accusé du cadre précédent reçu.
 *
 * Si le contenu ne change pas, rien n'est envoyé, la boucle attend.
 */
final class Capture {

    interface Sortie {
        /** Envoie un paquet binaire ; faux si l'envoi a échoué. */
        boolean envoyer(byte[] donnees);

        /** Les dimensions de capture ont changé. */
        void dimensionsChangees();

        /** La session de projection a été arrêtée. */
        void projectionArretee();
    }

    private static final int TUILE = 64;

    private final Context ctx;
    private final MediaProjection projection;
    private final Sortie sortie;

    private final HandlerThread filImages = new HandlerThread("kontroll-images");
    private Handler hImages;
    private Thread filEnvoi;
    private final Object verrou = new Object();
    private final Object attenteAck = new Object();

    private VirtualDisplay ecranVirtuel;
    private ImageReader lecteur;
    private Image derniere;
    private volatile int largeur, hauteur; // dimensions de capture
    private ByteBuffer tampon;             // réutilisé
    private Bitmap image;
    private int[] courant;                 // pixels de l'image courante
    private int[] envoye;                  // pixels de la dernière image envoyée
    private int imgL, imgH;

    // État partagé
    private volatile boolean actif, forcer = true, enVol;
    private volatile String qualite = "auto";

    private final DisplayManager.DisplayListener ecouteurEcran = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { }
        @Override public void onDisplayRemoved(int id) { }
        @Override public void onDisplayChanged(int id) { if (id == Display.DEFAULT_DISPLAY) adapterTaille(); }
    };

    Capture(Context ctx, MediaProjection projection, Sortie sortie) {
        // The application context is kept so this object is not tied to the lifetime of the
        // caller's context.
        this.ctx = ctx.getApplicationContext();
        this.projection = projection;
        this.sortie = sortie;
    }

    void demarrer() {
        filImages.start();
        hImages = new Handler(filImages.getLooper());

        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                // Reported only while active, so the projection.stop() issued by arreter() after
                // actif is cleared does not report a stop.
                if (actif) sortie.projectionArretee();
            }
        }, hImages);

        Point t = tailleCible();
        largeur = t.x; hauteur = t.y;
        lecteur = nouveauLecteur(largeur, hauteur);
        ecranVirtuel = projection.createVirtualDisplay("Kontroll",
                largeur, hauteur, densite(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                lecteur.getSurface(), null, hImages);

        ctx.getSystemService(DisplayManager.class).registerDisplayListener(ecouteurEcran, hImages);

        // Frames that arrive before this point are dropped by imageDisponible, which ignores them
        // while actif is false.
        actif = true;
        forcer = true;
        enVol = false;
        filEnvoi = new Thread(this::boucle, "kontroll-envoi");
        filEnvoi.start();
    }

    void arreter() {
        // Repeated calls return here once the capture is stopped, or if it was never started.
        if (!actif && hImages == null) return;
        actif = false;
        // Both waits are woken so the sending loop sees actif false at once instead of after its
        // timeout.
        synchronized (attenteAck) { attenteAck.notifyAll(); }
        synchronized (verrou) { verrou.notifyAll(); }
        if (hImages == null) return;
        // Teardown runs on the image thread, the same thread as imageDisponible, adapterTaille and
        // the display listener, so none of them can run in the middle of it.
        hImages.post(() -> {
            try { ctx.getSystemService(DisplayManager.class).unregisterDisplayListener(ecouteurEcran); }
            catch (Exception ignore) { }
            try { if (ecranVirtuel != null) ecranVirtuel.release(); } catch (Exception ignore) { }
            synchronized (verrou) {
                if (derniere != null) { derniere.close(); derniere = null; }
                try { if (lecteur != null) lecteur.close(); } catch (Exception ignore) { }
            }
            try { projection.stop(); } catch (Exception ignore) { }
            filImages.quitSafely();
        });
    }

    /** Accusé de réception du cadre envoyé. */
    void ack() {
        enVol = false;
        synchronized (attenteAck) { attenteAck.notifyAll(); }
    }

    void qualite(String q) {
        // Any value other than "haute" or "rapide" falls back to "auto".
        qualite = "haute".equals(q) || "rapide".equals(q) ? q : "auto";
        forcer = true;
        if (hImages != null) hImages.post(this::adapterTaille);
    }

    /** Dimensions réelles de l'écran. */
    Point tailleEcran() { return tailleEcran(ctx); }

    static Point tailleEcran(Context ctx) {
        WindowManager wm = ctx.getSystemService(WindowManager.class);
        if (Build.VERSION.SDK_INT >= 30) {
            Rect r = wm.getMaximumWindowMetrics().getBounds();
            return new Point(r.width(), r.height());
        }
        DisplayMetrics dm = new DisplayMetrics();
        //noinspection deprecation
        wm.getDefaultDisplay().getRealMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Taille de capture selon le mode de qualité. */
    private Point tailleCible() {
        Point e = tailleEcran();
        int max;
        if ("haute".equals(qualite)) max = 1600;
        else if ("rapide".equals(qualite)) max = 900;
        else max = 1280;
        // k is capped at 1, so the capture is only ever scaled down. Example: a 1080x2400 screen
        // in "rapide" mode gives k = 900/2400 = 0.375.
        double k = Math.min(1.0, (double) max / Math.max(e.x, e.y));
        // & ~1 rounds down to an even size, with a floor of 2. Example: 1080*0.375 = 405 becomes
        // 404, and 2400*0.375 gives 900.
        int l = Math.max(2, (int) Math.round(e.x * k) & ~1);
        int h = Math.max(2, (int) Math.round(e.y * k) & ~1);
        return new Point(l, h);
    }

    private int densite() {
        Point e = tailleEcran();
        int dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // The density is scaled by the same ratio as the width, with a floor of 72. Example: 420
        // dpi with a width of 404 out of 1080 gives 157.
        return Math.max(72, (int) (dpi * ((double) largeur / Math.max(1, e.x))));
    }

    private ImageReader nouveauLecteur(int l, int h) {
        ImageReader r = ImageReader.newInstance(l, h, PixelFormat.RGBA_8888, 3);
        r.setOnImageAvailableListener(this::imageDisponible, hImages);
        return r;
    }

    private void imageDisponible(ImageReader r) {
        Image img;
        try { img = r.acquireLatestImage(); } catch (Exception e) { return; }
        if (img == null) return;
        synchronized (verrou) {
            // Images from a reader already replaced by adapterTaille, or that arrive after stop,
            // are closed here. Left open, they would use up the reader's three buffers.
            if (r != lecteur || !actif) { img.close(); return; }
            // Only the newest image is kept, and closing the previous one hands its buffer back to
            // the reader.
            if (derniere != null) derniere.close();
            derniere = img;
            verrou.notifyAll();
        }
    }

    private void adapterTaille() {
        if (!actif || ecranVirtuel == null) return;
        Point t = tailleCible();
        // onDisplayChanged also fires when nothing that affects the size has changed; that case
        // does nothing.
        if (t.x == largeur && t.y == hauteur) return;
        largeur = t.x;
        hauteur = t.y;
        ImageReader ancien = lecteur;
        ImageReader nouveau = nouveauLecteur(largeur, hauteur);
        // The reader is switched under the lock before the resize, so frames still coming from the
        // old reader are dropped. A pending frame has the old size and is discarded.
        synchronized (verrou) {
            lecteur = nouveau;
            if (derniere != null) { derniere.close(); derniere = null; }
        }
        ecranVirtuel.resize(largeur, hauteur, densite());
        ecranVirtuel.setSurface(nouveau.getSurface());
        // Closing under the lock waits for a copy in prendreImage that may still be reading an
        // image from the old reader.
        synchronized (verrou) { ancien.close(); }
        forcer = true;
        sortie.dimensionsChangees();
    }

    private void boucle() {
        long dernierEnvoi = 0;
        while (actif) {
            try {
                // Pas de nouveau cadre tant que l'accusé du précédent n'est pas là
                // (avec garde-fou : au-delà de 4 s, on n'attend plus).
                if (enVol) {
                    // The 4 s limit is counted from the last send, not from the start of the wait.
                    long attente = 4000 - (System.currentTimeMillis() - dernierEnvoi);
                    if (attente <= 0) { enVol = false; continue; }
                    synchronized (attenteAck) {
                        // enVol is checked again under the lock. ack() notifies under the same
                        // lock, so an ack that arrives between the two checks is not lost.
                        if (enVol && actif) attenteAck.wait(attente);
                    }
                    continue;
                }

                // These are the minimum milliseconds between sends: 40, 60 or 90, which is at most
                // about 25, 16 or 11 frames per second.
                int cadence = "haute".equals(qualite) ? 40 : "rapide".equals(qualite) ? 90 : 60;
                long pause = cadence - (System.currentTimeMillis() - dernierEnvoi);
                if (pause > 0) Thread.sleep(pause);
                if (!actif) break;

                boolean nouvelle = prendreImage();
                // image stays null until a first frame has been copied. A forced send can reuse
                // the current bitmap even when no new frame came in.
                if (image == null || (!nouvelle && !forcer)) continue;

                boolean tout = forcer || envoye == null || envoye.length != courant.length;
                forcer = false;
                List<Rect> zones;
                if (tout) {
                    zones = new ArrayList<>();
                    zones.add(new Rect(0, 0, imgL, imgH));
                } else {
                    zones = differences(envoye, courant, imgL, imgH);
                    if (zones.isEmpty()) continue;
                }

                byte[] paquet = encoder(zones);
                // envoye is updated before the send result is known. If the send fails, forcer
                // makes the next frame a full one, so the receiver catches up.
                if (envoye == null || envoye.length != courant.length) {
                    envoye = new int[courant.length];
                }
                System.arraycopy(courant, 0, envoye, 0, courant.length);

                // enVol is set before the send, so an ack that arrives during envoyer() is not
                // overwritten afterwards.
                enVol = true;
                dernierEnvoi = System.currentTimeMillis();
                if (!sortie.envoyer(paquet)) {
                    // Paquet perdu : forcer un plein cadre.
                    enVol = false;
                    forcer = true;
                    Thread.sleep(500);
                }
            } catch (InterruptedException fini) {
                break;
            } catch (Exception e) {
                // Erreur ponctuelle : forcer le cadre suivant.
                forcer = true;
                try { Thread.sleep(300); } catch (InterruptedException fini) { break; }
            }
        }
        // The bitmap is released by this thread, which is the only one that uses it.
        if (image != null) { image.recycle(); image = null; }
    }

    /**
     * Dernière image prise → bitmap et tableau de pixels. Renvoie false si
     * aucune image nouvelle n'a pu être obtenue dans les 500 ms.
     */
    private boolean prendreImage() throws InterruptedException {
        synchronized (verrou) {
            // A forced frame does not wait; it goes ahead with whatever frame is already there.
            if (derniere == null && !forcer) {
                verrou.wait(500);
            }
            Image img = derniere;
            // The image is taken out of derniere so it is closed exactly once, in the finally
            // block.
            derniere = null;
            if (img == null) return false;
            try {
                int w = img.getWidth(), h = img.getHeight();
                Image.Plane p = img.getPlanes()[0];
                ByteBuffer src = p.getBuffer();
                int pas = p.getRowStride();       // octets entre deux lignes
                int ligne = w * 4;

                // After a size change, envoye is cleared so the next send is a full frame.
                if (tampon == null || imgL != w || imgH != h) {
                    tampon = ByteBuffer.allocateDirect(w * h * 4);
                    if (image != null) image.recycle();
                    image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    courant = new int[w * h];
                    envoye = null;
                    imgL = w;
                    imgH = h;
                }

                // Copier le contenu utile ligne par ligne (le rembourrage de
                // fin de ligne est sauté, d'où l'obligation du stride).
                tampon.clear();
                ByteBuffer d = src.duplicate();
                if (pas == ligne) {
                    d.position(0);
                    // In the contiguous case the limit leaves out any bytes past the last row.
                    d.limit(ligne * h);
                    tampon.put(d);
                } else {
                    // Stride différent de la largeur utile : copie ligne par ligne.
                    for (int y = 0; y < h; y++) {
                        // The limit is set before the position: the new row start lies beyond the
                        // previous limit, and setting the position first would throw.
                        d.limit(y * pas + ligne);
                        d.position(y * pas);
                        tampon.put(d);
                    }
                }
                tampon.flip();
                image.copyPixelsFromBuffer(tampon);
                image.setHasAlpha(false);

                // Reads the same bytes again from the start. Pixels are only compared for
                // equality, so the byte order inside each int does not matter.
                tampon.rewind();
                tampon.asIntBuffer().get(courant);  // int = R<<24|G<<16|B<<8|A
            } finally {
                img.close();
            }
            return true;
        }
    }

    /**
     * Encode les zones en JPEG dans le format du paquet :
     * u8 ver, u16 L, u16 H, puis pour chaque zone
     * u16 x, u16 y, u32 len, JPEG (tout en little-endian).
     */
    private byte[] encoder(List<Rect> zones) {
        // JPEG quality by mode: 85, 65 or 45.
        int q = "haute".equals(qualite) ? 85 : "rapide".equals(qualite) ? 45 : 65;
        ByteArrayOutputStream sor = new ByteArrayOutputStream(64 * 1024);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream(32 * 1024);
        sor.write(1);
        u16(sor, imgL);
        u16(sor, imgH);
        for (Rect r : zones) {
            jpg.reset();
            // The full frame is compressed straight from the bitmap without making a copy.
            if (r.left == 0 && r.top == 0 && r.width() == imgL && r.height() == imgH) {
                image.compress(Bitmap.CompressFormat.JPEG, q, jpg);
            } else {
                Bitmap morceau = Bitmap.createBitmap(
                        image, r.left, r.top, r.width(), r.height());
                morceau.compress(Bitmap.CompressFormat.JPEG, q, jpg);
                morceau.recycle();
            }
            u16(sor, r.left);
            u16(sor, r.top);
            u32(sor, jpg.size());
            byte[] j = jpg.toByteArray();
            sor.write(j, 0, j.length);
        }
        return sor.toByteArray();
    }

    /**
     * Low byte first; only the low 16 bits of v are written.
     */
    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xff);
        o.write((v >>> 8) & 0xff);
    }

    private static void u32(ByteArrayOutputStream o, int v) {
        u16(o, v & 0xffff);
        u16(o, (v >>> 16) & 0xffff);
    }

    /**
     * Zones modifiées entre deux images, par tuiles de 64 px,
     * contiguës sur une ligne de tuiles fusionnées.
     */
    static List<Rect> differences(int[] a, int[] b, int w, int h) {
        List<Rect> res = new ArrayList<>();
        int cols = (w + TUILE - 1) / TUILE;
        int rangs = (h + TUILE - 1) / TUILE;
        for (int ty = 0; ty < rangs; ty++) {
            int y0 = ty * TUILE;
            // The last row of tiles can be shorter. Example: h = 900 gives 15 rows, and the last
            // one is 4 px high.
            int th = Math.min(TUILE, h - y0);
            int debut = -1;
            // The extra pass at tx == cols counts as unchanged, which closes a run that reaches
            // the right edge.
            for (int tx = 0; tx <= cols; tx++) {
                boolean change = false;
                if (tx < cols) {
                    int x0 = tx * TUILE;
                    int tw = Math.min(TUILE, w - x0);
                    outer:
                    for (int y = y0; y < y0 + th; y++) {
                        int o = y * w + x0;
                        for (int i = o, fin = o + tw; i < fin; i++) {
                            // Stops at the first differing pixel; one pixel is enough to mark the
                            // tile as changed.
                            if (a[i] != b[i]) { change = true; break outer; }
                        }
                    }
                }
                if (change && debut < 0) {
                    debut = tx;
                } else if (!change && debut >= 0) {
                    int x = debut * TUILE;
                    // The right edge is clamped to w for a partial last tile.
                    res.add(new Rect(x, y0, Math.min(tx * TUILE, w), y0 + th));
                    debut = -1;
                }
            }
        }
        return res;
    }
}
