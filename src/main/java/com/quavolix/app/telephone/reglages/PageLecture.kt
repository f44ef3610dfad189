/*
 * Builds the playback and sound settings page in three sections. Values are read from the shared
 * SettingsStore and from a ReglagesTelephone built for the activity, and changes are written
 * straight back. Switch rows only save the new value. Segment rows also call redessiner, so the
 * highlighted choice is recomputed from storage. The sound row opens the same FenetreSon window as
 * the player, and its label depends on whether VoixClaires is available.
 */
package com.quavolix.app.telephone.reglages

import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.settings.SettingsStore.FilmQualityLimit
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.voixclaires.VoixClaires

/** Lecture et son : les films et séries, l’égaliseur, les données mobiles. */
class PageLecture(telephone: CadreTelephone) : PageRubrique(telephone) {
    override val titre: String get() = Tr.t("Lecture et son")
    override val couleur = RegleTheme.Rubrique.LECTURE
    override val forme = Icone.Forme.LECTURE

    override fun remplir() {
        val reglages: SettingsStore = reglages
        val donnees = ReglagesTelephone(cadre.activity)

        // The list order is the segment order: the tapped index i maps back to its limit. For
        // example, tapping the second segment stores FULL_HD.
        val qualites = listOf(
            FilmQualityLimit.BEST to "4K", FilmQualityLimit.FULL_HD to "FHD",
            FilmQualityLimit.HD to "HD", FilmQualityLimit.SD to "SD")
        section(Tr.t("Films et séries"), listOf(
            Lignes.interrupteur(kit, Tr.t("Enchaîner les épisodes"),
                Tr.t("L’épisode suivant démarre tout seul."), reglages.bingeActif()) {
                reglages.setBingeActif(it)
            },
            Lignes.segments(kit, Tr.t("Qualité préférée des films"),
                qualites.map { (limite, label) -> label to (limite == reglages.filmQualityLimit()) }) { i ->
                reglages.setFilmQualityLimit(qualites[i].first)
                // Redrawing rebuilds the rows so the newly chosen segment becomes the marked one.
                redessiner()
            }
        ))

        section(Tr.t("Son"), listOf(
            Lignes.lien(kit, Tr.t(
                if (VoixClaires.disponible()) "Voix claires ou égaliseur" else "Égaliseur"),
                Tr.t("Graves, médiums et aigus : la même fenêtre « Son » que dans le lecteur."), null) {
                FenetreSon.ouvrir(cadre)
            }
        ))

        // Index 0 is ECONOMIE and index 1 is NORMALE; the tapped index picks the value passed to
        // setQualiteMobile.
        val mobiles = listOf(
            RegleDonneesMobiles.QualiteMobile.ECONOMIE to Tr.t("Économie"),
            RegleDonneesMobiles.QualiteMobile.NORMALE to Tr.t("Normale"))
        section(Tr.t("Données mobiles"), listOf(
            Lignes.interrupteur(kit, Tr.t("Prévenir sans Wi-Fi"),
                Tr.t("Un message avant de regarder avec votre forfait."), donnees.prevenirMobile()) {
                donnees.setPrevenirMobile(it)
            },
            Lignes.segments(kit, Tr.t("Qualité sans Wi-Fi"),
                mobiles.map { (qualite, label) -> label to (qualite == donnees.qualiteMobile()) },
                Tr.t("Économie : films et séries en HD au plus, pour que votre forfait dure plus longtemps.")) { i ->
                donnees.setQualiteMobile(mobiles[i].first)
                redessiner()
            }
        ))
    }
}
