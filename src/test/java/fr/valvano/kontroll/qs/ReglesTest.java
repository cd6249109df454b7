/*
 * Checks, under Robolectric, the address and password rules of Identite, the changed-zone
 * detection of Capture, and file transfers through Fichiers. Fichiers is wired to a Sortie that
 * pushes every JSON message, binary packet and information string into one queue in call order.
 * Each transfer test then drains that queue with vider() and checks the order and content of what
 * came out.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.*;

import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Les règles sur lesquelles l'appli repose : adresses, mots de passe, zones, fichiers. */
@RunWith(RobolectricTestRunner.class)
public class ReglesTest {

    @Test public void adresseDuRelaisEtMotDePasse() {
        // A bare host gains the wss scheme and the /ws path, https maps to wss and keeps its own
        // path, http maps to ws and keeps the port, and the scheme is matched without regard to
        // case; blank input or a scheme with no host gives null.
        assertEquals("wss://relais.fr/ws", Identite.normaliserServeur(" relais.fr "));
        assertEquals("wss://relais.fr/autre", Identite.normaliserServeur("https://relais.fr/autre"));
        assertEquals("ws://10.0.0.1:8080/ws", Identite.normaliserServeur("http://10.0.0.1:8080"));
        assertEquals("wss://relais.fr/ws", Identite.normaliserServeur("Https://relais.fr"));
        assertNull(Identite.normaliserServeur("   "));
        assertNull(Identite.normaliserServeur("wss://"));
        // The typed code is trimmed and compared without case, but its length must match exactly,
        // so one character short or one too many fails, as does null.
        assertTrue(Identite.mdpCorrect(" ABC234 ", "abc234"));
        assertFalse(Identite.mdpCorrect("abc23", "abc234"));
        assertFalse(Identite.mdpCorrect("abc2345", "abc234"));
        assertFalse(Identite.mdpCorrect(null, "abc234"));
        // Nine digits are split into groups of three; a five-digit string is expected back
        // unchanged.
        assertEquals("123 456 789", Identite.formater("123456789"));
        assertEquals("12345", Identite.formater("12345"));
    }

    @Test public void zonesModifiees() {
        // A 130 × 70 image does not divide into 64-pixel tiles, which makes the right column and
        // bottom row partial.
        int l = 130, h = 70;
        int[] a = new int[l * h], b = a.clone();
        assertTrue(Capture.differences(a, b, l, h).isEmpty());
        b[0] = 1;              // tuile (0, 0)
        b[70] = 1;             // tuile (1, 0), contiguë : fusionnée
        b[69 * l + 129] = 1;   // dernière tuile, partielle (2 × 6 px)
        // Pixel 70 has x = 70, y = 0, so it falls in tile (1, 0) next to (0, 0), and the two merge
        // into 0..128 × 0..64. The last pixel (129, 69) lies in tile (2, 1), clipped to 128..130 ×
        // 64..70, and stays a separate rectangle.
        assertEquals(List.of(new Rect(0, 0, 128, 64), new Rect(128, 64, 130, 70)), Capture.differences(a, b, l, h));
    }

    /** Fichiers relié à une sortie qui note tout, avec le magasin de médias de l'appareil. */
    private final BlockingQueue<Object> sorties = new LinkedBlockingQueue<>();
    private MediasFactices medias;
    private Fichiers fichiers() {
        // Registers the fake media provider under the "media" authority before Fichiers is built,
        // and keeps it so tests can add source files.
        medias = Robolectric.setupContentProvider(MediasFactices.class, "media");
        return new Fichiers(RuntimeEnvironment.getApplication(), new Fichiers.Sortie() {
            @Override public boolean json(JSONObject m) { return sorties.add(m); }
            @Override public boolean binaire(byte[] p) { return sorties.add(p); }
            @Override public void information(String s) { sorties.add(s); }
        });
    }

