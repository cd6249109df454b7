package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/** Réglage de l'adresse du serveur de relais. */
public class ActiviteReglages extends Activity {

    private EditText champ;

    @Override protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_reglages);
        champ = findViewById(R.id.champ_serveur);
        champ.setText(Identite.serveur(this));
        findViewById(R.id.bt_enregistrer).setOnClickListener(v -> {
            String s = Identite.normaliserServeur(champ.getText().toString());
            if (s == null) { champ.setError("Adresse invalide : indiquez au moins un nom d’hôte."); return; }
            enregistrer(s);
        });
        findViewById(R.id.bt_defaut).setOnClickListener(v -> enregistrer(null));
        findViewById(R.id.bt_fermer).setOnClickListener(v -> finish());
    }

    private void enregistrer(String s) {
        Identite.enregistrerServeur(this, s);
        String adresse = Identite.serveur(this);
        champ.setText(adresse);
        Hote.get(this).changerServeur();
        Toast.makeText(this, "Serveur enregistré : " + adresse, Toast.LENGTH_SHORT).show();
    }
}
