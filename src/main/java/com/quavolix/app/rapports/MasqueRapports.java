/*
 * Prepares report text before it is stored or sent. masquer hides stream paths, credential
 * parameters and whole URLs. nettoyer also reworks the details line by line and blanks quoted
 * passages. construire applies both, plus per-field length limits, to build a fresh Rapport.
 * codeDe picks a short code from the details, searching only the part that
 * StringUtils.substringBefore returns for the chronology separator.
 */
package com.quavolix.app.rapports;

import java.io.IOException;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import unnamed.StringUtils;

public final class MasqueRapports {
    public static final MasqueRapports INSTANCE = new MasqueRapports();
    /**
     * Length limits in chars, applied by tronquer after masking, so they bound the masked text.
     */
    public static final int MAX_TITRE = 190;
    public static final int MAX_RESUME = 500;
    public static final int MAX_CODE = 100;
    public static final int MAX_DETAILS = 4000;
    public static final String SEPARATEUR_CHRONOLOGIE = "— Chronologie —";
    private static final Regex URL = new Regex("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s\"'<>]+");
    private static final Regex CHEMIN_XTREAM = new Regex("(?i)(/(?:live|movie|series|timeshift)/)[^/\\s]+/[^/\\s]+/");
    private static final Regex PARAMETRE_SECRET = new Regex("(?i)\\b((?:username|password|passwd|pass|pwd|user|token|key|auth|api_key)=)[^&\\s]+");
    private static final Regex ENTRE_GUILLEMETS = new Regex("«[^»]*»");
    private static final Regex CODE_ERREUR = new Regex("ERROR_CODE_[A-Z0-9_]+ \\(\\d+\\)");
    private static final Regex CODE_HTTP = new Regex("Response code: (\\d{3})");
    private static final Regex CLASSE = new Regex("\\b([A-Z][A-Za-z0-9]*(?:Exception|Error))\\b");
    private static final Regex CLASSE_PLANTAGE = new Regex("Erreur : ([A-Za-z0-9_.$]+)");

    private MasqueRapports() {
    }

    private static final boolean contientDebutCorps(String ligne) {
        return StringUtils.contains(ligne, " début : ", false);
    }

    public static boolean contientDebut(String ligne) {
        return contientDebutCorps(ligne);
    }

    public static final String masquer(String texte) {
        // Order matters: the path and parameter passes run first, so paths and credentials outside
        // a full URL are still hidden, and then any remaining URL is replaced whole.
        String sansChemin = CHEMIN_XTREAM.replace(texte, MasqueRapports::remplacerCheminXtream);
        String sansSecret = PARAMETRE_SECRET.replace(sansChemin, MasqueRapports::remplacerParametreSecret);
        return URL.replace(sansSecret, "<adresse>");
    }

    private static final CharSequence remplacerCheminXtreamCorps(MatchResult correspondance) {
        return correspondance.getGroupValues().get(1) + "***/***/";
    }

    public static CharSequence remplacerCheminXtream(MatchResult correspondance) {
        return remplacerCheminXtreamCorps(correspondance);
    }

    /**
     * Keeps the name and equals sign, so password=xyz&a=b becomes password=***&a=b.
     */
    private static final CharSequence remplacerParametreSecretCorps(MatchResult correspondance) {
        return correspondance.getGroupValues().get(1) + "***";
    }

    public static CharSequence remplacerParametreSecret(MatchResult correspondance) {
        return remplacerParametreSecretCorps(correspondance);
    }

    /**
     * Masks first, then splits the text into lines, keeps the lines the filter accepts and rejoins
     * them with newlines. Finally it replaces every «…» quoted passage with a fixed placeholder.
     */
    public static final String nettoyer(String texte) throws IOException {
        String masque = MasqueRapports.masquer(texte);
        Sequence<String> lignes = StringsKt.lineSequence(masque);
        String jointes = SequencesKt.joinToString(SequencesKt.filterNot(lignes, MasqueRapports::contientDebut), "\n", "", "", -1, "...", null);
        return ENTRE_GUILLEMETS.replace(jointes, "« … »");
    }

    /**
     * INFO reports keep the caller's code, while the other types get one derived by codeDe from
     * the details. Null details become empty text. The result has count 1, and both instant and
     * pasAvant are set to at, so PlanEnvoi may send it at once.
     */
    public static final Rapport construire(TypeRapport type, String titre, String resume, String code, String details, long at) throws IOException {
        String titreMasque = MasqueRapports.masquer(titre);
        String resumeMasque = MasqueRapports.masquer(resume);
        String codeBrut = (type == TypeRapport.INFO) ? code : codeDe(code, type == TypeRapport.PLANTAGE, details);
        String codeMasque = MasqueRapports.masquer(codeBrut);
        String detailsBruts = (details != null) ? details : "";
        String titreCourt = MasqueRapports.tronquer(titreMasque, MAX_TITRE);
        String resumeCourt = MasqueRapports.tronquer(resumeMasque, MAX_RESUME);
        String codeCourt = MasqueRapports.tronquer(codeMasque, MAX_CODE);
        String detailsCourts = MasqueRapports.tronquer(MasqueRapports.nettoyer(detailsBruts), MAX_DETAILS);
        return new Rapport(type, titreCourt, resumeCourt, codeCourt, detailsCourts, 1, at, at, Rapport.Companion.nouvelId());
    }

    /**
     * Tries the patterns in a fixed order and returns the first hit. The order is: the crash class
     * after "Erreur : " (only for crashes), an ERROR_CODE_ value, HTTP plus the status from
     * "Response code:", then an ...Exception or ...Error class name, and otherwise the given code.
     * For example, an IOException text containing "Response code: 503" yields HTTP 503, because
     * the HTTP check comes before the class check.
     */
    public static final String codeDe(String code, boolean enPlantage, String chronologie) {
        String texte = (chronologie != null) ? chronologie : "";
        String avantSeparateur = StringUtils.substringBefore(texte, SEPARATEUR_CHRONOLOGIE);
        if (enPlantage) {
            MatchResult plantage = CLASSE_PLANTAGE.find(avantSeparateur, 0);
            if (plantage != null) return plantage.getGroupValues().get(1);
        }
        MatchResult erreurQuavolix = CODE_ERREUR.find(avantSeparateur, 0);
        if (erreurQuavolix != null) return erreurQuavolix.getValue();
        MatchResult http = CODE_HTTP.find(avantSeparateur, 0);
        if (http != null) return "HTTP " + http.getGroupValues().get(1);
        MatchResult classe = CLASSE.find(avantSeparateur, 0);
        if (classe != null) return classe.getGroupValues().get(1);
        return code;
    }

    public static final String tronquer(String texte, int max) {
        return texte.length() <= max ? texte : texte.substring(0, max);
    }
}
