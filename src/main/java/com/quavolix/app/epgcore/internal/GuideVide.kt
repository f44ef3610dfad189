/*
 * Decides whether a channel's guide is a filler, meaning that in the sliding window starting now
 * it has at least two programmes that all share the same normalized title. dansFenetre picks the
 * programmes that overlap the window, and the list overload of estVide compares each normalized
 * title with the first one. sansGuidesVides runs that test per channel and drops every programme
 * of the channels that fail it.
 */
package com.quavolix.app.epgcore.internal

/**
 * Critère "guide vide" : à partir des lignes [FusionGuide.Ligne] (ou des
 * [EmissionsGuides.Emission]), un canal est "de guide vide" quand sa fenêtre
 * [NOW, NOW+FENETRE_MS] contient au moins [MIN_EMISSIONS] programmes ET que chacun porte
 * **exactement** le même titre (après [cle] : trim + casse + normalisation des espaces,
 * rien de plus).
 *
 * - La normalisation sert à ne pas rater un doublon évident ("  TF1 " vs "tf1").
 * - La fenêtre est glissante depuis maintenant, pas calendaire.
 */
internal object GuideVide {

    /** Durée de la fenêtre examinée depuis maintenant (24 h). */
    const val FENETRE_MS: Long = 24L * 3_600_000L

    /** En dessous de ce nombre de programmes répertoriés sur la fenêtre, le répéteur ne prouve rien. */
    const val MIN_EMISSIONS: Int = 2

    /**
     * Any run of whitespace, tabs and newlines included, becomes one space, so "  TF1  news" and
     * "tf1 news" give the same key.
     */
    private fun cle(titre: String): String =
        titre.trim().lowercase().replace(Regex("\\s+"), " ")

    /**
     * Overlap test with strict bounds: a programme ending exactly at maintenant, or starting
     * exactly at maintenant + fenetreMs, is outside.
     */
    fun dansFenetre(debut: Long, fin: Long, maintenant: Long, fenetreMs: Long = FENETRE_MS): Boolean =
        fin > maintenant && debut < maintenant + fenetreMs

    /**
     * @param titres Les titres des programmes **déjà dans la fenêtre courte**,
     * pas forcément triés.
     */
    fun estVide(titres: List<String>): Boolean {
        // An empty or single-title list is never reported as empty.
        if (titres.size < MIN_EMISSIONS) return false
        val premiere = cle(titres.first())
        return titres.all { cle(it) == premiere }
    }

    /** Raccourci sur des lignes du guide : ne garde que celles de la fenêtre courte. */
    fun estVide(lignes: List<FusionGuide.Ligne>, maintenant: Long): Boolean =
        estVide(
            lignes
                .filter { dansFenetre(it.debut, it.fin, maintenant) }
                .map { it.titre },
        )

    /** Retire toutes les émissions des canaux dont le guide est vide (critère évalué par canal). */
    fun sansGuidesVides(emissions: List<EmissionsGuides.Emission>, maintenant: Long): List<EmissionsGuides.Emission> {
        // Window filtering happens inside each channel group, so programmes outside the window
        // never affect that channel's verdict.
        val videIds = emissions.groupBy { it.canal }
            .filterValues { liste -> estVide(liste.filter { dansFenetre(it.debut, it.fin, maintenant) }.map { it.titre }) }
            .keys
        // When no channel is empty, the input list itself is returned.
        return if (videIds.isEmpty()) emissions else emissions.filter { it.canal !in videIds }
    }
}
