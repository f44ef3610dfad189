package com.quavolix.app.fiche

import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes

// Un épisode tel que la vue doit l'afficher (titre, état + progression, cible actuelle).
data class EpisodeFiche(
    val id: String,
    val saison: Int, val numero: Int,
    val titre: String,
    val titreSeul: String?,
    val ligne: String,
    val image: String?,
    val etat: RegleEpisodes.Etat, val progression: Float?,
    val dessous: String, val duree: String?, val resteMinutes: Int?,
    val positionMs: Long, val resume: String?,
    val cible: Boolean,
)
