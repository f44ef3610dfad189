package com.quavolix.app.epg

/** État du guide à reconstruire via [EpgGuideNavigator.restore]. */
internal data class EpgGuideSnapshot(
    val selectedChannelId: String?,
    val anchorTime: Long,
    val programStartMillis: Long?,
)
