package com.quavolix.app.sante

/**
 * Le compte des coupures, IPTV et Internet.
 *
 * @param depuis depuis quand on compte, en texte ; peut être null
 */
data class CompteCoupures(val depuis: String?, val iptv: Int, val internet: Int)
