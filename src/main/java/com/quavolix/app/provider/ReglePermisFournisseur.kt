/*
 * Decides, from a snapshot of provider state, whether an API call, a plain screen image or a
 * poster transfer may run now, must wait, or is refused. Callers build an Etat and pass it to
 * demandeApi or demandeImage; its pauseApresCoupureMs can come from pauseApresCoupure. Transfers
 * go through demandeTransfert with raw counts and elapsed time instead. Other helpers weigh
 * maintenance against recent fiche requests, retries after a playback cut, and when a wait is long
 * enough to log or show. The object holds no mutable state, so callers own all timing and counts.
 */
package com.quavolix.app.provider

/**
 * Règle d'usage du permis des requêtes du fournisseur : qui peut lancer une
 * requête API, une image ou un transfert-affiche, et quand il doit attendre.
 */
internal object ReglePermisFournisseur {

    /** Demandes qui portent sur une fiche (série ou film). */
    val DEMANDES_FICHE: Set<String> = setOf("series_fiche", "films_fiche")

    /**
     * État du fournisseur au moment d'une demande.
     */
    data class Etat(
        val auPremierPlan: Boolean,
        val autorise: Boolean,
        val cycleValide: Boolean,
        /** Le flux a réclamé la voie pour sa lecture. */
        val fluxReserve: Boolean,
        /** Transferts-affiches encore ouverts. */
        val transfertsOuverts: Int,
        /** Pause demandée, 0 sinon. */
        val pauseMs: Long,
        /** Une requête API tient déjà le permis. */
        val permisTenu: Boolean,
        /** Délai restant après la dernière coupure (0 = aucun, ou expiré). */
        val pauseApresCoupureMs: Long = 0L,
    )

    /**
     * Réponse à une demande.
     *  - [Decision.ATTENDRE] — l'appelant réessaiera plus tard.
     *  - [Decision.REFUSEE_LECTURE] — la lecture ou un transfert occupe la voie.
     *  - [Decision.REFUSEE_HORS_LIGNE] — pas au premier plan, pas autorisé ou
     *    cycle invalide.
     *  - [Decision.REFUSEE_PAUSE] — une pause est en cours.
     */
    enum class Decision { ACCORDEE, REFUSEE_LECTURE, REFUSEE_HORS_LIGNE, REFUSEE_PAUSE, ATTENDRE }

    /**
     * Appel API : accordé seulement sans transfert ouvert, sans permis tenu
     * et une fois le délai après coupure écoulé.
     */
    fun demandeApi(etat: Etat): Decision = when {
        // Offline checks come first, so a provider outside the foreground reports
        // REFUSEE_HORS_LIGNE even when the stream holds the lane or a pause is set.
        !etat.auPremierPlan || !etat.autorise || !etat.cycleValide -> Decision.REFUSEE_HORS_LIGNE
        etat.fluxReserve -> Decision.REFUSEE_LECTURE
        etat.pauseMs > 0 -> Decision.REFUSEE_PAUSE
        // The let is the same test as transfertsOuverts > 0. Only temporary obstacles reach this
        // line: one open transfer, a held permit or 500 ms left after a cut all give ATTENDRE
        // rather than a refusal.
        !etat.transfertsOuverts.let { it > 0 } && !etat.permisTenu &&
            etat.pauseApresCoupureMs <= 0 -> Decision.ACCORDEE
        else -> Decision.ATTENDRE
    }

    /**
     * L'image simple de l'écran : refusée pendant la lecture réservée ou
     * tant qu'un transfert est ouvert.
     */
    fun demandeImage(etat: Etat): Decision = when {
        // Unlike demandeApi, pauses and a held permit are not checked here, and an open transfer
        // yields REFUSEE_LECTURE rather than ATTENDRE.
        etat.auPremierPlan && etat.autorise && etat.cycleValide -> {
            if (etat.fluxReserve || etat.transfertsOuverts > 0)
                Decision.REFUSEE_LECTURE
            else Decision.ACCORDEE
        }
        else -> Decision.REFUSEE_HORS_LIGNE
    }

    /**
     * Transfert-affiche : attend la fermeture des autres transferts et du
     * permis, puis le reste de [pauseMs] depuis le dernier transfert.
     */
    fun demandeTransfert(
        transfertsOuverts: Int,
        permisTenu: Boolean,
        depuisDernierMs: Long?,
        pauseMs: Long = PAUSE_ENTRE_TRANSFERTS_MS,
    ): Transfert {
        if (transfertsOuverts <= 0 && !permisTenu) {
            // A null elapsed time means no earlier transfer, so no pause applies. With pauseMs
            // 2000 and 1500 ms since the last transfer, the result is AttendrePause(500).
            if (depuisDernierMs != null && depuisDernierMs < pauseMs) {
                return Transfert.AttendrePause(pauseMs - depuisDernierMs)
            }
            return Transfert.Accorde
        }
        // Any open transfer or a held permit forces this wait, whatever time has passed.
        return Transfert.AttendreFermeture
    }

