package com.quavolix.app.fiche

/**
 * Une autre version de lecture : son libellé, son rang et l'id de la version.
 */
internal data class AutreVersionLecture(
    val libelle: String,
    val rang: Int,
    val versionId: String,
)
