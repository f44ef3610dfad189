/*
 * Watches periodic player readings to spot a picture that stops changing while playback goes on,
 * and names a probable cause without ever acting on playback. The caller passes one Releve per
 * tick to noter, which updates the frame counter and its clocks and may return an event that opens
 * or closes a freeze episode. ligne and cause read the same clocks, so noter should see a reading
 * before they are asked about it. A reading with no frame count resets all state.
 */
package com.quavolix.app.moteur

/**
 * Détecteur PASSIF de l'image figée : le flux vit mais l'image ne bouge plus.
 * Ne touche jamais au moteur : il ne fait qu'observer et nommer la cause
 * probable pendant que le gel dure encore.
 *
 * Seuils :
 *  - gel : 5 s sans image ;
 *  - signal TV : 10 s de lecture sans image avec la réserve remplie ;
 *  - octets frais : reçus il y a moins de 2 s ;
 *  - réserve vide : au-dessous d'1 s.
 *
 * L'état mutable (compteur, horloges) vit ici ; l'appelant ne fait que lui
 * passer un Relevé.
 */
class DiagnosticImage {

    /**
     * Events returned by noter: ImageFigee opens a freeze episode once, and ImageRevenue or
     * FinSansImage closes it.
     */
    sealed class Evenement {

        /** L'image a repris seule après [dureeMs]. */
        data class ImageRevenue(val dureeMs: Long) : Evenement()

        /**
         * Lecture arrêtée pendant le gel : l'image n'est pas revenue.
         * [dureeMs] dit depuis combien de temps le gel tenait quand l'arrêt est
         * tombé.
         */
        data class FinSansImage(val dureeMs: Long) : Evenement()

        /**
         * Le gel vient de passer la barre des 10 s avec la réserve pleine : la
         * TV ne sort plus d'image.
         */
        data class ImageFigee(val reserveMs: Long, val sansImageMs: Long) : Evenement()
    }

    /**
     * One snapshot of the player; a null images count makes noter reset the detector.
     */
    data class Releve(
        val maintenantMs: Long,
        val images: Long?,
        val dernierOctetIlYaMs: Long?,
        val reserveMs: Long,
        val attend: Boolean,
        val lit: Boolean,
    )

    /**
     * Last frame count seen; null after a reset, so the next count always counts as a change.
     */
    private var compteur: Long? = null
    /**
     * Time the frame count last changed; 0 means no frame since the last reset, which sansImageMs
     * turns into null.
     */
    private var derniereImageMs = 0L
    /**
     * Moved to now whenever the frame changes or playback is not running, so now minus this is the
     * unbroken time spent playing without a new frame.
     */
    private var litSansImageDepuisMs = 0L
    /**
     * Non-zero only while a reported freeze is open; it holds the start of the stretch, not the
     * time it was reported.
     */
    private var figeeDepuisMs = 0L

    /** Ligne d'affichage de l'état de l'image pour ce relevé. */
    fun ligne(r: Releve): String = DiagnosticCoupure.ligneImage(
        ImageCoupure(
            if (r.images != null) sansImageMs(r.maintenantMs)?.let { it / 1000 } else null,
            r.attend,
            r.lit,
            cause(r),
        ),
    )

    /**
     * Nourrit le détecteur (donc l'horloge [sansImageMs]) avec un relevé et
     * renvoie l'événement survenu, ou null.
     */
    fun noter(r: Releve): Evenement? {
        // The reset also runs oublier's checks on the next reading as a fresh first frame.
        if (r.images == null) {
            oublier()
            return null
        }
        val memeImage = compteur == r.images
        if (!memeImage) {
            compteur = r.images
            derniereImageMs = r.maintenantMs
        }
        if (!memeImage || !r.lit) litSansImageDepuisMs = r.maintenantMs

        // While an episode is open no second ImageFigee is emitted; only a closing event or null
        // comes back.
        if (figeeDepuisMs != 0L) {
            // Example: stretch began at 3000, frame changes at 15000, so ImageRevenue(12000) is
            // returned.
            val etait = r.maintenantMs - figeeDepuisMs
            return when {
                // L'image a bougé : le gel est fini.
                !memeImage -> {
                    figeeDepuisMs = 0L
                    Evenement.ImageRevenue(etait)
                }
                // La lecture s'est arrêtée pendant le gel.
                !r.lit -> {
                    figeeDepuisMs = 0L
                    Evenement.FinSansImage(etait)
                }
                else -> null
            }
        }

        // Example: last change at 1000 while playing, reading at 11000 gives 10000; with a reserve
        // of 2500 this returns ImageFigee(2500, 10000) and opens the episode at 1000. With a
        // reserve below 2000 nothing is emitted and the test repeats on the next reading.
        val gele = r.maintenantMs - litSansImageDepuisMs
        if (gele >= SIGNAL_TV_MS && r.reserveMs >= RESERVE_PLEINE_MS) {
            figeeDepuisMs = litSansImageDepuisMs
            return Evenement.ImageFigee(r.reserveMs, gele)
        }
        return null
    }

