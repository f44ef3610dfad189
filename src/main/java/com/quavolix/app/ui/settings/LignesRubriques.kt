/*
 * Builds the individual rows of the settings page. Each function takes a SettingsPage and adds one
 * row, or a small group, through choiceRow, toggleRow or actionRow. Each row gets a getter that
 * reads the current value and a setter that saves the chosen one, and Libelles.defaut marks the
 * default option. Some setters also push the value into AppTheme and then call redrawKeepingFocus,
 * so the change shows at once. The two track-language rows share languesProposees to build their
 * language options.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.playback.TrackPreferences
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.tv.PolitiqueApercu

/** Languages always proposed, on top of the current choice when unknown. */
private fun languesProposees(enregistree: String?): List<Pair<String, String>> {
    // Keeps only the first three language pairs. If the saved language is not among them, it
    // is added with its code uppercased as the label. For example, a saved "it" outside the three
    // adds "it" to "IT". When the saved language is null or already listed, nothing is added.
    val groupees = TrackPreferences.LANGUAGES.take(3)
    val courante = enregistree?.takeIf { code -> groupees.none { it.first == code } }
    return groupees + listOfNotNull(courante?.let { it to it.uppercase() })
}

/** Ligne « Taille des textes » : normal, grand ou très grand. */
fun ligneTailleTextes(page: SettingsPage) {
    // The arguments are the title, the help text, the value–label pairs, the getter, the setter
    // and the default marker.
    page.choiceRow(Tr.t("Taille des textes"),
        Tr.t("Grand : textes 10 % plus grands. Très grand : 20 % plus grands. Pour toutes les pages et le lecteur."),
        listOf(com.quavolix.app.settings.SettingsStore.TextSize.NORMAL to Tr.t("Normal"),
            com.quavolix.app.settings.SettingsStore.TextSize.LARGE to Tr.t("Grand"),
            com.quavolix.app.settings.SettingsStore.TextSize.VERY_LARGE to Tr.t("Très grand")),
        { page.store.textSize() },
        { size ->
            page.store.setTextSize(size)
            // The value is saved first, then applied to AppTheme, so the redraw that follows reads
            // the new size.
            AppTheme.setTextSize(size)
            page.redrawKeepingFocus()
        },
        Libelles.defaut(
            com.quavolix.app.settings.SettingsStore.TextSize.NORMAL))
}

/** Ligne « Textes en gras ». */
fun ligneGras(page: SettingsPage) {
    // The getter reads AppTheme.boldText, not the store, so the row shows the value in force. The
    // setter keeps the store and AppTheme in step.
    page.choiceRow(Tr.t("Textes en gras"),
        Tr.t("Plus lisible, surtout en sombre. Pris en compte en rouvrant les pages."),
        listOf(true to Tr.t("Oui"), false to Tr.t("Non")),
        { AppTheme.boldText },
        { gras ->
            page.store.setBoldText(gras)
            AppTheme.boldText = gras
            page.redrawKeepingFocus()
        })
}

/** Ligne « Tester ma connexion » : ouvre le test de la connexion. */
fun ligneTesterConnexion(page: SettingsPage) {
    // The lambda runs only when the action button is pressed. It hands control to the page's
    // connection test.
    page.actionRow(Tr.t("Tester ma connexion"),
        Tr.t("Choisissez un test : télévision, films, séries ou replay. quavoLix mesure votre Internet et votre fournisseur, dit ce qui passe (jusqu’à la 4K) ou si le direct est régulier, et pourquoi quand un test échoue. Environ 20 à 40 secondes. Rien ne doit être en lecture."),
        Tr.t("Tester"), true) { Reglages2Kt.testerMaConnexion(page) }
}

/** Ligne « Encha\u00eener les \u00e9pisodes ». */
fun ligneEpisodes(page: SettingsPage) {
    // This is an on/off row backed by bingeActif in the store, with true shown as the default.
    page.toggleRow(Tr.t("Enchaîner les épisodes"),
        Tr.t("À la fin d’un épisode, le suivant démarre seul après un compte à rebours de 10 s (« Annuler » possible). Après 3 épisodes sans toucher à la télécommande, quavoLix s’arrête et demande."),
        { page.store.bingeActif() }, { actif -> page.store.setBingeActif(actif) }, Libelles.defaut(true))
}

/** Ligne « Aperçu vidéo » : à l’appui sur OK ou seulement en plein écran. */
fun ligneApercu(page: SettingsPage) {
    // Only the store changes here. There is no redraw, so nothing on the page depends on this
    // value at once.
    page.choiceRow(Tr.t("Aperçu vidéo"),
        Tr.t("Avec un abonnement à une connexion, l’aperçu occupe la connexion : choisissez “Seulement en plein écran” pour parcourir les chaînes et le guide sans l’occuper."),
        listOf(PolitiqueApercu.Reglage.A_L_APPUI_SUR_OK to Tr.t("À l’appui sur OK"),
            PolitiqueApercu.Reglage.SEULEMENT_PLEIN_ECRAN to Tr.t("Seulement en plein écran")),
        { page.store.apercuReglage() }, { reglage -> page.store.setApercuReglage(reglage) },
        Libelles.defaut(PolitiqueApercu.Reglage.A_L_APPUI_SUR_OK))
}

