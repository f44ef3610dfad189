/*
 * The rows of the « SON » group: whether the sound goes as is to the amplifier (which then decodes
 * it, so the box's equalizer and clear voices no longer act), then the clear-voices choice, which
 * VoixClaires adds only where the processing is available. Changing either redraws the section.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.i18n.Tr
import com.quavolix.app.voixclaires.VoixClaires

/** Groupe « SON » : le son par l’ampli, puis les voix claires. */
fun son2(page: SettingsPage) {
    page.toggleRow(Libelles.ampli(),
        Tr.t("Oui : le son (Dolby, DTS…) part tel quel à l’ampli ou à la barre de son, qui le décode ; l’égaliseur et les voix claires n’agissent plus. Non : la box décode le son."),
        { page.store.ampDecoding() },
        { actif ->
            page.store.setAmpDecoding(actif)
            page.redrawKeepingFocus()
        },
        Libelles.defaut(false))
    VoixClaires.INSTANCE.ajouterLigne(page.activity, page.ui, page.body) { page.redrawKeepingFocus() }
}
