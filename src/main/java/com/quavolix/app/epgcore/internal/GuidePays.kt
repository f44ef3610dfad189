/*
 * Holds a country's external guide addresses in order of preference and turns them into
 * ExternalSource entries restricted to that country.
 */
package com.quavolix.app.epgcore.internal

/**
 * Adresses externes d'un pays, rangées par préférence : la première reçoit la clé de stockage du pays,
 * les suivantes sa clé de secours.
 */
internal data class GuidePays(val code: String, val adresses: List<String>) {
    /** Clé principale ; la clé de secours n'existe que s'il y a plusieurs adresses. */
    val cleStockage: String get() = ClesStockage.INSTANCE.dePays(code)
    val cleSecours: String? get() = if (adresses.size > 1) ClesStockage.INSTANCE.secoursDePays(code) else null
    val cles: List<String> get() = listOfNotNull(cleStockage, cleSecours)

    /** Seul pays admis pour les sources de ce groupe. */
    val paysAdmis: Set<String> get() = setOf(code)

    fun sources(): List<ExternalSource> = adresses.mapIndexed { rang, adresse ->
        ExternalSource(
            if (rang == 0) cleStockage else ClesStockage.INSTANCE.secoursDePays(code),
            listOf(adresse),
            paysAdmis,
        )
    }
}
