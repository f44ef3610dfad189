/*
 * OK on the TV strip: a short press acts on release, a press held long enough opens the channel's
 * menu once, and the release that ends a hold does nothing more.
 */
package com.quavolix.app.ui.marvin.tv

/**
 * Règle de l'appui OK tenu sur la bande TV.
 */
object RegleOkMaintenuTv {

    enum class Decision { RETENIR, MENU, COURT, RIEN }

    /** Répétitions de la touche (environ 50 ms chacune) avant d'ouvrir le menu. */
    const val REPETITIONS_MENU = 10

    /** Au premier appui on retient ; tenu assez longtemps, le menu s'ouvre une fois. */
    fun surAppui(repetitions: Int, menuOuvert: Boolean): Decision = when {
        repetitions == 0 -> Decision.RETENIR
        !menuOuvert && repetitions >= REPETITIONS_MENU -> Decision.MENU
        else -> Decision.RIEN
    }

    /** Au relâché, seul un appui retenu sans menu compte comme un appui court. */
    fun surRelache(menuOuvert: Boolean, appuye: Boolean): Decision =
        if (appuye && !menuOuvert) Decision.COURT else Decision.RIEN
}
