/*
 * Shared base for the Robolectric tests. Before each test it clears the app's static singletons,
 * starts a stub relay and points the app at it. It then launches the app and waits until the phone
 * has announced itself and shows it is connected; after each test it quits the host and stops the
 * relay. Subclasses play the technician with technicien, open a session with ouvrirSession, answer
 * Android's screen-capture prompt with repondreCapture and wait for relay messages with attendre.
 * rappelProjection is set only after a capture has been accepted and the app has started the fake
 * projection.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import relais.RelaisStub;

/** Banc d'essai : l'appli lancée sous Robolectric, reliée au relais de substitution. */
@RunWith(RobolectricTestRunner.class)
public abstract class Banc {

    RelaisStub relais;
    Appareil android;
    Hote hote;
    /**
     * Folder where the stub relay keeps its files; tests read received screens and files from it.
     */
    File dossier = new File("target/relais-test");
    /** Rappel de la projection factice : onStop() y est l'arrêt du partage par Android. */
    IMediaProjectionCallback rappelProjection;

    @Before public void lancer() throws Exception {
        // Static fields outlive a test in the same JVM, so they are reset before launch. Otherwise
        // a host or service left from the previous test would be reused.
        statique(Hote.class, "instance", null);
        statique(AppliQs.class, "demarrees", 0);
        statique(ServiceControle.class, "instance", null);
        relais = new RelaisStub(dossier, System.out);
        relais.demarrer(0);
        android = new Appareil();
        Shadows.shadowOf(android.appli).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The relay address is stored before launch so that the app's first connection goes to
        // this stub.
        Identite.enregistrerServeur(android.appli, relais.adresse());
        android.lancer();
        hote = Hote.get(android.appli);
        assertNotNull("le téléphone s’annonce", relais.attendre("hote", 5000));
        assertTrue("connecté", android.quand(() -> android.ecran().contains("Connecté"), 5000));
    }

    @After public void arreter() throws Exception {
        hote.quitter();
        relais.arreter();
    }

    /**
     * Writes a static field by reflection, private fields included; null is a valid target only
     * because the field is static.
     */
    static void statique(Class<?> c, String nom, Object valeur) throws Exception {
        Field f = c.getDeclaredField(nom);
        f.setAccessible(true);
        f.set(null, valeur);
    }

    /** Le technicien envoie un message ; attend (1 s au plus) qu'il arrive au fil principal. */
    void technicien(String json) throws Exception {
        android.pas();
        assertTrue(relais.envoyer(json));
        // Polls for up to 50 × 20 ms = 1 s while the main looper is idle, that is, until the
        // relay's message has been posted to it.
        for (int i = 0; i < 50 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        // The condition is never true, so this call only lets the main thread run for 100 ms to
        // handle the message; its result is ignored.
        android.quand(() -> false, 100);
    }

    /** Demande avec le bon mot de passe, Autoriser, puis début de session. */
    void ouvrirSession() throws Exception {
        // Sends the request with the current password, so the consent screen must open.
        technicien("{\"t\":\"demande\",\"sid\":\"s1\",\"tech\":\"Marc\",\"mdp\":\"" + hote.mdp() + "\"}");
        assertTrue(android.quand(() -> android.haut() instanceof ActiviteDemande, 3000));
        android.toucher("Autoriser");
        assertTrue(relais.attendre("reponse", 3000).getBoolean("ok"));
        technicien("{\"t\":\"debut\",\"sid\":\"s1\",\"tech\":\"Marc\"}");
        assertTrue(android.quand(hote::enSession, 3000));
    }

    /** La demande de capture d'écran d'Android, à laquelle l'utilisateur répond. */
    void repondreCapture(boolean accepte) throws Exception {
        // Takes the last intent the app launched outside itself; the caller must already have
        // opened a session so that this intent is the capture request.
        Intent demande = android.externes.remove(android.externes.size() - 1);
        assertEquals(android.appli.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()
                .getComponent(), demande.getComponent());
        Intent donnees = null;
        if (accepte) {
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {IMediaProjection.class}, (p, m, args) -> {
                        // Keeps the callback the app passes to start, so a test can later call
                        // onStop as Android would.
                        if (m.getName().equals("start")) rappelProjection = (IMediaProjectionCallback) args[0];
                        Class<?> r = m.getReturnType();
                        // Primitive return types need a non-null value or unboxing would fail;
                        // every other method returns null.
                        return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                    });
            Binder jeton = new Binder() {
                // Because queryLocalInterface returns the proxy, the usual asInterface lookup
                // hands the proxy back directly, with no binder transaction.
                @Override public IInterface queryLocalInterface(String d) { return projection; }
            };
            Bundle b = new Bundle();
            b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", jeton);
            donnees = new Intent().putExtras(b);
        }
        // A refusal delivers RESULT_CANCELED with no data intent.
        Shadows.shadowOf(android.haut()).receiveResult(demande, accepte ? Activity.RESULT_OK : Activity.RESULT_CANCELED, donnees);
        android.pas();
    }

    JSONObject attendre(String t) throws Exception {
        // Waits at most 3 s and puts the message type in the assertion text, so callers always get
        // a non-null message.
        JSONObject m = relais.attendre(t, 3000);
        assertNotNull("le relais reçoit « " + t + " »", m);
        return m;
    }
}
