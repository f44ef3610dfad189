/*
 * Turns a photo count into a fini message with the default auto-hide delay, or hides the indicator
 * when the count is negative.
 */
package com.quavolix.app.ui.common

import com.quavolix.app.i18n.Tr

/**
 * Annonce le nombre de photos trouvées : `0` affiche « Aucune photo trouvée », un nombre négatif efface.
 */
fun IndicateurTravail.annoncerPhotos(n: Int) {
    when {
        n < 0 -> cacher()
        n == 0 -> fini(Tr.t("Aucune photo trouvée"))
        n == 1 -> fini(Tr.t("1 photo trouvée"))
        else -> fini(Tr.f("%1\$d photos trouvées", n))
    }
}
