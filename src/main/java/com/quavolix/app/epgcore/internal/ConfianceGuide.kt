/*
 * Rates how far the guide found for a channel can be trusted. pourChaine gives one Raison per
 * channel from the way it was linked to its guide; each Raison carries a Note, and the channels
 * whose note is A_VERIFIER are the ones the user is asked to check. ordre ranks the link types,
 * the lowest being the surest.
 */
package com.quavolix.app.epgcore.internal

internal object ConfianceGuide {
    /** Note d'un guide, de la moins sûre à la plus sûre (le rang le plus élevé gagne). */
    enum class Note { A_VERIFIER, BONNE, SURE }

    /** Pourquoi une chaîne a reçu sa note. */
    enum class Raison(val note: Note) {
        CHOISI(Note.SURE),
        FOURNISSEUR(Note.SURE),
        IDENTIFIANT(Note.SURE),
        NOM_EXACT(Note.SURE),
        NOM_COMPACT(Note.BONNE),
        IDENTIFIANT_PROCHE(Note.BONNE),
        SANS_DETAIL(Note.BONNE),
        NOM_PROCHE(Note.A_VERIFIER),
        PLUSIEURS_CHAINES(Note.A_VERIFIER),
    }

    /** Rang d'un type de rattachement : le plus bas est le plus sûr. */
    fun ordre(type: TypeRattachement): Int = when (type) {
        TypeRattachement.CHOIX -> 0
        TypeRattachement.IDENTIFIANT -> 1
        TypeRattachement.NOM_EXACT -> 2
        TypeRattachement.NOM_COMPACT -> 3
        TypeRattachement.IDENTIFIANT_PROCHE -> 4
        TypeRattachement.NOM_PROCHE -> 5
    }

    /**
     * Raison d'une chaîne dont le guide vient de [origine] : un choix de l'utilisateur ou le guide du
     * fournisseur lui-même sont sûrs ; sinon la manière dont [lien] l'a rattachée décide.
     */
    fun pourChaine(
        choisie: Boolean,
        origine: String,
        guideFournisseur: Boolean,
        lien: ChainesEncoreSansGuide.Lien?,
    ): Raison {
        if (choisie) return Raison.CHOISI
        if (guideFournisseur) return Raison.FOURNISSEUR
        if (lien == null) return Raison.SANS_DETAIL
        return when (lien.type) {
            TypeRattachement.CHOIX -> Raison.CHOISI
            TypeRattachement.IDENTIFIANT -> Raison.IDENTIFIANT
            TypeRattachement.IDENTIFIANT_PROCHE -> Raison.IDENTIFIANT_PROCHE
            // Un nom porté par plusieurs chaînes du guide peut mener à la mauvaise.
            else -> if (lien.chainesDuGuide > 1) Raison.PLUSIEURS_CHAINES else when (lien.type) {
                TypeRattachement.NOM_EXACT -> Raison.NOM_EXACT
                TypeRattachement.NOM_COMPACT -> Raison.NOM_COMPACT
                else -> Raison.NOM_PROCHE
            }
        }
    }

    /** Vrai quand la raison demande un coup d'œil de l'utilisateur. */
    fun aVerifier(raison: Raison?): Boolean = raison?.note == Note.A_VERIFIER
}
