/*
 * Collects timestamped lines about transfers, readiness and buffer underruns while a film or
 * episode starts. It then writes one summary through the ecrire callback. Each line carries the
 * time elapsed since construction, taken from the horloge callback. Lines stop being kept after 60
 * s or once fin has run, and fin writes at most once. Shared fields are guarded by the object's
 * monitor.
 */
package com.quavolix.app.lofavod;

import com.quavolix.app.playback.SuiviTransferts;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ThemeColors;

/**
 * Relevé des transferts pendant la première minute du démarrage d'un film ou
 * d'un épisode.
 */
public final class SuiviDemarrage implements SuiviTransferts {

    private final synchronized void noter(String str) {
        if (this.ecrit) {
            return;
        }

        // Elapsed time is measured from debutMs. Events after 60,000 ms are dropped, and so is
        // everything after the summary is written.
        long currentTimeMillis = ((Number) this.horloge.invoke()).longValue() - this.debutMs;
        if (currentTimeMillis > DUREE_MS) {
            return;
        }
        this.lignes.add("+" + secondes(currentTimeMillis) + " s " + str);
    }

    private final String secondes(long j) {
        // Locale.ROOT keeps a dot as the decimal mark. For example, 1,534 ms gives "1.5".
        return String.format(Locale.ROOT, "%.1f", Double.valueOf(j / 1000.0d));
    }

    public final void conteneur(Conteneur conteneur) {
        conteneur.getClass();
        synchronized (this) {
            this.conteneur = conteneur;
        }
    }

    @Override
    public void ferme(long octets, String source) {
        source.getClass();
        // The closed transfer is labelled with the current transfer count, meaning the most
        // recently opened number.
        int numero;
        synchronized (this) {
            numero = this.transferts;
        }
        // Bytes are shown in whole kilobytes by integer division, so 1,500 bytes shows as 1 Ko.
        long j = octets / 1024;
        StringBuilder sb = ThemeColors.append(new StringBuilder(), "transfert n°", numero, " fermé par ", source, " : ");
        noter(ThemeColors.append(sb, j, " Ko reçus").toString());
    }

    public final synchronized void fin(String resultat) {
        resultat.getClass();
        if (this.ecrit) {
            return;
        }
        // Setting the flag before the callback makes later calls to fin and noter do nothing, so
        // the summary is emitted once.
        this.ecrit = true;
        this.ecrire.invoke(texte(resultat));
    }

    @Override
    public void ouvert(long octetDemande, long latenceMs, long pauseMs, Integer codeHttp, String erreur) {
        int numero;
        synchronized (this) {
            // The counter is incremented under the lock, so concurrent openings each get a
            // distinct number.
            int i = this.transferts + 1;
            this.transferts = i;
            numero = i;
        }

        String libelle = (erreur == null) ? "ouvert" : ThemeColors.concat("ÉCHEC d'ouverture (", erreur, ")");
        String codeTexte = (codeHttp != null) ? ", HTTP " + codeHttp : "";
        StringBuilder resultBuilder = ThemeColors.append(new StringBuilder(), "transfert n°", numero, " ", libelle, " : octet demandé ");
        resultBuilder.append(octetDemande);
        ThemeColors.append(resultBuilder, ", attente ", latenceMs, " ms dont pause ");
        resultBuilder.append(pauseMs);
        resultBuilder.append(" ms");
        resultBuilder.append(codeTexte);
        noter(resultBuilder.toString());
    }

    @Override
    public void permisAccorde(long octets, long attenteMs) {
    }

    public final void pret() {
        synchronized (this) {
            // Only the first call records the PRÊT line and its start-up time. Later calls return
            // at once.
            if (this.pret) {
                return;
            }
            this.pret = true;
        }
        long currentTimeMillis = ((Number) this.horloge.invoke()).longValue() - this.debutMs;
        noter(ThemeColors.concat("PRÊT : démarrage en ", secondes(currentTimeMillis), " s"));
    }

    @Override
    public void refuse(long octetDemande, String raison) {
        raison.getClass();
        noter("transfert refusé avant ouverture (octet demandé " + octetDemande + ") : " + raison);
    }

    public final void reserveVide() {
        boolean pretDeja;
        synchronized (this) {
            pretDeja = this.pret;
        }
        // An empty buffer is only recorded after readiness, so waiting during the initial load is
        // not logged as an underrun.
        if (!pretDeja) {
            return;
        }

        noter("RÉSERVE VIDE (le lecteur attend des données)");
    }

    public final synchronized String texte(String resultat) {
        resultat.getClass();
        long j = this.repriseMs;
        // For example, repriseMs 125,000 gives "reprise à 2 min 5 s". Zero or less means playback
        // starts from the beginning.
        String debut = (j > 0)
                ? "reprise à " + (j / 60000L) + " min " + ((j / 1000L) % 60L) + " s"
                : "depuis le début";
        StringBuilder sb = new StringBuilder();
        sb.append("SUIVI démarrage film/épisode (");
        sb.append(debut);
        sb.append(") · ");
        sb.append(this.transferts);
        sb.append(" transfert(s) en ");
        // The reported duration is capped at 60 s, matching the window in which lines are kept.
        long min = Math.min(((Number) this.horloge.invoke()).longValue() - this.debutMs, DUREE_MS);
        sb.append(secondes(min));
        sb.append(" s · fin du relevé : ");
        sb.append(resultat);
        sb.append("\nConteneur : ");
        Conteneur conteneur = this.conteneur;
        // A null container, or one with no key, prints as "pas encore lu".
        sb.append((conteneur == null || conteneur.getCle() == null) ? "pas encore lu" : conteneur.getCle());
        sb.append("\n");

        sb.append(CollectionUtils.joinToString(this.lignes, "\n", null, null, null, 62));
        return sb.toString();
    }

    public static final long DUREE_MS = 60000;

    public static final Companion Companion = new Companion(null);

    private final Function0 horloge;
    private final Function1 ecrire;

    private final long repriseMs;
    /** Instant du début du relevé, selon l'horloge. */
    private final long debutMs;

    private Conteneur conteneur;

    private final ArrayList<String> lignes;

    private int transferts;

    private boolean pret;

    private boolean ecrit;

    public SuiviDemarrage(long repriseMs, Function0 horloge, Function1 ecrire) {
        horloge.getClass();
        ecrire.getClass();
        this.repriseMs = repriseMs;
        this.horloge = horloge;
        this.ecrire = ecrire;
        // The clock is read once here, and every later timestamp is relative to this value.
        this.debutMs = ((Number) horloge.invoke()).longValue();
        this.lignes = new ArrayList<>();
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
