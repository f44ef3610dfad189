/*
 * Decides, through pure functions, how picture and sound are kept in sync: which mode applies and
 * where it came from, whether tunnelling is allowed, what to do after a measurement and which
 * message to show. issue chains them in a fixed order: voulu, a first apresMesure without a
 * measurement that can impose the tunnel, the decoder-error veto, a measured apresMesure and, on
 * BASCULER_INTELLIGENT, a rerun with the tunnel withdrawn. Nothing is stored between calls;
 * bascule and the current phrase arrive as parameters.
 */
package com.quavolix.app.synchroimageson

/** Aiguillage pur de la synchro image↔son, sans effet de bord. */
object ChoixModeSynchro {
    /**
     * Le mode voulu et sa source: [rappelDuSon] puis [modeDuFilm] priment sur [reglage], sauf s'ils
     * sont absents ou valent AUTOMATIQUE.
     */
    fun voulu(
        reglage: ModeSynchro,
        modeDuFilm: ModeSynchro?,
        rappelDuSon: ModeSynchro?,
    ): Voulu = when {
        // A reminder from the sound side wins over the film's own choice, yet both report
        // Source.FILM.
        rappelDuSon != null && rappelDuSon != ModeSynchro.AUTOMATIQUE -> Voulu(rappelDuSon, Source.FILM)
        modeDuFilm != null && modeDuFilm != ModeSynchro.AUTOMATIQUE -> Voulu(modeDuFilm, Source.FILM)
        reglage != ModeSynchro.AUTOMATIQUE -> Voulu(reglage, Source.REGLAGE)
        else -> Voulu(ModeSynchro.AUTOMATIQUE, Source.AUTOMATIQUE)
    }

    /** Le tunnel permis par le réglage. */
    fun tunnelPermis(reglage: ModeSynchro, bascule: Boolean, intelligentPermet: Boolean): Boolean = when (reglage) {
        // TUNNEL always allows the tunnel; INTELLIGENT allows it only when the caller grants it.
        ModeSynchro.TUNNEL -> true
        ModeSynchro.INTELLIGENT -> intelligentPermet
        // En automatique, le tunnel reste permis tant qu'il n'y a pas eu de bascule.
        ModeSynchro.AUTOMATIQUE -> !bascule
    }

    /**
     * Doit-on défaire la bascule automatique? Seulement en AUTOMATIQUE, après une bascule, sans
     * tunnel voulu, et une fois le film mesuré comme non mal calé.
     */
    fun revenirApresBascule(
        reglage: ModeSynchro,
        bascule: Boolean,
        tunnelVoulu: Boolean,
        etat: FilmMalCale.Etat?,
    ): Boolean = reglage == ModeSynchro.AUTOMATIQUE && bascule && !tunnelVoulu && etat != null && etat != FilmMalCale.Etat.MAL_CALE

    /**
     * La phrase à afficher après [courante]: une phrase de retour ([Phrase.RETOUR_AUTO]/[Phrase.RETOUR_MESURE])
     * reste en place tant que [nouvelle] est absente ou n'est qu'un [Phrase.AUTO_GARDE]/[Phrase.AUTO_GARDE_NORMAL];
     * sinon [nouvelle] la remplace.
     */
    fun phraseSuivante(courante: Phrase?, nouvelle: Phrase?): Phrase? =
        if (courante == Phrase.RETOUR_AUTO || courante == Phrase.RETOUR_MESURE) {
            // Example: courante RETOUR_AUTO with nouvelle AUTO_GARDE keeps RETOUR_AUTO, while
            // nouvelle EXIGE_TUNNEL replaces it.
            if (nouvelle == null || nouvelle == Phrase.AUTO_GARDE || nouvelle == Phrase.AUTO_GARDE_NORMAL) courante else nouvelle
        } else {
            nouvelle
        }

    /** Le repli peut-il permettre le tunnel? Jamais en INTELLIGENT. */
    fun repliTunnelPermis(reglage: ModeSynchro?): Boolean = reglage != ModeSynchro.INTELLIGENT

    /** Faut-il revenir au tunnel pour l'ampli? Seulement en AUTOMATIQUE, sur ampli, avec un son tel quel. */
    fun retourTunnelPourAmpli(reglage: ModeSynchro, enAmpli: Boolean, sonTelQuel: Boolean?): Boolean =
        reglage == ModeSynchro.AUTOMATIQUE && enAmpli && sonTelQuel == true

    /** Les données d'entrée de [issue]. */
    data class Situation(
        val reglage: ModeSynchro,
        val choixFilm: ModeSynchro?,
        val sonTelQuel: Boolean,
        val exigeTunnel: Boolean,
        val erreurDecodeurEnTunnel: Boolean,
        val malCale: Boolean = true,
    )

