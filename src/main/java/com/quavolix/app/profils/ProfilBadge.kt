/*
 * The small avatar badge laid over the logo of the menu: it shows the active profile's avatar
 * and is hidden while the device has a single profile. rafraichir redraws it after a change.
 */
package com.quavolix.app.profils

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.quavolix.app.i18n.Tr

/** Pastille du profil actif sur le logo. */
object ProfilBadge {
    fun creer(activity: Activity): View = ImageView(activity).also { rafraichir(activity, it) }

    fun rafraichir(activity: Activity, badge: View) {
        val profils = Profils.liste(activity)
        val actif = Profils.actif(activity)
        (badge as? ImageView)?.setImageDrawable(AvatarDrawable(actif.avatar))
        badge.contentDescription = Tr.f("Profil actif : %1\$s", Profils.nomAffiche(actif))
        badge.visibility = if (profils.size > 1) View.VISIBLE else View.GONE
    }
}
