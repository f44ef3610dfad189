package com.quavolix.app.epgcore

/**
 * Guide d'une chaîne : sa source et ses émissions.
 */
data class GuideDeLaLigne<T>(val source: String, val emissions: List<T>)
