/*
 * Builds the readable account of one opening from a ChaineRepli without replaying anything: a
 * single space-separated dashboard line, and a multi-line story naming the starting decoder, each
 * fallback with its cause, time and open-decoder count, the final decoder and the outcome. texte
 * calls ligneTableauDeBord for its first line, then reuses nomEtGenre and minutes for the later
 * lines. Every value is read from the ChaineRepli getters, so both texts describe the same state.
 */
package com.quavolix.app.decodeur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * L'histoire d'une ouverture rendue lisible : la ligne du tableau de bord
 * et le récit complet, décodeur par décodeur.
 *
 * Tous les textes s'appuient sur une {@link ChaineRepli} : l'histoire déroulée
 * ouverture par ouverture, SANS rien redéclencher.
 */
public final class RecitDecodeur {

    public static final RecitDecodeur INSTANCE = new RecitDecodeur();

    private RecitDecodeur() {
    }

    /** Comment s'est terminée la lecture. */
    public enum Issue {
        REUSSI("reussi"),
        AUTRE_VERSION("autre_version"),
        ECHEC("echec");

        /**
         * cle is the value written after "resultat=" in the dashboard line, so it stays ASCII and
         * free of spaces, unlike the French wording that texte uses for the same outcome.
         */
        private final String cle;

        Issue(String cle) {
            this.cle = cle;
        }

        public String getCle() {
            return cle;
        }
    }

    /** Le nom d'un décodeur avec son genre, ou "aucun". */
    private String nomEtGenre(ChaineRepli repli, String nom) {
        if (nom == null) {
            return "aucun";
        }
        // Linear search for the first candidate whose name equals nom; when no candidate matches,
        // the name still prints with the genre "inconnu", e.g. "X (inconnu)".
        CandidatDecodeur candidat = null;
        for (CandidatDecodeur c : repli.getCandidats()) {
            if (Objects.equals(c.getNom(), nom)) {
                candidat = c;
                break;
            }
        }
        String genre = candidat == null ? "inconnu" : candidat.getMateriel() ? "matériel" : "logiciel";
        return nom + " (" + genre + ")";
    }

    /** Les logs ne doivent jamais contenir d'espace. */
    private String sansEspace(String texte) {
        // Each run of whitespace becomes a single underscore, e.g. "a  b\tc" gives "a_b_c", so a
        // key=value token never breaks the space-separated line.
        return Pattern.compile("\\s+").matcher(texte).replaceAll("_");
    }

    /**
     * Une ligne du tableau de bord : format, décodeur de départ, décodeur
     * final, résultat, lecteur, et la règle quand la préférence vient du
     * tableau de bord.
     */
    public String ligneTableauDeBord(ChaineRepli repli, String lecteur, Issue issue, String decodeurFinal) {
        // depart() is called only when the order is non-empty; an empty order prints
        // "depart=aucun".
        String depart = repli.getOrdre().isEmpty() ? null : repli.depart();
        ArrayList<String> morceaux = new ArrayList<>(Arrays.asList(
                "format=" + repli.getFormat().getCle(),
                "depart=" + sansEspace(depart == null ? "aucun" : depart),
                "final=" + sansEspace(decodeurFinal == null ? "aucun" : decodeurFinal),
                "resultat=" + issue.getCle(),
                "lecteur=" + sansEspace(String.valueOf(lecteur))
        ));
        // The extra "regle=" token repeats the format key only when the preference origin is
        // exactly "tableau de bord".
        if (Objects.equals(repli.getOrigine(), "tableau de bord")) {
            morceaux.add("regle=" + repli.getFormat().getCle());
        }
        return "DECODEUR " + String.join(" ", morceaux);
    }

