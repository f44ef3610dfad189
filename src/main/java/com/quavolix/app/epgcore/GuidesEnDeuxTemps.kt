/*
 * Starts preloading country guides on the manager's background runner and turns each progress step
 * into a translated label. It also maps one known provider-guide detail to a user message.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.epgcore.internal.prechargerGuidesDesPays
import com.quavolix.app.i18n.Tr

/**
 * Précharge les guides des pays en fond et signale l'avancement, pays par pays.
 */
fun EpgManager.telechargerGuidesDesPays(
    chercher: () -> Boolean,
    signaler: (String) -> Unit = {},
) {
    prechargerGuidesDesPays(
        synchronizer,
        { bloc -> enFond(bloc) },
        chercher,
        { fait, total, pays ->
            signaler(Tr.f("%1\$s : %2\$d sur %3\$d", EpgManager.guideSourceLabel(pays), fait, total))
        },
    )
}

/** Texte à afficher pour un détail connu du guide du fournisseur, sinon null. */
fun texteDetailFournisseur(detail: String): String? {
    // Only this exact detail string has a message; any other detail returns null.
    if (detail == "Guide du fournisseur vide une fois") {
        return Tr.t("votre fournisseur ne répond pas pour le guide (nouvel essai au prochain démarrage)")
    }
    return null
}
