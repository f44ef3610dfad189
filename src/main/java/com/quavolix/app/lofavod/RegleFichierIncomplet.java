/*
 * Gathers the pure decisions for the incomplete-file case. trouver turns a raw player error into a
 * PositionHorsFichier. origine classifies when the refusal happened, and suite picks indexless
 * reading or an "incomplete" message. ligneErreur and texteSuivi render everything as trace text.
 * No method keeps state, so the single INSTANCE can be shared freely.
 */
package com.quavolix.app.lofavod;

import androidx.media3.datasource.HttpDataSource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.NumberParser;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * La règle du fichier incomplet, en un seul endroit : reconnaître la position
 * hors du fichier, reconnaître le refus, décider la suite, et traduire le tout
 * en lignes du suivi. Tout est pur : l'erreur d'un côté, ses conséquences de
 * l'autre.
 */
public final class RegleFichierIncomplet {
    public static final RegleFichierIncomplet INSTANCE = new RegleFichierIncomplet();

    private RegleFichierIncomplet() {
    }

    public final boolean finDuFichier(boolean sansIndex, boolean finReelleAtteinte) {
        return sansIndex && finReelleAtteinte;
    }

    /** Une position au-delà de la taille réelle du fichier n'existe pas. */
    public final boolean horsFichier(long position, Long taille) {
        // Unknown sizes never count. For example, position 1000 with size 1000 gives true,
        // position 999 gives false, and a null or zero size always gives false.
        return taille != null && taille > 0 && position >= taille;
    }

    public final String ligneErreur(PositionHorsFichier cause, Conteneur conteneur, Origine origine, Suite suite) {
        cause.getClass();
        conteneur.getClass();
        origine.getClass();
        suite.getClass();
        String taille = octets(cause.getTailleReelle());
        long position = cause.getPositionDemandee();
        String refus = cause.getRefuseeParLeFournisseur() ? " (refus\u00e9e par le fournisseur, HTTP 416)" : " (pas demand\u00e9e au fournisseur)";
        String cle = conteneur.getCle();
        String text = origine.getTexte();
        String text1 = suite.getTexte();
        // Builds one readable line. A size of 0 or less prints as "inconnue", and the refusal note
        // tells whether the provider answered 416.
        StringBuilder builder = ThemeColors.append(new StringBuilder(), "Fichier incomplet : taille r\u00e9elle ", taille, " \u00b7 position demand\u00e9e ", position);
        ThemeColors.append(builder, refus, " \u00b7 conteneur ", cle, " \u00b7 origine : ");
        return ThemeColors.append(builder, text, " \u00b7 suite : ", text1).toString();
    }

    /**
     * Checks run in priority order: a resume wins over a seek, and a seek wins over an unstarted
     * read. For example, reprise true and deplacement true gives REPRISE. Only when all three
     * flags are false is the result INDEX.
     */
    public final Origine origine(boolean lectureCommencee, boolean reprise, boolean deplacement) {
        if (reprise) return Origine.REPRISE;
        if (deplacement) return Origine.DEPLACEMENT;
        if (!lectureCommencee) return Origine.INDEX;
        return Origine.LECTURE;
    }

    /**
     * Suite donnée au refus : lecture sans index pour un index MKV, WebM ou AVI
     * lu à l'ouverture, sinon message « incomplet ».
     */
    public final Suite suite(Conteneur conteneur, Origine origine, boolean sansIndex) {
        conteneur.getClass();
        origine.getClass();
        /* Le refus arrive en lisant l'index, avant qu'un octet du film soit lu :
         * on relit alors sans index. */
        if (!sansIndex && origine == Origine.INDEX && (conteneur == Conteneur.MKV || conteneur == Conteneur.WEBM || conteneur == Conteneur.AVI)) {
            return Suite.SANS_INDEX;
        }
        return Suite.INCOMPLET;
    }

    /**
     * La taille réelle inscrite après le {@code /} d'un {@code Content-Range} de
     * refus ; {@code null} si elle est absente ou non positive.
     */
    public final Long tailleDuRefus(String contentRange) {
        Long size;
        if (contentRange == null) return null;
        // The header text goes through replaceChar on '/' and a trim. What remains must parse as a
        // base-10 number, otherwise null is returned.
        String str = StringUtils.replaceChar(contentRange, '/', "");
        String str1 = StringUtils.trim(str).toString();
        if (str1 == null) return null;
        Long parseOrNull = NumberParser.toLongOrNull(10, str1);
        if (parseOrNull == null) return null;
        // A size of zero or a negative size is treated as absent.
        size = parseOrNull.longValue() > 0 ? parseOrNull : null;
        return size;
    }

    /** Taille en octets, ou « inconnue ». */
    private final String octets(long taille) {
        // Zero or negative sizes print as "inconnue", so a 416 without a usable Content-Range
        // still produces a readable line.
        return taille <= 0 ? "inconnue" : ThemeColors.concat(taille, " octets");
    }

