package fr.valvano.kontroll.qs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Démarrage de l'appli sous Robolectric (son hôte ici) : règle l'adresse du relais depuis la
 * propriété kontroll.serveur, ouvre l'écran d'accueil, remet les intents comme Android, et
 * affiche l'écran et les notifications à chaque changement, pendant kontroll.duree secondes.
 * Hors de la commande de test ordinaire : {@code mvn test -Dtest=Lanceur -Dkontroll.serveur=…}.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test public void lancer() throws Exception {
        Appareil a = new Appareil();
        String serveur = System.getProperty("kontroll.serveur");
        if (serveur != null) Identite.enregistrerServeur(a.appli, serveur);
        // L'utilisateur autorise les notifications que l'appli lui demande.
        shadowOf(a.appli).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        long fin = System.currentTimeMillis() + 1000L * Long.getLong("kontroll.duree", 120);
        a.lancer();
        String avant = "";
        while (System.currentTimeMillis() < fin) {
            // L'horloge d'Android avance avec le temps réel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            a.pas();
            String ecran = a.ecran();
            if (!ecran.equals(avant)) System.out.println(ecran);
            avant = ecran;
            Thread.sleep(200);
        }
    }
}
