/*
 * Builds the HTML pages shown on the phone and checks the submitted values for a form described by
 * a list of Champ. Both page and pageTest go through pageAvec, which escapes every text, renders
 * each champ, adds the hidden token field and wraps the result in FormulaireMobile's frame.
 * valider trims the submitted values and checks them against the same champ list, then
 * passes the cleaned map to the optional verificateur. tester passes the raw values to the
 * optional testeur. All state is final and set once by a constructor.
 */
package com.quavolix.app.saisiemobile;

import com.quavolix.app.i18n.Tr;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyMapSentinel;
import unnamed.Failure;
import unnamed.MapDispatchAction;
import unnamed.StringUtils;

/**
 * Implémentation de {@link Formulaire} pilotée par une liste de {@link Champ}.
 *
 * <p>Chaque champ porte son {@code name} HTML et son libellé. Un champ {@link Champ#getSecret() secret}
 * part dans un {@code <input type="password">} masqué, jamais prérempli ; les autres reprennent la valeur
 * reçue. Les champs à {@link Champ#getTexteLibre() texte libre} gardent les majuscules automatiques ; les
 * autres coupent majuscules, correction automatique et vérification orthographique.
 *
 * <p>Les chaînes d'interface passent par {@link Tr}.
 *
 * <p>La validation vérifie les champs obligatoires, puis le vérificateur facultatif. En cas d'échec,
 * {@link #valider} renvoie un échec portant une {@link IllegalArgumentException}.
 *
 * @param titre         titre de la fiche
 * @param intro         texte d'introduction de la fiche
 * @param champs        champs du formulaire
 * @param testeur       pour le bouton "Tester" ; peut être nul, le bouton n'est alors pas affiché
 * @param verificateur  valide les valeurs soumises et renvoie un message d'erreur ou nul ; peut être nul
 * @param depart        valeurs initiales, utilisées quand la page est ouverte sans valeurs reçues
 */
public final class FormulaireChamps implements Formulaire {
    /**
     * Un champ de formulaire.
     *
     * @param nom         attribut {@code name} HTML, clé de la réponse
     * @param libelle     libellé affiché
     * @param indice      texte d'exemple dans le champ vide
     * @param secret      mot de passe : champ masqué, jamais prérempli
     * @param obligatoire valeur requise à la validation (faux pour les champs facultatifs)
     * @param texteLibre  majuscules automatiques ; faux pour couper majuscules, correction et orthographe
     */
    public static final class Champ {
        private final String nom;
        private final String libelle;
        private final String indice;
        private final boolean secret;
        private final boolean obligatoire;
        private final boolean texteLibre;

        public Champ(
            String nom,
            String libelle,
            String indice,
            boolean secret,
            boolean obligatoire,
            boolean texteLibre
        ) {
            this.nom = nom;
            this.libelle = libelle;
            this.indice = indice;
            this.secret = secret;
            this.obligatoire = obligatoire;
            this.texteLibre = texteLibre;
        }

        public Champ(
            String nom,
            String libelle,
            String indice,
            boolean secret,
            boolean obligatoire,
            boolean texteLibre,
            int masque,
            DefaultConstructorMarker defaultArgsMarker
        ) {
            // Each bit of masque replaces one argument before delegating: 4 empties indice, 8
            // forces secret to false, 16 forces obligatoire to true and 32 forces texteLibre to
            // false. nom and libelle are always taken as given. Example: masque 20 (16 + 4) gives
            // an empty indice and a required field, whatever indice and obligatoire were passed.
            this(nom, libelle, (masque & 4) != 0 ? "" : indice, (masque & 8) != 0 ? false : secret, (masque & 16) != 0 ? true : obligatoire, (masque & 32) != 0 ? false : texteLibre);
        }

        /**
         * Valeur requise à la validation (faux pour les champs facultatifs)
         */
        public final boolean getObligatoire() {
            return this.obligatoire;
        }

        public final boolean getSecret() {
            return this.secret;
        }

        public final boolean getTexteLibre() {
            return this.texteLibre;
        }

        public final String getNom() {
            return this.nom;
        }

        public final String getLibelle() {
            return this.libelle;
        }

        public final String getIndice() {
            return this.indice;
        }
    }

