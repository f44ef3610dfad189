package com.quavolix.app.metadata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The title cleaning that episode titles, sheets and TMDB matching rest on (its twelve patterns). */
class TitleCleanerTest {

    @Test
    fun nettoyageEtAnnee() {
        assertEquals(TitleCleaner.Cleaned("Le Grand Voyage", "2019"), TitleCleaner.clean("Le.Grand.Voyage.2019.MULTI.1080p", null, true, emptySet()))
        assertEquals(TitleCleaner.Cleaned("L'Île Oubliée", "2021"), TitleCleaner.clean("L'Île Oubliée (2021) [VOSTFR]", null, true, emptySet()))
        assertEquals(TitleCleaner.Cleaned("La Maison du Port", null), TitleCleaner.clean("La Maison du Port S01E02", null, true, emptySet()))
        // A closing span of years stays in the title; a year only spaced from it is taken as its year in one try only.
        assertEquals("La guerre 1939-1945", TitleCleaner.clean("La guerre 1939-1945", null, true, emptySet()).title)
        assertTrue(TitleCleaner.nombreDansLeTitre("Quai 1999"))
        assertFalse(TitleCleaner.nombreDansLeTitre("Quai - 1999"))
        assertEquals("2018", TitleCleaner.clean("Quai des Ombres", "Films 2018", true, emptySet()).year)
    }

    @Test
    fun titreDEpisodeSansNom() {
        // TMDB names an untitled episode by its number, capitalised: no episode title is kept.
        assertNull(LanguesTmdb.INSTANCE.titreUtile("Episode 3"))
        assertNull(LanguesTmdb.INSTANCE.titreUtile("Épisode 12"))
        assertEquals("La tempête", LanguesTmdb.INSTANCE.titreUtile(" La tempête "))
    }

    @Test
    fun formeNormaleEtRessemblance() {
        assertEquals("l ile oubliee", TitleCleaner.normalize("L'Île  Oubliée !"))
        assertEquals(0.8, TitleCleaner.similarity("Le Grand Voyage", "Grand Voyage"), 1e-9)
    }
}
