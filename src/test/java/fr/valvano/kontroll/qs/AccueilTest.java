/*
 * Runs the phone app's home-screen flows against the stub relay that Banc prepares: the startup
 * display, password renewal and clipboard copy, relay address editing, the three ways a session
 * ends, and quitting. Every test starts already connected. The session tests reuse ouvrirSession
 * and repondreCapture, so the capture prompt is answered before the session is ended.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

import relais.RelaisStub;

/** Démarrage, mot de passe, réglage du relais, fin de session et sortie. */
public class AccueilTest extends Banc {

    @Test public void demarrageAnnonceLeTelephoneEtMontreLesCodes() throws Exception {
        // Banc.lancer a vu le « hote » arriver au relais et la liaison s'établir.
        android.vue(Identite.formater(hote.id));
        // The raw identifier must be exactly nine digits, while the screen shows it through
        // Identite.formater.
        assertTrue(hote.id.matches("\\d{9}"));
        android.vue(hote.mdp());
        android.vue("Connecté : prêt à recevoir une demande.");
        assertTrue(android.ecran().contains("(notification) Kontroll QS est prêt"));
        assertNotNull(android.service(ServiceKontroll.class));
    }

    @Test public void nouveauMotDePasseEtCopie() throws Exception {
        String ancien = hote.mdp();
        android.toucher("Nouveau mot de passe");
        // Touching the button must replace the password that hote holds, not just show it again.
        assertNotEquals(ancien, hote.mdp());
        android.vue(hote.mdp());
        android.toucher("Copier");
        String copie = android.appli.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The copied text puts the formatted identifier and the current password on two lines, so
        // it changes whenever the password does.
        assertEquals("Identifiant : " + Identite.formater(hote.id) + "\nMot de passe : " + hote.mdp(), copie);
    }

    @Test public void reglageDuRelais() throws Exception {
        // A second stub relay in its own folder gives the field a reachable address other than the
        // default to switch to.
        RelaisStub autre = new RelaisStub(new File("target/relais-autre"), System.out);
        autre.demarrer(0);
        try {
            // En session, le réglage est enregistré sans quitter le relais du technicien
            // (ici, sans viser le relais par défaut, qu'on n'atteint pas d'ici).
            ouvrirSession();
            repondreCapture(true);
            android.toucher("Serveur");
            EditText champ = (EditText) android.vue(relais.adresse());
            android.toucher("Serveur par défaut");
            // Resetting to the default is stored at once while the phone stays connected to the
            // test relay, as the next assertions check.
            assertEquals("wss://relais.example/ws", Identite.serveur(android.appli));
            android.vue("wss://relais.example/ws");
            assertTrue(hote.connecte());
            hote.terminerParUtilisateur();

            // A scheme with no host is rejected: the field shows an error and the stored address
            // keeps its previous value.
            champ.setText("ws://");
            android.toucher("Enregistrer");
            assertNotNull(champ.getError());
            assertEquals("wss://relais.example/ws", Identite.serveur(android.appli));

            // Splitting the relay address on colons puts the port followed by the path at index 2,
            // and dropping "/ws" leaves the bare port. The typed text is therefore an http
            // address, which the app must store in the relay's own form, as the next assertion
            // requires.
            champ.setText("http://127.0.0.1:" + autre.adresse().split(":")[2].replace("/ws", ""));
            android.toucher("Enregistrer");
            assertEquals(autre.adresse(), Identite.serveur(android.appli));
            // Once the session above has ended, saving the new address must lead to a fresh
            // announcement on the other relay.
            assertNotNull("reconnecté au nouveau relais", autre.attendre("hote", 5000));
            android.toucher("Fermer");
            assertTrue(android.haut() instanceof ActivitePrincipale);
        } finally {
            autre.arreter();
        }
    }

    @Test public void finDeSessionParLUtilisateur() throws Exception {
        ouvrirSession();
        repondreCapture(true);
        android.toucher("Terminer");
        attendre("fin");
        android.vue("Vous avez terminé la session.\nConnecté : prêt à recevoir une demande.");
        android.vue("Nouveau mot de passe");

        ouvrirSession();
        repondreCapture(true);
        // The second round ends the session from the notification action instead of the screen
        // button, and both must send "fin" to the relay.
        android.actionNotification("Terminer");
        attendre("fin");
        assertFalse(hote.enSession());
        assertTrue(android.ecran().contains("(notification) Kontroll QS est prêt"));
    }

    @Test public void finDeSessionParLeTechnicienEtParPerteDeLiaison() throws Exception {
        ouvrirSession();
        repondreCapture(true);
        technicien("{\"t\":\"fin\"}");
        assertFalse(hote.enSession());
        android.vue("Session terminée par le technicien.\nConnecté : prêt à recevoir une demande.");

        ouvrirSession();
        repondreCapture(true);
        // Cutting the relay link must end the session with no message from the technician.
        relais.couper();
        assertTrue(android.quand(() -> !hote.enSession(), 3000));
        assertTrue(android.ecran().contains("Connexion au serveur perdue."));
        // Simulated time moves past the 3 s reconnect delay before the test waits for a new
        // announcement.
        android.attendre(Duration.ofSeconds(4));
        assertNotNull("le téléphone se reconnecte après 3 s", relais.attendre("hote", 5000));
    }

    @Test public void quitterParLEcranEtParLaNotification() throws Exception {
        android.toucher("Quitter");
        assertNull(android.haut());
        assertNull(android.service(ServiceKontroll.class));
        assertFalse(hote.connecte());
        assertTrue(android.notifications().isEmpty());

        // After a full quit, the app is launched again and must announce itself before the
        // notification's quit action can be tested.
        android.lancer();
        assertNotNull(relais.attendre("hote", 5000));
        android.actionNotification("Quitter");
        assertNull(android.service(ServiceKontroll.class));
        assertFalse(hote.connecte());
    }
}
