package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Application : canaux de notification, et suivi des activités visibles. */
public class AppliQs extends Application {

    /** Activités de l'appli démarrées (visibles) en ce moment. */
    private static int demarrees;

    /** Vrai tant qu'une activité de l'appli est à l'écran. */
    static boolean auPremierPlan() { return demarrees > 0; }

    @Override public void onCreate() {
        super.onCreate();
        Notifs.creerCanaux(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { demarrees++; }
            @Override public void onActivityStopped(Activity a) { demarrees--; }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
