package com.quavolix.app.epg

/** Programme EPG affichable par le guide TV. */
data class EpgGuideProgram(
    val channelId: String,
    val title: String,
    val description: String,
    val startMillis: Long,
    val stopMillis: Long,
    val fromProvider: Boolean = false,
)
