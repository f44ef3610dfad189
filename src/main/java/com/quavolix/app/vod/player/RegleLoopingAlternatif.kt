/*
 * Holds the stateless decision rules for the Looping alternatif mode, which is used when playback
 * fails, stutters or shows frame times going backwards. Callers pass an Entree giving the cause,
 * along with the current Mode and whether switching is enabled, and suite picks the next step.
 * ordreDecodeurs ranks the decoders to try, apresBascule records which decoder stuttered, and
 * rendu decides for each frame whether a late frame is shown or dropped. Afterwards, a Rapport
 * gathers format, device, decoder and frame counters, and texte turns it into a log line followed
 * by a readable summary.
 */
package com.quavolix.app.vod.player

object RegleLoopingAlternatif {

    enum class Mode { NORMAL, SECOURS }
    /**
     * Each cle is the lowercase token that texte prints after raison= in its log line.
     */
    enum class Entree(val cle: String) {
        ECHEC("echec"), BOUTON("bouton"), SACCADES("saccades"), DESORDRE("desordre"),
    }
    enum class Suite { BASCULER, PANNEAU_ECHEC, LECTEUR_EXTERNE, CONSEIL_LECTEUR_EXTERNE, RIEN }

    /**
     * The cle is printed after resultat= in the log line, while texte maps each value to a
     * separate French phrase.
     */
    enum class Resultat(val cle: String) {
        LU_JUSQU_AU_BOUT("lu_jusqu_au_bout"),
        ARRETE("arrete"),
        ECHEC("echec"),
        ECHEC_PUIS_LECTEUR_EXTERNE("echec_puis_lecteur_externe"),
        LECTEUR_EXTERNE("lecteur_externe"),
        AUTRE_VERSION("autre_version"),
    }

    /**
     * When a Rapport carries no counters, each of these three counts prints as "?".
     */
    data class CompteursRendu(
        val jeteesEnRetard: Long,
        val perduesAuDecodeur: Long,
        val afficheesEnRetard: Long,
    )

    data class Decodeur(val nom: String, val logiciel: Boolean)
    /**
     * Holds the decoder names that already failed and the one marked as stuttering, if any.
     */
    data class NotesDecodeurs(val echoues: Set<String>, val saccade: String?)
    data class Rapport(
        val raison: Entree,
        val conteneur: String?,
        val codecImage: String?,
        val codecSon: String?,
        val profil: String?,
        val bits: Int?,
        val modele: String,
        val resultat: Resultat,
        val decodeurAvant: String? = null,
        val decodeurApres: String? = null,
        val compteurs: CompteursRendu? = null,
    )

    /**
     * This value is in microseconds and is compared against a frame streak in rattrapee.
     */
    const val RETARD_JETE_PAR_MEDIA3_US: Long = 30_000L
    const val RECULS_BASCULE: Long = 10L
    const val SACCADES_BOUTON_MIN: Long = 10L
    /**
     * Caps how many film keys retenir keeps.
     */
    const val FILMS_RETENUS: Int = 200

    /**
     * SECOURS requires the fallback to be on and the saved decoder to be among the failed ones, so
     * a null saved decoder always gives NORMAL.
     */
    fun modeOuverture(decodeurEnregistre: String?, echoues: List<String>, secoursActif: Boolean): Mode =
        if (secoursActif && decodeurEnregistre != null && decodeurEnregistre in echoues) {
            Mode.SECOURS
        } else {
            Mode.NORMAL
        }

    /**
     * For example, 9 backward steps gives false and 10 gives true.
     */
    fun desordre(reculs: Long): Boolean = reculs >= RECULS_BASCULE

    /**
     * A SACCADES entry always qualifies, while a button press qualifies only with at least ten
     * counted stutters.
     */
    fun basculePourSaccades(entree: Entree, saccades: Long): Boolean =
        entree == Entree.SACCADES || (entree == Entree.BOUTON && saccades >= SACCADES_BOUTON_MIN)

    fun boutonLecteurVisible(
        mode: Mode,
        basculeActive: Boolean,
        visibleSinon: Boolean,
        disponible: Boolean,
        reglageActif: Boolean,
    ): Boolean {
        // Availability overrides everything, then the setting forces the button while normal mode
        // can still switch, and otherwise the caller's default decides.
        if (!disponible) return false
        if (reglageActif && mode == Mode.NORMAL && basculeActive) return true
        return visibleSinon
    }

