/*
 * Checks remote control through the accessibility service. It covers the service's enabled state
 * on the main screen, the gestures sent for pointer, button and wheel messages, text edits in the
 * focused field, and global actions. activer must run before any call on sc. champ installs a fake
 * focused field whose writes texteEcrit reads back, and geste reads the n-th gesture sent. Some
 * tests go through relay messages after ouvrirSession; others call the service methods directly.
 */
package fr.valvano.kontroll.qs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Pilotage par le service d'accessibilité. */
public class ControleTest extends Banc {

    private ServiceController<ServiceControle> controleur;
    private ServiceControle sc;
    private AccessibilityNodeInfo champ;

    /** L'utilisateur active le service dans les réglages ; Android le lie. */
    private void activer() {
        // The setting lists two services separated by a colon, with this one last, so the app must
        // find itself within a list and not only as the sole entry.
        Settings.Secure.putString(android.appli.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.exemple/.Autre:fr.valvano.kontroll.qs/.ServiceControle");
        controleur = Robolectric.buildService(ServiceControle.class).create();
        sc = controleur.get();
        // The test creates and connects the service itself; no session is needed for the direct
        // calls that follow.
        sc.onServiceConnected();
        android.pas();
    }

    /** Un champ de saisie « abc » qui a le focus, curseur en fin. */
    private void champ(String texte, int debut, int fin) {
        // Builds a root with one editable, focused child that holds texte with the selection from
        // debut to fin, and makes that root the active window's root.
        AccessibilityNodeInfo racine = AccessibilityNodeInfo.obtain();
        champ = AccessibilityNodeInfo.obtain();
        champ.setEditable(true);
        champ.setFocused(true);
        champ.setText(texte);
        champ.setTextSelection(debut, fin);
        shadowOf(racine).addChild(champ);
        shadowOf(sc).setRootInActiveWindow(racine);
    }

    /**
     * Returns the text of the first ACTION_SET_TEXT performed on the field, or null if there was
     * none, so tests can check that a key wrote nothing.
     */
    private CharSequence texteEcrit() {
        List<Pair<Integer, Bundle>> actions = shadowOf(champ).getPerformedActionsWithArgs();
        for (Pair<Integer, Bundle> a : actions)
            if (a.first == AccessibilityNodeInfo.ACTION_SET_TEXT)
                return a.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
        return null;
    }

    /**
     * Reads the first stroke of the n-th gesture sent. Its path bounds are returned and its
     * duration is written into duree[0], because a Java method returns only one value.
     */
    private RectF geste(int n, long[] duree) {
        GestureDescription g = shadowOf(sc).getGesturesDispatched().get(n).description();
        GestureDescription.StrokeDescription s = g.getStroke(0);
        RectF r = new RectF();
        s.getPath().computeBounds(r, true);
        duree[0] = s.getDuration();
        return r;
    }

    @Test public void ecranPrincipalMontreLEtatEtOuvreLesReglages() throws Exception {
        android.vue("Contrôle à distance : désactivé");
        android.toucher("Réglages d’accessibilité");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, android.externes.get(android.externes.size() - 1).getAction());
        activer();
        android.vue("Contrôle à distance : activé");
        // Unbinding and clearing the setting must leave no instance, and after pas the screen must
        // show the disabled state again.
        controleur.get().onUnbind(null);
        Settings.Secure.putString(android.appli.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        android.pas();
        assertNull(ServiceControle.instance());
        android.vue("Contrôle à distance : désactivé");
    }

    @Test public void toucherGlisserMoletteTexteEtAction() throws Exception {
        activer();
        ouvrirSession();
        long[] d = new long[1];
        // Toucher au centre de l'écran (320 × 470 sous Robolectric).
        technicien("{\"t\":\"souris\",\"x\":0.5,\"y\":0.5}");
        technicien("{\"t\":\"bouton\",\"b\":0,\"bas\":true}");
        technicien("{\"t\":\"bouton\",\"b\":0,\"bas\":false}");
        RectF r = geste(0, d);
        assertEquals(159.5f, r.left, 0.01);
        assertEquals(234.5f, r.top, 0.01);
        // A press and release at one point give a path of zero width, which is a tap.
        assertEquals(r.left, r.right, 0.01);
        // Glisser en haut à gauche vers le bas à droite, bouton tenu 2 s.
        technicien("{\"t\":\"souris\",\"x\":0,\"y\":0}");
        technicien("{\"t\":\"bouton\",\"b\":0,\"bas\":true}");
        android.attendre(java.time.Duration.ofSeconds(2));
        technicien("{\"t\":\"souris\",\"x\":1,\"y\":1}");
        technicien("{\"t\":\"bouton\",\"b\":0,\"bas\":false}");
        r = geste(1, d);
        // Moving from 0,0 to 1,1 spans the whole range, 0 to 319 across and 0 to 469 down.
        assertEquals(new RectF(0, 0, 319, 469), r);
        // The 2 s of simulated time between press and release must become the stroke duration.
        assertTrue(d[0] >= 2000);
        // Molette : 100 vers le bas = glissement du doigt de 100 px vers le haut.
        technicien("{\"t\":\"molette\",\"dy\":100,\"dx\":0}");
        r = geste(2, d);
        // The stroke ends on the bottom row, 469, and covers 100 px, matching dy.
        assertEquals(369, r.top, 0.01);
        assertEquals(469, r.bottom, 0.01);

        champ("ab", 2, 2);
        technicien("{\"t\":\"texte\",\"s\":\"cd\"}");
        // "ab" with the cursor at 2 receives "cd" at the cursor, giving "abcd".
        assertEquals("abcd", texteEcrit().toString());
        champ("abc", 3, 3);
        technicien("{\"t\":\"touche\",\"code\":\"Backspace\",\"bas\":true,\"key\":\"Backspace\"}");
        // Backspace with the cursor after the "c" of "abc" deletes that character.
        assertEquals("ab", texteEcrit().toString());

        technicien("{\"t\":\"android\",\"action\":\"home\"}");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(sc).getGlobalActionsPerformed());
        technicien("{\"t\":\"android\",\"action\":\"inconnue\"}");
        // An unknown action name gets an info message back instead of being dropped silently.
        assertEquals("Action non disponible sur cet appareil.", attendre("info").getString("s"));
    }