    /** Déroule l'aiguillage complet d'une [Situation]: tunnel permis, correction, phrase et source. */
    fun issue(situation: Situation): Issue {
        /**
         * No sound reminder is passed here, so only the film choice and the setting decide the
         * mode.
         */
        val voulu = voulu(situation.reglage, situation.choixFilm, null)
        var tunnel = tunnelPermis(voulu.mode, bascule = false, intelligentPermet = false)
        /**
         * With etat null, AUTOMATIQUE and TUNNEL always return RIEN, so this pass yields
         * IMPOSER_TUNNEL only in INTELLIGENT with exigeTunnel true, where the tunnel was just
         * refused.
         */
        val apresCandidat = apresMesure(
            voulu.mode,
            tunnelPermis = tunnel,
            etat = null,
            sonTelQuel = situation.sonTelQuel,
            exigeTunnel = situation.exigeTunnel,
            prefereImagePourAmpli = false,
        )
        val bascule = apresCandidat.action == Action.IMPOSER_TUNNEL
        if (bascule) {
            // Le tunnel est imposé: il devient permis aussi en INTELLIGENT.
            tunnel = tunnelPermis(voulu.mode, bascule = false, intelligentPermet = true)
        }
        /**
         * A decoder error in tunnel mode withdraws the tunnel even when it was imposed or set to
         * TUNNEL, and TUNNEL then yields TUNNEL_IMPOSSIBLE.
         */
        if (tunnel && situation.erreurDecodeurEnTunnel) {
            tunnel = false
        }
        val etat = if (situation.malCale) FilmMalCale.Etat.MAL_CALE else FilmMalCale.Etat.CALE
        var apres = apresMesure(voulu.mode, tunnel, etat, situation.sonTelQuel, situation.exigeTunnel, prefereImagePourAmpli = false)
        /**
         * Example: AUTOMATIQUE, sonTelQuel false, exigeTunnel false, badly synced. The tunnel is
         * allowed, so BASCULER_INTELLIGENT comes back; the bascule makes tunnelPermis false, and
         * the rerun returns CORRIGER, giving Issue(false, true, null, AUTOMATIQUE).
         */
        if (apres.action == Action.BASCULER_INTELLIGENT) {
            tunnel = tunnelPermis(voulu.mode, bascule = true, intelligentPermet = bascule)
            apres = apresMesure(voulu.mode, tunnel, etat, situation.sonTelQuel, situation.exigeTunnel, prefereImagePourAmpli = false)
        }
        /**
         * Only CORRIGER becomes the correction flag; IMPOSER_TUNNEL and BASCULER_INTELLIGENT have
         * already been applied to tunnel.
         */
        return Issue(tunnel, apres.action == Action.CORRIGER, apres.phrase, voulu.source)
    }

    /** Ce qu'il faut faire après une mesure, selon le réglage. */
    fun apresMesure(
        reglage: ModeSynchro,
        tunnelPermis: Boolean,
        etat: FilmMalCale.Etat?,
        sonTelQuel: Boolean?,
        exigeTunnel: Boolean?,
        prefereImagePourAmpli: Boolean,
    ): Suite = when (reglage) {
        ModeSynchro.TUNNEL -> Suite(Action.RIEN, if (tunnelPermis) null else Phrase.TUNNEL_IMPOSSIBLE)
        ModeSynchro.INTELLIGENT -> when {
            // The tunnel requirement is tested before sonTelQuel, so it wins in INTELLIGENT.
            exigeTunnel == true ->
                Suite(if (tunnelPermis) Action.RIEN else Action.IMPOSER_TUNNEL, Phrase.EXIGE_TUNNEL)
            sonTelQuel == true -> Suite(Action.RIEN, Phrase.INTELLIGENT_SON_TEL_QUEL)
            // Correction needs sonTelQuel to be explicitly false; null falls through to RIEN.
            etat == FilmMalCale.Etat.MAL_CALE && !tunnelPermis && sonTelQuel == false ->
                Suite(Action.CORRIGER)
            else -> Suite(Action.RIEN)
        }
        ModeSynchro.AUTOMATIQUE -> when {
            // A null etat counts as not badly synced, so nothing happens before a measurement.
            etat != FilmMalCale.Etat.MAL_CALE -> Suite(Action.RIEN)
            prefereImagePourAmpli -> Suite(
                Action.RIEN,
                if (tunnelPermis) Phrase.AUTO_GARDE else Phrase.AUTO_GARDE_NORMAL,
            )
            sonTelQuel == true -> Suite(Action.RIEN, Phrase.AUTO_SON_TEL_QUEL)
            // With the sound format unknown, there is no action and no phrase until it is known.
            sonTelQuel == null -> Suite(Action.RIEN)
            tunnelPermis && exigeTunnel == true -> Suite(Action.RIEN, Phrase.EXIGE_TUNNEL)
            tunnelPermis && exigeTunnel == null -> Suite(Action.RIEN)
            // The tunnel is allowed and not required, so switch to INTELLIGENT instead of
            // correcting; without the tunnel, correction follows.
            tunnelPermis -> Suite(Action.BASCULER_INTELLIGENT)
            else -> Suite(Action.CORRIGER)
        }
    }

    enum class Action { RIEN, BASCULER_INTELLIGENT, CORRIGER, IMPOSER_TUNNEL }

    data class Suite(val action: Action, val phrase: Phrase? = null)

    enum class Source { AUTOMATIQUE, REGLAGE, FILM }

    data class Issue(
        val tunnel: Boolean,
        val correction: Boolean,
        val phrase: Phrase?,
        val source: Source,
    )

    enum class Phrase {
        INTELLIGENT_SON_TEL_QUEL, AUTO_SON_TEL_QUEL, TUNNEL_IMPOSSIBLE,
        EXIGE_TUNNEL, RETOUR_AUTO, RETOUR_MESURE,
        AUTO_GARDE,
        AUTO_GARDE_NORMAL,
    }

    data class Voulu(val mode: ModeSynchro, val source: Source)
}