    /**
     * Order matters: an enabled switch in NORMAL mode beats every entry, and otherwise the entry
     * decides, so DESORDRE ends at RIEN.
     */
    fun suite(mode: Mode, entree: Entree, basculeActive: Boolean): Suite =
        when {
            basculeActive && mode == Mode.NORMAL -> Suite.BASCULER
            entree == Entree.ECHEC -> Suite.PANNEAU_ECHEC
            entree == Entree.BOUTON -> Suite.LECTEUR_EXTERNE
            entree == Entree.SACCADES -> Suite.CONSEIL_LECTEUR_EXTERNE
            else -> Suite.RIEN
        }

    /**
     * True only when there is no initial error code and the code falls within 3001 to 3004 or 4001
     * to 4006.
     */
    fun formatRefuse(errorCodeInitial: Int?, errorCode: Int): Boolean =
        errorCodeInitial == null && ((errorCode in 3001..3004) || (errorCode in 4001..4006))

    /**
     * Moves the key to the end, dropping earlier copies, and keeps the newest 200; for example,
     * [x, y, z] with y gives [x, z, y].
     */
    fun retenir(films: List<String>, cle: String): List<String> =
        (films.filterNot { it == cle } + cle).takeLast(FILMS_RETENUS)

    /**
     * A failure resumes where playback stopped, while other entries use the saved position, and
     * negative values become 0.
     */
    fun position(entree: Entree, positionCourante: Long, positionSauvee: Long): Long =
        (if (entree == Entree.ECHEC) positionCourante else positionSauvee).coerceAtLeast(0L)

    fun ordreDecodeurs(
        decodeurs: List<Decodeur>,
        echoues: Set<String>,
        enregistre: String?,
        actif: String? = null,
    ): List<String> {
        // Failed decoders are removed before either ordering.
        val restants = decodeurs.filter { it.nom !in echoues }
        // With an active decoder, other hardware decoders come first with the saved one leading,
        // then the active one again, then software; for example, hardware A, B, C and software S,
        // saved C and active A give [C, B, A, S].
        if (actif != null) {
            val autresMateriels = restants.filterNot { it.nom == actif || it.logiciel }
                .sortedBy { if (it.nom == enregistre) 0 else 1 }
            val encoreVu = restants.filter { it.nom == actif }
            val logiciels = restants.filter { it.logiciel && it.nom != actif }
            return (autresMateriels + encoreVu + logiciels + emptyList<Decodeur>()).map { it.nom }.distinct()
        }
        // Without an active decoder, the saved one leads, then other hardware in list order, then
        // software, and distinct drops repeated names.
        val enTeteEnregistre = restants.filter { it.nom == enregistre }
        val autresMateriels = restants.filterNot { it.logiciel || it.nom == enregistre }
        val logiciels = restants.filter { it.logiciel && it.nom != enregistre }
        return (enTeteEnregistre + autresMateriels + logiciels + emptyList<Decodeur>())
            .map { it.nom }
            .distinct()
    }

    /**
     * A missing name on either side gives "?", which texte shows as inconnu.
     */
    fun decodeurRepris(avant: String?, apres: String?): String =
        when {
            avant == null || apres == null -> "?"
            avant == apres -> "repris"
            else -> "change"
        }

