/*
 * Classifies each channel's guide by where its epgId comes from, and turns the tally into a
 * one-line summary. compter walks the id → epgId map, asks origine about each entry, and adds it
 * to one of five counters in a Compte. ligne then formats that Compte. Only channels present in
 * the map count as having a guide, so the no-guide figure is derived from the separately passed
 * total rather than counted.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epgcore.EpgSourceSettings

/**
 * Compte l'origine du GUIDE par chaîne : « d'où vient le guide de mes chaînes » (choix / personnel /
 * fournisseur / pays / autre / aucun). Ici, juste la **classification** et la **mise en forme**.
 *
 * L'origine d'une chaîne découle de son `epgId` :
 *  • guide choisi à la main → [Origine.CHOIX] ;
 *  • provider custom → [Origine.PERSONNEL] ;
 *  • sinon l'un des providers du fournisseur → [Origine.FOURNISSEUR] ;
 *  • sinon identifiant rangé par pays → [Origine.PAYS] ;
 *  • sinon autre → [Origine.AUTRE].
 */
internal object OriginesGuide {

    /** Origine d'un guide. */
    internal enum class Origine { CHOIX, PERSONNEL, FOURNISSEUR, PAYS, AUTRE }

    /**
     * Compte des chaînes par origine du guide. [total] = nombre de chaînes analysées ;
     * [choix]/[personnel]/[fournisseur]/[pays]/[autre] = nombre avec guide, répartis par origine ;
     * [sansGuide] = chaînes sans guide (jamais négatif).
     */
    internal data class Compte(
        val total: Int,
        val choix: Int,
        val personnel: Int,
        val fournisseur: Int,
        val pays: Int,
        val autre: Int,
    ) {
        /**
         * Every mapped channel lands in exactly one origin, so this equals the number of entries
         * in the map given to compter.
         */
        val avecGuide: Int get() = choix + personnel + fournisseur + pays + autre
        /**
         * Clamped because total is passed separately from the map: with total 10 and 12 mapped
         * channels, 10 − 12 would give −2, which is shown as 0.
         */
        val sansGuide: Int get() = (total - avecGuide).coerceAtLeast(0)
    }

    /** Classe une chaîne selon l'origine de son guide (voir la doc du fichier). */
    fun origine(epgId: String, choix: Boolean): Origine {
        // Checked first, so a hand-picked guide counts as a choice even when its epgId would also
        // match a later rule.
        if (choix) return Origine.CHOIX
        if (EpgSourceSettings.isCustom(epgId)) return Origine.PERSONNEL
        // Exact match against two fixed provider ids; any other id falls through to the country
        // lookup.
        if (epgId == "PROVIDER_DIRECT_0358" || epgId == "PROVIDER_SHORT_CENTRAL_1084") return Origine.FOURNISSEUR
        if (SourcesRangees.INSTANCE.pays(epgId) != null) return Origine.PAYS
        return Origine.AUTRE
    }

    /**
     * Compte les origines sur les chaînes : [total] = nombre de chaînes,
     * [epgIdsParChaine] = id → epgId retenu, [idsChoix] = ids dont le guide a été choisi à la main.
     */
    fun compter(
        total: Int,
        epgIdsParChaine: Map<String, String>,
        idsChoix: Set<String>,
    ): Compte {
        var choix = 0
        var personnel = 0
        var fournisseur = 0
        var pays = 0
        var autre = 0
        for ((id, epgId) in epgIdsParChaine) {
            // Membership in idsChoix is tested by channel id, not by epgId, so two channels
            // sharing one guide can land in different origins.
            when (origine(epgId, id in idsChoix)) {
                Origine.CHOIX -> choix++
                Origine.PERSONNEL -> personnel++
                Origine.FOURNISSEUR -> fournisseur++
                Origine.PAYS -> pays++
                Origine.AUTRE -> autre++
            }
        }
        return Compte(total, choix, personnel, fournisseur, pays, autre)
    }

    /** Ligne résumant le compte ; la part « autre » n'apparaît que si elle est non nulle. */
    fun ligne(c: Compte): String {
        // Example: with autre 0 the line ends "…pays 4) · 3 sans guide" with no autre segment;
        // with autre 2, " · autre 2" is inserted before the closing parenthesis.
        val tail = if (c.autre > 0) " · autre ${c.autre}" else ""
        return "GUIDE : ${c.avecGuide} chaînes avec guide (choix ${c.choix}" +
            " · personnel ${c.personnel} · fournisseur ${c.fournisseur} · pays ${c.pays}" +
            tail + ") · ${c.sansGuide} sans guide"
    }
}
