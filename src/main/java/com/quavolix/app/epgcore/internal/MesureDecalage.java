/*
 * Measures the time offset between received programmes and the same-titled programmes in the
 * linked raw guide, through one prepared SQL statement. The constructor prepares the statement,
 * `observer` records one gap per matched programme up to 400, `resultat` derives a constant offset
 * from the gaps, and `fermer` releases the statement. After `fermer`, `observer` records nothing.
 */
package com.quavolix.app.epgcore.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import unnamed.StringUtils;

/**
 * Mesure l'écart entre l'heure des programmes reçus et celle des mêmes programmes dans le guide lié.
 */
public final class MesureDecalage {

    /** Nombre maximal d'écarts relevés. */
    public static final int MAX = 400;

    /** Demi-largeur de la fenêtre de recherche autour de l'heure reçue. */
    public static final long QUATRE_HEURES = 4L * 60 * 60 * 1000;

    /**
     * COALESCE turns "no row" into -1, so the query always yields one number: the start of the
     * first same-titled guide programme in the window.
     */
    public static final String REQUETE = "SELECT COALESCE((SELECT g.start_ms FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND m.stream_id=? AND m.source_key=? AND g.title=? AND g.start_ms BETWEEN ? AND ? LIMIT 1), -1)";

    /** Écarts relevés, en millisecondes. */
    private final ArrayList<Long> ecarts = new ArrayList<>();

    private final InstructionProg requete;

    private final String fournisseur;

    /**
     * Guards both the release in `fermer` and further queries in `observer`.
     */
    private boolean ferme;

    public MesureDecalage(@NonNull BaseProg ecriture, @NonNull String fournisseur) {
        this.fournisseur = fournisseur;
        this.requete = ecriture.preparer(REQUETE);
    }

    /** Relâche la requête préparée. Idempotent. */
    public void fermer() {
        if (!ferme) {
            ferme = true;
            requete.fermer();
        }
    }

    /**
     * Relève l'écart avec le programme de même titre trouvé dans la fenêtre, tant que la mesure est
     * ouverte et que {@link #MAX} écarts ne sont pas atteints.
     */
    public void observer(@NonNull String streamId, long startMs, @NonNull String titre) {
        if (ferme || ecarts.size() >= MesureDecalage.MAX) {
            return;
        }
        // The window is four hours either side of the received start, and the title is trimmed
        // before the exact comparison.
        long origine = requete.compter(new Object[]{fournisseur, streamId, "PROVIDER_DIRECT_0358",
                StringUtils.trim(titre).toString(),
                startMs - MesureDecalage.QUATRE_HEURES, startMs + MesureDecalage.QUATRE_HEURES});
        // -1 : aucun programme correspondant.
        if (origine >= 0) {
            // A positive gap means the received programme starts later; received at 20:00 against
            // a guide start of 19:00 gives +3,600,000 ms.
            ecarts.add(startMs - origine);
        }
    }

    /**
     * Décalage constant déduit des écarts relevés, ou {@code null} s'il n'y en a pas.
     */
    @Nullable
    public Long resultat() {
        return OffsetMath.INSTANCE.constantOffset(ecarts);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
