package fr.valvano.kontroll.qs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Démarrage de l'appli sous Robolectric (son hôte ici) : règle l'adresse du relais depuis la
 * propriété kontroll.serveur, ouvre l'écran d'accueil, remet les intents comme Android, et
 * affiche l'écran et les notifications à chaque changement, pendant kontroll.duree secondes.
 * Chaque ligne tapée dans son terminal est un geste de l'utilisateur du téléphone (toucher,
 * notification, saisir, retour), fait sur le fil principal.
 * Hors de la commande de test ordinaire ; dans le JVM de Maven, qui seul reçoit le terminal :
 * {@code mvn test -DforkCount=0 -Dtest=Lanceur -Dkontroll.serveur=…} (voir le README).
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
        BlockingQueue<String> lignes = new LinkedBlockingQueue<>();
        Thread lecteur = new Thread(() -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try { for (String l; (l = r.readLine()) != null; ) lignes.add(l.trim()); } catch (Exception ignore) {}
        });
        lecteur.setDaemon(true);
        lecteur.start();
        a.lancer();
        String avant = "";
        while (System.currentTimeMillis() < fin) {
            // L'horloge d'Android avance avec le temps réel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            a.pas();
            for (String l; (l = lignes.poll()) != null; ) geste(a, l);
            String ecran = a.ecran();
            if (!ecran.equals(avant)) System.out.println(ecran);
            avant = ecran;
            Thread.sleep(200);
        }
    }

    /** Un geste de l'utilisateur du téléphone, tapé dans le terminal. */
    private static void geste(Appareil a, String ligne) throws Exception {
        String[] m = ligne.split(" ", 2);
        String texte = m.length > 1 ? m[1] : "";
        try {
            switch (m[0]) {
                case "toucher": ouvert(a).toucher(texte); break;
                case "notification": a.actionNotification(texte); break;
                case "saisir": saisir(ouvert(a), texte); break;
                case "retour": ouvert(a).haut().onBackPressed(); a.pas(); break;
                case "": break;
                default: System.out.println("Commande inconnue : « " + ligne + " » (toucher, notification, saisir, retour)");
            }
        } catch (AssertionError e) {
            System.out.println(e.getMessage());
        }
    }

    /** L'appareil, s'il montre un écran de l'appli. */
    private static Appareil ouvert(Appareil a) {
        if (a.haut() == null) throw new AssertionError("Pas d’écran ouvert :\n" + a.ecran());
        return a;
    }

    /** Le champ de saisie visible de l'écran du dessus reçoit le texte. */
    private static void saisir(Appareil a, String texte) {
        for (View v : Appareil.visibles(a.haut().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText) { ((EditText) v).setText(texte); a.pas(); return; }
        throw new AssertionError("Pas de champ de saisie à l’écran :\n" + a.ecran());
    }
}
