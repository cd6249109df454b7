package fr.valvano.kontroll.qs;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Service d'accessibilité : exécute sur l'appareil les gestes, textes, touches et actions
 * Android du technicien (souris → toucher).
 */
public class ServiceControle extends AccessibilityService {

    private static volatile ServiceControle instance;

    /** Le service en marche, ou null. */
    static ServiceControle instance() { return instance; }

    /** Vrai si le réglage d'accessibilité d'Android nomme ce service. */
    static boolean active(Context c) {
        String liste = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (liste == null) return false;
        ComponentName moi = new ComponentName(c, ServiceControle.class);
        for (String s : liste.split(":"))
            if (moi.equals(ComponentName.unflattenFromString(s))) return true;
        return false;
    }

    // Pointeur du technicien (pixels de l'écran réel) et bouton principal.
    private float px, py;
    private boolean appui;
    private long debutAppui;
    private Path chemin;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Hote.get(this).controleChange(true);
    }

    @Override public boolean onUnbind(Intent intent) {
        quitter();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        quitter();
        super.onDestroy();
    }

    private void quitter() {
        if (instance != this) return;
        instance = null;
        Hote.get(this).controleChange(false);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }

    @Override public void onInterrupt() { }

    /** x, y : fractions (0 à 1) de la largeur et de la hauteur de l'écran partagé. */
    void souris(double x, double y) {
        Point e = Capture.tailleEcran(this);
        px = (float) (Math.max(0, Math.min(1, x)) * (e.x - 1));
        py = (float) (Math.max(0, Math.min(1, y)) * (e.y - 1));
        if (appui) chemin.lineTo(px, py);
    }

    /** Bouton principal (0) : appui puis relâchement = toucher, appui long ou glissement. */
    void bouton(int b, boolean bas) {
        if (b != 0) return;
        if (bas) {
            appui = true;
            debutAppui = SystemClock.uptimeMillis();
            chemin = new Path();
            chemin.moveTo(px, py);
        } else if (appui) {
            appui = false;
            chemin.lineTo(px, py);
            geste(chemin, SystemClock.uptimeMillis() - debutAppui);
        }
    }

    /** Molette : court glissement au pointeur, de la valeur de la molette (pixels). */
    void molette(int dy, int dx) {
        Point e = Capture.tailleEcran(this);
        Path p = new Path();
        p.moveTo(px, py);
        p.lineTo(Math.max(0, Math.min(e.x - 1, px - dx)), Math.max(0, Math.min(e.y - 1, py - dy)));
        geste(p, 150);
    }

    void touche(String code, boolean bas, String key) {
        if (!bas) return;
        if ("Backspace".equals(code)) effacer();
        else if ("Enter".equals(code) || "NumpadEnter".equals(code)) valider();
        else if ("Escape".equals(code)) performGlobalAction(GLOBAL_ACTION_BACK);
        else if (key != null && key.length() == 1) texte(key);
    }

    /** Saisit s à la place de la sélection (ou au curseur) du champ qui a le focus. */
    void texte(String s) {
        AccessibilityNodeInfo champ = champ();
        if (champ == null || s.isEmpty()) return;
        String t = contenu(champ);
        int[] sel = selection(champ, t);
        ecrire(champ, t.substring(0, sel[0]) + s + t.substring(sel[1]), sel[0] + s.length());
    }

    private void effacer() {
        AccessibilityNodeInfo champ = champ();
        if (champ == null) return;
        String t = contenu(champ);
        int[] sel = selection(champ, t);
        int debut = sel[0] == sel[1] ? Math.max(0, sel[0] - 1) : sel[0];
        if (debut == sel[1]) return;
        ecrire(champ, t.substring(0, debut) + t.substring(sel[1]), debut);
    }

    private void valider() {
        AccessibilityNodeInfo champ = champ();
        if (champ != null && Build.VERSION.SDK_INT >= 30)
            champ.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
    }

    /** Action globale d'Android par son nom. */
    boolean actionAndroid(String action) {
        int a;
        switch (action == null ? "" : action) {
            case "back": a = GLOBAL_ACTION_BACK; break;
            case "home": a = GLOBAL_ACTION_HOME; break;
            case "recents": a = GLOBAL_ACTION_RECENTS; break;
            case "notifications": a = GLOBAL_ACTION_NOTIFICATIONS; break;
            case "quick_settings": a = GLOBAL_ACTION_QUICK_SETTINGS; break;
            case "power_dialog": a = GLOBAL_ACTION_POWER_DIALOG; break;
            case "lock_screen": a = GLOBAL_ACTION_LOCK_SCREEN; break;
            case "screenshot": a = GLOBAL_ACTION_TAKE_SCREENSHOT; break;
            default: return false;
        }
        if (a >= GLOBAL_ACTION_LOCK_SCREEN && Build.VERSION.SDK_INT < 28) return false;
        return performGlobalAction(a);
    }

    /** Relâche un bouton tenu : le geste commencé n'est pas envoyé. */
    void toutRelacher() {
        appui = false;
        chemin = null;
    }

    private void geste(Path p, long duree) {
        duree = Math.max(1, Math.min(duree, GestureDescription.getMaxGestureDuration()));
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, duree)).build(), null, null);
    }

    /** Le champ modifiable qui a le focus dans la fenêtre active, ou null. */
    private AccessibilityNodeInfo champ() { return champ(getRootInActiveWindow()); }

    private static AccessibilityNodeInfo champ(AccessibilityNodeInfo n) {
        if (n == null || n.isFocused() && n.isEditable()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = champ(n.getChild(i));
            if (f != null) return f;
        }
        return null;
    }

    private static String contenu(AccessibilityNodeInfo champ) {
        // Un champ vide montre son indice comme texte : il ne compte pas.
        if (champ.getText() == null || champ.isShowingHintText()) return "";
        return champ.getText().toString();
    }

    /** Sélection [début, fin] bornée au texte ; sans curseur connu, la fin du texte. */
    private static int[] selection(AccessibilityNodeInfo champ, String t) {
        int a = champ.getTextSelectionStart(), b = champ.getTextSelectionEnd();
        if (a < 0 || b < 0 || a > t.length() || b > t.length()) return new int[] {t.length(), t.length()};
        return new int[] {Math.min(a, b), Math.max(a, b)};
    }

    private static void ecrire(AccessibilityNodeInfo champ, String t, int curseur) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, t);
        champ.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        Bundle sel = new Bundle();
        sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, curseur);
        sel.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, curseur);
        champ.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, sel);
    }
}
