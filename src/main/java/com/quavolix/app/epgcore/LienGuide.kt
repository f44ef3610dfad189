package com.quavolix.app.epgcore

/**
 * Le lien d'un donneur, dont la notation `fournisseur|portail` se lit par morceaux.
 */
data class LienGuide(
    val fournisseur: String,
    val variante: String,
    /** La notation brute du donneur. */
    val donneur: String,
) {
    /** La partie de la notation avant le `|`. */
    val donneurFournisseur get() = donneur.substringBefore('|')

    /** La partie de la notation après le dernier `|`, ou la notation entière sans `|`. */
    val donneurId get() = donneur.substringAfterLast('|', donneur)
}
