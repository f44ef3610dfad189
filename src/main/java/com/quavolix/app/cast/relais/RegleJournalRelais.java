/*
 * Builds the French log lines of the relay from plain values. court shortens mime types and
 * conteneur names the container. describePiste and depart describe the audio tracks and the start
 * decision, and ligne renders a Releve. A missing format, language, mime or measured value is
 * printed as ? or a fixed word.
 */
package com.quavolix.app.cast.relais;

import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Textes du journal du relais : description courte des pistes et des formats,
 * lignes de départ et de relevé.
 */
public final class RegleJournalRelais {

    /** Nom court et lisible d'un type mime (vnd.* supprimé), « ? » à défaut. */
    public static String court(String mime) {
        if (mime == null) return "?";
        String sansPrefixe = StringUtils.removePrefix(StringUtils.substringAfterLast(mime, '/', mime), "vnd.");
        // An empty result after the prefix is removed also gives ?.
        return sansPrefixe.length() > 0 ? sansPrefixe : "?";
    }

    /** Conteneur du relais selon le format : MP4 ou MKV. */
    public static String conteneur(String format) {
        // Any format that RegleDepartEnvoi does not accept as MP4 is labelled MKV.
        return RegleDepartEnvoi.INSTANCE.estMp4(format) ? "MP4" : "MKV";
    }

    /** Description d'une piste : format court, langue, marque de piste par défaut. */
    public static CharSequence describePiste(RegleSonRelais.Piste p) {
        // For example, a default track whose short mime is aac and whose language is fra reads
        // aac/fra*; with no language it reads aac/?.
        String mime = INSTANCE.court(p.getMime());
        String langue = p.getLangue() != null ? p.getLangue() : "?";
        return mime + "/" + langue + (p.getParDefaut() ? "*" : "");
    }

    /** Ligne de départ vers la télé (format, pistes, raison, durée du test). */
    public static String depart(String format, String voulue, boolean avecTest, List<RegleSonRelais.Piste> pistes,
                         RegleDepartEnvoi.Decision decision, long msChoix) {
        // Checked in order: no test, then a null list, then an empty list, so a null list never
        // reaches isEmpty.
        String fluxPistes = !avecTest ? "pas de test"
                : pistes == null ? "pistes introuvables"
                : pistes.isEmpty() ? "aucune piste son"
                : "pistes " + CollectionUtils.joinToString(pistes, ", ", null, null, RegleJournalRelais::describePiste, 30);
        // The container is named only when the decision is RELAIS.
        String mode = decision.getDepart() == RegleDepartEnvoi.Depart.RELAIS ? " · relais " + conteneur(format) : "";
        String avertissement = decision.getAvertir() ? " (message son d'origine)" : "";
        // Locale.ROOT keeps the lowercased decision name independent of the device language.
        return "Départ vers la télé : " + decision.getDepart().name().toLowerCase(Locale.ROOT)
                + mode + " · raison : " + decision.getRaison() + avertissement
                + " · format " + (format != null ? format : "?")
                + " · langue voulue " + (voulue != null ? voulue : "?")
                + " · " + fluxPistes
                + " · test " + ThemeColors.concat(msChoix, " ms");
    }

    /** Relevé d'une session du relais. */
    public static final class Releve {
        private final String imageMime;
        private final String sonMime;
        private final RegleSonRelais.Traitement traitement;
        private final boolean voixClaires;
        /**
         * premiereImageMs, avanceMinMs and debitKbps are null when not measured; ligne prints them
         * as jamais or ?.
         */
        private final Long premiereImageMs;
        private final Long avanceMinMs;
        private final int pausesLenteur;
        private final Long debitKbps;
        private final String raison;
        private final String format;

        public Releve(String imageMime, String sonMime, RegleSonRelais.Traitement traitement,
                      boolean voixClaires, Long premiereImageMs, Long avanceMinMs,
                      int pausesLenteur, Long debitKbps, String raison, String format) {
            this.imageMime = imageMime;
            this.sonMime = sonMime;
            this.traitement = traitement;
            this.voixClaires = voixClaires;
            this.premiereImageMs = premiereImageMs;
            this.avanceMinMs = avanceMinMs;
            this.pausesLenteur = pausesLenteur;
            this.debitKbps = debitKbps;
            this.raison = raison;
            this.format = format;
        }

        public Long getAvanceMinMs() {
            return avanceMinMs;
        }

        public Long getDebitKbps() {
            return debitKbps;
        }

        public String getFormat() {
            return format;
        }

        public String getImageMime() {
            return imageMime;
        }

        public int getPausesLenteur() {
            return pausesLenteur;
        }

        public Long getPremiereImageMs() {
            return premiereImageMs;
        }

        public String getRaison() {
            return raison;
        }

        public String getSonMime() {
            return sonMime;
        }

        public RegleSonRelais.Traitement getTraitement() {
            return traitement;
        }

        public boolean getVoixClaires() {
            return voixClaires;
        }
    }

    /** Texte complet d'une ligne de relevé du relais. */
    public static String ligne(Releve r) {
        // Stays aucun when no treatment is set, or when it is neither COPIER nor DECODER.
        String son = "aucun";
        if (r.traitement != null) {
            switch (r.traitement) {
                case COPIER:
                    son = ThemeColors.concat(court(r.sonMime), " copié");
                    break;
                case DECODER:
                    son = ThemeColors.concat(court(r.sonMime), " → AAC stéréo 192 kb/s");
                    break;
            }
        }
        // The first image time keeps its decimals (1,250 ms reads 1.25 s), while the minimum lead
        // is truncated to whole seconds (14,900 ms reads 14 s).
        String premiere = r.premiereImageMs != null ? (r.premiereImageMs / 1000.0) + " s" : "jamais";
        String avance = r.avanceMinMs != null ? ThemeColors.concat(r.avanceMinMs / 1000, " s") : "?";
        String debit = r.debitKbps != null ? ThemeColors.concat(r.debitKbps, " kbit/s") : "?";
        return "Relais " + conteneur(r.format)
                + " : format " + (r.format != null ? r.format : "?")
                + " · image " + court(r.imageMime)
                + " · son " + son
                + " · voix claires " + (r.voixClaires ? "oui" : "non")
                + " · première image " + premiere
                + " · avance minimale " + avance
                + " · pauses pour lenteur " + r.pausesLenteur
                + " · débit du fournisseur " + ThemeColors.append(new StringBuilder(), debit, " · arrêt : ", r.raison).toString();
    }


    /**
     * Shared instance; describePiste is static and reaches court through it.
     */
    public static final RegleJournalRelais INSTANCE = new RegleJournalRelais();

    private RegleJournalRelais() {
    }
}
