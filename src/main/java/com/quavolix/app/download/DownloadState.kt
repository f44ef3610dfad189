package com.quavolix.app.download

// État persistant d'un téléchargement reprenable : validateurs HTTP (etag, lastModified),
// octets déjà reçus du fichier partiel et octets déjà écrits.
data class DownloadState(
    val etag: String? = null,
    val lastModified: String? = null,
    val partBytes: Long = 0,
    val finalBytes: Long = 0,
    // Etag du fichier déjà importé dans la base.
    val importedEtag: String? = null,
)
