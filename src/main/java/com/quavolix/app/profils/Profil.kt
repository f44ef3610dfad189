/*
 * One viewer profile: its id (1 is the principal profile), its name, its avatar index and the
 * SHA-256 hash of its four-digit code, or null when the profile is open to all.
 */
package com.quavolix.app.profils

/** Un profil de l'appareil (cf. [ProfilsLogique] pour le format de la liste). */
data class Profil(
    val id: Int,
    val nom: String,
    val avatar: Int,
    val codeHash: String?,
)
