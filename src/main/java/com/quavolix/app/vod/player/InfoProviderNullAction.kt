/*
 * Default info provider: always yields null, so no info is available.
 */
package com.quavolix.app.vod.player

// Fournisseur d'infos par défaut : aucune fiche disponible.
internal object InfoProviderNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