    /** Réponse à une demande de transfert-affiche. */
    sealed class Transfert {
        object Accorde : Transfert()

        object AttendreFermeture : Transfert()

        data class AttendrePause(val ms: Long) : Transfert()
    }

    /**
     * The match is exact and case-sensitive against the two names in DEMANDES_FICHE.
     */
    fun estFiche(demande: String): Boolean = DEMANDES_FICHE.contains(demande)

    /** Une fiche demandée pendant la maintenance, sans être déjà coupée, l'interrompt. */
    fun ficheCoupeLaMaintenance(demande: String, enMaintenance: Boolean, dejaCoupee: Boolean): Boolean =
        estFiche(demande) && enMaintenance && !dejaCoupee

    /**
     * This requires exactly zero open transfers, whereas demandeTransfert treats any count at or
     * below zero as none open.
     */
    fun fournisseurLibre(permisTenu: Boolean, transfertsOuverts: Int): Boolean =
        !permisTenu && transfertsOuverts == 0

    /**
     * Null means no wait is under way. A wait of 20000 ms is shown and 19999 ms is not; any wait
     * long enough to show is also long enough to log.
     */
    fun attenteAMontrer(attenteMs: Long?): Boolean =
        attenteMs != null && attenteMs >= ATTENTE_A_MONTRER_MS

    fun attenteANoter(attenteMs: Long): Boolean = attenteMs >= ATTENTE_A_NOTER_MS

    /** Maintenance permise si aucune fiche n'a été demandée ou si le calme est écoulé. */
    fun maintenanceAccordee(depuisFicheMs: Long?): Boolean =
        depuisFicheMs == null || depuisFicheMs >= CALME_APRES_FICHE_MS

    /** Reste à attendre après une coupure, 0 si le délai est écoulé. */
    fun pauseApresCoupure(depuisCoupureMs: Long?): Long {
        // The spacing between transfers is reused here. With 800 ms since the cut, 1200 ms remain;
        // null or 2000 ms or more gives 0, which demandeApi treats as expired.
        if (depuisCoupureMs != null && depuisCoupureMs < PAUSE_ENTRE_TRANSFERTS_MS) {
            return PAUSE_ENTRE_TRANSFERTS_MS - depuisCoupureMs
        }
        return 0L
    }

    /**
     * With ESSAIS_MAX at 2, a retry is allowed only while essais is 0 or 1. A request not cut by
     * playback is never retried.
     */
    fun refaireApresLecture(coupeeParLecture: Boolean, essais: Int): Boolean =
        coupeeParLecture && essais < ESSAIS_MAX

    const val ESSAIS_MAX = 2

    /** Délai entre deux transferts-affiches. */
    const val PAUSE_ENTRE_TRANSFERTS_MS = 2_000L

    /** Attente à partir de laquelle elle est montrée à l'écran. */
    const val ATTENTE_A_MONTRER_MS = 20_000L

    /** Attente à partir de laquelle elle est notée. */
    const val ATTENTE_A_NOTER_MS = 10_000L

    /** Calme exigé après une fiche avant d'accorder la maintenance. */
    const val CALME_APRES_FICHE_MS = 60_000L

    /**
     * Résultat des gardes du transfert-affiche.
     */
    enum class Garde {
        /** Le transfert peut avoir lieu. */
        AUTORISE,
        /** La lecture a réservé la voie : le transfert est refusé. */
        COUPEE_PAR_LECTURE,
        /** État qui ne devrait jamais se produire. */
        BUG,
    }

    /**
     * fluxReserve is tested first, so a reserved lane reports COUPEE_PAR_LECTURE even when the
     * permit is already held.
     */
    fun garde(dejaTenu: Boolean, fluxReserve: Boolean): Garde = when {
        fluxReserve -> Garde.COUPEE_PAR_LECTURE
        dejaTenu -> Garde.BUG
        else -> Garde.AUTORISE
    }

    /**
     * Garde du transfert-affiche face au nombre de documents déjà rejoints.
     */
    fun gardeTransfert(documentsRejoints: Int): Garde = when {
        // Any document already joined before the transfer gives BUG; zero or a negative count
        // passes.
        documentsRejoints > 0 -> Garde.BUG
        else -> Garde.AUTORISE
    }
}
