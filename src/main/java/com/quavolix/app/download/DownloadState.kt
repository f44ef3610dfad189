package com.quavolix.app.download

// État persistant d'un téléchargement reprenable : validateurs HTTP (etag, lastModified),
// octets déjà reçus du fichier partiel et taille finale.
data class DownloadState(
    val etag: String? = null,
    val lastModified: String? = null,
    val receivedBytes: Long = 0,
    val totalBytes: Long = 0,
    // Etag du fichier déjà importé dans la base.
    val importedEtag: String? = null,
)