    /** Remet le détecteur à zéro. */
    fun oublier() {
        compteur = null
        derniereImageMs = 0L
        litSansImageDepuisMs = 0L
        figeeDepuisMs = 0L
    }

    /** Depuis combien de temps l'image n'a plus bougé ; null avant la première image. */
    fun sansImageMs(maintenant: Long): Long? =
        derniereImageMs.takeIf { it != 0L }?.let { maintenant - it }

    /**
     * The age is passed only when a frame count is present, so a missing count always yields RIEN.
     */
    fun cause(r: Releve): Cause = causeDe(
        sansImageMs = sansImageMs(r.maintenantMs).takeIf { r.images != null },
        dernierOctetIlYaMs = r.dernierOctetIlYaMs,
        reserveMs = r.reserveMs,
        attend = r.attend,
        lit = r.lit,
    )

    enum class Cause { RIEN, FOURNISSEUR, TV, APPLI, RESEAU }

    companion object {
        /** Réserve considérée comme remplie. */
        const val RESERVE_PLEINE_MS = 2_000L

        /** Au-dessous : des octets frais. */
        const val OCTETS_NORMAUX_MS = 2_000L

        /** Au-delà de ce temps sans image, une cause est recherchée. */
        const val SANS_IMAGE_MS = 5_000L

        /** Lecture sans image tenue aussi longtemps : signal TV. */
        const val SIGNAL_TV_MS = 10_000L

        /** Au-dessous : réserve vide. */
        const val RESERVE_VIDE_MS = 1_000L

        /** Texte du journal pour un événement. */
        fun texte(evenement: Evenement): String = when (evenement) {
            is Evenement.ImageFigee -> "Image figée, cause probable : la TV " +
                "· réserve du lecteur ${evenement.reserveMs.seconds()} s · aucune image " +
                "depuis ${evenement.sansImageMs.seconds()} s · rien n'est coupé"
            is Evenement.ImageRevenue -> "Image revenue seule après ${evenement.dureeMs.seconds()} s"
            is Evenement.FinSansImage -> "Lecture arrêtée (pause ou reprise) après " +
                "${evenement.dureeMs.seconds()} s, image pas revenue"
        }

        /**
         * Rounds to the nearest second: 1499 gives 1 and 1500 gives 2.
         */
        private fun Long.seconds(): Long = (this + 500) / 1000

        /** Cause probable d'une image figée. */
        fun causeDe(
            sansImageMs: Long?,
            dernierOctetIlYaMs: Long?,
            reserveMs: Long,
            attend: Boolean,
            lit: Boolean,
        ): Cause {
            // Under 5 s without a new frame, or before any frame, no cause is named.
            if (sansImageMs == null || sansImageMs < SANS_IMAGE_MS) return Cause.RIEN
            // Bytes arrived under 2 s ago, yet the reserve is under 1 s or the player waits.
            // Example: bytes 500 ms ago with a 400 ms reserve gives APPLI. This test comes first,
            // so a waiting player with fresh bytes is APPLI, not FOURNISSEUR.
            if (dernierOctetIlYaMs != null && dernierOctetIlYaMs < OCTETS_NORMAUX_MS &&
                (reserveMs < RESERVE_VIDE_MS || attend)
            ) {
                return Cause.APPLI
            }
            // Waiting with no fresh bytes points at the supplier.
            if (attend) return Cause.FOURNISSEUR
            // Playing and not waiting: the player has data but shows no new frame.
            if (lit) return Cause.TV
            return Cause.RIEN
        }

        /** Libellé d'une cause. */
        fun texte(c: Cause): String = when (c) {
            Cause.FOURNISSEUR -> "fournisseur (données reçues, réserve vide)"
            Cause.TV -> "la TV (réserve présente, le décodeur ne sort plus d'image)"
            Cause.APPLI -> "l'appli (données reçues mais non transmises au lecteur)"
            Cause.RESEAU -> "réseau de l'appareil (box)"
            Cause.RIEN -> "ni le fournisseur ni la TV reconnus"
        }
    }
}
