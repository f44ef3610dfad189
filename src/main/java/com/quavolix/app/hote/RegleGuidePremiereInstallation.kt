/*
 * Pure, stateless rules for a first install that uses the provider's guide. They decide whether to
 * copy the guide at load, whether to read it right away or read the country guides afterwards,
 * which message to show, and how to build a one-line timing summary. Progress works in two steps:
 * fractionCopie or fractionLecture gives a fraction within the phase, and global maps it onto a
 * single bar from 0 to 0.99. Each caller passes raw flags, byte counts and timestamps, and nothing
 * is kept between calls. A guide counts as empty only once it is finished, but reading it right
 * away also needs at least OCTETS_GUIDE_VIDE bytes.
 */
package com.quavolix.app.hote

import kotlin.math.max

/**
 * Règles de la première installation pour le guide du fournisseur : quand le copier, quand le lire,
 * quel message afficher et comment mesurer l'avancement de la barre de progression.
 */
object RegleGuidePremiereInstallation {

    /** Taille (octets) au-dessous de laquelle la base guide est considérée comme vide. */
    const val OCTETS_GUIDE_VIDE = 2_048L

    /** Délai (12 heures) au bout duquel la copie du guide au chargement est de nouveau tentée. */
    const val ESSAI_OUVERTURE_MS: Long = 12 * 60 * 60 * 1_000L

    /**
     * Values returned by message; the order of its checks, not the order of these values, decides
     * which one wins.
     */
    enum class Message {
        COMPLETE_EN_ARRIERE_PLAN,
        PAS_DE_GUIDE_FOURNISSEUR,
        FOURNISSEUR_NE_REPOND_PAS,
    }

    /** Message à afficher selon l'état du guide du fournisseur. */
    fun message(guideVide: Boolean, fournisseurNeRepondPas: Boolean = false): Message = when {
        // The empty-guide check comes first, so an empty guide shows PAS_DE_GUIDE_FOURNISSEUR even
        // when the provider also fails to respond.
        guideVide -> Message.PAS_DE_GUIDE_FOURNISSEUR
        fournisseurNeRepondPas -> Message.FOURNISSEUR_NE_REPOND_PAS
        else -> Message.COMPLETE_EN_ARRIERE_PLAN
    }

    /** Vrai uniquement quand rien n'a été conservé d'une installation précédente. */
    fun premiere(mineurInstallee: Boolean, comptesConserves: Boolean, canauxConserves: Boolean): Boolean =
        !mineurInstallee && !comptesConserves && !canauxConserves

    /** Une base guide de moins de [OCTETS_GUIDE_VIDE] octets une fois le guide fini est jugée vide. */
    fun guideVide(guideFini: Boolean, octetsGuide: Long): Boolean =
        guideFini && octetsGuide in 0 until OCTETS_GUIDE_VIDE

    /** Le guide peut être lu tout de suite s'il est prêt, non vide et d'une taille suffisante. */
    fun lireMaintenant(guidesDesPaysPrets: Boolean, pasDesPays: Boolean, octetsGuide: Long = Long.MAX_VALUE): Boolean =
        guidesDesPaysPrets && !pasDesPays && octetsGuide >= OCTETS_GUIDE_VIDE

    /** Les guides des pays sont lus ensuite s'il y en a et, quand ils sont demandés, seulement si le guide l'est aussi. */
    fun guidesDesPaysEnsuite(guidesDesPaysPrets: Boolean, pasDesPays: Int, pasDesPassDemandes: Boolean, guideDemande: Boolean): Boolean =
        guidesDesPaysPrets && pasDesPays > 0 && (!pasDesPassDemandes || guideDemande)

    /**
     * Copie du guide au chargement : aucun essai connu, horloge revenue en arrière, ou dernier essai
     * plus ancien que [ESSAI_OUVERTURE_MS].
     */
    fun copierAuChargement(guideFournisseur: Boolean, dernierEssaiMs: Long, maintenantMs: Long): Boolean =
        guideFournisseur && (dernierEssaiMs <= 0L || maintenantMs < dernierEssaiMs ||
            maintenantMs - dernierEssaiMs >= ESSAI_OUVERTURE_MS)

