package com.quavolix.app.qualite

/** Compression vidéo lue dans un nom de chaîne. */
enum class CompressionLue { H265, H264 }