    private final String titre;
    private final String intro;
    private final List<Champ> champs;
    private final Function1 testeur;
    private final Function1 verificateur;
    private final Map<String, String> depart;

    public FormulaireChamps(
        String titre,
        String intro,
        List<Champ> champs,
        Function1 testeur,
        Function1 verificateur,
        Map<String, String> depart
    ) {
        this.titre = titre;
        this.intro = intro;
        this.champs = champs;
        this.testeur = testeur;
        this.verificateur = verificateur;
        this.depart = depart;
    }

    public FormulaireChamps(String titre, String intro, List champs, Function1 testeur, Function1 verificateur, Map depart, int masque, DefaultConstructorMarker defaultArgsMarker) {
        // Uses the same bit scheme as Champ: bit 8 drops testeur, so no Tester button appears, and
        // bit 16 drops verificateur. Bit 32 replaces depart with EmptyMapSentinel.INSTANCE.
        // Example: masque 40 (32 + 8) keeps verificateur but loses testeur and the given depart.
        this(titre, intro, champs, (masque & 8) != 0 ? null : testeur, (masque & 16) != 0 ? null : verificateur, (masque & 32) != 0 ? EmptyMapSentinel.INSTANCE : depart);
    }

    /**
     * HTML d'un champ ; un champ secret n'est jamais prérempli.
     */
    public static CharSequence renderChamp(Map map, Champ champ) {
        FormulaireMobile formulaireMobile = FormulaireMobile.INSTANCE;
        String libelleHtml = formulaireMobile.echapper(champ.getLibelle());
        // A secret field reads nothing from map, so a typed password is never written back into
        // the page. For other fields, a missing key gives an empty value attribute.
        String valeur = champ.getSecret() ? null : (String) map.get(champ.getNom());
        // libelle, nom, the value and indice all pass through echapper because each lands inside
        // markup or an attribute. texteLibre only chooses between sentence capitalisation and
        // switching off capitalisation, autocorrect and spell checking.
        String champHtml = "<label>" + libelleHtml + "<input type=\"" + (champ.getSecret() ? "password" : "text") + "\" name=\"" + formulaireMobile.echapper(champ.getNom()) + "\" value=\"" + formulaireMobile.echapper(valeur != null ? valeur : "") + "\" placeholder=\"" + formulaireMobile.echapper(champ.getIndice()) + (champ.getTexteLibre() ? "\" autocapitalize=\"sentences\"></label>" : "\" autocapitalize=\"none\" autocorrect=\"off\" spellcheck=\"false\"></label>");
        return champHtml;
    }

