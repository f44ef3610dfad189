package com.quavolix.app.metadata

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Réglages › Chaînes, films et séries › Tout compléter, with the TMDB key entered in Comptes et clés: the
 * films, then the series, are completed from TMDB and the summary shows as soon as no sheet is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class CompleterLesFichesTest {

    @Test
    fun laCompletionFinitQuandToutEstFait() {
        ServicesEnLigne(DONNEES).use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Comptes et clés")
            app.choisir("Clé TMDB")
            Appareil.taper("cle-zoe"); app.choisir("Enregistrer")
            Appareil.touche("BACK")
            app.choisir("Chaînes, films et séries")
            app.choisir("Tout compléter")
            app.choisir("Lancer")
            app.attendreTexte("Bilan", 40.0)
            app.attendreTexte("3 fiches complétées", 1.0)
        }
    }

    companion object {
        val DONNEES = """
            tmdb-key	cle-zoe
            tmdb-film	801	Les Ombres du Phare	Lighthouse Shadows	2022-05-04	98	7.1	Thriller	FR	/ombres.jpg	Un gardien de phare.
            tmdb-film	802	Vent d'Ouest	West Wind	2017-06-21	90	6.4	Aventure	FR	/vent.jpg	Une régate.
            tmdb-series	901	Les Veilleurs	The Watchers	2021-01-10	50	7.5	Policier	FR	/veilleurs.jpg	Une brigade de nuit.
        """.trimIndent()
    }
}
