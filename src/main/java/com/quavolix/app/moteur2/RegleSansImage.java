/*
 * Drives a small state machine that decides when to restart a stream whose image has stopped, and
 * keeps a capped log of image stalls. controler is called repeatedly with the clock and player
 * readings: it waits, or detects a stall through Companion.doitRelancer, opens or reuses an Arret,
 * and returns an Action for the caller to carry out. relanceMs and prochaineMs hold the two
 * waiting phases. After a restart there is a wait of up to ATTENTE_RESULTAT_MS for an image, then
 * a backoff from ATTENTES_MS before the next restart. imageAffichee, interruption and
 * lectureReprise open or close log entries from player events, octetsDepuisImage feeds byte counts
 * into the open entry, and nouvelleChaine resets everything, including the exhausted flag.
 */
package com.quavolix.app.moteur2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Le journal des arrêts d'image et la relance de la source quand l'image ne
 * vient plus : relances espacées par des temporisations croissantes, puis,
 * les tentatives épuisées, l'autre version de la chaîne.
 *
 * Ce travail est pur : le temps, les relevés d'octets et les signaux du
 * lecteur entrent en paramètres, rien n'est lu sur le système.
 */
public final class RegleSansImage {
    /** Écart sans image au-delà duquel l'image est jugée absente. */
    public static final long SANS_IMAGE_MS = 4_000L;

    /** Délai laissé à une relance pour ramener l'image. */
    public static final long ATTENTE_RESULTAT_MS = 8_000L;

    /** Réserve du tampon en dessous de laquelle une relance est possible. */
    public static final long RESERVE_MAX_MS = 1_000L;

    /** Des octets reçus dans ce délai : le flux est encore vivant. */
    public static final long OCTETS_RECENTS_MS = 2_000L;

    /** Pas de relance dans ce délai après une reprise de la source. */
    public static final long REPRISE_SOURCE_MS = 10_000L;

    /** Plafond du journal : au-delà, les plus anciens arrêts sortent. */
    public static final int ARRETS_MAX = 10;

    /**
     * Single shared Companion holding the stateless trigger and the formatting; it has no fields
     * of its own.
     */
    public static final Companion Companion = new Companion(null);

    /** Le déroulement, pour qui relaie. */
    public enum Action {
        /**
         * controler returns RIEN when nothing is to be done, RELANCER when a restart starts,
         * FERMER when a restart brought no image and a backoff begins, and ABANDONNER when the
         * attempts are used up.
         */
        RIEN, RELANCER, FERMER, ABANDONNER;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() { return $ENTRIES; }
    }

    /**
     * Un arrêt : l'heure, les octets reçus par nature de paquet, le nombre de
     * relances, le délai avant le retour de l'image et si l'autre version a
     * été proposée.
     */
    public static final class Arret {
        private final String heure;
        /**
         * One counter per NaturePaquet, indexed by ordinal; texte reads the counters through that
         * same indexing.
         */
        private final long[] octets = new long[NaturePaquet.values().length];
        private long debutMs;
        private int tentatives;
        /**
         * -1 means the image has not come back; imageAffichee or lectureReprise later store the
         * time elapsed since debutMs.
         */
        private long retourApresMs = -1;
        private boolean autreVersion;

        public Arret(String heure) {
            this.heure = heure;
        }

        public final boolean getAutreVersion() { return autreVersion; }

        public final long getDebutMs() { return debutMs; }

        public final String getHeure() { return heure; }

        public final long[] getOctets() { return octets; }

        public final long getRetourApresMs() { return retourApresMs; }

        public final int getTentatives() { return tentatives; }

        public final void setAutreVersion(boolean autreVersion) { this.autreVersion = autreVersion; }

        public final void setDebutMs(long debutMs) { this.debutMs = debutMs; }

        public final void setRetourApresMs(long retourApresMs) { this.retourApresMs = retourApresMs; }

        public final void setTentatives(int tentatives) { this.tentatives = tentatives; }

        /** Le total des octets reçus pendant le trou. */
        public long totalOctets() {
            long total = 0;
            for (long o : octets) total += o;
            return total;
        }
    }

