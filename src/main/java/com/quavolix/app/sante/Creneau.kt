package com.quavolix.app.sante

/**
 * Un créneau de la journée : début et fin en minutes depuis minuit, et
 * un nombre.
 */
data class Creneau(val debutMin: Int, val finMin: Int, val nombre: Int)
