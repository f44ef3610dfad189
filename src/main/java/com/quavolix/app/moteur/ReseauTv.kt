package com.quavolix.app.moteur

/** Instantané réseau local. */
data class ReseauTv(
    val type: String?,
    val internetRepond: Boolean?,
    val descendantMbit: Int?,
)