    /**
     * Oldest entry first; garder keeps at most ARRETS_MAX entries by dropping index 0.
     */
    private final ArrayList<Arret> arrets = new ArrayList<>();
    /** L'arrêt entré au journal mais pas encore renseigné (retour d'image). */
    private Arret interruptionEnCours;
    /** L'arrêt en cours de relance, s'il y a lieu. */
    private Arret arretEnCours;

    /**
     * At most one of relanceMs and prochaineMs is non-negative, because controler clears one
     * before relancer or the backoff sets the other.
     */
    private long relanceMs = -1;   // relance enclenchée, en attente de l'image
    private long prochaineMs = -1; // relance dont la temporisation court encore
    /**
     * Restarts made for the current stall, used minus one as the index into ATTENTES_MS; reset to
     * 0 when the image returns, on abandon and on a new chain.
     */
    private int tentatives;
    /**
     * Only nouvelleChaine clears this, so after an abandon no automatic restart fires again on the
     * same chain.
     */
    private boolean epuisee;       // ce flux a eu son compte : autre version
    /**
     * Empty until the first reading, so garderOctets then sums to 0 and replaces nothing.
     */
    private long[] dernierReleve = new long[0];

    /** Une relance attend son résultat ou sa temporisation. */
    public boolean enCours() { return relanceMs >= 0 || prochaineMs >= 0; }

    /** Le journal, pour l'écran session. */
    public ArrayList<Arret> getArrets() { return arrets; }

    /** Une nouvelle chaîne : le déroulement recommence sans la précédente. */
    public void nouvelleChaine() {
        arrets.clear();
        interruptionEnCours = arretEnCours = null;
        relanceMs = prochaineMs = -1;
        tentatives = 0;
        epuisee = false;
        dernierReleve = new long[0];
    }

    /** Le dernier relevé des octets reçus, par nature de paquet. */
    public void octetsDepuisImage(long[] releve) {
        // The reading is kept even when no stall is open, so a stall that controler opens later
        // can take it at once.
        dernierReleve = Arrays.copyOf(releve, releve.length);
        // A stall being restarted takes precedence; otherwise the entry opened by interruption
        // receives the bytes.
        Arret arret = arretEnCours != null ? arretEnCours : interruptionEnCours;
        if (arret == null) return;
        garderOctets(arret);
    }

    /** Le dernier relevé, s'il compte plus d'octets, remplace la répartition de l'arrêt. */
    private void garderOctets(Arret arret) {
        long depuis = 0;
        for (long o : dernierReleve) depuis += o;
        // Only a larger total replaces the split, so counts never shrink within a stall. With 500
        // bytes stored, a reading {300, 400} replaces them, while {100, 200} is ignored. Slots
        // beyond a short reading become 0, and extra values in a long one are dropped.
        if (depuis > arret.totalOctets()) {
            for (int i = 0; i < arret.octets.length; i++)
                arret.octets[i] = i < dernierReleve.length ? dernierReleve[i] : 0;
        }
    }

