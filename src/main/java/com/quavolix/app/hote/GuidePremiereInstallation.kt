/*
 * Turns the guide's download and import progress into one bar value and an optional sentence for
 * the first-install screen. The caller polls avancement with the current time. In phase COPIE it
 * reads the bytes received from epgManager. In LECTURE it reads the imported programme count and
 * the merge fraction. Each phase fraction goes to RegleGuidePremiereInstallation.global together
 * with the last shown value. The shown value and the phase are @Volatile so another thread can
 * read them, and texteMessage only maps the rule's chosen message to translated text.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * Calcule la barre et la phrase de l'écran de première installation
 * pendant que le guide se charge. Les décisions sont dans
 * [RegleGuidePremiereInstallation].
 */
internal class GuidePremiereInstallation(
    private val activity: MainActivity,
    private val profile: ConnectionProfile,
    private val debutChargementMs: Long
) {
    /**
     * Last value returned by avancement, starting at 0. It is passed back into global on every
     * call, so each new value is computed from the previous one.
     */
    @Volatile private var affiche = 0f

    /**
     * Starts at COPIE and chooses which branch avancement reads.
     */
    @Volatile var phase: RegleGuidePremiereInstallation.Phase = RegleGuidePremiereInstallation.Phase.COPIE
        private set

    /** L'avance globale à montrer et la phrase (null tant qu'il n'y a rien à dire). */
    fun avancement(maintenantMs: Long): Pair<Float, String?> {
        // L'import a commencé dès qu'un programme est compté ou que la fusion démarre.
        if (phase == RegleGuidePremiereInstallation.Phase.COPIE &&
            (activity.epgManager.importingProgramCount > 0 || activity.epgManager.mergeFraction >= 0f)
        ) phase = RegleGuidePremiereInstallation.Phase.LECTURE
        val mesure = when (phase) {
            RegleGuidePremiereInstallation.Phase.COPIE -> {
                val octets = activity.epgManager.octetsRecusGuide
                val fraction = RegleGuidePremiereInstallation
                    .fractionCopie(octets, maintenantMs)
                // The sentence appears only once at least one byte has arrived. For example, 3 145
                // 728 bytes / 1 048 576 gives "3.0" Mo, and Locale.US keeps the decimal separator
                // a dot.
                val details = octets.takeIf { it > 0 }?.let {
                    Tr.f("Guide : %1\$s Mo reçus", String.format(Locale.US, "%.1f", it / 1_048_576.0))
                }
                Pair(fraction, details)
            }
            RegleGuidePremiereInstallation.Phase.LECTURE -> {
                // A merge fraction below zero selects the sentence with the programme count, while
                // zero or more selects the attaching sentence.
                val fondues = activity.epgManager.mergeFraction
                val programmes = activity.epgManager.importingProgramCount
                Pair(
                    RegleGuidePremiereInstallation.fractionLecture(programmes, fondues),
                    // La fusion a commencé : les programmes sont rattachés aux chaînes.
                    if (fondues >= 0f) Tr.t("Guide : rattachement aux chaînes…")
                    else Tr.f("Lecture du guide : %1\$s programmes", activity.compactCount(programmes))
                )
            }
        }
        val fraction = mesure.first
        val details = mesure.second
        // L'avance de la phase devient l'avance de toute l'installation.
        affiche = RegleGuidePremiereInstallation.global(phase, fraction, affiche)
        // Returns the stored overall value, not the phase fraction, together with the phase's
        // sentence.
        return Pair(affiche, details)
    }

    /** La phrase qui explique d'où vient le guide. */
    fun texteMessage(existePourFournisseur: Boolean, guideDisponible: Boolean = false): String = when (
        RegleGuidePremiereInstallation.message(existePourFournisseur, guideDisponible)
    ) {
        // This when is an expression over the enum, so it must cover every Message value, and each
        // new value needs its sentence here.
        RegleGuidePremiereInstallation.Message.COMPLETE_EN_ARRIERE_PLAN -> Tr.t(
            "Le guide de votre fournisseur est complété par d’autres guides en arrière-plan. Il se met à jour tout seul."
        )
        RegleGuidePremiereInstallation.Message.PAS_DE_GUIDE_FOURNISSEUR -> Tr.t(
            "Votre fournisseur ne fournit pas de guide. TvZapeo en prépare un à partir d’autres guides : les programmes apparaîtront au fur et à mesure."
        )
        RegleGuidePremiereInstallation.Message.FOURNISSEUR_NE_REPOND_PAS -> Tr.t(
            "Votre fournisseur ne répond pas pour le guide. Les guides des pays le remplacent ; nouvel essai au prochain démarrage."
        )
    }
}