/** Ligne « Fréquence du guide ». */
fun ligneFrequenceGuide(page: SettingsPage) {
    // The three intervals are saved as store enum values, and ONE_DAY is marked as the default.
    page.choiceRow(
        Tr.t("Mise \u00e0 jour automatique"),
        Tr.t("Fr\u00e9quence du guide du fournisseur, des guides publics et des guides personnels."),
        listOf(
            com.quavolix.app.settings.SettingsStore.EpgRefreshInterval.ONE_DAY to Tr.t("Chaque jour"),
            com.quavolix.app.settings.SettingsStore.EpgRefreshInterval.THREE_DAYS to Tr.t("3 jours"),
            com.quavolix.app.settings.SettingsStore.EpgRefreshInterval.ONE_WEEK to Tr.t("Semaine")),
        { page.store.epgRefreshInterval() },
        { interval -> page.store.setEpgRefreshInterval(interval) },
        Libelles.defaut(com.quavolix.app.settings.SettingsStore.EpgRefreshInterval.ONE_DAY))
}

/** Ligne « Langue du son ». */
fun ligneLangueSon(page: SettingsPage) {
    // One TrackPreferences is built each time the row is drawn. Both lambdas and languesProposees
    // share it.
    val preferences = TrackPreferences(page.activity)
    // The empty string stands for "Auto". The getter turns a null preference into "", and the
    // setter turns "" back into null. So choosing Auto saves no language at all.
    page.choiceRow(Tr.t("Langue du son"),
        Tr.t("Choisie d’office quand la chaîne ou le film en propose plusieurs. Changer de piste dans un lecteur la retient."),
        listOf("" to Tr.t("Auto (langue de la TV)")) + languesProposees(preferences.audioLanguage()),
        { preferences.audioLanguage().orEmpty() }, { preferences.setAudioLanguage(it.ifEmpty { null }) },
        Libelles.defaut(""))
}

/** Ligne « Sous-titres ». */
fun ligneSousTitres(page: SettingsPage) {
    val preferences = TrackPreferences(page.activity)
    // This row has an extra "off" value beside Auto, and "off" is stored as is. The language
    // options come from languesProposees, given the saved subtitle language.
    page.choiceRow(Tr.t("Sous-titres"),
        Tr.t("Auto : comme le film les propose. Une langue : affichés d’office quand ils existent. Les choisir ou les retirer dans un lecteur le retient."),
        listOf("" to Tr.t("Auto"), "off" to Tr.t("Désactivés")) +
            languesProposees(preferences.subtitleLanguage()?.takeIf { it != TrackPreferences.OFF }),
        { preferences.subtitleLanguage().orEmpty() }, { preferences.setSubtitleLanguage(it.ifEmpty { null }) },
        Libelles.defaut(""))
}

/** Lignes « Organisation TV / Films / Séries » : une entrée par rubrique. */
fun organisationCatalogue(page: SettingsPage) {
    // Nothing is added unless both the catalog and the profile are present. If either is null, the
    // function returns before writing any row.
    val catalogue = page.organizationCatalog ?: return
    val profil = page.organizationProfile ?: return
    // The catalog-ordering rows come before the personal-organisation group title.
    rangementDuCatalogue(page, catalogue, profil)
    // Each of the three action rows below opens the organisation screen for its own CatalogKind
    // and title.
    page.groupTitle(Tr.t("ORGANISATION PERSONNELLE"))
    page.actionRow(Tr.t("TV"),
        Tr.t("Ordre et affichage des catégories et des chaînes."), Tr.t("Organiser")) {
        page.openOrganization(CatalogKind.LIVE, Tr.t("Organisation TV")) }
    page.actionRow(Tr.t("Films"),
        Tr.t("Ordre et affichage des catégories de films."), Tr.t("Organiser")) {
        page.openOrganization(CatalogKind.MOVIE, Tr.t("Organisation Films")) }
    page.actionRow(Tr.t("Séries"),
        Tr.t("Ordre et affichage des catégories de séries."), Tr.t("Organiser")) {
        page.openOrganization(CatalogKind.SERIES, Tr.t("Organisation Séries")) }
    // The remote-control help note is added only when the viewport is not a tablet.
    if (!com.quavolix.app.ui.common.Viewport.tablette) {
        page.body.addView(page.note(Tr.t(
            "OK sur une ligne pour la prendre, ▲ ▼ pour la déplacer, OK pour la poser. ▶ masque ou affiche. Vos choix restent après les mises à jour.")))
    }
}