    /** Résumé lisible des durées de la première installation. */
    fun bilan(copieS: Long, lectureS: Long?, pretS: Long?): String {
        // A null lectureS means reading goes on in the background, and a negative value means no
        // guide was copied. For example, -1 gives the "aucune" text and 42 gives "42 s".
        val lecture = if (lectureS != null) {
            if (lectureS < 0L) "aucune (pas de guide copi\u00e9)" else "$lectureS s"
        } else {
            "reprise en arri\u00e8re-plan"
        }
        // A null pretS means the TV was opened before loading finished.
        val pret = if (pretS != null) "pr\u00eat apr\u00e8s $pretS s de chargement" else "TV ouverte avant la fin"
        return "Premi\u00e8re installation \u00b7 guide du fournisseur : copie $copieS s \u00b7 lecture $lecture" +
            " \u00b7 $pret \u00b7 guides des pays t\u00e9l\u00e9charg\u00e9s pendant le chargement, lus ensuite"
    }

    /** Avancement (0-1) de la copie du guide. */
    fun fractionCopie(octetsCopies: Long, octetsTotaux: Long): Float {
        // Zero or negative copied bytes always give 0, whatever the total.
        if (octetsCopies <= 0) return 0f
        // With a known total the result is capped at 0.95, so the copy never shows as complete.
        // For example, 50 MB of 100 MB gives 0.5, and 100 of 100 gives 0.95.
        if (octetsTotaux > 0) return (octetsCopies.toFloat() / octetsTotaux).coerceIn(0f, 0.95f)
        // Sans total connu : courbe asymptotique bornée à 90 %, jamais 100 % avant la fin.
        return (octetsCopies * 0.9f / (octetsCopies + 20_000_000f)).coerceIn(0f, 0.9f)
    }

    /**
     * A negative fractionPourcentage means no percentage is known. Known: 0.5 gives 0.85 + 0.07 =
     * 0.92. Unknown: 150,000 messages give 0.4. The unknown curve stays below 0.8 and the known
     * range starts at 0.85, so the value jumps up once a percentage appears.
     */
    fun fractionLecture(messagesDecodes: Int, fractionPourcentage: Float): Float =
        if (fractionPourcentage >= 0f) {
            // Un vrai pourcentage est connu : il occupe la plage 85 % à 99 %.
            0.85f + 0.14f * fractionPourcentage.coerceIn(0f, 1f)
        } else {
            // Sans total : courbe asymptotique bornée à 80 % selon le nombre de messages décodés.
            (0.8f * messagesDecodes / (messagesDecodes + 150_000f)).coerceIn(0f, 0.8f)
        }

    /** Avancement global 0-1 : COPIE occupe les 40 premiers %, LECTURE les 59 suivants.
     *  La valeur ne descend jamais sous [large]. */
    fun global(phase: Phase, intraPhase: Float, large: Float = 0f): Float {
        // Out-of-range intra-phase values are clamped first, so a bad input cannot push a phase
        // outside its slice.
        val local = intraPhase.coerceIn(0f, 1f)
        // COPIE covers 0 to 0.40 and LECTURE covers 0.40 to 0.99. For example, LECTURE at 0.92
        // gives 0.40 + 0.5428 = 0.9428.
        val derive = when (phase) {
            Phase.COPIE -> local * 0.40f
            Phase.LECTURE -> 0.40f + local * 0.59f
        }
        // Passing the last value shown as large keeps the bar from moving backwards. For example,
        // large 0.5 with COPIE at 0.3 (0.12) still returns 0.5.
        return max(large, derive)
    }

    /**
     * Selects which slice of the overall bar global uses.
     */
    enum class Phase { COPIE, LECTURE }
}
