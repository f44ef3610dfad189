/*
 * Pure rules for the favourites screen: ordering and moving channel keys, a film's watch state,
 * new-episode detection, grid rows ending in a "Voir tout" cell, and typing an index on a channel
 * grid. rangeeChaines builds the Rangee that repere reads to decide whether a tile is numbered.
 * saisir returns a Saisie whose buffer the caller passes back on the next key press; the SAISIE_MS
 * timeout is left to the caller.
 */
package com.quavolix.app.ui.marvin.favoris

import com.quavolix.app.tv.TvListOrder
import unnamed.NumberParser
/**
 * Règles pures de « Marvin Favoris » : le repère porté par une vignette, l’ordre des
 * chaînes, et la manière de présenter un nombre de posters dans une grille fixe.
 */
object RegleFavoris {

    /**
     * Le repère (1-basé) porté par une vignette quand la rangée est tronquée par
     * « Voir tout » ; aucun repère sinon, ou si l’index sort de `0 until total`.
     */
    fun repere(index: Int, total: Int, rangee: Rangee): Int? =
        if (rangee.voirTout && index in 0 until total) index + 1 else null

    /**
     * Déplace [cle] de [decalage] rangs dans [liste] (borné aux extrémités). Sans objet si la
     * clé est absente ou si la position ne change pas.
     */
    fun deplacer(liste: List<String>, cle: String, decalage: Int): List<String> {
        // indexOf finds only the first occurrence, so with duplicate keys only that one moves. An
        // absent key, and so any key in an empty list, returns before coerceIn sees an empty
        // range.
        val de = liste.indexOf(cle)
        if (de < 0) return liste
        val vers = (de + decalage).coerceIn(0, liste.size - 1)
        if (vers == de) return liste
        return liste.toMutableList().apply {
            // After removeAt the list is one shorter, so vers is still a valid insertion index: in
            // [a, b, c, d], moving b by +5 clamps vers to 3 and gives [a, c, d, b].
            add(vers, removeAt(de))
        }
    }

    /** L’état d’un film dans la liste de l’écran. */
    enum class EtatFilm {
        PAS_VU,

        /** Position mémorisée : fin NON atteinte. */
        EN_COURS,

        /** Film entièrement regardé. */
        VU
    }

    /**
     * L’état d’un FILM : une position mémorisée l’emporte, puis le drapeau « regardé
     * jusqu’au bout ».
     */
    fun etatFilm(positionMs: Long, aEteFinie: Boolean): EtatFilm = when {
        // A positive position wins even when aEteFinie is true. A zero position together with the
        // flag gives VU.
        positionMs > 0L -> EtatFilm.EN_COURS
        aEteFinie -> EtatFilm.VU
        else -> EtatFilm.PAS_VU
    }

    /** Un nouvel épisode existe si un épisode a déjà été vu et qu’un plus récent est paru. */
    fun nouvelEpisode(vu: Long?, dernier: Long?): Boolean =
        vu != null && vu > 0L && dernier != null && dernier > vu

    /** Le filtre de la barre de l’écran. */
    enum class Filtre {
        TOUT,
        CHAINES,
        FILMS,
        SERIES
    }

// --- Présentation d’une grille de posters ------------------------------------------

    /**
     * La présentation d’une grille : combien de vignettes montrer, et si la dernière case
     * devient l’action « Voir tout ».
     */
    data class Rangee(val montrees: Int, val voirTout: Boolean)

// --- Ordre des chaînes -------------------------------------------------------------

    /** Départage : la position d’origine de l’élément dans la liste. */
    private fun cleTri(wp: IndexedValue<*>): Comparable<*> = wp.index

    /**
     * Le rang de l’élément dans `order` ; un élément que `order` ne nomme pas passe APRÈS
     * tous les éléments nommés.
     */
    private fun <T> positionDans(
        rangs: Map<String, Int>,
        cleDe: (T) -> String,
        wp: IndexedValue<T>
    ): Comparable<*> = rangs[cleDe(wp.value)] ?: Int.MAX_VALUE

    /**
     * Trie [liste] selon le rang de la clé de chaque élément dans [order] ; les éléments
     * absents de [order] passent après, dans leur ordre d’origine.
     */
    fun <T> ordonner(liste: List<T>, cleDe: (T) -> String, order: List<String>): List<T> {
        // associate keeps the last rank of a key that appears twice in order, so [x, y, x] ranks x
        // at 2.
        val rangs = order.withIndex().associate { (rang, cle) -> cle to rang }

        // Unnamed items rank at Int.MAX_VALUE, and ties break on the original index: keys [c, a,
        // z, b] with order [a, b, c] sort to a, b, c, z.
        return liste
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<T>>(
                    { positionDans(rangs, cleDe, it) },
                    { cleTri(it) }
                )
            ).map { it.value }
    }

