package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** Écran principal : identifiant, mot de passe, état de la liaison et de la session. */
public class ActivitePrincipale extends Activity implements Hote.Vue {

    private Hote hote;

    @Override protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_principale);
        hote = Hote.get(this);
        ServiceKontroll.demarrer(this);
        if (Build.VERSION.SDK_INT >= 33 && !Notifs.autorisees(this))
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);

        findViewById(R.id.bt_nouveau).setOnClickListener(v -> hote.nouveauMdp());
        findViewById(R.id.bt_copier).setOnClickListener(v -> copier());
        findViewById(R.id.bt_terminer).setOnClickListener(v -> hote.terminerParUtilisateur());
        findViewById(R.id.bt_discussion).setOnClickListener(v -> startActivity(new Intent(this, ActiviteDiscussion.class)));
        findViewById(R.id.bt_reglages).setOnClickListener(v -> startActivity(new Intent(this, ActiviteReglages.class)));
        findViewById(R.id.bt_acces).setOnClickListener(v -> ouvrir(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        // Android 13+ : un service installé hors magasin demande d'abord d'autoriser les paramètres restreints.
        findViewById(R.id.bt_parametres_restreints).setOnClickListener(v -> ouvrir(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
        findViewById(R.id.bt_quitter).setOnClickListener(v -> {
            startService(new Intent(this, ServiceKontroll.class).setAction(ServiceKontroll.ACTION_QUITTER));
            finish();
        });
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignore) {}
        texte(R.id.texte_version, "Kontroll QS " + version);
    }

    @Override protected void onStart() {
        super.onStart();
        hote.ajouterVue(this);
        majHote();
    }

    @Override protected void onResume() {
        super.onResume();
        // Une demande attend une réponse : son écran revient au premier plan.
        if (hote.demandeEnAttente()) hote.ouvrirDemande();
    }

    @Override protected void onStop() {
        hote.retirerVue(this);
        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Android ne laisse lire le presse-papier qu'à l'appli qui a le focus.
        if (focus) hote.verifierPressePapier();
    }

    @Override public void majHote() {
        boolean session = hote.enSession(), connecte = hote.connecte();
        texte(R.id.texte_id, Identite.formater(hote.id));
        texte(R.id.texte_mdp, hote.mdp());
        String statut = connecte ? "Connecté : prêt à recevoir une demande." : "Connexion au serveur…";
        if (!session && hote.dernierStatut() != null) statut = hote.dernierStatut() + "\n" + statut;
        texte(R.id.texte_statut, statut);
        findViewById(R.id.pastille).getBackground().mutate()
                .setTint(getColor(connecte ? R.color.vert : R.color.ambre));
        findViewById(R.id.bloc_codes).setVisibility(session ? View.GONE : View.VISIBLE);
        findViewById(R.id.bloc_session).setVisibility(session ? View.VISIBLE : View.GONE);
        if (session) {
            texte(R.id.session_titre, "Session en cours avec " + hote.tech());
            texte(R.id.session_texte, hote.projectionActive() ? "Votre technicien voit votre écran."
                    : "Le partage d’écran n’est pas actif.");
        }
        boolean acces = ServiceControle.active(this);
        texte(R.id.texte_etat_acces, acces ? "Contrôle à distance : activé" : "Contrôle à distance : désactivé");
        texte(R.id.texte_acces, acces
                ? "Pendant une session acceptée, votre technicien peut toucher l’écran et saisir du texte."
                : "Activez « " + getString(R.string.acces_nom) + " » dans les réglages d’accessibilité "
                        + "pour que votre technicien puisse aussi piloter l’appareil.");
        findViewById(R.id.bt_acces).setVisibility(acces ? View.GONE : View.VISIBLE);
        findViewById(R.id.bt_parametres_restreints)
                .setVisibility(!acces && Build.VERSION.SDK_INT >= 33 ? View.VISIBLE : View.GONE);
    }

    private void copier() {
        String s = "Identifiant : " + Identite.formater(hote.id) + "\nMot de passe : " + hote.mdp();
        // Ce texte est le nôtre : il n'est pas envoyé au technicien.
        hote.ignorerPressePapier(s);
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Kontroll", s));
        Toast.makeText(this, "Identifiant et mot de passe copiés.", Toast.LENGTH_SHORT).show();
    }

    private void ouvrir(Intent i) {
        try { startActivity(i); } catch (Exception e) {
            Toast.makeText(this, "Réglage introuvable sur cet appareil.", Toast.LENGTH_LONG).show(); }
    }

    private void texte(int id, CharSequence s) { ((TextView) findViewById(id)).setText(s); }
}