    private final String pageAvec(String jeton, String erreur, String info, Map<String, String> map) {
        FormulaireMobile formulaireMobile = FormulaireMobile.INSTANCE;
        Tr tr = Tr.INSTANCE;
        String titrePage = tr.t("quavoLix : saisie sur le téléphone");
        String escaped = formulaireMobile.echapper(this.titre);
        String escaped2 = formulaireMobile.echapper(this.intro);
        // Each champ is turned into markup by a MapDispatchAction built on map. The pieces are
        // joined with no separator, in the order of the champs list.
        String champsHtml = CollectionUtils.joinToString(this.champs, "", null, null, new MapDispatchAction(map, (byte) 0), 30);
        String erreurEchappee = erreur != null ? formulaireMobile.echapper(erreur) : null;
        // A null erreur or info yields an empty string, so the appends below run unconditionally.
        String erreurHtml = erreurEchappee != null ? "<div class=\"erreur\">" + erreurEchappee + "</div>" : null;
        if (erreurHtml == null) {
            erreurHtml = "";
        }
        String infoEchappee = info != null ? formulaireMobile.echapper(info) : null;
        String infoHtml = infoEchappee != null ? "<div class=\"info\">" + infoEchappee + "</div>" : null;
        if (infoHtml == null) {
            infoHtml = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>");
        sb.append(escaped);
        sb.append("</h1><p>");
        sb.append(escaped2);
        sb.append("</p>");
        sb.append(erreurHtml);
        sb.append(infoHtml);
        // The hidden field t returns the session token with every submission. autocomplete is off,
        // so the browser offers no stored entries.
        sb.append("<form method=\"post\" action=\"/envoyer\" autocomplete=\"off\"><input type=\"hidden\" name=\"t\" value=\"");
        sb.append(formulaireMobile.echapper(jeton));
        sb.append("\">");
        sb.append(champsHtml);
        // The Tester button is only present when a testeur exists. It submits the same fields to
        // /tester through formaction instead of /envoyer.
        sb.append(this.testeur != null ? "<button type=\"submit\" formaction=\"/tester\" class=\"second\">" + formulaireMobile.echapper(tr.t("Tester")) + "</button>" : "");
        sb.append("<button type=\"submit\">");
        sb.append(formulaireMobile.echapper(tr.t("Envoyer à la télé")));
        sb.append("</button></form><p class=\"note\">");
        sb.append(formulaireMobile.echapper(tr.t("Cette page ne fonctionne que sur le Wi-Fi de la maison, tant que la fenêtre est ouverte sur la télé.")));
        sb.append("</p>");
        return formulaireMobile.cadre$app(titrePage, sb.toString());
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String page(String jeton, String erreur, Map<String, String> valeurs) {
        // An empty valeurs map means the page is opened fresh, so depart fills the fields. After a
        // failed submission, the received values are shown again next to the error. Example:
        // depart {serveur=x} with no received values prefills serveur with x.
        return pageAvec(jeton, erreur, null, valeurs.isEmpty() ? this.depart : valeurs);
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageTest(String jeton, String info, Map<String, String> valeurs) {
        // A test result goes in the info slot with no error, and the received values are reused
        // without the depart fallback.
        return pageAvec(jeton, null, info, valeurs);
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageMerci() {
        FormulaireMobile formulaireMobile = FormulaireMobile.INSTANCE;
        Tr tr = Tr.INSTANCE;
        return formulaireMobile.cadre$app(tr.t("quavoLix : saisie sur le téléphone"), "<h1>" + formulaireMobile.echapper(tr.t("C'est envoyé !")) + "</h1><p>" + formulaireMobile.echapper(tr.t("Regardez la télé : c’est enregistré. Vous pouvez fermer cette page.")) + "</p>");
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String pageRefus() {
        return FormulaireMobile.INSTANCE.pageRefus();
    }

    @Override // com.quavolix.app.saisiemobile.Formulaire
    public String tester(Map<String, String> valeurs) {
        Function1 actionCallback = this.testeur;
        if (actionCallback != null) {
            // The testeur's result is cast to String. With no testeur the result is null, which
            // matches pages that show no Tester button.
            return (String) actionCallback.invoke(valeurs);
        }
        return null;
    }

    /**
     * Renvoie les valeurs nettoyées, ou un échec portant le message d'erreur.
     */
    @Override // com.quavolix.app.saisiemobile.Formulaire
    public Object valider(Map<String, String> valeurs) {
        // The LinkedHashMap keeps champ order. Only declared champs become keys, so extra
        // submitted names are dropped, and a repeated nom keeps the last value.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Champ champ : this.champs) {
            String valeur = valeurs.get(champ.getNom());
            // A missing key counts as an empty entry, so it fails only when the champ is required.
            if (valeur == null) {
                valeur = "";
            }
            String strTrim = StringUtils.trim(valeur).toString();
            // Checking stops at the first required champ that is blank after trimming. Example: "
            // " for a required champ labelled Serveur returns a Failure naming Serveur, and later
            // champs are not examined.
            if (strTrim.length() == 0 && champ.getObligatoire()) {
                return new Failure(new IllegalArgumentException(Tr.INSTANCE.f("Remplissez le champ : %1$s.", champ.getLibelle())));
            }
            linkedHashMap.put(champ.getNom(), strTrim);
        }
        // The verificateur only runs after every required check passed, and it sees the trimmed
        // map, never the raw input. A non-null message becomes the failure.
        Function1 actionCallback = this.verificateur;
        if (actionCallback != null) {
            String message = (String) actionCallback.invoke(linkedHashMap);
            if (message != null) {
                return new Failure(new IllegalArgumentException(message));
            }
        }
        // The result is either this map or a Failure in the same Object, so callers must tell them
        // apart.
        return linkedHashMap;
    }
}
