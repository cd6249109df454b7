package fr.valvano.kontroll.qs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Réception (et envoi) de fichiers, côté intervenant.
 *
 * <p>Format des paquets binaires : <code>octet de type | uint32 id (LE) | octets du morceau</code>.
 *
 * <ul>
 *   <li>Reçu : chaque fichier est écrit sous <b>Téléchargements/Kontroll</b> (API
 *       MediaStore sous Android 10+, dossier public si l'autorisation est accordée sur les
 *       anciennes versions, sinon dossier propre à l'application).</li>
 *   <li>Envoyé : lecture en flux (le fichier n'est jamais chargé en mémoire) avec une
 *       fenêtre d'envoi, façon TCP : au plus huit morceaux non acquittés sont en vol.</li>
 * </ul>
 */
final class Fichiers {

  /** Canal par lequel le flux parle à l'écran et à l'interface. */
  interface Sortie {
    boolean json(JSONObject message);

    boolean binaire(byte[] paquet);

    void information(String texte);
  }

  /** 128 Kio par morceau. */
  private static final int MORCEAU = 128 * 1024;
  /** Morceaux en vol maximum lors d'un envoi (intervenant → technicien). */
  private static final int FENETRE = 8;

  private final Context ctx;
  private final Sortie sortie;
  private final Map<Long, Reception> receptions = new HashMap<>();
  private final Map<Long, Envoi> envois = new HashMap<>();
  private int numeroNotif;

  Fichiers(Context ctx, Sortie sortie) {
    this.ctx = ctx.getApplicationContext();
    this.sortie = sortie;
  }

  /** Début d'un fichier envoyé par le technicien : ouvre la cible d'écriture. */
  void debut(long fid, String nom, long taille) {
    try {
      // Backslashes are turned into slashes so only the last path segment is kept; "C:\dir\a.txt"
      // gives "a.txt".
      String propre = nom == null ? "fichier" : new File(nom.replace('\\', '/')).getName();
      propre = propre.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
      // Names made only of dots, such as "." or "..", fall back to "fichier".
      if (propre.isEmpty() || propre.replace(".", "").isEmpty()) propre = "fichier";

      Reception r = new Reception();
      String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(propre));
      r.mime = extension == null
          ? null
          : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));

      ContentResolver cr = ctx.getContentResolver();
      if (Build.VERSION.SDK_INT >= 29) {
        ContentValues valeurs = new ContentValues();
        valeurs.put(MediaStore.Downloads.DISPLAY_NAME, propre);
        if (r.mime != null) valeurs.put(MediaStore.Downloads.MIME_TYPE, r.mime);
        valeurs.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Kontroll");
        // The entry stays pending, and hidden from other apps, until fin clears this flag.
        valeurs.put(MediaStore.Downloads.IS_PENDING, 1);
        r.uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valeurs);
        if (r.uri == null) throw new IOException("Enregistrement impossible dans Téléchargements.");
        try {
          r.flux = cr.openOutputStream(r.uri);
        } finally {
          // An entry that cannot be written is deleted, not left pending and hidden.
          if (r.flux == null) cr.delete(r.uri, null, null);
        }
        if (r.flux == null) throw new IOException("Enregistrement impossible dans Téléchargements.");
        r.nom = propre;
      } else {
        File dossier = ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            ? new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Kontroll")
            : new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Kontroll");
        if (!dossier.isDirectory() && !dossier.mkdirs()) {
          throw new IOException("Dossier Téléchargements/Kontroll inaccessible.");
        }
        // Jamais d'écrasement : « rapport (2).pdf » si « rapport.pdf » existe déjà.
        int point = propre.lastIndexOf('.');
        // Requiring point > 0 keeps a name like ".profile" whole instead of treating it as an
        // extension. "rapport.pdf" gives base "rapport" and extension ".pdf".
        String base = point > 0 ? propre.substring(0, point) : propre;
        String ext = point > 0 ? propre.substring(point) : "";
        File f = new File(dossier, propre);
        for (int n = 2; f.exists(); n++) f = new File(dossier, base + " (" + n + ")" + ext);
        r.fichier = f;
        r.flux = new FileOutputStream(f);
        r.nom = f.getName();
      }
      synchronized (receptions) {
        receptions.put(fid, r);
      }
    } catch (Exception e) {
      // No entry is registered on failure, so later chunks for this id are dropped.
      sortie.json(Connexion.msg("fichier-erreur", "fid", fid,
          "raison", e.getMessage() == null ? "Erreur d’écriture." : e.getMessage()));
    }
  }

  /** Morceau reçu : écrit, puis acquitte pour relancer l'envoi de la suite. */
  void morceau(byte[] paquet) {
    if (paquet.length < 5) return;
    // The id is read little-endian from bytes 1 to 4; bytes 01 00 00 00 give fid 1. Byte 0, the
    // packet type, is not checked here.
    long fid = (paquet[1] & 0xFFL) | ((paquet[2] & 0xFFL) << 8)
        | ((paquet[3] & 0xFFL) << 16) | ((paquet[4] & 0xFFL) << 24);
    Reception r;
    synchronized (receptions) {
      r = receptions.get(fid);
    }
    // Chunks for an unknown, failed or finished id are dropped without reply.
    if (r == null) return;
    try {
      r.flux.write(paquet, 5, paquet.length - 5);
      r.recu += paquet.length - 5;
      // Every written chunk is acknowledged, even an empty one, because the sender's window
      // depends on it.
      sortie.json(Connexion.msg("fichier-ack", "fid", fid));
    } catch (IOException e) {
      abandonner(fid, r, e.getMessage());
    }
  }

  void fin(long fid) {
    Reception r;
    synchronized (receptions) {
      // The entry is removed before closing, so a late chunk for this id is ignored.
      r = receptions.remove(fid);
    }
    if (r == null) return;
    try {
      r.flux.close();
      if (r.uri != null) {
        ContentValues fermeture = new ContentValues();
        fermeture.put(MediaStore.Downloads.IS_PENDING, 0);
        ctx.getContentResolver().update(r.uri, fermeture, null, null);
        // MediaStore may rename the file when the name is taken, so the stored name is read back
        // for the message.
        String reel = nomAffiche(r.uri);
        if (reel != null) r.nom = reel;
      }
    } catch (Exception e) {
      abandonner(fid, r, e.getMessage());
      return;
    }
    sortie.json(Connexion.msg("fichier-ack", "fid", fid, "termine", true,
        "chemin", "Téléchargements/Kontroll/" + r.nom));
    sortie.information("Fichier reçu : " + r.nom + " (Téléchargements/Kontroll)");
    // Notification numbers cycle through 0 to 49, so at most 50 stay distinct.
    Notifs.fichierRecu(ctx, numeroNotif++ % 50, r.nom, r.uri, r.mime);
  }

  private void abandonner(long fid, Reception r, String raison) {
    synchronized (receptions) {
      receptions.remove(fid);
    }
    supprimer(r);
    sortie.json(Connexion.msg("fichier-erreur", "fid", fid,
        "raison", raison == null ? "Erreur d’écriture." : raison));
  }

  /** Ne laisse jamais un fichier incomplet dans Téléchargements. */
  private void supprimer(Reception r) {
    try {
      r.flux.close();
    } catch (Exception ignore) {
    }
    try {
      if (r.uri != null) ctx.getContentResolver().delete(r.uri, null, null);
      else if (r.fichier != null) r.fichier.delete();
    } catch (Exception ignore) {
    }
  }

  private String nomAffiche(Uri u) {
    try (Cursor c = ctx.getContentResolver()
        .query(u, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
      // Returns null when no row comes back, and the caller keeps its own name.
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (Exception ignore) {
    }
    return null;
  }

  /** Acquittement d'un envoi (relance d'envoi, ou remise confirmée). */
  void acquittement(long fid, boolean termine) {
    Envoi e;
    synchronized (envois) {
      e = envois.get(fid);
      if (e != null && termine) envois.remove(fid);
    }
    if (e == null) return;
    if (termine) {
      sortie.information("Fichier reçu par le technicien.");
    } else {
      // One acknowledgement lets exactly one more chunk go out.
      e.fenetre.release();
    }
  }

  /** Erreur signalée pour un fichier : annule l'envoi ou la réception en cours. */
  void erreur(long fid) {
    Envoi e;
    synchronized (envois) {
      e = envois.remove(fid);
    }
    if (e != null) {
      e.annule = true;
      // annule is set before the permits are released, so a sender woken from tryAcquire sees the
      // cancellation and stops.
      e.fenetre.release(FENETRE);
    }
    Reception r;
    synchronized (receptions) {
      r = receptions.remove(fid);
    }
    if (r != null) supprimer(r);
  }

  /** Envoie le fichier désigné sur un fil dédié. */
  void envoyer(Uri uri) {
    new Thread(() -> envoyerFil(uri), "kontroll-fichier").start();
  }

  private void envoyerFil(Uri uri) {
    // The packet header carries only four bytes of id, so the id is masked to an unsigned 32-bit
    // value; nextInt() = -1 gives fid 4294967295.
    long fid = new SecureRandom().nextInt() & 0xFFFFFFFFL;
    Envoi e = new Envoi();
    synchronized (envois) {
      envois.put(fid, e);
    }
    String nom = "fichier";
    long taille = -1;
    try (Cursor c = ctx.getContentResolver().query(
        uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE},
        null, null, null)) {
      if (c != null && c.moveToFirst()) {
        if (!c.isNull(0)) nom = c.getString(0);
        if (!c.isNull(1)) taille = c.getLong(1);
      }
    } catch (Exception ignore) {
    }
    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("Fichier illisible.");
      if (taille < 0) taille = in.available();
      sortie.information("Envoi de « " + nom + " »…");
      // A false return from json is treated as a lost connection.
      if (!sortie.json(Connexion.msg("fichier-debut", "fid", fid,
          "nom", nom, "taille", taille))) {
        throw new IOException("Connexion perdue.");
      }

      byte[] tampon = new byte[MORCEAU];
      int lu;
      // lire fills the whole buffer unless the stream ends, so every chunk except the last is
      // exactly 128 KiB. It returns 0 at end of stream, so an empty file sends no chunk, only
      // fichier-fin.
      while ((lu = lire(in, tampon)) > 0) {
        // Acquisition d'un droit d'envoi : le délai évite de bloquer indéfiniment
        // si aucun acquittement n'arrive.
        if (!e.fenetre.tryAcquire(30, TimeUnit.SECONDS) || e.annule) {
          throw new IOException("Transfert interrompu.");
        }
        byte[] paquet = new byte[lu + 5];
        paquet[0] = 2;
        paquet[1] = (byte) fid;
        paquet[2] = (byte) (fid >>> 8);
        paquet[3] = (byte) (fid >>> 16);
        paquet[4] = (byte) (fid >>> 24);
        System.arraycopy(tampon, 0, paquet, 5, lu);
        if (!sortie.binaire(paquet)) throw new IOException("Connexion perdue.");
      }
      sortie.json(Connexion.msg("fichier-fin", "fid", fid));
      // « Reçu » s'affiche à l'acquittement final (fichier-ack).
    } catch (Exception ex) {
      // Removing the entry makes any late acknowledgement for this id a no-op.
      synchronized (envois) {
        envois.remove(fid);
      }
      String raison = ex.getMessage() == null ? "erreur" : ex.getMessage();
      // The peer is told, so its partial reception is dropped, unless it cancelled the send
      // itself or the session ended.
      if (!e.annule) sortie.json(Connexion.msg("fichier-erreur", "fid", fid, "raison", raison));
      sortie.information("Envoi impossible : " + raison);
    }
  }

  private static int lire(InputStream in, byte[] t) throws IOException {
    int total = 0;
    while (total < t.length) {
      int n = in.read(t, total, t.length - total);
      if (n < 0) break;
      total += n;
    }
    return total;
  }

  /** Arrête tout et supprime les fichiers incomplets. */
  void toutAnnuler() {
    synchronized (receptions) {
      for (Reception r : receptions.values()) supprimer(r);
      receptions.clear();
    }
    synchronized (envois) {
      for (Envoi e : envois.values()) {
        e.annule = true;
        e.fenetre.release(FENETRE);
      }
      envois.clear();
    }
  }

  private static final class Reception {
    Uri uri;
    OutputStream flux;
    File fichier;
    String nom;
    String mime;
    long recu;
  }

  private static final class Envoi {
    /**
     * Eight permits of 128 KiB each allow at most 1 MiB unacknowledged.
     */
    final Semaphore fenetre = new Semaphore(FENETRE);
    /**
     * This flag is written by the receiving side and read by the sending thread.
     */
    volatile boolean annule;
  }
}
