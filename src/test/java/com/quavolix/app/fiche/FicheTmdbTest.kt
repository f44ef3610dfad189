/*
 * A Robolectric test that runs the app against local services fed with the provider CATALOGUE and
 * the TMDB data DONNEES. It saves a TMDB key through Réglages, opens a film, and checks that the
 * sheet shows TMDB's synopsis and cast and that the detail and photo requests were made.
 * BandeAnnonceTest reuses both companion values, with the key swapped.
 */
package com.quavolix.app.fiche

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A film's sheet, with a TMDB key given in Comptes et clés, shows TMDB's synopsis and cast for it (the
 * provider gives neither a cast nor this synopsis), the cast with TMDB's photos.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class FicheTmdbTest {

    @Test
    fun laFicheMontreLeResumeEtLesActeursDeTmdb() {
        // use closes the services when the block ends, even if an assertion fails.
        ServicesEnLigne(DONNEES, CATALOGUE).use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Comptes et clés")
            // The typed key must equal DONNEES' tmdb-key row; DPAD_DOWN then DPAD_CENTER press the
            // control below the field, after which the saved-key message must show.
            app.choisir("Enter")
            Appareil.taper("cle-test-20")
            Appareil.touche("DPAD_DOWN")
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Clé TMDB enregistrée.")
            // Two BACK presses leave Comptes et clés and then Réglages before the notices are
            // closed.
            Appareil.touche("BACK")
            Appareil.touche("BACK")
            app.fermerAvis(3.0)
            app.choisir("MOVIES")
            // The row must show Le Dernier Quai before the centre key opens a film.
            app.attendreTexte("Le Dernier Quai")
            Appareil.attendreReel(2.0)
            Appareil.touche("DPAD_CENTER")
            // This synopsis exists only in tmdb-film 9103; the catalogue's own text is "Un docker
            // et sa fille.", so seeing it proves the sheet took TMDB's data for the film of the
            // same title and year.
            app.attendreTexte("Un docker veut offrir une autre vie à sa fille.", 30.0)
            // The cast comes from the tmdb-credit rows for 9103 (persons 9305 and 9301), since
            // catalogue film 1103 has empty cast columns.
            app.attendreTexte("Hugo Ferrand", 15.0)
            assertTrue(app.textes().toString(), app.voit("Sophie Lenoir"))
            // The photo URL joins the w185 size with tmdb-person 9305's path /hugo.jpg.
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://image.tmdb.org/t/p/w185/hugo.jpg -> 200" in app.services.demandes()
            }, 10.0))
            // The detail request for 9103 has already been made by the time the cast shows, so it
            // is checked without waiting.
            assertTrue(app.services.demandes().toString(), "GET https://api.themoviedb.org/3/movie/9103 -> 200" in app.services.demandes())
        }
    }

    companion object {
        /**
         * Tab-separated rows; the empty columns of film 1103 leave it with no cast from the
         * provider.
         */
        val CATALOGUE = """
            account	zoe	lune	2	Active	1893456000
            category	vod	10	Films du soir
            film	1101	10	Les Ombres du Phare	2022	mkv		4.0	Un phare.	Sophie Lenoir	Elise Caron	Thriller	5880
            film	1103	10	Le Dernier Quai	2020	mp4		3.9	Un docker et sa fille.			Drame	6000
        """.trimIndent()
        /**
         * The trailing newline ends the last row; BandeAnnonceTest replaces cle-test-20 and
         * appends its video row after it.
         */
        val DONNEES = """
            tmdb-key	cle-test-20
            tmdb-film	9101	Les Ombres du Phare	Shadows of the Lighthouse	2022-05-11	98	7.1	Thriller,Drame	FR	/ombres.jpg	Un gardien de phare entend des voix.
            tmdb-film	9103	Le Dernier Quai	The Last Dock	2020-02-19	100	7.6	Drame	FR	/quai.jpg	Un docker veut offrir une autre vie à sa fille.
            tmdb-person	9301	Sophie Lenoir	Acting	/sophie.jpg
            tmdb-person	9305	Hugo Ferrand	Acting	/hugo.jpg
            tmdb-credit	film	9103	9301	Acting	Lucie
            tmdb-credit	film	9103	9305	Acting	Le père
            tmdb-credit	film	9101	9301	Acting	Marie
        """.trimIndent() + "\n"
    }
}
