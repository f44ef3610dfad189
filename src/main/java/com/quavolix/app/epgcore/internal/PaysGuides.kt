/*
 * Chooses which countries enter the unified grid by counting channels per detected country and
 * keeping the best-represented ones, and filters out channels hidden by their provider. detecter
 * wraps names as category-less pairs and defers to detecterChaines. That method resolves each
 * channel through PaysDeLaChaine with a shared detector, counts only allowed countries, then
 * filters, ranks and truncates. visibles looks up each provider's hidden ids and categories lazily
 * and caches them for the rest of the list.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.organisation.PaysLangues
import java.util.Locale

/**
 * Détection des pays à inclure dans la **grille unifiée** : on compte le nombre de chaînes par pays,
 * et on ne retient que les pays avec assez de chaînes. Le pays vient de [PaysDeLaChaine].
 */
internal object PaysGuides {

    /** Nombre minimal de chaînes par défaut pour retenir un pays. */
    const val MIN_CHAINES: Int = 5

    /**
     * Pays détectés pour une liste de libellés de chaînes (sans catégorie), retenus à partir de
     * [minChaines]. [franceSources] : pays (en minuscules) pouvant être retenus.
     * Tri : pays au plus de chaînes d'abord, départage alphabétique ; au plus [maxPays] pays.
     */
    fun detecter(
        optionsNoms: Collection<String>,
        franceSources: Set<String>,
        minChaines: Int = MIN_CHAINES,
        maxPays: Int = MAX_PAYS,
    ): List<String> = detecterChaines(
        optionsNoms.map { Pair(it, null) },
        franceSources, minChaines, maxPays,
    )

    /** Même décompte, sur des paires (nom, catégorie). */
    fun detecterChaines(
        chaines: Collection<Pair<String, String?>>,
        franceSources: Set<String>,
        minChaines: Int = MIN_CHAINES,
        maxPays: Int = MAX_PAYS,
    ): List<String> {
        val parPays = HashMap<String, Int>()
        for ((nom, categoryName) in chaines) {
            // The same detector serves as the name lookup. The country is lowercased to match
            // franceSources, and channels with no country are skipped.
            val pays = PaysDeLaChaine.de(nom, categoryName) { PaysLangues.detecter(it, null).pays }?.pays
                ?.lowercase(Locale.ROOT)
                ?: continue
            // Countries outside franceSources are never counted, so an empty set always yields an
            // empty list.
            if (pays in franceSources) parPays.merge(pays, 1, Int::plus)
        }
        // Example with minimum 5 and counts fr 7, be 5, ch 5, de 3: de is dropped, fr comes first,
        // and the tie between be and ch is broken alphabetically, giving fr, be, ch before
        // truncation to maxPays.
        return parPays.entries
            .filter { it.value >= minChaines }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(maxPays)
            .map { it.key }
    }

    /**
     * Chaînes visibles : ni leur id parmi les [idsMasques] de leur fournisseur, ni leur catégorie
     * parmi ses [categoriesMasquees]. Chaque ensemble n'est demandé qu'une fois par fournisseur.
     */
    fun visibles(
        chaines: List<ChaineFournisseur>,
        categoriesMasquees: (String) -> Set<String>,
        idsMasques: (String) -> Set<String>,
    ): List<ChaineFournisseur> {
        val categoriesParFournisseur = HashMap<String, Set<String>>()
        val idsParFournisseur = HashMap<String, Set<String>>()
        val resultat = ArrayList<ChaineFournisseur>()
        for (chaine in chaines) {
            val categorieId = chaine.categorieId
            // Hidden ids are fetched for every provider met, even when none of its channels has a
            // category.
            val ids = idsParFournisseur.getOrPut(chaine.fournisseur) { idsMasques(chaine.fournisseur) }
            if (chaine.id in ids) continue
            // A channel with no category can only be hidden by its id.
            if (categorieId != null) {
                // The category set is requested only once a channel of that provider actually has
                // a category.
                val categories = categoriesParFournisseur.getOrPut(chaine.fournisseur) {
                    categoriesMasquees(chaine.fournisseur)
                }
                if (categorieId in categories) continue
            }
            resultat.add(chaine)
        }
        return resultat
    }

    /** Nombre maximal de pays retenus par défaut. */
    const val MAX_PAYS: Int = 10
}
