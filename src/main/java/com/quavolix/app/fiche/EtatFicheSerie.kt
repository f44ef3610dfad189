package com.quavolix.app.fiche

import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.series.MiseAJourSaisons
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

/**
 * Ce que la fiche d'une série doit afficher.
 */
data class EtatFicheSerie(
    val id: String,
    val chargement: Boolean,
    val introuvable: Boolean,

    val titre: String,
    val langueTitre: String?,
    val annee: String?,
    val genre: String?,
    val premierGenre: String?,
    val note: String?,
    val infos: String,

    val nombreSaisons: Int,
    val nombreEpisodes: Int,
    val saisonsTexte: String?,
    val episodesTexte: String?,
    val langue: String?,
    val dates: String,
    val resume: String,
    val resumeEnAttente: Boolean,
    val affiche: String?,

    val badge: RegleFiche.Badge,
    val badgeTexte: String?,
    val progression: Float?,

    val personnes: List<PersonneFiche>,
    val photos: String,
    val rangeeTitre: String,
    val rangee: List<TitreFiche>,
    val videos: List<TmdbClient.VideoTmdb>,

    val versions: List<VersionSerieFiche>,
    val versionChoisie: VersionSerieFiche?,
    val qualiteChoisie: String,
    val langueChoisie: String,
    val sousTitresChoisis: String,

    val favori: Boolean,
    val bouton: BoutonFiche,

    val saisons: List<SaisonFiche>,
    val saisonOuverte: Int,
    val episodes: List<EpisodeFiche>,
    val episodesVides: String,
    val cible: EpisodeFiche?,

    val saisonsAbsentes: String?,
    val miseAJour: MiseAJourSaisons.Mention,
    val reessai: Boolean,
    val aJour: Boolean,

    val crayon: Boolean = false,
)
