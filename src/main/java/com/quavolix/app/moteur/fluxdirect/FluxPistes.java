/*
 * What a new connection of the direct stream reports to the journal: the tracks discarded while the
 * stream was taken up again (kind, PID, packets dropped, time dropped), the offset shared by every
 * track (null when none), and how a clock change was handled ("contenu", "aucun", or another value).
 */
package com.quavolix.app.moteur.fluxdirect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Les pistes du flux direct à la connexion. */
public final class FluxPistes {

    private FluxPistes() {
    }

    public static final class PisteJetee {

        @NonNull private final TablesTs.Genre genre;
        private final int pid;
        private final long paquets;
        private final long dureeMs;

        public PisteJetee(@NonNull TablesTs.Genre genre, int pid, long paquets, long dureeMs) {
            this.genre = genre;
            this.pid = pid;
            this.paquets = paquets;
            this.dureeMs = dureeMs;
        }

        @NonNull
        public final TablesTs.Genre getGenre() {
            return genre;
        }

        public final int getPid() {
            return pid;
        }

        public final long getPaquets() {
            return paquets;
        }

        public final long getDureeMs() {
            return dureeMs;
        }
    }

    public static final class BilanConnexion {

        @NonNull private final List<PisteJetee> pistes;
        @Nullable private final Long decalageMs;
        @NonNull private final String repere;

        public BilanConnexion(@NonNull List<PisteJetee> pistes, @Nullable Long decalageMs, @NonNull String repere) {
            this.pistes = pistes;
            this.decalageMs = decalageMs;
            this.repere = repere;
        }

        @NonNull
        public final List<PisteJetee> getPistes() {
            return pistes;
        }

        @Nullable
        public final Long getDecalageMs() {
            return decalageMs;
        }

        @NonNull
        public final String getRepere() {
            return repere;
        }
    }
}