    /**
     * Collects outputs until none arrives for 300 ms, which gives outputs made on other threads
     * time to reach the queue.
     */
    private List<Object> vider() throws InterruptedException {
        List<Object> l = new ArrayList<>();
        for (Object o; (o = sorties.poll(300, TimeUnit.MILLISECONDS)) != null; ) l.add(o);
        return l;
    }

    @Test public void receptionNomsEnTeteEtErreurs() throws Exception {
        Fichiers f = fichiers();
        File dossier = new File(MediasFactices.racine, "Download/Kontroll");
        // The declared size is 3, and the name carries a Windows folder and characters that the
        // expected saved name replaces.
        f.debut(0x01020304L, "C:\\docs\\a:b?.txt", 3);
        // Packet layout: type byte 2, then the fid in little-endian order (04 03 02 01 gives
        // 0x01020304), then the payload "xyz".
        f.morceau(new byte[] {2, 4, 3, 2, 1, 'x', 'y', 'z'});
        f.morceau(new byte[] {2, 9, 9, 9, 9, 'n', 'o'});     // fichier inconnu : ignoré
        f.fin(0x01020304L);
        List<Object> l = vider();
        // The chunk is acknowledged with the same fid; the packet for unknown fid 0x09090909 adds
        // nothing to the queue.
        assertEquals("fichier-ack", ((JSONObject) l.get(0)).getString("t"));
        assertEquals(0x01020304L, ((JSONObject) l.get(0)).getLong("fid"));
        // Only "a:b?.txt" is kept from the backslash path, with ':' and '?' each turned into '_';
        // the reported path uses the label "Téléchargements", not the Download folder name.
        assertEquals("Téléchargements/Kontroll/a_b_.txt", ((JSONObject) l.get(1)).getString("chemin"));
        assertEquals("Fichier reçu : a_b_.txt (Téléchargements/Kontroll)", l.get(2));
        assertEquals("xyz", new String(Files.readAllBytes(new File(dossier, "a_b_.txt").toPath())));

        // A ".." name is expected to be saved as "fichier"; the declared size of 10 is never
        // reached.
        f.debut(5, "..", 10);
        f.morceau(new byte[] {2, 5, 0, 0, 0, 'p'});
        assertTrue(new File(dossier, "fichier").exists());
        // An error on a partly received file must delete what was written.
        f.erreur(5);
        assertFalse("fichier incomplet supprimé", new File(dossier, "fichier").exists());
    }

    @Test public void envoiParFenetreDeHuitMorceaux() throws Exception {
        Fichiers f = fichiers();
        File source = new File("target/gros.bin");
        // Exactly ten full 128 KiB chunks of zeros.
        Files.write(source.toPath(), new byte[10 * 128 * 1024]);
        f.envoyer(medias.ajouter(source));
        List<Object> l = vider();
        assertEquals("Envoi de « gros.bin »…", l.get(0));
        JSONObject debut = (JSONObject) l.get(1);
        assertEquals(10 * 128 * 1024, debut.getLong("taille"));
        assertEquals(2 + 8, l.size());                 // pas plus de 8 morceaux sans acquittement
        byte[] p = (byte[]) l.get(2);
        long fid = debut.getLong("fid");
        assertEquals(5 + 128 * 1024, p.length);
        assertEquals(2, p[0]);
        // Bytes 1 to 4 hold the fid in little-endian order, each masked to unsigned so a high bit
        // cannot sign-extend.
        assertEquals(fid, (p[1] & 0xFFL) | (p[2] & 0xFFL) << 8 | (p[3] & 0xFFL) << 16 | (p[4] & 0xFFL) << 24);
        // One acknowledgement frees one slot in the window, so exactly one more chunk is sent.
        f.acquittement(fid, false);
        assertEquals(1, vider().size());
        // The error ends the send with a single information message and no further packets.
        f.erreur(fid);
        assertEquals(List.of("Envoi impossible : Transfert interrompu."), vider());
    }
}
