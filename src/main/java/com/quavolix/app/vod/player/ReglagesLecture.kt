/*
 * Immutable settings bundle filled by ReglagesLoopingAlternatif.normal and secours. The *Ms fields
 * hold milliseconds, and data-class equality compares bundles field by field.
 */
package com.quavolix.app.vod.player

data class ReglagesLecture(
    val mode: RegleLoopingAlternatif.Mode,
    val tunnelPermis: Boolean,
    val modeExtensionSon: Int,
    val sonPcmSeulement: Boolean,
    val changementFrequenceEcran: Boolean,
    val extracteursTolerants: Boolean,
    val tamponMinMs: Int,
    val tamponMaxMs: Int,
    val departMs: Int,
    val repriseMs: Int,
    val imagesEnRetardAffichees: Boolean,
    val heuresRemisesEnOrdre: Boolean,
)
