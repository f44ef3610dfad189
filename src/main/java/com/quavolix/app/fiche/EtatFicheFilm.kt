package com.quavolix.app.fiche

import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

/**
 * L'état complet d'une fiche film — tout ce dont l'écran a besoin pour se
 * dessiner.
 */
data class EtatFicheFilm(
    val id: String,
    val chargement: Boolean,
    val introuvable: Boolean,

    val titre: String,
    val langueTitre: String?,
    val annee: String?,
    val duree: String?,
    val genre: String?,
    val premierGenre: String?,
    val pays: String?,
    val sortie: String?,
    val note: String?,
    val infos: String,
    val langue: String?,
    val langues: List<String>,
    val qualites: String,
    val meilleureQualite: String?,
    val imageDynamique: String?,
    val existeEn: String?,
    val dates: String,

    val resume: String,
    val resumeEnAttente: Boolean,
    val realisateur: String?,
    val realisePar: String?,
    val affiche: String?,
    val fond: String?,

    val badge: RegleFiche.Badge,
    val badgeTexte: String?,
    val badgeAccent: Boolean,

    val personnes: List<PersonneFiche>,

    val photos: String,

    val rangeeTitre: String,
    val rangee: List<TitreFiche>,

    val videos: List<TmdbClient.VideoTmdb>,

    val versions: List<VersionFiche>,
    val versionsCompletes: Boolean,

    val versionALire: VersionFiche?,
    val bouton: BoutonFiche,
    val depuisLeDebut: Boolean,

    // ── Les choix du moment ──
    val qualiteChoisie: String,
    val langueChoisie: String,
    val sousTitresChoisis: String,
    val favori: Boolean,

    val crayon: Boolean = false
)
