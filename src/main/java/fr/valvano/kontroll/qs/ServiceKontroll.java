/*
 * Foreground service that keeps the shared Hote instance attached and mirrors its state in one
 * notification. Each intent action (start, refuse, end, projection result, quit) first redraws the
 * notification through startForeground and then forwards the request to the host. The projection
 * flag remembers whether the media-projection foreground type is active, so later redraws keep it.
 * afficherPret and afficherSession are package-private, so other code in the package can switch
 * the notification between the idle and session states.
 */
package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Service de premier plan qui porte l'hôte Kontroll et sa notification.
 */
public class ServiceKontroll extends Service {

    static final String ACTION_DEMARRER = "fr.valvano.kontroll.qs.DEMARRER";
    static final String ACTION_REFUSER = "fr.valvano.kontroll.qs.REFUSER";
    static final String ACTION_TERMINER = "fr.valvano.kontroll.qs.TERMINER";
    static final String ACTION_PROJECTION = "fr.valvano.kontroll.qs.PROJECTION";
    static final String ACTION_QUITTER = "fr.valvano.kontroll.qs.QUITTER";

    static final String EXTRA_CODE = "code";
    static final String EXTRA_DONNEES = "donnees";

    private Hote hote;
    /**
     * True only while the last startForeground call included the media-projection type;
     * afficherActuel reuses it.
     */
    private boolean projection;

    static void demarrer(Context context) {
        // startForegroundService obliges the service to call startForeground soon, which every
        // branch of onStartCommand does.
        context.startForegroundService(new Intent(context, ServiceKontroll.class)
                .setAction(ACTION_DEMARRER));
    }

    @Override public void onCreate() {
        super.onCreate();
        hote = Hote.get(this);
        hote.attacher(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is handled as a start request.
        String action = intent == null ? ACTION_DEMARRER : intent.getAction();
        if (action == null) {
            action = ACTION_DEMARRER;
        }
        switch (action) {
            case ACTION_PROJECTION:
                // A missing code defaults to 0, which differs from RESULT_OK (-1), so
                // demarrerProjection treats it as a refusal.
                demarrerProjection(intent.getIntExtra(EXTRA_CODE, 0),
                        intent.getParcelableExtra(EXTRA_DONNEES));
                break;
            case ACTION_REFUSER:
                afficherActuel();
                hote.repondre(false, "refuse");
                break;
            case ACTION_TERMINER:
                afficherActuel();
                hote.terminerParUtilisateur();
                break;
            case ACTION_QUITTER:
                afficherActuel();
                hote.quitter();
                // Quitting removes the notification and stops the service, returning early.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            case ACTION_DEMARRER:
            default:
                afficherActuel();
                hote.attacher(this);
                hote.demarrer();
                break;
        }
        return START_NOT_STICKY;
    }

    /** Réaffiche la notification selon l'état courant de l'hôte. */
    private void afficherActuel() {
        if (hote.enSession()) {
            afficherSession(hote.tech(), projection);
        } else {
            afficherPret();
        }
    }

    void afficherPret() {
        projection = false;
        premierPlan(Notifs.service(this, null, false), false);
    }

    void afficherSession(String tech, boolean avecProjection) {
        projection = avecProjection;
        premierPlan(Notifs.service(this, tech, true), avecProjection);
    }

    private void premierPlan(Notification notification,
            boolean avecProjection) {
        // From API 34 a type is always passed: special use alone, or special use OR media
        // projection when capturing.
        if (Build.VERSION.SDK_INT >= 34) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            if (avecProjection) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            }
            // The same id ID_SERVICE is used everywhere, so each call replaces the one notification.
            startForeground(Notifs.ID_SERVICE, notification, type);
        } else if (Build.VERSION.SDK_INT >= 29 && avecProjection) {
            // On API 29 to 33 a type is passed only for projection; without projection the untyped
            // form at 109 is used.
            startForeground(Notifs.ID_SERVICE, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(Notifs.ID_SERVICE, notification);
        }
    }

    private void demarrerProjection(int code, Intent donnees) {
        // Any of the three conditions counts as a refusal; the host is told only if a session
        // still exists.
        if (!hote.enSession() || code != Activity.RESULT_OK || donnees == null) {
            afficherActuel();
            if (hote.enSession()) {
                hote.projectionRefusee();
            }
            return;
        }
        // This local shadows the projection field, which afficherSession sets instead.
        MediaProjection projection = null;
        try {
            // le type projection doit être actif avant d'obtenir la MediaProjection
            afficherSession(hote.tech(), true);
            MediaProjectionManager manager =
                    getSystemService(MediaProjectionManager.class);
            // getMediaProjection can return null or throw; both cases end in the null check below.
            projection = manager.getMediaProjection(code, donnees);
        } catch (Exception e) {
            // traité comme un refus ci-dessous
        }
        if (projection == null) {
            // Drops the media-projection type again so the foreground state matches the absence of
            // capture.
            afficherSession(hote.tech(), false);
            hote.projectionRefusee();
            return;
        }
        hote.demarrerCapture(projection);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * During a session the service keeps running after the task is removed.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        // hors session, le service s'arrête avec la tâche
        if (!hote.enSession()) {
            hote.quitter();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // Runs on every destruction, so quitter is called again after ACTION_QUITTER or
        // onTaskRemoved have already called it.
        hote.quitter();
        super.onDestroy();
    }
}