    /**
     * Un pas du déroulement : attend la fin d'une temporisation ou le résultat
     * d'une relance, abandonne quand les temporisations sont épuisées, ou
     * relance si l'image manque alors que des octets arrivent encore.
     */
    public Action controler(long maintenantMs, String heure, boolean enLecture,
                            boolean image, long dernierImageMs, long dernierOctetsMs,
                            long dernierReprisMs, long fondsMs) {
        // Backoff phase: nothing happens until prochaineMs is reached, then the next restart
        // starts.
        if (prochaineMs >= 0) {
            if (maintenantMs < prochaineMs) return Action.RIEN;
            prochaineMs = -1;
            return relancer(maintenantMs);
        }
        if (relanceMs >= 0) {
            // Result phase: the restart gets ATTENTE_RESULTAT_MS to bring an image back;
            // imageAffichee clears relanceMs if an image arrives first.
            if (maintenantMs - relanceMs < ATTENTE_RESULTAT_MS) return Action.RIEN;
            relanceMs = -1;
            // The backoff follows the attempt count: 2 s after attempt 1, 4 s after attempt 2, 8 s
            // after attempt 3. After attempt 4 the index 3 is out of range and gives null, so a
            // stall gets four RELANCER results before ABANDONNER.
            Long attente = ArraysKt.getOrNull(ATTENTES_MS, tentatives - 1);
            if (attente == null) {
                // Les tentatives sont épuisées : c'est l'autre version.
                if (arretEnCours != null) arretEnCours.autreVersion = true;
                arretEnCours = interruptionEnCours = null;
                tentatives = 0;
                epuisee = true;
                return Action.ABANDONNER;
            }
            // FERMER is returned once, when the backoff starts; the next RELANCER comes from the
            // branch above when the delay ends.
            prochaineMs = maintenantMs + attente;
            return Action.FERMER;
        }
        // Detection runs only when no restart or backoff is pending and the chain is not
        // exhausted.
        if (!epuisee && Companion.doitRelancer(maintenantMs, enLecture, image, dernierImageMs,
                dernierOctetsMs, dernierReprisMs, fondsMs)) {
            // Un arrêt déjà ouvert garde son début ; sinon un nouvel arrêt
            // entre au journal.
            Arret arret = interruptionEnCours;
            if (arret == null) {
                arret = new Arret(heure);
                arret.debutMs = maintenantMs;
                garder(arret);
            }
            interruptionEnCours = arret;
            arretEnCours = arret;
            // Takes the latest byte reading right away, because octetsDepuisImage may have run
            // before this stall was opened.
            garderOctets(arret);
            return relancer(maintenantMs);
        }
        return Action.RIEN;
    }

    private Action relancer(long maintenantMs) {
        // Attempts are counted only here, and the result wait starts only here; the count is
        // copied into the log entry for display.
        tentatives++;
        if (arretEnCours != null) arretEnCours.tentatives = tentatives;
        relanceMs = maintenantMs;
        return Action.RELANCER;
    }

    /**
     * La première image après une relance : l'arrêt relancé note son délai de
     * retour et le déroulement revient au repos.
     */
    public void imageAffichee(long maintenantMs) {
        if (relanceMs < 0) return; // aucune relance pendante
        // The delay is measured from the stall's first detection, not from the last restart: a
        // stall opened at 10 000 ms with the image back at 27 500 ms records 17 500 ms.
        if (arretEnCours != null) {
            arretEnCours.retourApresMs = maintenantMs - arretEnCours.debutMs;
        }
        arretEnCours = interruptionEnCours = null;
        relanceMs = -1;
        tentatives = 0;
    }

    /**
     * Un arrêt signalé hors relance : il entre au journal, sauf si un arrêt
     * est déjà ouvert ou une relance en cours.
     */
    public void interruption(String heure, long maintenantMs) {
        // Ignored while a restart or backoff runs, so a single stall never produces two entries.
        if (interruptionEnCours != null || enCours()) return;
        Arret arret = new Arret(heure);
        arret.debutMs = maintenantMs;
        interruptionEnCours = arret;
        garder(arret);
    }

    /**
     * La lecture a repris sans relance : l'arrêt ouvert se clôt, son délai
     * noté. Pendant une relance l'arrêt reste ouvert ({@link #imageAffichee} le clôt).
     */
    public void lectureReprise(long maintenantMs) {
        if (interruptionEnCours == null || enCours()) return;
        // A return time already recorded is kept; only the first resumption sets it.
        if (interruptionEnCours.retourApresMs < 0) {
            interruptionEnCours.retourApresMs = maintenantMs - interruptionEnCours.debutMs;
        }
        interruptionEnCours = null;
    }

    private void garder(Arret arret) {
        // Appending past ARRETS_MAX drops the oldest entry, so the eleventh stall removes the
        // first.
        arrets.add(arret);
        while (arrets.size() > ARRETS_MAX) arrets.remove(0);
    }

    /** Les temporisations entre relances consécutives. */
    private static final long[] ATTENTES_MS = {2_000, 4_000, 8_000};

