package fr.valvano.kontroll.qs;

public final class R {
    private R() {
    }

    public static final class color {
        public static int  ambre = 2131361792;
        public static int  blanc = 2131361793;
        public static int  filet = 2131361794;
        public static int  fond = 2131361795;
        public static int  gris = 2131361796;
        public static int  gris_clair = 2131361797;
        public static int  marine = 2131361798;
        public static int  marine_fonce = 2131361799;
        public static int  orange = 2131361800;
        public static int  orange_fonce = 2131361801;
        public static int  orange_presse = 2131361802;
        public static int  rouge = 2131361803;
        public static int  vert = 2131361804;

        private color() {
        }
    }
    public static final class drawable {
        public static int  alerte = 2130837504;
        public static int  bouton_clair = 2130837505;
        public static int  bouton_principal = 2130837506;
        public static int  bouton_secondaire = 2130837507;
        public static int  bulle_eux = 2130837508;
        public static int  bulle_moi = 2130837509;
        public static int  carte = 2130837510;
        public static int  champ = 2130837511;
        public static int  ic_notif = 2130837512;
        public static int  logo_kontroll = 2130837513;
        public static int  logo_yezh_blanc = 2130837514;
        public static int  pastille = 2130837515;
        public static int  session = 2130837516;

        private drawable() {
        }
    }
    public static final class font {
        public static int  quantico = 2130903040;
        public static int  quantico_bold = 2130903041;
        public static int  quantico_regular = 2130903042;

        private font() {
        }
    }
    public static final class id {
        public static int  bloc_acces = 2130968576;
        public static int  bloc_codes = 2130968577;
        public static int  bloc_session = 2130968578;
        public static int  bt_acces = 2130968579;
        public static int  bt_autoriser = 2130968580;
        public static int  bt_copier = 2130968581;
        public static int  bt_defaut = 2130968582;
        public static int  bt_discussion = 2130968583;
        public static int  bt_enregistrer = 2130968584;
        public static int  bt_envoyer = 2130968585;
        public static int  bt_fermer = 2130968586;
        public static int  bt_fichier = 2130968587;
        public static int  bt_infos_appli = 2130968588;
        public static int  bt_nouveau = 2130968589;
        public static int  bt_parametres_restreints = 2130968590;
        public static int  bt_quitter = 2130968591;
        public static int  bt_refuser = 2130968592;
        public static int  bt_reglages = 2130968593;
        public static int  bt_terminer = 2130968594;
        public static int  champ_serveur = 2130968595;
        public static int  defilement = 2130968596;
        public static int  demande_attente = 2130968597;
        public static int  demande_boutons = 2130968598;
        public static int  demande_detail = 2130968599;
        public static int  demande_qui = 2130968600;
        public static int  demande_texte = 2130968601;
        public static int  discussion_titre = 2130968602;
        public static int  fil = 2130968603;
        public static int  pastille = 2130968604;
        public static int  saisie = 2130968605;
        public static int  session_texte = 2130968606;
        public static int  session_titre = 2130968607;
        public static int  texte_acces = 2130968608;
        public static int  texte_etat_acces = 2130968609;
        public static int  texte_id = 2130968610;
        public static int  texte_mdp = 2130968611;
        public static int  texte_statut = 2130968612;
        public static int  texte_version = 2130968613;

        private id() {
        }
    }
    public static final class layout {
        public static int  activite_demande = 2131034112;
        public static int  activite_discussion = 2131034113;
        public static int  activite_principale = 2131034114;
        public static int  activite_reglages = 2131034115;

        private layout() {
        }
    }
    public static final class mipmap {
        public static int  ic_launcher = 2131099648;

        private mipmap() {
        }
    }
    public static final class string {
        public static int  acces_description = 2131165184;
        public static int  acces_nom = 2131165185;
        public static int  acces_resume = 2131165186;
        public static int  app_name = 2131165187;

        private string() {
        }
    }
    public static final class style {
        public static int  Bouton = 2131230720;
        public static int  Bouton_Principal = 2131230721;
        public static int  Bouton_Secondaire = 2131230722;
        public static int  Champ = 2131230723;
        public static int  Corps = 2131230724;
        public static int  Etiquette = 2131230725;
        public static int  GrandCode = 2131230726;
        public static int  Lien = 2131230727;
        public static int  Theme_KontrollQs = 2131230728;
        public static int  Theme_KontrollQs_Dialogue = 2131230729;
        public static int  Titre = 2131230730;

        private style() {
        }
    }
    public static final class xml {
        public static int  controle_accessibilite = 2131296256;
        public static int  network_security_config = 2131296257;

        private xml() {
        }
    }
}
