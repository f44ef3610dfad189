package com.quavolix.app.equalizer

/**
 * Décide, à chaque vidage du processeur son, si les filtres de l'égaliseur peuvent être gardés.
 */
object VidageSon {
    /** Format du son : fréquence, nombre de canaux et codage. */
    data class Format(val frequence: Int, val canaux: Int, val codage: Int)

    /**
     * Vrai quand le vidage ouvre un nouveau flux : fin non demandée, aucune donnée reçue,
     * format inconnu ou changé, ou position remise à zéro.
     */
    fun vraiDebut(finDemandee: Boolean, donnees: Boolean, entreeQueue: Format?, entreeVidage: Format?, position: Long): Boolean =
        !finDemandee || !donnees || entreeQueue == null || entreeQueue != entreeVidage || position == 0L

    /** Vrai quand les filtres restent valables : même flux et banc bâti pour ce format. */
    fun garderFiltres(vraiDebut: Boolean, banc: Format?, entree: Format?): Boolean =
        !vraiDebut && banc != null && banc == entree
}
