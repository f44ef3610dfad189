/*
 * Holds one video track's format; cle and texte delegate to RegleFormat, so formats with the same
 * MIME type, bit depth and height share one key.
 */
package com.quavolix.app.decodeur

/** Format d'une piste vidéo : type MIME, profil, profondeur en bits, dimensions et cadence. */
data class FormatImage(
    val mime: String,
    val profil: Int?,
    val bits: Int,
    val largeur: Int,
    val hauteur: Int,
    val cadence: Float,
) {
    /** Clé du format d'image : type MIME, profondeur et hauteur. */
    val cle: String get() = RegleFormat.INSTANCE.cle(mime, bits, hauteur)

    fun texte() = RegleFormat.INSTANCE.texte(this)
}