// ----------------------------------------------------------------------------------

    /**
     * L’ordre à enregistrer pour les CHAÎNES EFFECTIVEMENT VISIBLES : les emplacements des
     * chaînes visibles connues sont réaffectés dans l’ordre où elles paraissent dans [toutes],
     * les autres clés gardent leur place.
     */
    fun ordreChaines(order: TvListOrder, visibles: List<String>, toutes: List<String>): TvListOrder {
// Seules les chaînes visibles participent à la réaffectation.
        val visiblesUniques = visibles.toHashSet()
        val positions = toutes
            .filter { it in visiblesUniques }
            .distinct()
        val pool = positions.toHashSet()
        val disponiblesPourVisibles = positions.iterator()
        // positions holds each visible key that toutes knows, in toutes order. Each pooled visible
        // key takes the next slot, and there are exactly as many slots as such keys, so next()
        // never runs dry. Keys missing from toutes stay put: visibles [b, a, x] with toutes [a, b,
        // c] give [a, b, x].
        val cleEffectives = visibles.distinct().map { cle ->
            if (cle in pool) disponiblesPourVisibles.next() else cle
        }
        return order.copy(TvListOrder.keepUnknown(cleEffectives, order.order))
    }

    /**
     * La rangée d’une grille : tout montrer si le total tient ; au-delà, la dernière case
     * devient l’action « Voir tout ».
     */
    fun rangeeChaines(total: Int, maxParRangee: Int = RANGEE_MAX): Rangee =
        if (total <= maxParRangee) {
            // A negative total shows zero tiles.
            Rangee(total.coerceAtLeast(0), false)
        } else {
            // With the default maximum of 10, a total of 11 shows 9 tiles, and the tenth cell
            // becomes "Voir tout".
            Rangee(maxParRangee - 1, true)
        }

// --- Saisie d’index au pavé d’une grille de chaînes --------------------------------
// L’utilisateur TAPE un index, et la vignette VISÉE se calcule ici, en pure logique.

    /** Le tampon de la saisie et le rang ciblé. */
    data class Saisie(
        val tampon: String,
        val cible: Int?
    )

    /** Combien de colonnes la grille de chaînes montre. */
    const val COLONNES_CHAINES = 5

    const val RANGEE_MAX = COLONNES_CHAINES + 5

    /** Délai après lequel le tampon de saisie retombe après la dernière touche. */
    const val SAISIE_MS = 1500L

    /**
     * Accepte UNE touche du pavé (0..9) pour une grille de [maximum] éléments.
     * - La touche est ajoutée au tampon ; si le tampon obtenu se lit comme un nombre de
     *   `1..maximum` sans dépasser la longueur de `maximum`, il cible ce rang.
     * - Sinon, la touche seule cible son rang si elle est dans `1..maximum`.
     * - Sinon (ou grille vide, ou touche invalide) : tampon vide, aucune cible.
     * Ne planifie PAS le délai de saisie ([SAISIE_MS]).
     */
    fun saisir(tampon: String, touche: Int, maximum: Int): Saisie {
        // An empty grid or a key outside 0..9 clears the buffer and leaves no target.
        if (maximum <= 0 || touche !in 0..9) return Saisie("", null)
        val tamponAvant = "$tampon$touche"
        val valeur = NumberParser.toIntOrNull(10, tamponAvant)
        // With maximum 12, any buffer longer than two characters is refused. An unparsable buffer
        // gives null and also falls through.
        val demande = valeur?.takeIf { it in 1..maximum && tamponAvant.length <= maximum.toString().length }
        // demande counts from 1 and cible from 0, hence the subtraction.
        if (demande != null) {
// La longueur bornée à celle de `maximum` écarte les zéros de tête superflus.
            return Saisie(tamponAvant, demande - 1)
        }
        val toucheValide = touche in 1..maximum
        // As a fallback the key starts a fresh buffer on its own: with maximum 12, key 5 targets
        // index 4. Key 0 never targets anything.
        return if (toucheValide) Saisie(touche.toString(), touche - 1) else Saisie("", null)
    }
}
