package fr.valvano.kontroll.qs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * La part d'Android, sous Robolectric : remet à l'appli les intents d'activité et de service
 * qu'elle lance (pile d'activités, singleTop, services de premier plan), fait tourner le fil
 * principal, et décrit ce que l'écran et les notifications montrent.
 */
final class Appareil {

    final Application appli = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> pile = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents vers d'autres applis (réglages, capture d'écran, sélecteur de fichiers). */
    final List<Intent> externes = new ArrayList<>();
    /** Le magasin de médias (Téléchargements). */
    final MediasFactices medias = Robolectric.setupContentProvider(MediasFactices.class, "media");

    /** Ouvre l'écran d'accueil de l'appli, comme le lanceur d'Android. */
    ActivitePrincipale lancer() {
        appli.startActivity(new Intent(appli, ActivitePrincipale.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pas();
        return (ActivitePrincipale) haut();
    }

    Activity haut() { return pile.isEmpty() ? null : pile.get(pile.size() - 1).get(); }

    /** Fait tourner le fil principal et remet les intents lancés, jusqu'au calme. */
    void pas() {
        for (boolean encore = true; encore; ) {
            shadowOf(Looper.getMainLooper()).idle();
            encore = false;
            for (Intent i; (i = shadowOf(appli).getNextStartedService()) != null; encore = true) service(i);
            for (Intent i; (i = shadowOf(appli).getNextStartedActivity()) != null; encore = true) activite(i);
            for (ServiceController<? extends Service> s : new ArrayList<>(services.values()))
                if (shadowOf(s.get()).isStoppedBySelf()) { services.remove(s.get().getClass()); s.destroy(); encore = true; }
            for (int k = pile.size() - 1; k >= 0; k--)
                if (pile.get(k).get().isFinishing()) { fermer(k); encore = true; }
        }
    }

    /** Fait passer le temps (horloge de Robolectric) par pas d'une seconde. */
    void attendre(Duration d) {
        for (long s = d.getSeconds(); s > 0; s--) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); pas(); }
    }

    /** Attend (en vrai) que la condition soit remplie, en faisant tourner l'appli. */
    boolean quand(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < fin) {
            pas();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        pas();
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> c) {
        ServiceController<? extends Service> s = services.get(c);
        return s == null ? null : (S) s.get();
    }

    private void service(Intent i) {
        Class<? extends Service> c = classe(i, Service.class);
        if (c == null) return;
        ServiceController<? extends Service> s = services.get(c);
        if (s == null) { s = Robolectric.buildService(c, i).create(); services.put(c, s); }
        s.withIntent(i).startCommand(0, 1);
    }

    private void activite(Intent i) {
        Class<? extends Activity> c = classe(i, Activity.class);
        if (c == null) { externes.add(i); return; }
        Activity h = haut();
        if (h != null && h.getClass() == c && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            pile.get(pile.size() - 1).newIntent(i);
            return;
        }
        if (h != null) pile.get(pile.size() - 1).pause().stop();
        ActivityController<? extends Activity> a = Robolectric.buildActivity(c, i);
        pile.add(a);
        a.setup();
        a.windowFocusChanged(true);
    }

    private void fermer(int k) {
        ActivityController<? extends Activity> a = pile.remove(k);
        boolean dessus = k == pile.size();
        a.pause().stop().destroy();
        if (dessus && !pile.isEmpty()) {
            ActivityController<? extends Activity> b = pile.get(pile.size() - 1);
            b.restart().resume();
            b.windowFocusChanged(true);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> classe(Intent i, Class<T> type) {
        if (i.getComponent() == null || !appli.getPackageName().equals(i.getComponent().getPackageName())) return null;
        try {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            return type.isAssignableFrom(c) ? (Class<? extends T>) c : null;
        } catch (ClassNotFoundException e) { return null; }
    }

    /** Le bouton ou le texte visible de l'écran du dessus qui porte ce libellé. */
    View vue(String libelle) {
        for (View v : visibles(haut().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && libelle.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("« " + libelle + " » n’est pas à l’écran :\n" + ecran());
    }

    void toucher(String libelle) { vue(libelle).performClick(); pas(); }

    /** Lance l'action de notification qui porte ce libellé. */
    void actionNotification(String libelle) throws Exception {
        for (Notification n : notifications())
            if (n.actions != null) for (Notification.Action a : n.actions)
                if (libelle.contentEquals(a.title)) { a.actionIntent.send(); pas(); return; }
        throw new AssertionError("Pas d’action « " + libelle + " » :\n" + ecran());
    }

    List<Notification> notifications() {
        return shadowOf(appli.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Ce que l'écran du dessus et les notifications montrent, en texte. */
    String ecran() {
        StringBuilder sb = new StringBuilder();
        Activity h = haut();
        sb.append("[").append(h == null ? "aucun écran" : h.getClass().getSimpleName()).append("]\n");
        if (h != null) for (View v : visibles(h.getWindow().getDecorView(), new ArrayList<>())) {
            if (!(v instanceof TextView) || ((TextView) v).getText().length() == 0) continue;
            String t = ((TextView) v).getText().toString();
            sb.append(v instanceof Button ? "  [" + t + "]\n" : "  " + t.replace("\n", "\n  ") + "\n");
        }
        for (Notification n : notifications()) {
            sb.append("(notification) ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" : ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append("]");
            sb.append("\n");
        }
        return sb.toString();
    }

    static List<View> visibles(View v, List<View> l) {
        if (v.getVisibility() != View.VISIBLE) return l;
        l.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibles(((ViewGroup) v).getChildAt(i), l);
        return l;
    }
}