    /**
     * The first line uses space-separated key=value tokens, so spaces in the profile and model
     * become underscores to keep each field a single token, and French summary lines follow.
     */
    fun texte(rapport: Rapport): String {
        val c = rapport.compteurs
        val ligne = "LOOPING_ALTERNATIF " +
            "raison=${rapport.raison.cle} " +
            "conteneur=${rapport.conteneur.diag()} " +
            "image=${rapport.codecImage.diag()} son=${rapport.codecSon.diag()} " +
            "profil=${rapport.profil.diag().replace(' ', '_')} " +
            "bits=${rapport.bits.diag()} modele=${rapport.modele.diag().replace(' ', '_')} " +
            "resultat=${rapport.resultat.cle} " +
            "decodeur=${decodeurRepris(rapport.decodeurAvant, rapport.decodeurApres)} " +
            "jetees_retard=${c?.jeteesEnRetard.diag()} " +
            "perdues_decodeur=${c?.perduesAuDecodeur.diag()} " +
            "affichees_retard=${c?.afficheesEnRetard.diag()}"
        val raison = when (rapport.raison) {
            Entree.ECHEC -> "le réglage normal ne lit pas le film"
            Entree.BOUTON -> "bouton Lecteur"
            Entree.SACCADES -> "images perdues"
            Entree.DESORDRE -> "heures des images qui reculent"
        }
        val resultat = when (rapport.resultat) {
            Resultat.LU_JUSQU_AU_BOUT -> "lu jusqu'au bout"
            Resultat.ARRETE -> "arrêté par la personne"
            Resultat.ECHEC -> "échec aussi en Looping alternatif"
            Resultat.ECHEC_PUIS_LECTEUR_EXTERNE -> "échec, puis lecteur externe"
            Resultat.LECTEUR_EXTERNE -> "lecteur externe demandé"
            Resultat.AUTRE_VERSION -> "autre version choisie"
        }
        val decodeur = when (decodeurRepris(rapport.decodeurAvant, rapport.decodeurApres)) {
            "repris" -> "repris " +
                "(${rapport.decodeurApres.diag()})"
            "change" -> "changé " +
                "(${rapport.decodeurAvant.diag()} → ${rapport.decodeurApres.diag()})"
            else -> "inconnu"
        }
        return buildString {
            append(ligne)
            append("\n").append("Raison").append(" : ").append(raison)
            append("\n").append("Format").append(" : conteneur ").append(rapport.conteneur.diag())
            append(" · image ").append(rapport.codecImage.diag())
                .append(" (profil ").append(rapport.profil.diag())
            append(", ").append(rapport.bits.diag()).append(" bits) · son ")
                .append(rapport.codecSon.diag())
            append("\n").append("Appareil").append(" : ").append(rapport.modele.diag())
            append("\n").append("Décodeur d'image").append(" : ").append(decodeur)
            append("\n").append("Résultat").append(" : ").append(resultat)
            append("\n").append("Images jetées en retard")
                .append(" : ").append(c?.jeteesEnRetard.diag())
            append(" · ").append("perdues avant le décodeur")
                .append(" : ").append(c?.perduesAuDecodeur.diag())
            append(" · ").append("affichées en retard")
                .append(" : ").append(c?.afficheesEnRetard.diag())
        }
    }

    /**
     * Null, empty or whitespace-only values print as "?".
     */
    private fun Any?.diag(): String =
        this?.toString()?.takeIf { it.isNotBlank() } ?: "?"

    /**
     * Marks the active decoder only when stutter caused the switch, and otherwise returns the
     * notes unchanged.
     */
    fun apresBascule(notes: NotesDecodeurs, entree: Entree, saccades: Long, actif: String?): NotesDecodeurs =
        if (basculePourSaccades(entree, saccades) && actif != null) notes.copy(saccade = actif) else notes

    /** Retard au-delà de celui que Media3 jette, mais encore dans la marge permise. */
    fun rattrapee(streakEnCours: Long, arriereEnMs: Long): Boolean =
        streakEnCours < -RETARD_JETE_PAR_MEDIA3_US && streakEnCours >= -arriereEnMs

    /**
     * Only the count against the threshold decides; for example, count 5 with threshold 5 gives
     * true.
     */
    fun conseilLecteurExterne(compte: Long, duree: Long, seuil: Long): Boolean =
        compte >= seuil

    /**
     * A late frame before the first rendered one is shown if it lags by no more than arriereEnMs
     * and dropped otherwise; for example, -50000 with 100000 gives AFFICHEE_EN_RETARD and -150000
     * gives JETEE, and every other case is left to Media3.
     */
    fun rendu(streakEnCours: Long, premiereImageRendue: Boolean, arriereEnMs: Long): Rendu =
        when {
            streakEnCours < 0 && !premiereImageRendue -> when {
                streakEnCours >= -arriereEnMs -> Rendu.AFFICHEE_EN_RETARD
                else -> Rendu.JETEE
            }
            else -> Rendu.COMME_MEDIA3
        }

    /**
     * Rebuilding depends on the setting alone.
     */
    fun reconstructionPermise(reglageActif: Boolean): Boolean = reglageActif

    /**
     * This is the per-frame outcome returned by rendu.
     */
    enum class Rendu { COMME_MEDIA3, AFFICHEE_EN_RETARD, JETEE }
}
