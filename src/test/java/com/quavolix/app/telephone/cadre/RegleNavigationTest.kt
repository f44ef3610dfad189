package com.quavolix.app.telephone.cadre

import com.quavolix.app.telephone.cadre.RegleNavigation.Retour
import com.quavolix.app.telephone.cadre.RegleNavigation.Rubrique
import org.junit.Assert.assertSame
import org.junit.Test

/** Job: Back on the phone goes to the previous page, then Home, and leaves the app only from Home. */
class RegleNavigationTest {
    private val r = RegleNavigation.INSTANCE

    @Test
    fun retourSelonLaPileEtLaRubrique() {
        assertSame(Retour.Precedente.INSTANCE, r.retour(3, Rubrique.ACCUEIL))
        assertSame(Retour.Sortie.INSTANCE, r.retour(1, Rubrique.ACCUEIL))
        assertSame(Retour.Accueil.INSTANCE, r.retour(1, Rubrique.TV))
        assertSame(Retour.Accueil.INSTANCE, r.retour(0, null))
    }
}
