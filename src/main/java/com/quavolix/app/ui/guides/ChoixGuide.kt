/*
 * The guide choices made for one channel from the TV page, the phone or « Mes chaînes et leurs
 * guides »: keep a tried guide, or go back to the automatic guide. Each says what it did through
 * dit, and the TV page re-reads its guide afterwards unless the caller does it later (relire).
 */
package com.quavolix.app.ui.guides

import android.app.Activity
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.choisirGuide
import com.quavolix.app.epgcore.retirerGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.tv.onEpgDatabaseUpdated

/** Retient le guide [essai] pour la chaîne ; [apres] est appelé une fois ses programmes en place. */
fun appliquerChoixGuide(
    activity: Activity,
    epg: EpgManager,
    profile: ConnectionProfile,
    item: CatalogItem,
    essai: EpgManager.GuideEssai,
    dit: (String) -> Unit,
    apres: () -> Unit = {},
    relire: Boolean = true,
) {
    choisirGuide(epg, profile, item, essai) {
        activity.runOnUiThread {
            if (relire) relireApresChoix(activity)
            apres()
        }
    }
    dit(Tr.f("%1\$s : guide « %2\$s » retenu.", item.name, essai.nom))
}

/** La chaîne revient au guide trouvé automatiquement. */
fun remettreGuideAutomatique(
    activity: Activity,
    epg: EpgManager,
    profile: ConnectionProfile,
    item: CatalogItem,
    dit: (String) -> Unit,
    relire: Boolean = true,
) {
    retirerGuide(epg, profile, item)
    dit(Tr.f("%1\$s revient au guide automatique.", item.name))
    if (relire) relireApresChoix(activity)
}

/** La page TV affichée relit son guide après un changement de guide. */
fun relireApresChoix(activity: Activity) {
    (activity as? MainActivity)?.tvPage?.onEpgDatabaseUpdated()
}