    /**
     * Le suivi écrit quand la lecture sans index a démarré.
     */
    public final String texteSuivi(PositionHorsFichier cause, Conteneur conteneur, Origine origine) {
        cause.getClass();
        conteneur.getClass();
        origine.getClass();
        String cle = conteneur.getCle();
        long tailleReelle = cause.getTailleReelle();
        long positionDemandee = cause.getPositionDemandee();
        String cle1 = origine.getCle();
        String cle2 = Suite.SANS_INDEX.getCle();
        String taille = octets(cause.getTailleReelle());
        long position = cause.getPositionDemandee();
        String refus = cause.getRefuseeParLeFournisseur() ? " (refus\u00e9e par le fournisseur, HTTP 416)" : " (pas demand\u00e9e au fournisseur)";
        String text = origine.getTexte();
        String text1 = Suite.SANS_INDEX.getTexte();
        // The first line is machine-readable key=value pairs using the enum keys, followed by
        // human-readable lines. The suite is always SANS_INDEX and the result "reussi", so this
        // text only fits the indexless restart branch.
        StringBuilder sb = ThemeColors.append(new StringBuilder(), "FICHIER_INCOMPLET conteneur=", cle, " taille=", tailleReelle);
        ThemeColors.append(sb, " position=", positionDemandee, " origine=");
        ThemeColors.append(sb, cle1, " suite=", cle2, " resultat=reussi\nTaille r\u00e9elle : ");
        sb.append(taille);
        sb.append("\nPosition demand\u00e9e : ");
        sb.append(position);
        ThemeColors.append(sb, refus, "\nOrigine : ", text, "\nSuite : ");
        return ThemeColors.append(sb, text1, ", d\u00e9placements impossibles\nR\u00e9sultat : la lecture a d\u00e9marr\u00e9").toString();
    }

    /**
     * Cherche le refus dans la chaîne de causes, sur dix niveaux au plus : la
     * cause primaire seule ne suffit pas.
     */
    public final PositionHorsFichier trouver(Throwable erreur) {
        Long l1;
        Throwable t = erreur;
        // Stops after ten links or at the end of the chain, whichever comes first, which also
        // bounds a cyclic cause chain.
        for (int i = 0; i < 10 && t != null; i++, t = t.getCause()) {
            if (t instanceof PositionHorsFichier) return (PositionHorsFichier) t;
            if (!(t instanceof HttpDataSource.InvalidResponseCodeException)) {
                continue;
            } else {
                HttpDataSource.InvalidResponseCodeException refus = (HttpDataSource.InvalidResponseCodeException) t;
                // HTTP errors other than 416 are skipped, and the walk continues with their cause.
                if (!(refus.responseCode == 416)) continue;
                else {
                    Iterator it = refus.headerFields.entrySet().iterator();
                    Object l;
                    do {
                        if (!it.hasNext()) {
                            l = null;
                            break;
                        }
                        l = it.next();
                        // The header name is matched case-insensitively. The loop leaves l null
                        // when no Content-Range entry exists.
                        if (StringUtils.equalsIgnoreCase((String) ((Map.Entry) l).getKey(), "Content-Range")) break;
                    } while (true);

                    Map.Entry r = (Map.Entry) l;
                    String bc = null;
                    if (r != null) {
                        List l2 = (List) r.getValue();
                        if (l2 != null) {
                            // Only the first value of the header is used.
                            bc = (String) CollectionUtils.first(l2);
                        } else {
                            bc = null;
                        }
                    }
                    Long size = null;
                    Long tailleDuRefus = tailleDuRefus(bc);
                    if (tailleDuRefus != null) {
                        l1 = tailleDuRefus.longValue();
                    } else {
                        l1 = size;
                    }
                    // A missing or unreadable size becomes 0. The position comes from the failed
                    // request's DataSpec, and the refusal is always marked as coming from the
                    // provider.
                    return new PositionHorsFichier(l1 == null ? 0L : l1.longValue(), refus.dataSpec.position, true, t);
                }
            }
        }
        return null;
    }

    /**
     * cle goes into the machine-readable trace, and texte into the human-readable lines.
     */
    public enum Origine {
        INDEX("index", "index du fichier, lu \u00e0 l'ouverture"),
        REPRISE("reprise", "reprise apr\u00e8s une coupure"),
        DEPLACEMENT("deplacement", "d\u00e9placement demand\u00e9"),
        LECTURE("lecture", "suite de la lecture");

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        public final String getCle() {
            return cle;
        }

        public final String getTexte() {
            return texte;
        }

        private final String cle;
        private final String texte;

        private Origine(String cle, String texte) {
            this.cle = cle;
            this.texte = texte;
        }
    }

    /**
     * SANS_INDEX restarts the film from the beginning without an index. INCOMPLET stops it and
     * shows a message.
     */
    public enum Suite {
        SANS_INDEX("lecture_sans_index", "lecture sans index, depuis le d\u00e9but"),
        INCOMPLET("message_incomplet", "message « incomplet » affiché");

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        public final String getCle() {
            return cle;
        }

        public final String getTexte() {
            return texte;
        }

        private final String cle;
        private final String texte;

        private Suite(String cle, String texte) {
            this.cle = cle;
            this.texte = texte;
        }
    }
}
