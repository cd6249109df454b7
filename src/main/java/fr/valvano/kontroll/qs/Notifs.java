/*
 * Builds and posts the app's notifications. It sets up four channels: a silent state channel, two
 * high-importance channels for takeover requests and chat messages, and a default one for received
 * files. creerCanaux must run before anything is posted, since Android does not show a
 * notification on a channel that does not exist. The permanent foreground-service notification is
 * only built and returned here, and the caller posts it. The request, message and file
 * notifications are posted directly, and only when autorisees allows it. Each PendingIntent gets
 * its own request code so that intents aimed at the same component stay distinct.
 */
package fr.valvano.kontroll.qs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Centralise les 4 canaux de notification, la factory de la notification du service de
 * premier plan (qui reflète l’état courant), et les notifications dédiées à une action
 * (demande plein écran, message, fichier reçu).
 */
final class Notifs {

    /** Couleur de marque (orange). */
    static final int ORANGE = 0xFFCA6B32;

    /** IDs de notification. */
    static final int ID_SERVICE = 1, ID_DEMANDE = 2, ID_MESSAGE = 3, ID_FICHIER = 10;

    /** Canaux de notification. */
    static final String CANAL_ETAT = "etat";
    static final String CANAL_DEMANDE = "demande";
    static final String CANAL_MESSAGES = "messages";
    static final String CANAL_FICHIERS = "fichiers";

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Notifs() {
    }