    @Test public void serviceArreteOuSasRepondentParUneInfo() throws Exception {
        ouvrirSession();
        // Without activer, opening a session already reports that control is unavailable.
        assertTrue(attendre("info").getString("s").startsWith("Contrôle à distance non activé"));
        technicien("{\"t\":\"android\",\"action\":\"home\"}");
        assertEquals("Contrôle à distance non activé sur l’appareil (accessibilité).", attendre("info").getString("s"));
        technicien("{\"t\":\"sas\"}");
        assertEquals("Non disponible sur Android.", attendre("info").getString("s"));
    }

    @Test public void reglesDesCoordonneesEtDesTouches() throws Exception {
        activer();
        long[] d = new long[1];
        // Hors de l'écran partagé : ramené au bord.
        sc.souris(1.5, -0.2);
        sc.bouton(0, true);
        sc.bouton(0, false);
        RectF r = geste(0, d);
        assertEquals(319, r.left, 0.01);
        assertEquals(0, r.top, 0.01);
        // Autre bouton que le principal, et bouton relâché par la fin de session : aucun geste.
        sc.bouton(2, true);
        sc.bouton(2, false);
        sc.bouton(0, true);
        sc.toutRelacher();
        sc.bouton(0, false);
        // Only the first tap produced a gesture; button 2 and the release after toutRelacher add
        // none.
        assertEquals(1, shadowOf(sc).getGesturesDispatched().size());

        // Saisie à la place de la sélection ; touche relâchée et touche spéciale ignorées.
        champ("abcdef", 1, 4);
        sc.touche("KeyX", true, "x");
        // The selection 1 to 4 of "abcdef" is "bcd", and replacing it with "x" gives "a" + "x" +
        // "ef" = "axef".
        assertEquals("axef", texteEcrit().toString());
        champ("abc", 1, 1);
        sc.touche("KeyX", false, "x");
        sc.touche("ShiftLeft", true, "Shift");
        // Neither a key release nor a key with no printable character writes any text.
        assertNull(texteEcrit());
        sc.touche("Backspace", true, "Backspace");
        // With the cursor at 1 in "abc", Backspace removes the "a", giving "bc".
        assertEquals("bc", texteEcrit().toString());
        sc.touche("Escape", true, "Escape");
        // Escape maps to the global back action, not to a text edit.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(sc).getGlobalActionsPerformed());
    }
}
