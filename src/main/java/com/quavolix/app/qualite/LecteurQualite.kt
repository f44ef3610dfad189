/*
 * Reads the picture quality marks of a channel: definition (4K, Full HD, HD, SD) and compression
 * (H.265/HEVC, H.264/AVC), from its name and, for a mark the name lacks, from its category name.
 * The highest definition mark wins when several appear.
 */
package com.quavolix.app.qualite

/** Lit la qualité d'une chaîne dans son nom, puis dans le nom de sa catégorie. */
object LecteurQualite {
    private const val AVANT = "(?<![A-Za-z0-9])"
    private const val APRES = "(?![A-Za-z0-9])"
    private val UHD = Regex("(?i)$AVANT(?:2160p?|4k|8k|uhd)$APRES")
    private val FHD = Regex("(?i)$AVANT(?:1080[pi]?|fhd|full[ ._-]?hd)$APRES")
    private val HD = Regex("(?i)$AVANT(?:720[pi]?|hd)$APRES")
    private val SD = Regex("(?i)$AVANT(?:sd|576p?|480p?)$APRES")
    private val H265 = Regex("(?i)$AVANT(?:h\\.?265|hevc|x265)$APRES")
    private val H264 = Regex("(?i)$AVANT(?:h\\.?264|avc|x264)$APRES")

    fun lire(nom: String?, categorie: String?): QualiteLue =
        QualiteLue(
            definition(nom) ?: definition(categorie),
            compression(nom) ?: compression(categorie),
        )

    private fun definition(s: String?): DefinitionLue? = when {
        s == null -> null
        UHD.containsMatchIn(s) -> DefinitionLue.UHD
        FHD.containsMatchIn(s) -> DefinitionLue.FHD
        HD.containsMatchIn(s) -> DefinitionLue.HD
        SD.containsMatchIn(s) -> DefinitionLue.SD
        else -> null
    }

    private fun compression(s: String?): CompressionLue? = when {
        s == null -> null
        H265.containsMatchIn(s) -> CompressionLue.H265
        H264.containsMatchIn(s) -> CompressionLue.H264
        else -> null
    }
}
