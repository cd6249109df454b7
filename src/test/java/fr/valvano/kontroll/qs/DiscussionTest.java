/*
 * Tests what is exchanged during a session besides control: the clipboard in both directions, chat
 * through the notification and the chat screen, and file transfer each way with the relay's
 * acknowledgements. Each test first opens a session and accepts capture through session(), so
 * these features always run with sharing active.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Presse-papier, discussion et fichiers. */
public class DiscussionTest extends Banc {

    private void session() throws Exception {
        ouvrirSession();
        repondreCapture(true);
    }

    /**
     * The generator is seeded with n, so a given length always yields the same bytes.
     */
    private static byte[] octets(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test public void pressePapierDansLesDeuxSens() throws Exception {
        session();
        ClipboardManager pp = android.appli.getSystemService(ClipboardManager.class);
        technicien("{\"t\":\"pp\",\"s\":\"du technicien\"}");
        assertEquals("du technicien", pp.getPrimaryClip().getItemAt(0).getText().toString());
        // A clipboard check right after the technician's text must not send that text back, which
        // would bounce it between the two sides.
        hote.verifierPressePapier();
        assertNull("pas renvoyé au technicien", relais.attendre("pp", 300));

        pp.setPrimaryClip(ClipData.newPlainText("x", "du téléphone"));
        // A clipboard change on the phone is sent to the technician once the main thread runs.
        android.pas();
        assertEquals("du téléphone", attendre("pp").getString("s"));
    }

    @Test public void discussion() throws Exception {
        session();
        technicien("{\"t\":\"chat\",\"s\":\"Bonjour\",\"de\":\"Marc\"}");
        // A message with an empty author still gets a notification titled with the session's
        // technician name and showing the latest message.
        technicien("{\"t\":\"chat\",\"s\":\"Ça va ?\",\"de\":\"\"}");
        assertTrue(android.ecran().contains("(notification) Marc — Kontroll : Ça va ?"));

        android.toucher("Discussion");
        assertTrue(android.haut() instanceof ActiviteDiscussion);
        // Opening the chat screen clears the message notification, and messages that arrive while
        // the screen is shown add no new one.
        assertFalse("notification effacée", android.ecran().contains("Marc — Kontroll"));
        android.vue("Discussion avec Marc");
        String ecran = android.ecran();
        // Messages appear in arrival order, each on its own indented line.
        assertTrue(ecran, ecran.indexOf("\n  Bonjour") < ecran.indexOf("\n  Ça va ?"));
        technicien("{\"t\":\"chat\",\"s\":\"Encore\",\"de\":\"Marc\"}");
        assertTrue(android.ecran().contains("\n  Encore"));
        assertFalse("pas de notification écran visible", android.ecran().contains("Marc — Kontroll"));

        EditText saisie = (EditText) android.haut().findViewById(R.id.saisie);
        // The field is emptied after every send, but the blank entry is never sent: the next two
        // chat messages the relay gets are "Oui" and "Merci".
        for (String s : new String[] {"Oui", "   ", "Merci"}) {
            saisie.setText(s);
            android.toucher("Envoyer");
            assertEquals("", saisie.getText().toString());
        }
        JSONObject m = attendre("chat");
        assertEquals("Oui", m.getString("s"));
        // Outgoing messages carry the fixed author "Utilisateur".
        assertEquals("Utilisateur", m.getString("de"));
        assertEquals("Merci", attendre("chat").getString("s"));
        assertTrue(android.ecran().contains("\n  Merci"));
    }

    @Test public void fichierDuTechnicien() throws Exception {
        session();
        File f = new File(dossier, "rapport.pdf");
        byte[] contenu = octets(300_000);
        Files.write(f.toPath(), contenu);
        relais.envoyerFichier(f);
        JSONObject ack;
        // Acknowledgements keep arriving during the transfer, and only the one marked termine
        // carries the final location shown to the user.
        do ack = attendre("fichier-ack"); while (!ack.optBoolean("termine"));
        assertEquals("Téléchargements/Kontroll/rapport.pdf", ack.getString("chemin"));
        // The bytes are stored under the fake media root in Download/Kontroll and must match
        // exactly.
        File recu = new File(MediasFactices.racine, "Download/Kontroll/rapport.pdf");
        assertArrayEquals(contenu, Files.readAllBytes(recu.toPath()));
        // The completion notification may come after the last acknowledgement, so the main thread
        // is run once more before the check.
        Thread.sleep(100);
        android.pas();
        assertTrue(android.ecran().contains("(notification) Fichier reçu : rapport.pdf — Téléchargements/Kontroll"));
    }

    @Test public void fichierVersLeTechnicien() throws Exception {
        session();
        android.toucher("Discussion");
        android.toucher("Fichier");
        // Touching "Fichier" launches a document picker, which the test answers itself with the
        // URI of a file added to the fake media store.
        Intent choix = android.externes.remove(android.externes.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choix.getAction());
        File f = new File("target/photo.jpg");
        // Three times 128 KiB plus 10 bytes, a size that does not end on a 128 KiB boundary.
        byte[] contenu = octets(3 * 128 * 1024 + 10);
        Files.write(f.toPath(), contenu);
        Shadows.shadowOf(android.haut()).receiveResult(choix, Activity.RESULT_OK,
                new Intent().setData(android.medias.ajouter(f)));
        JSONObject debut = attendre("fichier-debut");
        assertEquals("photo.jpg", debut.getString("nom"));
        assertEquals(contenu.length, debut.getLong("taille"));
        attendre("fichier-fin");
        assertArrayEquals(contenu, Files.readAllBytes(new File(dossier, "photo.jpg").toPath()));
        // The confirmation toast may appear later, so it is polled for up to 3 s.
        assertTrue(android.quand(() -> "Fichier reçu par le technicien.".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }
}
