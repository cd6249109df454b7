/*
 * Covers consent and screen sharing: the password check, the consent screen and its refusal paths,
 * a second request during a session, the single screen-capture prompt, and the frames sent once
 * capture is accepted. The xhdpi setting doubles the dp size, so the shared screen is 360 × 2 =
 * 720 by 800 × 2 = 1600 pixels. OmbreImage fills every captured image from fond and carre. image()
 * makes Android deliver one frame, and changing carre between frames decides which tile differs.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/** Demande, consentement, début de session et partage d'écran. */
@Config(shadows = DemandeTest.OmbreImage.class, qualifiers = "w360dp-h800dp-xhdpi")
public class DemandeTest extends Banc {

    /** Les pixels d'une image d'écran : une seule couleur, avec un carré d'une autre au besoin. */
    static int fond = Color.BLUE, carre = Color.BLUE;

    /**
     * Shadows the image class that the capture's ImageReader hands out. That class is not public
     * in the SDK, which is why it is named by string with isInAndroidSdk = false.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class OmbreImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Builds a single plane of 4 bytes per pixel with packed rows. For 720 × 1600 the buffer
         * holds 720 × 1600 × 4 bytes, and only the 10 × 10 pixels at the top left take carre.
         */
        @Implementation protected Image.Plane[] getPlanes() {
            int l = getWidth(), h = getHeight();
            ByteBuffer b = ByteBuffer.allocateDirect(l * h * 4);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < l; x++) b.putInt(x < 10 && y < 10 ? carre : fond);
            // The fill loop leaves the position at the end, so rewinding lets the reader start
            // from the first pixel.
            b.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return l * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    @Test public void motDePasseFauxRefuse_bonMotDePasseOuvreLaDemande() throws Exception {
        technicien("{\"t\":\"demande\",\"sid\":\"s0\",\"tech\":\"Marc\",\"mdp\":\"faux\"}");
        // A wrong password is refused with reason "mdp" and nothing is shown to the user.
        assertEquals("mdp", attendre("reponse").getString("raison"));
        assertFalse(android.haut() instanceof ActiviteDemande);

        // The password is sent with a leading space and in upper case, so the check must ignore
        // surrounding blanks and letter case.
        technicien("{\"t\":\"demande\",\"sid\":\"s1\",\"tech\":\"Marc\",\"mdp\":\" " + hote.mdp().toUpperCase() + "\"}");
        assertTrue(android.haut() instanceof ActiviteDemande);
        android.vue("Marc souhaite prendre le contrôle de cet appareil");
        android.vue("Refus automatique dans 30 s");
        assertTrue(android.ecran().contains("(notification) Demande de prise en main"));
        android.toucher("Autoriser");
        JSONObject r = attendre("reponse");
        assertTrue(r.getBoolean("ok"));
        assertEquals("s1", r.getString("sid"));
        android.vue("Autorisé : en attente du technicien…");
        // Once the request is answered, its notification must be gone.
        assertFalse(android.ecran().contains("Demande de prise en main"));
    }

    @Test public void refusParEcranParNotificationEtParSilence() throws Exception {
        String demande = "{\"t\":\"demande\",\"sid\":\"s1\",\"tech\":\"Marc\",\"mdp\":\"" + hote.mdp() + "\"}";
        technicien(demande);
        assertTrue(android.quand(() -> android.haut() instanceof ActiviteDemande, 3000));
        android.toucher("Refuser");
        assertEquals("refuse", attendre("reponse").getString("raison"));
        assertFalse(android.haut() instanceof ActiviteDemande);

        technicien(demande);
        assertTrue(android.quand(() -> android.haut() instanceof ActiviteDemande, 3000));
        android.actionNotification("Refuser");
        assertEquals("refuse", attendre("reponse").getString("raison"));
        assertFalse(android.haut() instanceof ActiviteDemande);

        technicien(demande);
        // Thirty seconds of simulated time with no answer must lead to a refusal with reason
        // "delai" and close both the screen and the notification.
        android.attendre(Duration.ofSeconds(30));
        assertEquals("delai", attendre("reponse").getString("raison"));
        assertFalse(android.haut() instanceof ActiviteDemande);
        assertFalse(android.ecran().contains("Demande de prise en main"));
    }

