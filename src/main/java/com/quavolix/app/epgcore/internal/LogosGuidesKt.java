/*
 * Downloads missing channel logos for the active guide sources, within a shared budget of 400
 * requests and stopping early when `annule` returns true. Custom sources are skipped, as are
 * sources with no cached channels or no channel carrying a logo. For each remaining source, the
 * set of channels that have programmes is built and passed to `LogosGuides.aTelecharger`, together
 * with on-disk presence and absence checks, to choose the candidates. Those candidates are then
 * downloaded. The importer's logos-in-progress flag is held for the whole loop, and a timing
 * summary is logged when anything was requested.
 */
package com.quavolix.app.epgcore.internal;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.quavolix.app.epgcore.EpgSourceSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;

public final class LogosGuidesKt {

    /**
     * Télécharge les logos manquants des chaînes des sources de guide actives, hors sources
     * personnalisées.
     */
    public static void telechargerLogos(@NonNull EpgImporter ecriture,
                                               @NonNull Function0 annule) {
        File racine = ecriture.getTempDir$app();
        // With no temporary directory, or a cancellation already requested, the method returns
        // before touching the in-progress flag.
        if (racine == null || (Boolean) annule.invoke()) return;
        // Elapsed real time measures the duration, while wall-clock time is the single reference
        // time passed to every `aTelecharger` call.
        long debut = SystemClock.elapsedRealtime();
        long maintenant = System.currentTimeMillis();
        int voulus = 0;
        int ecrits = 0;
        // Set before the `try` and cleared in `finally`, so an exception during a download still
        // resets the flag.
        ecriture.setLogosEnCours$app(true);
        try {
            // Nombre maximal de logos demandés, toutes sources confondues.
            int restant = 400;
            for (ExternalSource source : SourcesGuideKt.activeSources(ecriture)) {
                if (restant <= 0 || (Boolean) annule.invoke()) break;
                if (EpgSourceSettings.Companion.isCustom(source.getKey())) continue;
                var canaux = CanauxGuides.INSTANCE.lire(racine, source.getKey());
                if (canaux == null || canaux.isEmpty()) continue;
                // Skips sources where no channel has a logo, before reading their programmes.
                if (canaux.stream()
                        .allMatch(canal -> canal.getLogo() == null)) continue;
                var emissions = EmissionsGuides.INSTANCE.lire(racine, source.getKey());
                List<String> canauxEmissions = new ArrayList<>(IterableUtils.collectionSizeOrDefault(emissions, 10));
                for (EmissionsGuides.Emission emission : emissions) {
                    canauxEmissions.add(emission.getCanal());
                }
                // Only the channels that appear in the programmes are offered as guide channels to
                // the selection.
                Set<String> chainesGuide = CollectionUtils.toSet(canauxEmissions);
                var candidats = LogosGuides.INSTANCE.aTelecharger(
                        canaux, chainesGuide,
                        s -> LogosGuides.INSTANCE.chemin(racine, s) != null,
                        s -> LogosGuides.INSTANCE.absentDepuis(racine, s),
                        maintenant, restant);
                voulus += candidats.size();
                ecrits += LogosGuides.INSTANCE.telecharger(
                        racine, candidats, annule);
                // The budget shrinks by the number requested, not the number written, so 150
                // candidates out of 400 leave 250 whatever the downloads return.
                restant -= candidats.size();
            }
        } finally {
            ecriture.setLogosEnCours$app(false);
        }
        if (voulus > 0) {
            long secondes = (SystemClock.elapsedRealtime() - debut) / 1000L;
            ecriture.note$app("Logos des chaînes de guide : " + ecrits
                    + " écrit(s) sur " + voulus + " voulu(s), " + secondes + " s");
        }
    }
}
