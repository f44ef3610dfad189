package com.quavolix.app.qualite

/**
 * Qualité lue pour l'appareil : sa définition et sa compression, chacune
 * null quand elle n'a pas été déterminée.
 */
data class QualiteLue(
    val definition: DefinitionLue?,
    val compression: CompressionLue?,
)
