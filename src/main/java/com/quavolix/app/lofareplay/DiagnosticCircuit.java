/*
 * Formats diagnostic text for the receive circuit of the replay buffer. ligne turns a Releve
 * snapshot of counters and flags into one line, with sizes in whole Ko. lignePanne prints a stored
 * line, or an absence sentence when it is null, followed by the open-buffer count, the shared
 * live-buffer counter and the late-close counter. The singleton keeps no state of its own beyond
 * the static counter, which is reached through getCachesVivants.
 */
package com.quavolix.app.lofareplay;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiagnosticCircuit {
    public static final DiagnosticCircuit INSTANCE = new DiagnosticCircuit();

    /** Nombre de tampons vivants, affiché par [lignePanne]. */
    public static final AtomicInteger cachesVivants = new AtomicInteger(0);

    private DiagnosticCircuit() {
    }

    /** Octets, en kilo-octets. */
    private static String ko(long octets) {
        // Integer division truncates: 1536 bytes gives "1 Ko" and anything under 1024 gives "0
        // Ko".
        return octets / 1024L + " Ko";
    }

    public final AtomicInteger getCachesVivants() {
        return cachesVivants;
    }

    public String ligne(Releve r) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale. The
        // last-reception age is cut to whole seconds, so 2999 ms shows 2 s, and the three trailing
        // flags add text only when true.
        return "CIRCUIT : reçu " + ko(r.recusOctets) + " · jeté au début " + String.format(Locale.ROOT, "%.1f", r.jetesDebutS) + " s · jeté au raccord " + ko(r.jetesRaccordOctets)
                + " · écrit sur disque " + ko(r.ecritsOctets) + " · lu par le lecteur " + ko(r.lusParLeLecteurOctets) + " · en attente sur disque " + ko(r.enAttenteOctets)
                + " · raccord " + (r.enRaccord ? "en cours" : "non") + " · connexion " + (r.connexionOuverte ? "ouverte" : "fermée")
                + " · dernière réception il y a " + (r.derniereReceptionIlYaMs / 1000L /* s */) + " s" + (r.fini ? " · flux fini" : "") + (r.echec ? " · tampon en échec" : "") + (r.arretDemande ? " · arrêt demandé" : "");
    }

    /** Ligne de panne : le relevé donné, ou une phrase d'absence, suivi des compteurs de tampons. */
    public String lignePanne(String relevePerime, int ouverts, int fermeturesTardives) {
        // A null argument means no line is available; any non-null string is printed as given.
        String debut = relevePerime == null
                ? "CIRCUIT : relevé absent (tampon fermé, ou relevé effacé par la fermeture d'un ancien tampon)"
                : relevePerime;
        return debut
                + " · tampons ouverts " + ouverts
                + " · tampons vivants " + cachesVivants.get()
                + " · fermetures tardives d'un ancien tampon " + fermeturesTardives;
    }

    /**
     * Immutable snapshot with every field final and set once in the constructor; sizes are in
     * bytes, jetesDebutS in seconds and the reception age in milliseconds.
     */
    public static final class Releve {
        private final long recusOctets;
        private final double jetesDebutS;
        private final long jetesRaccordOctets;
        private final long ecritsOctets;
        private final long lusParLeLecteurOctets;
        private final long enAttenteOctets;
        private final boolean enRaccord;
        private final boolean connexionOuverte;
        private final long derniereReceptionIlYaMs;
        private final boolean fini;
        private final boolean echec;
        private final boolean arretDemande;

        public Releve(long recusOctets, double jetesDebutS, long jetesRaccordOctets, long ecritsOctets, long lusParLeLecteurOctets, long enAttenteOctets, boolean enRaccord, boolean connexionOuverte, long derniereReceptionIlYaMs, boolean fini, boolean echec, boolean arretDemande) {
            this.recusOctets = recusOctets;
            this.jetesDebutS = jetesDebutS;
            this.jetesRaccordOctets = jetesRaccordOctets;
            this.ecritsOctets = ecritsOctets;
            this.lusParLeLecteurOctets = lusParLeLecteurOctets;
            this.enAttenteOctets = enAttenteOctets;
            this.enRaccord = enRaccord;
            this.connexionOuverte = connexionOuverte;
            this.derniereReceptionIlYaMs = derniereReceptionIlYaMs;
            this.fini = fini;
            this.echec = echec;
            this.arretDemande = arretDemande;
        }

        public final boolean getArretDemande() {
            return arretDemande;
        }

        public final boolean getConnexionOuverte() {
            return connexionOuverte;
        }

        public final long getDerniereReceptionIlYaMs() {
            return derniereReceptionIlYaMs;
        }

        public final boolean getEchec() {
            return echec;
        }

        public final long getEcritsOctets() {
            return ecritsOctets;
        }

        public final long getEnAttenteOctets() {
            return enAttenteOctets;
        }

        public final boolean getEnRaccord() {
            return enRaccord;
        }

        public final boolean getFini() {
            return fini;
        }

        public final double getJetesDebutS() {
            return jetesDebutS;
        }

        public final long getJetesRaccordOctets() {
            return jetesRaccordOctets;
        }

        public final long getLusParLeLecteurOctets() {
            return lusParLeLecteurOctets;
        }

        public final long getRecusOctets() {
            return recusOctets;
        }
    }
}