    @Test public void sessionOccupee_etDebutDUneAutreDemandeIgnore() throws Exception {
        technicien("{\"t\":\"demande\",\"sid\":\"s1\",\"tech\":\"Marc\",\"mdp\":\"" + hote.mdp() + "\"}");
        android.toucher("Autoriser");
        attendre("reponse");
        // A start message whose sid differs from the authorized one must not open a session.
        technicien("{\"t\":\"debut\",\"sid\":\"autre\",\"tech\":\"Marc\"}");
        assertFalse(hote.enSession());
        technicien("{\"t\":\"debut\",\"sid\":\"s1\",\"tech\":\"Marc\"}");
        assertTrue(hote.enSession());
        // A request that arrives during a session is refused with reason "occupe" and keeps its
        // own sid.
        technicien("{\"t\":\"demande\",\"sid\":\"s2\",\"tech\":\"Paul\",\"mdp\":\"" + hote.mdp() + "\"}");
        JSONObject r = attendre("reponse");
        assertEquals("s2", r.getString("sid"));
        assertEquals("occupe", r.getString("raison"));
    }

    @Test public void captureDemandeeUneFois_refusTermineLaSession() throws Exception {
        ouvrirSession();
        assertTrue(android.ecran().contains("(notification) Session Kontroll en cours avec Marc"));
        // One capture prompt is launched when the session starts, and running the main thread
        // again must not launch a second one.
        assertEquals(1, android.externes.size());
        android.pas();
        assertEquals(1, android.externes.size());
        assertTrue(attendre("info").getString("s").startsWith("Contrôle à distance non activé"));
        repondreCapture(false);
        // Refusing capture ends the session: the technician is told why and then receives "fin".
        assertEquals("L’utilisateur n’a pas autorisé le partage de l’écran.", attendre("info").getString("s"));
        attendre("fin");
        assertFalse(hote.enSession());
        android.vue("Partage d’écran refusé : session terminée.\nConnecté : prêt à recevoir une demande.");
        assertTrue(android.ecran().contains("(notification) Kontroll QS est prêt"));
    }

    @Test public void partageDEcran() throws Exception {
        ouvrirSession();
        repondreCapture(true);
        assertTrue(hote.projectionActive());
        JSONObject ecrans = attendre("ecrans").getJSONArray("liste").getJSONObject(0);
        // Both sizes come from the xhdpi setting: 720 by 1600 pixels.
        assertEquals(720, ecrans.getInt("l"));
        assertEquals(1600, ecrans.getInt("h"));

        // Une image entière, accusée par le relais, puis seulement la tuile qui a changé.
        image();
        JSONObject i = attendre("image");
        // The first frame goes out whole as a single zone. After carre changes, only the top-left
        // tile differs, so again one zone is sent and the relay's file for it is not empty.
        assertEquals(1, i.getInt("zones"));
        assertEquals(576, i.getInt("l"));   // 720 × 1280 / 1600 en qualité « auto »
        carre = Color.RED;
        image();
        i = attendre("image");
        assertEquals(1, i.getInt("zones"));
        assertTrue(new File(dossier, "ecran-2-0-0.jpg").length() > 0);

        technicien("{\"t\":\"qualite\",\"q\":\"rapide\"}");
        // Un cadre forcé peut encore partir à l'ancienne taille avant le changement.
        int l = 0;
        for (int n = 0; n < 3 && l != 404; n++) { image(); l = attendre("image").getInt("l"); }
        // In "rapide" quality, 720 × 900 / 1600 = 405, which is odd, so the width is rounded down
        // to the even value 404.
        assertEquals(404, l);   // 720 × 900 / 1600, pair
        // Asking for the screen list during a session must bring a fresh "ecrans" reply.
        technicien("{\"t\":\"ecran\"}");
        attendre("ecrans");

        // Calling onStop on the callback kept by the fake projection acts as Android stopping the
        // share; the sleep and pas let the app handle it on its threads.
        rappelProjection.onStop();
        Thread.sleep(200);
        android.pas();
        assertEquals("L’utilisateur a arrêté le partage d’écran.", attendre("info").getString("s"));
        attendre("fin");
        assertFalse(hote.enSession());
    }

    /** Android dessine une image dans l'écran virtuel de la capture. */
    private void image() throws Exception {
        // Reads private fields by reflection: hote's capture, then its virtual display, whose
        // surface feeds the image reader.
        Object capture = ReflectionHelpers.getField(hote, "capture");
        // Each frame is preceded by a 300 ms pause in real time, which spaces successive frames
        // apart.
        Thread.sleep(300);
        Surface s = ((android.hardware.display.VirtualDisplay) ReflectionHelpers.getField(capture, "ecranVirtuel")).getSurface();
        // Locking and posting an empty canvas is enough to produce a frame; its pixels come from
        // OmbreImage, not from what was drawn.
        Canvas c = s.lockCanvas(null);
        s.unlockCanvasAndPost(c);
    }
}