/** Ligne « Lecture à voix haute ». */
fun ligneVoix(page: SettingsPage) {
    // The setting is stored as one of the strings "off", "demande" or "auto", and "off" is the
    // default.
    page.choiceRow(Tr.t("Lecture à voix haute"),
        Tr.t("Éteinte : rien n’est lu. À la demande : OK maintenu sur un programme ou une chaîne le lit (le menu s’ouvre ensuite comme avant). Automatique : le programme se lit tout seul quand le curseur s’arrête un instant. Le son d’une chaîne baisse le temps de la phrase, il n’est jamais coupé."),
        listOf("off" to Tr.t("Éteinte"), "demande" to Tr.t("À la demande"), "auto" to Tr.t("Automatique")),
        { page.store.voixReglage() },
        { reglage ->
            page.store.setVoixReglage(reglage)
            // Prévient quand l'appareil n'a aucune voix disponible.
            if (reglage != "off") {
                // A voice is only looked up when the activity is a MainActivity. If the cast fails
                // or voix() returns null, no check is made.
                val voix = (page.activity as? MainActivity)?.voix()
                // The check reports through a callback. The explanation is shown only when the
                // callback says no voice is available.
                if (voix != null) voix.verifier { disponible: Boolean ->
                    if (!disponible) voix.expliquerVoixAbsente()
                }
            }
        },
        Libelles.defaut("off"))
}

/** Ligne « Petite box » : automatique, oui ou non. */
fun lignePetiteBox(page: SettingsPage) {
    // Detection runs once, when the row is built. Its result only picks which "Automatique"
    // sentence ends the help text.
    val detectee = PetiteBox.detectee(page.activity)
    // The Oui and Non choices override the detection, and AUTO is marked as the default.
    page.choiceRow(Libelles.petiteBox(),
        Tr.t("Pour une box de 1 Go de mémoire : un point rouge ● marque les chaînes, listes, films, séries et replays en 4K ou en Full HD, que la box risque de ne pas supporter (rien n’est interdit). Le zapping est plus prudent et les tampons vidéo plus petits. Le bouton « Lire » d’un film prend la version HD.") +
            " " +
            Tr.t(if (detectee) "Automatique : cette box a été reconnue comme petite."
            else "Automatique : cette box n’a pas été reconnue comme petite."),
        listOf(PetiteBox.Reglage.AUTO to Libelles.petiteBoxAuto(),
            PetiteBox.Reglage.OUI to Tr.t("Oui"),
            PetiteBox.Reglage.NON to Tr.t("Non")),
        { page.store.petiteBoxReglage() }, { reglage -> page.store.setPetiteBoxReglage(reglage) },
        Libelles.defaut(PetiteBox.Reglage.AUTO))
}

/** Ligne « Qualité préférée des films ». */
fun ligneQualiteFilms(page: SettingsPage) {
    // The limits run from BEST down to SD. The setter only stores the chosen limit.
    page.choiceRow(Tr.t("Qualité préférée des films"),
        Tr.t("Quand un film existe en plusieurs qualités, le bouton principal prend la meilleure qui ne dépasse pas ce choix. Les autres qualités ont leur propre bouton « Lire »."),
        listOf(com.quavolix.app.settings.SettingsStore.FilmQualityLimit.BEST to Tr.t("Meilleure"),
            com.quavolix.app.settings.SettingsStore.FilmQualityLimit.FULL_HD to Tr.t("Full HD maxi"),
            com.quavolix.app.settings.SettingsStore.FilmQualityLimit.HD to Tr.t("HD maxi"),
            com.quavolix.app.settings.SettingsStore.FilmQualityLimit.SD to Tr.t("SD")),
        { page.store.filmQualityLimit() }, { limit -> page.store.setFilmQualityLimit(limit) },
        Libelles.defaut(com.quavolix.app.settings.SettingsStore.FilmQualityLimit.BEST))
}

/** Ligne « Thème » : clair / sombre. */
fun ligneTheme(page: SettingsPage) {
    // Pas de choix de thème quand le thème fripon est actif.
    if (com.quavolix.app.ui.common.AppTheme.fripon) return
    // The mode is saved, then applied with AppTheme.set, then the page is redrawn. In that order,
    // the menu redraws in the new theme.
    page.choiceRow(Tr.t("Thème"),
        Tr.t("Clair ou sombre. Le menu change tout de suite, les pages en les rouvrant."),
        listOf(SettingsStore.ThemeMode.LIGHT to Tr.t("Clair"),
            SettingsStore.ThemeMode.DARK to Tr.t("Sombre")),
        { page.store.themeMode() },
        { mode ->
            page.store.setThemeMode(mode)
            AppTheme.set(mode)
            page.redrawKeepingFocus()
        },
        Libelles.defaut(SettingsStore.ThemeMode.LIGHT))
}

/** Ligne « Envoyer les rapports d'erreurs ». */
fun ligneRapports(page: SettingsPage) {
    // Both lambdas build a new SettingsStore from the activity each time, instead of using
    // page.store.
    page.toggleRow(Tr.t("Envoyer les rapports d’erreurs"), Libelles.rapportsTexte(),
        { SettingsStore(page.activity).envoyerRapports() },
        { envoyer -> SettingsStore(page.activity).setEnvoyerRapports(envoyer) },
        Libelles.defaut(true))
}
