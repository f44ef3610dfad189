/*
 * Works out the label shown for a channel. A user-chosen name wins if it is still non-empty after
 * trimming. Otherwise the raw catalog name goes through a fallback picked by the caller: trim, EPG
 * compaction or ChannelNameCleaner. Every item-based variant goes through avecRepli, and avecRepli
 * shares nettoyerChoix with the string-based affiche, so every path treats a blank custom name as
 * absent.
 */
package com.quavolix.app.tv

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.EpgNames

/**
 * Nom visible d'une chaîne : renommage utilisateur s'il existe, sinon nom
 * brut passé par la fonction de repli demandée.
 */
object NomChaine {
    const val RENOMMAGE_ACTIF: Boolean = true

    /** Nom choisi nettoyé, sinon nom brut nettoyé par [ChannelNameCleaner]. */
    fun affiche(customName: String?, rawName: String): String {
        return nettoyerChoix(customName) ?: ChannelNameCleaner.clean(rawName)
    }

    /** Repli sur le nom brut, seulement débarrassé des espaces aux bords. */
    fun afficheBrut(item: CatalogItem): String {
        return avecRepli(item) { it.trim() }
    }

    /** Repli sur la version compacte du nom pour le guide EPG. */
    fun afficheEpg(item: CatalogItem): String {
        return avecRepli(item) { EpgNames.compact(it) }
    }

    fun avecRepli(item: CatalogItem, fallback: (String) -> String): String {
        // The fallback runs only when the chosen name is null or blank. For example, nomChoisi "
        // " on an item named " Sport 1 " gives fallback(" Sport 1 ").
        return nettoyerChoix(item.nomChoisi) ?: fallback(item.name)
    }

    fun nettoyerChoix(customName: String?): String? {
        return customName?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Nom choisi puis nom brut, sans doublons. */
    fun noms(item: CatalogItem): List<String> {
        // mapNotNull drops a blank chosen name. distinct drops the raw name when it equals the
        // trimmed chosen name, so the list holds one or two entries.
        return listOf(nettoyerChoix(item.nomChoisi), item.name)
            .mapNotNull { it }
            .distinct()
    }

    /** Nom affiché et nom brut, chacun normalisé, séparés par une espace. */
    fun texteRecherche(customName: String?, rawName: String, normalize: (String) -> String): String {
        // Both forms are included so a search still matches the original name after a rename.
        val visible = normalize(affiche(customName, rawName))
        val brut = normalize(rawName)
        return "$visible $brut"
    }

    /** Repli sur le nom brut nettoyé par [ChannelNameCleaner]. */
    fun affiche(item: CatalogItem): String {
        return avecRepli(item) { ChannelNameCleaner.clean(it) }
    }
}
