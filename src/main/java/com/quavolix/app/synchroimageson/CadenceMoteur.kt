package com.quavolix.app.synchroimageson

/** Cadence du moteur telle que mesurée. */
data class CadenceMoteur(
    /** Images par seconde mesurées ; null = non calculable. */
    val ips: Double?,
    /** La mesure est déjà exploitable. */
    val mesuree: Boolean,
    /** Hertz de l'écran au moment de la mesure. */
    val ecranHz: Double,
)