    /**
     * Creating a channel that already exists is allowed, so calling this at every start is
     * harmless. The importance given here only applies the first time, and later changes made by
     * the user are kept.
     */
    static void creerCanaux(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel etat = new NotificationChannel(CANAL_ETAT, "Assistance en cours",
                NotificationManager.IMPORTANCE_LOW); // Silencieux : indicateur permanent.
        etat.setDescription("Indique que Kontroll QS est prêt ou qu’une session est en cours (avec le bouton Terminer).");
        etat.setShowBadge(false);
        NotificationChannel demande = new NotificationChannel(CANAL_DEMANDE, "Demandes de prise en main",
                NotificationManager.IMPORTANCE_HIGH); // Plein écran : l’utilisateur doit décider.
        demande.setDescription("Un technicien ABERIG demande à prendre le contrôle de l’appareil.");
        NotificationChannel messages = new NotificationChannel(CANAL_MESSAGES, "Messages du technicien",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel fichiers = new NotificationChannel(CANAL_FICHIERS, "Fichiers reçus",
                NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(etat);
        nm.createNotificationChannel(demande);
        nm.createNotificationChannel(messages);
        nm.createNotificationChannel(fichiers);
    }

    /**
     * Vrai si l’app a le droit de poster des notifications.
     * Toujours vrai avant Android 13.
     */
    static boolean autorisees(Context c) {
        // Version 33 is Android 13, where POST_NOTIFICATIONS became a runtime permission. On older
        // versions the check short-circuits to true.
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request code keeps PendingIntents for the same activity apart. For example, codes 3 and
     * 7 both open ActiviteDiscussion as two separate intents. FLAG_UPDATE_CURRENT refreshes an
     * existing one with the same code. NEW_TASK is needed because this can start from a service
     * context, and SINGLE_TOP reuses the activity if it is already on top.
     */
    private static PendingIntent activite(Context c, int code, Class<?> cls) {
        Intent i = new Intent(c, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** PendingIntent déclenchant une action sur le service de premier plan. */
    static PendingIntent service(Context c, int code, String action) {
        // The service tells the buttons apart by the action string (TERMINER, QUITTER or REFUSER).
        // The request code keeps each button's intent distinct.
        Intent i = new Intent(c, ServiceKontroll.class).setAction(action);
        return PendingIntent.getService(c, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Notification permanente du service. Reflète l’état : prêt / session en cours. */
    static Notification service(Context c, String tech, boolean enSession) {
        // Meant to be rebuilt whenever the state changes. setOnlyAlertOnce keeps those rebuilds
        // from sounding again. The timestamp is only shown in session, where the chronometer
        // counts up from it.
        Notification.Builder b = new Notification.Builder(c, CANAL_ETAT)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ORANGE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(enSession)
                .setContentIntent(activite(c, 1, ActivitePrincipale.class));
        // In session, Terminer stops the session through the service (code 2) and Discussion opens
        // the chat (code 3).
        if (enSession) {
            b.setContentTitle("Session Kontroll en cours avec " + tech)
                    .setContentText("Votre technicien ABERIG voit votre écran. Touchez « Terminer » pour arrêter.")
                    .setStyle(new Notification.BigTextStyle().bigText(
                            "Votre technicien ABERIG voit votre écran et peut le contrôler. "
                                    + "Touchez « Terminer » pour arrêter à tout moment."))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setUsesChronometer(true)
                    .addAction(new Notification.Action.Builder(null, "Terminer",
                            service(c, 2, "fr.valvano.kontroll.qs.TERMINER")).build())
                    .addAction(new Notification.Action.Builder(null, "Discussion",
                            activite(c, 3, ActiviteDiscussion.class)).build());
        } else {
            // When idle, the only action is Quitter, sent to the service with code 4.
            b.setContentTitle("Kontroll QS est prêt")
                    .setContentText("Votre technicien ABERIG peut vous envoyer une demande d’assistance.")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(new Notification.Action.Builder(null, "Quitter",
                            service(c, 4, "fr.valvano.kontroll.qs.QUITTER")).build());
        }
        // From Android 12 the system may delay a foreground-service notification for a few
        // seconds. IMMEDIATE shows it at once so the user sees the state right away.
        if (Build.VERSION.SDK_INT >= 31) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * Notification plein écran de demande de prise en main, ouvrant
     * {@link ActiviteDemande}. L’action Refuser passe par le service.
     */
    static void demande(Context c, String tech) {
        // Without permission the request is silently dropped and not queued, so the caller must
        // not count on it being shown.
        if (!autorisees(c)) return;
        PendingIntent ouvrir = activite(c, 5, ActiviteDemande.class);
        // The tap, the full-screen launch and the Répondre button share one PendingIntent (code
        // 5), so all three open ActiviteDemande. After 31 seconds the system removes the
        // notification on its own.
        Notification n = new Notification.Builder(c, CANAL_DEMANDE)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ORANGE)
                .setContentTitle("Demande de prise en main")
                .setContentText(tech + " (technicien ABERIG) souhaite prendre le contrôle de cet appareil.")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(ouvrir)
                .setFullScreenIntent(ouvrir, true)
                .setAutoCancel(true)
                .setTimeoutAfter(31_000L) // Annulée d’elle-même après 31 s.
                .addAction(new Notification.Action.Builder(null, "Refuser",
                        service(c, 6, "fr.valvano.kontroll.qs.REFUSER")).build())
                .addAction(new Notification.Action.Builder(null, "Répondre", ouvrir).build())
                .build();
        // Because the ID is fixed, a new request replaces any earlier one still on screen.
        c.getSystemService(NotificationManager.class).notify(ID_DEMANDE, n);
    }

    /** Efface la notification de demande. */
    static void annulerDemande(Context c) {
        // Safe to call even if no request is showing; cancelling an absent ID does nothing.
        c.getSystemService(NotificationManager.class).cancel(ID_DEMANDE);
    }

    /** Notification de message entrant du technicien (tap → {@link ActiviteDiscussion}). */
    static void message(Context c, String de, String texte) {
        if (!autorisees(c)) return;
        Notification n = new Notification.Builder(c, CANAL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ORANGE)
                .setContentTitle(de + " — Kontroll")
                .setContentText(texte)
                .setStyle(new Notification.BigTextStyle().bigText(texte))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(activite(c, 7, ActiviteDiscussion.class))
                .setAutoCancel(true)
                .build();
        // The fixed ID means each new message replaces the previous notification instead of
        // stacking. BigTextStyle lets long text expand.
        c.getSystemService(NotificationManager.class).notify(ID_MESSAGE, n);
    }

    /** Efface la notification de message. */
    static void annulerMessages(Context c) {
        c.getSystemService(NotificationManager.class).cancel(ID_MESSAGE);
    }

    /**
     * Notification « fichier reçu ». Tap → choix d’une appli pour ouvrir le fichier
     * (action VIEW + permission de lecture temporaire sur l’URI). Si {@code uri} est
     * null, la notification n’a pas d’action au tap.
     */
    static void fichierRecu(Context c, int numero, String nom, Uri uri, String mime) {
        if (!autorisees(c)) return;
        Notification.Builder b = new Notification.Builder(c, CANAL_FICHIERS)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(ORANGE)
                .setContentTitle("Fichier reçu")
                .setContentText(nom + " — Téléchargements/Kontroll")
                .setAutoCancel(true);
        if (uri != null) {
            Intent voir = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime == null || mime.isEmpty() ? "*/*" : mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The request code is offset per file, so numero 3 gives code 103. Each file's
            // PendingIntent therefore keeps its own URI instead of being overwritten by
            // FLAG_UPDATE_CURRENT.
            PendingIntent p = PendingIntent.getActivity(c, 100 + numero,
                    Intent.createChooser(voir, "Ouvrir avec").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(p);
        }
        // Each numero gets its own ID (numero 3 gives 13), so several received files stay listed
        // side by side. Posting the same numero again replaces that file's entry.
        c.getSystemService(NotificationManager.class).notify(ID_FICHIER + numero, b.build());
    }
}
