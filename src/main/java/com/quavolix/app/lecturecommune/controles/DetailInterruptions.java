/*
 * Counts interruptions and keeps a trace of the most recent ones for a report. debut opens at most
 * one interruption at a time and counts it in both the overall and the current-chain totals, split
 * on whether any background work was passed in. fin closes it, sets its duration and appends it to
 * a queue capped at MAX. nouvelleChaine closes any open interruption and zeroes only the chain
 * counters, while texte renders the queue oldest first.
 */
package com.quavolix.app.lecturecommune.controles;

import kotlin.collections.ArrayDeque;
import com.quavolix.app.i18n.Tr;

import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.StringUtils;

/**
 * Relevé détaillé des interruptions : nombre avec et sans travail de fond
 * (au total et sur la chaîne en cours), et liste bornée des dernières survenues.
 */
public final class DetailInterruptions {

    /**
     * Une interruption : son heure, son début, sa durée, sa réserve et les travaux
     * de fond au moment où elle a commencé (nom → ms depuis ce travail).
     */
    public static final class Interruption {
        private final String heure;
        private final long debutMs;
        private final long reserveMs;
        private final Map<String, Long> travaux;
        /**
         * Not final: stays 0 until fin sets it, and remains 0 when fin receives null.
         */
        private long dureeMs;

        public Interruption(String heure, long debutMs, long reserveMs,
                            Map<String, Long> travaux) {
            this.heure = heure;
            this.debutMs = debutMs;
            this.reserveMs = reserveMs;
            this.travaux = travaux;
        }

        public String getHeure() { return heure; }
        public long getDebutMs() { return debutMs; }
        public long getDureeMs() { return dureeMs; }
        public long getReserveMs() { return reserveMs; }
        public Map<String, Long> getTravaux() { return travaux; }
        public void setDureeMs(long dureeMs) { this.dureeMs = dureeMs; }
    }

    /** Combien de dernières interruptions sont conservées dans le rapport. */
    public static final int MAX = 10;

    public static final Companion Companion = new Companion();

    private int avecFond;
    private int sansFond;
    private int avecFondChaine;
    private int sansFondChaine;
    private final ArrayDeque<Interruption> dernieres = new ArrayDeque<>();
    /**
     * The open interruption, or null; while non-null, further debut calls are refused until fin
     * runs.
     */
    private Interruption enCours;

    /**
     * Une interruption commence, sauf si une autre est déjà en cours. Elle est
     * classée avec ou sans travail de fond selon les travaux reçus.
     */
    public void debut(long maintenant, String heure, long reserveMs,
                      Map<String, Long> travaux) {
        // A second debut while one is open is ignored, so it is neither counted nor recorded, and
        // its start time is not kept.
        if (enCours != null) return;
        enCours = new Interruption(heure, maintenant, reserveMs, travaux);
        // travaux must be non-null; an empty map counts as no background work.
        if (travaux.isEmpty()) {
            sansFond++;
            sansFondChaine++;
        } else {
            avecFond++;
            avecFondChaine++;
        }
    }

    /** Termine l'interruption en cours et la garde parmi les dernières. */
    public void fin(Long maintenant) {
        Interruption en = enCours;
        if (en == null) return;
        enCours = null;
        if (maintenant != null) {
            // Example: debut at 1000 and fin at 4500 give 3500 ms; a fin at 900 would give -100,
            // which is clamped to 0.
            long duree = maintenant - en.debutMs;
            en.dureeMs = duree < 0 ? 0 : duree;
        }
        dernieres.addLast(en);
        while (dernieres.size() > MAX) dernieres.removeFirst();
    }

    public int getAvecFond() { return avecFond; }
    public int getAvecFondChaine() { return avecFondChaine; }
    public boolean getEnInterruption() { return enCours != null; }
    public int getSansFond() { return sansFond; }
    public int getSansFondChaine() { return sansFondChaine; }

    /** Remise à zéro de la chaîne (les totaux et la trace sont conservés). */
    public void nouvelleChaine() {
        // fin(null) stores the open interruption with a duration of 0; it was already counted in
        // the chain counters, which are zeroed right after.
        fin(null);
        avecFondChaine = 0;
        sansFondChaine = 0;
    }

    private static CharSequence texteInterruption(Interruption i) {
        String travaux;
        if (i.travaux.isEmpty()) {
            travaux = Tr.INSTANCE.t("aucun travail de fond");
        } else {
            travaux = CollectionUtils.joinToString(i.travaux.entrySet(), ", ", null, null,
                    DetailInterruptions::texteTravail, 30);
        }
        // Rendered as time, duration, reserve, then the background work list; an empty travaux map
        // shows a fixed label instead.
        return Tr.INSTANCE.f("%1$s (%2$s, réserve %3$s, %4$s)",
                i.heure, Controles.INSTANCE.secondes(i.dureeMs),
                Controles.INSTANCE.secondes(i.reserveMs), travaux);
    }

    private static CharSequence texteTravail(Map.Entry<String, Long> t) {
        return Tr.INSTANCE.f("%1$s depuis %2$s", t.getKey(), Controles.INSTANCE.secondes(t.getValue()));
    }

    /** Texte du rapport, les interruptions les plus anciennes en tête. */
    public String texte() {
        String s = CollectionUtils.joinToString(dernieres, " ; ", null, null,
                DetailInterruptions::texteInterruption, 30);
        // An empty trace renders as a dash rather than an empty string.
        return StringUtils.isEmpty(s) ? "—" : s;
    }

    public static final class Companion {
        private Companion() {}
    }
}
