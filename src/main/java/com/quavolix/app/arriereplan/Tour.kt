package com.quavolix.app.arriereplan

/** Tour accordé à un travail : son niveau, la durée maximale d'un lot et
 *  son débit maximal. */
data class Tour(val niveau: Niveau, val lotMaxMs: Long, val debitMax: Long)
