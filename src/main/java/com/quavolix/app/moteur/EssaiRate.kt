package com.quavolix.app.moteur

/**
 * Un essai raté sur une extension.
 *
 * [detail] peut manquer.
 */
data class EssaiRate(
    val extension: String,
    val enCours: Boolean,
    val erreur: String,
    val ecouleMs: Long,
    val suite: String,
    val detail: DetailCoupure? = null,
)