    /** Durée en m:ss ou h:mm:ss. */
    public String minutes(long ms) {
        // Negative durations clamp to zero and milliseconds are truncated, not rounded: 3 725 999
        // ms gives 3725 s, so 1 h, 2 min, 5 s, printed "1:02:05"; 65 000 ms prints "1:05".
        long total = (ms < 0L ? 0L : ms) / 1000L;
        long heures = total / 3600L;
        long min = (total % 3600L) / 60L;
        long s = total % 60L;
        if (heures > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", heures, min, s);
        }
        return String.format(Locale.ROOT, "%d:%02d", min, s);
    }

    /**
     * Le texte du récit. Chaque décodeur tenté apparaît avec son nom ET son
     * genre, les replis en bas, la cause en clair.
     */
    public String texte(ChaineRepli repli, String lecteur, Issue issue, String derniereErreur) {
        StringBuilder b = new StringBuilder();
        // The decoder in progress counts as final only while the chain is not exhausted and has an
        // order; otherwise null gives "final=aucun" on the dashboard line and "aucun décodeur n'a
        // pu lire" below.
        String enCours = !repli.getEpuisee() && !repli.getOrdre().isEmpty() ? repli.enCours() : null;
        b.append(ligneTableauDeBord(repli, lecteur, issue, enCours)).append('\n');
        b.append("Format : ").append(repli.getFormat().texte()).append('\n');
        ArrayList<ChaineRepli.Repli> replis = repli.getReplis();
        // Only the source of the first fallback is named as the failing image decoder; with no
        // fallback this line is omitted.
        ChaineRepli.Repli premier = replis.isEmpty() ? null : replis.get(0);
        if (premier != null) {
            b.append("Piste en échec : image : ").append(premier.getDe()).append('\n');
        }
        b.append("Choisi d'emblée : ")
                .append(repli.getOrdre().isEmpty() ? "aucun" : nomEtGenre(repli, repli.depart()));
        // A null origin prints no parenthesis; with an empty order the parenthesis says no decoder
        // was available.
        if (repli.getOrigine() != null) {
            b.append(" (préférence apprise : ")
                    .append(repli.getOrdre().isEmpty() ? "aucun décodeur, " : "")
                    .append(repli.getOrigine())
                    .append(')');
        }
        b.append('\n');
        if (repli.getOrdre().isEmpty()) {
            b.append("Aucun décodeur à essayer pour ce format sur cet appareil\n");
        }
        for (int i = 0; i < replis.size(); i++) {
            ChaineRepli.Repli r = replis.get(i);
            String vers = r.getVers();
            // Fallbacks are numbered from 1, a null target prints "aucun", and the wording is
            // singular for 0 or 1 open decoders and plural above 1.
            b.append("Repli ").append(i + 1).append(" : ")
                    .append(r.getDe()).append(" → ").append(vers == null ? "aucun" : vers)
                    .append(" (").append(r.getCause().getTexte())
                    .append(", à ").append(minutes(r.getPositionMs()))
                    .append(", ").append(r.getOuverts())
                    .append(r.getOuverts() > 1 ? " décodeurs ouverts)" : " décodeur ouvert)")
                    .append('\n');
        }
        b.append("Final : ")
                .append(enCours == null ? "aucun décodeur n'a pu lire" : nomEtGenre(repli, enCours))
                .append('\n');
        b.append("Issue : ").append(
                switch (issue) {
                    case REUSSI -> "lecture faite";
                    case AUTRE_VERSION -> "une autre version a été choisie";
                    case ECHEC -> "lecture impossible, message affiché";
                }
        );
        if (derniereErreur != null) {
            b.append("\nDernière erreur : ").append(derniereErreur);
        }
        // The reported position is that of the last fallback; with no fallback the text ends on
        // the outcome or error line, without a trailing newline.
        ChaineRepli.Repli dernier = replis.isEmpty() ? null : replis.get(replis.size() - 1);
        if (dernier != null) {
            b.append("\nPosition : ").append(minutes(dernier.getPositionMs()));
        }
        return b.toString();
    }
}
