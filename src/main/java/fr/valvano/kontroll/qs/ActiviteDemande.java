package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Demande de prise en main (plein écran, même verrouillé) : Autoriser / Refuser avec compte à
 * rebours, puis, au début de la session, demande d'autorisation de capture de l'écran.
 */
public class ActiviteDemande extends Activity implements Hote.Vue {

    private static final int CODE_PROJECTION = 1;

    private Hote hote;
    private boolean projectionEnCours;   // la demande de capture d'Android est à l'écran
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable seconde = new Runnable() {
        @Override public void run() { majHote(); ui.postDelayed(this, 1000); }
    };

    @Override protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_demande);
        hote = Hote.get(this);
        findViewById(R.id.bt_autoriser).setOnClickListener(v -> hote.repondre(true, null));
        findViewById(R.id.bt_refuser).setOnClickListener(v -> hote.repondre(false, "refuse"));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        majHote();
    }

    @Override protected void onStart() {
        super.onStart();
        hote.ajouterVue(this);
        seconde.run();
    }

    @Override protected void onStop() {
        ui.removeCallbacks(seconde);
        hote.retirerVue(this);
        super.onStop();
    }

    @Override public void majHote() {
        if (projectionEnCours || isFinishing()) return;
        if (hote.projectionAttendue()) {
            hote.projectionDemandee();
            projectionEnCours = true;
            startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                    CODE_PROJECTION);
            return;
        }
        String tech = hote.techAttente();
        if (hote.demandeEnAttente()) {
            texte(R.id.demande_qui, tech + " souhaite prendre le contrôle de cet appareil");
            texte(R.id.demande_texte, "Si vous autorisez, ce technicien verra votre écran et pourra "
                    + "le piloter, discuter avec vous et échanger des fichiers.");
            texte(R.id.demande_detail, "Vous pourrez arrêter la session à tout moment avec « Terminer ».");
            texte(R.id.demande_attente, "Refus automatique dans " + hote.secondesRestantes() + " s");
            findViewById(R.id.demande_boutons).setVisibility(View.VISIBLE);
        } else if (hote.accepteEnAttente()) {
            texte(R.id.demande_qui, tech);
            texte(R.id.demande_attente, "Autorisé : en attente du technicien…");
            findViewById(R.id.demande_boutons).setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override protected void onActivityResult(int code, int resultat, Intent donnees) {
        super.onActivityResult(code, resultat, donnees);
        if (code != CODE_PROJECTION) return;
        projectionEnCours = false;
        startForegroundService(new Intent(this, ServiceKontroll.class)
                .setAction(ServiceKontroll.ACTION_PROJECTION)
                .putExtra(ServiceKontroll.EXTRA_CODE, resultat)
                .putExtra(ServiceKontroll.EXTRA_DONNEES, donnees));
        finish();
    }

    private void texte(int id, CharSequence s) { ((TextView) findViewById(id)).setText(s); }
}