    /**
     * Le bilan lisible du journal : le nombre d'arrêts, puis chaque arrêt mis
     * en forme par {@link Companion#texte}.
     */
    public String bilan() {
        // With an empty log the result is only the count, e.g. "arrêts d'image 0"; otherwise each
        // entry's texte follows, separated by " ; ".
        final StringBuilder bilan = new StringBuilder("arrêts d'image ").append(arrets.size());
        if (arrets.isEmpty()) return bilan.toString();
        bilan.append(" : ");
        return bilan.append(CollectionUtils.joinToString(arrets, " ; ", null, null,
                (arret) -> Companion.texte(arret), 30)).toString();
    }

    /** Un volume d'octets en Mo, à une décimale. */
    private static String formatMo(long octets) {
        // Divides by 1 048 576 bytes per Mo and prints with the French decimal comma, so 1 572 864
        // bytes gives "1,5 Mo".
        return String.format(Locale.FRANCE, "%.1f Mo", octets / 1_048_576.0);
    }

    /** Le companion : les temporisations, les déclencheurs et la mise en forme du bilan. */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final long[] getATTENTES_MS() { return ATTENTES_MS; }

        /**
         * La mise en forme d'un arrêt : l'heure, le volume reçu et sa
         * répartition par nature, puis les tentatives, le délai de retour de
         * l'image et l'autre version proposée.
         */
        public final String texte(Arret arret) {
            StringBuilder s = new StringBuilder(arret.heure).append(", reçu ")
                    .append(formatMo(arret.totalOctets()));
            long total = arret.totalOctets();
            // The per-type breakdown is shown only when bytes were received, which also keeps
            // texteParPaquet from dividing by zero.
            if (total > 0) {
                ArrayList<NaturePaquet> recus = new ArrayList<>();
                for (NaturePaquet n : NaturePaquet.values()) {
                    // Packet types with no bytes are left out of the breakdown.
                    if (arret.octets[n.ordinal()] > 0) recus.add(n);
                }
                CharSequence detail = CollectionUtils.joinToString(recus, ", ", null, null,
                        (n) -> texteParPaquet(arret, total, n), 30);
                s.append(" (").append(detail).append(')');
            }
            if (arret.tentatives > 0)
                s.append(", relance ").append(arret.tentatives)
                        .append(arret.tentatives > 1 ? " tentatives" : " tentative");
            // A recorded return time wins. "image pas revenue" appears only when there is neither
            // a return time nor an abandon, so an abandoned stall shows only the other-version
            // note.
            if (arret.retourApresMs >= 0)
                s.append(", image revenue en ").append(String.format(
                        Locale.FRANCE, "%.1f", arret.retourApresMs / 1000.0)).append(" s");
            else if (!arret.autreVersion)
                s.append(", image pas revenue");
            if (arret.autreVersion)
                s.append(", autre version proposée");
            return s.toString();
        }

        /** Le libellé d'un paquet de l'arrêt et sa part des octets, en %. */
        private static CharSequence texteParPaquet(Arret arret, long total, NaturePaquet nature) {
            // The percentage is an integer and truncated: 1 byte of 3 shows 33 %, so the parts may
            // add up to less than 100.
            return nature.getTexte() + " " + (arret.octets[nature.ordinal()] * 100 / total) + " %";
        }

        /** Les déclencheurs de la relance, purs. */
        public final boolean doitRelancer(long nowMs, boolean enLecture, boolean image,
                                          long dernierImageMs, long dernierOctetsMs,
                                          long dernierReprisMs, long fondsMs) {
            // Every condition must hold: the player is playing, image is true, an image was seen
            // before but not for SANS_IMAGE_MS, less than RESERVE_MAX_MS is buffered, bytes
            // arrived within OCTETS_RECENTS_MS, and the source has not resumed in the last
            // REPRISE_SOURCE_MS (0 or less means it never did). Example: now 10 000, last image 5
            // 000, buffer 500, last bytes 9 000 and resumption 0 give true.
            return enLecture && image && dernierImageMs > 0
                    && nowMs - dernierImageMs >= SANS_IMAGE_MS
                    && fondsMs < RESERVE_MAX_MS
                    && dernierOctetsMs > 0 && nowMs - dernierOctetsMs <= OCTETS_RECENTS_MS
                    && (dernierReprisMs <= 0 || nowMs - dernierReprisMs >= REPRISE_SOURCE_MS);
        }
    }
}
