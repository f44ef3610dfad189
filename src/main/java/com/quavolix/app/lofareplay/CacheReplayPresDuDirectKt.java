/*
 * Decides what happens after the network stream ends while playback is near live. It closes the
 * finished connection and measures how far playback has moved since the previous near-live end. It
 * then polls RegleFinPresDuDirect every pasMs until the answer is something other than waiting.
 * finPresDuDirectMs lives on the CacheReplay across calls and holds the position of the last such
 * end, or -1.
 */
package com.quavolix.app.lofareplay;

import com.quavolix.app.messages.Erreurs;
import unnamed.ErreurImpossible;


public final class CacheReplayPresDuDirectKt {

    // Après une connexion terminée près du direct : selon RegleFinPresDuDirect,
    // finit le flux, attend que la réserve baisse, ou rouvre une connexion.
    public static final FluxReseau suiteDuDirect(CacheReplay replay, FluxReseau flux) {
        // Cleared before closing, so the replay no longer points at the connection being shut.
        replay.setFluxCourant$app(null);

        try {
            flux.fermer();
        } catch (IllegalStateException ignore) {
        } catch (Exception e) {
            Erreurs.INSTANCE.noter("replay", "fermer la connexion finie près du direct", e);
        }

        Long instantane = replay.positionRelativeMs$app();

        Double posInitiale = null;

        boolean repliInitial = replay.getFinPresDuDirectMs$app() >= 0;

        // posInitiale is the playback advance, in seconds, since the previous near-live end:
        // previous 120000 ms and now 125500 ms give 5.5. It stays null on the first such end or
        // when no position is known.
        if (instantane != null && repliInitial) {
            posInitiale = Double.valueOf(
                    (instantane.longValue() - replay.getFinPresDuDirectMs$app()) / 1000.0
            );
        }

        // Stored before the loop so that the next call measures from this end. An unknown position
        // stores -1, which makes that next call leave posInitiale null.
        replay.setFinPresDuDirectMs$app(instantane != null ? instantane.longValue() : -1L);

        boolean attenteSignalee = false;

        long debutMs = ((Number) replay.getHorloge$app().invoke()).longValue();

        // Loops only while no stop has been requested and the player is active. The wait time is
        // measured from debutMs, which is taken once before the loop.
        while (!replay.getArretDemande$app() && replay.getLecteurActif$app().invoke().booleanValue()) {
            double reserveS = replay.reserveTotaleS$app();

            long maintenantMs = ((Number) replay.getHorloge$app().invoke()).longValue();

            long attenteMs = maintenantMs - debutMs;

            RegleFinPresDuDirect.Suite suite = RegleFinPresDuDirect.INSTANCE.suite(
                    instantane != null,
                    posInitiale,
                    reserveS,
                    attenteMs,
                    replay.getCfg$app().getPresDuDirect()
            );

            switch (suite) {
                case ROUVRIR:
                    replay.getTrace$app().invoke(
                            "cache : près du direct, réouverture avec "
                                    + ((int) reserveS)
                                    + " s de réserve : suite de l'enregistrement"
                    );

                    FluxReseau reouvert = replay.reconnecter$app(
                            null,
                            "suite de l'enregistrement près du direct",
                            false
                    );

                    if (reouvert == null) {
                        // A failed reconnection falls back to playing from the reserve already on
                        // disk.
                        return CacheReplayReserveKt.repartirSurReserve(replay);
                    }

                    return reouvert;

                case FINIR:
                    replay.getTrace$app().invoke(
                            "cache : près du direct, rien de nouveau depuis "
                                    + "la dernière ouverture : fin du flux"
                    );

                    return null;

                case ATTENDRE:
                    // The wait message is traced only on the first ATTENDRE pass.
                    if (!attenteSignalee) {
                        replay.getTrace$app().invoke(
                                "cache : près du direct, le fournisseur a tout envoyé : "
                                        + "aucune connexion pendant que la réserve baisse ("
                                        + ((int) reserveS)
                                        + " s), réouverture sous "
                                        + ((int) replay.getCfg$app().getPresDuDirect().getRouvrirSousS())
                                        + " s"
                        );
                    }

                    replay.dormir$app(replay.getCfg$app().getPasMs());

                    attenteSignalee = true;

                    continue;

                default:
                    ErreurImpossible.throwNoBranch();
                    return null;
            }
        }

        // If the loop ended because the player went inactive, the whole replay is stopped. A
        // requested stop returns without calling arreter.
        if (!replay.getLecteurActif$app().invoke().booleanValue()) {
            replay.arreter();
        }

        return null;
    }
}
