package com.quavolix.app.recherche

/** Une personne trouvée dans le cast des titres d'un fournisseur. */
data class Personne(
    /** Le nom tel qu'il s'écrit. */
    val nom: String,
    /** Une photo, ou `null`. */
    val photo: String?,
    /** Le nombre de titres où son nom apparaît. */
    val titres: Int,
)
