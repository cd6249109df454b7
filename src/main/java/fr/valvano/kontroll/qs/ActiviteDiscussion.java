package fr.valvano.kontroll.qs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Discussion avec le technicien, et envoi d'un fichier. */
public class ActiviteDiscussion extends Activity implements Hote.Vue {

    private static final int CODE_FICHIER = 1;

    private Hote hote;
    private LinearLayout fil;
    private ScrollView defilement;
    private EditText saisie;

    @Override protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activite_discussion);
        hote = Hote.get(this);
        fil = findViewById(R.id.fil);
        defilement = findViewById(R.id.defilement);
        saisie = findViewById(R.id.saisie);
        findViewById(R.id.bt_envoyer).setOnClickListener(v -> {
            hote.envoyerChat(saisie.getText().toString());
            saisie.setText("");
        });
        findViewById(R.id.bt_fichier).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                CODE_FICHIER));
    }

    @Override protected void onStart() {
        super.onStart();
        hote.discussionVisible = true;
        Notifs.annulerMessages(this);
        hote.ajouterVue(this);
        majHote();
    }

    @Override protected void onStop() {
        hote.discussionVisible = false;
        hote.retirerVue(this);
        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) hote.verifierPressePapier();
    }

    @Override public void majHote() {
        ((TextView) findViewById(R.id.discussion_titre)).setText(
                hote.tech() == null ? "Discussion" : "Discussion avec " + hote.tech());
        List<Hote.Message> messages;
        synchronized (hote.discussion) { messages = new ArrayList<>(hote.discussion); }
        fil.removeAllViews();
        int marge = (int) (8 * getResources().getDisplayMetrics().density);
        for (Hote.Message m : messages) {
            TextView t = new TextView(this);
            t.setText(m.de + " · " + m.heure + "\n" + m.texte);
            t.setBackgroundResource(m.moi ? R.drawable.bulle_moi : R.drawable.bulle_eux);
            t.setTextColor(getColor(m.moi ? R.color.blanc : R.color.marine));
            t.setPadding(marge, marge, marge, marge);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = m.moi ? Gravity.END : Gravity.START;
            p.topMargin = marge;
            fil.addView(t, p);
        }
        defilement.post(() -> defilement.fullScroll(View.FOCUS_DOWN));
    }

    @Override protected void onActivityResult(int code, int resultat, Intent donnees) {
        super.onActivityResult(code, resultat, donnees);
        if (code == CODE_FICHIER && resultat == RESULT_OK && donnees != null && donnees.getData() != null)
            hote.envoyerFichier(donnees.getData());
    }
}
