/*
 * Builds the « Guide TV » settings section by appending rows to the page body in a fixed order: a
 * status card, an update action, optional schema repair rows, then country, channel,
 * personal-guide, offset, frequency and genre rows. Every row reads through one EpgManager
 * obtained for the active catalog and profile. Heavy reads such as channel counts and guide
 * sources go through luEnFond, so the first draw shows a pending state and the section is redrawn
 * once the background read finishes. When no profile or catalog is active, only an add-provider
 * row is drawn.
 */
package com.quavolix.app.ui.settings

import android.widget.LinearLayout
import com.quavolix.app.cheminreglages.RegleReglages
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore

/** « Guide TV » : état du guide, actions, mes chaînes et guides personnels. */
internal fun guideTv(p: SettingsPage) {
    val catalog = p.organizationCatalog
    val profile = p.organizationProfile
    // Both values are needed by the manager and by every per-profile read, so without either the
    // section stops after the add-provider row.
    if (profile == null || catalog == null) {
        p.actionRow(Tr.t("Aucun fournisseur actif"), Libelles.ajoutezUnFournisseur(), Tr.t("Ajouter"), true, p.onAddProvider)
        return
    }
    val manager = com.quavolix.app.epgcore.EpgManager.shared(p.activity, catalog)
    carteEtatGuide(p, manager, profile)
    p.actionRowStatus(
        Tr.t("Mettre à jour maintenant"),
        Tr.t("Guide du fournisseur actif, guides publics et guides personnels. Les films et séries ne sont pas rechargés."),
        Tr.t("Mettre à jour"),
        enabled = true,
    ) { status ->
        status.running(Tr.t("Mise à jour du guide TV lancée : suivez l’avancement à l’écran."))
        // The running message is set before the refresh starts, so the user gets feedback even if
        // the refresh takes a while to report progress.
        p.onRefreshGuide()
    }
    // Schema repair rows appear only when RegleReglages allows it, based on whether the manager
    // reports a schema failure.
    if (RegleReglages.reparationGuideVisible(manager.echecSchema() != null)) {
        p.schemaGuideRows(manager)
    }
    paysGuideRow(p, manager, profile)
    mesChainesEtLeursGuides(p, manager, profile)
    mesGuidesPersonnels(p, manager, profile)
    Reglages2Kt.decalageGuideFournisseur2(p)
    ligneFrequenceGuide(p)
    if (RegleReglages.genresCeSoirVisibles(p.store.interfaceLayout())) {
        p.genresRow()
    }
}

@Suppress("DEPRECATION")
private fun carteEtatGuide(p: SettingsPage, manager: com.quavolix.app.epgcore.EpgManager, profile: ConnectionProfile) {
    val status = LinearLayout(p.activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(p.ui.vw(0.016f), p.ui.vh(0.016f), p.ui.vw(0.016f), p.ui.vh(0.016f))
        background = p.ui.roundedBackground(p.ui.highlightSoftColor(), 18f, p.ui.highlightColor(), 2)
    }
    status.addView(p.label(Tr.t("État du guide"), 0.024f, bold = true, color = Pal.CTEXT))
    p.guideLiveRow(parent = status)
    // This key is shared with mesChainesEtLeursGuides, so one background read feeds both rows; the
    // result becomes a pair, for example avecGuide 120 and total 150 giving « 120 chaînes sur 150
    // ont leur programme ».
    val withGuide = p.luEnFond("guide.chaines.avec.programme", "settings", "compter les chaînes qui ont leur programme") {
        manager.chainesSansGuide(profile)
    }?.run { avecGuide to total }
    status.addView(p.note(when {
        withGuide != null -> Tr.f("%1\$d chaînes sur %2\$d ont leur programme", withGuide.first, withGuide.second)
        // enLecture is also true when no read exists yet, while a finished read that produced
        // null, for instance after an error, falls through to the unavailable message.
        p.enLecture("guide.chaines.avec.programme") -> RegleLigneLueEnFond.enAttente()
        else -> Tr.t("Nombre de chaînes avec programme : indisponible pour le moment.")
    }))
    p.noteDateGuideFournisseur(manager, profile, status)
    // The when has no else branch, so it must cover every EpgRefreshInterval value.
    val freq = when (p.store.epgRefreshInterval()) {
        SettingsStore.EpgRefreshInterval.ONE_DAY -> Tr.t("chaque jour")
        SettingsStore.EpgRefreshInterval.THREE_DAYS -> Tr.t("tous les 3 jours")
        SettingsStore.EpgRefreshInterval.ONE_WEEK -> Tr.t("chaque semaine")
    }
    status.addView(p.note(Tr.f("Prochaine mise à jour : %1\$s", freq)))
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card fills the width and wraps its
    // height.
    p.body.addView(status, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = p.ui.vh(0.006f) })
}

@Suppress("DEPRECATION")
private fun mesChainesEtLeursGuides(p: SettingsPage, manager: com.quavolix.app.epgcore.EpgManager, profile: ConnectionProfile) {
    val withGuide = p.luEnFond("guide.chaines.avec.programme", "settings", "compter les chaînes qui ont leur programme") {
        manager.chainesSansGuide(profile)
    }
    // Null means the read is pending or has failed; 0 means every channel has a programme; any
    // positive count also adds the explanatory paragraph below.
    val sans = withGuide?.sans?.size
    val state = when (sans) {
        null -> RegleLigneLueEnFond.enAttente()
        0 -> Tr.t("toutes ont un programme")
        else -> Tr.f("%1\$d sans programme", sans)
    }
    // The analysis choices report into this status, and its view is added under the row, keyed by
    // section so that statusMemory can restore it.
    val status = ActionStatus(p.activity, p.ui, "${p.section}|chaines-guides", p.statusMemory)
    p.actionsRow(
        Tr.t("Mes chaînes et leurs guides"),
        Tr.t("Pour chaque chaîne : son guide, ses propositions, et de quoi le changer, la renommer ou revenir au guide automatique.") +
            if (sans != null && sans > 0) "\n\n" + Tr.f("%1\$d chaînes n’ont aucun programme en ce moment : « Chaînes sans guide » dit pourquoi, chaîne par chaîne.", sans) else "",
        state,
    ) {
        listOf(
            PanneauDetail.Choix(Tr.t("Ouvrir mes chaînes et leurs guides")) { ouvrirMesChaines(p, null) },
            PanneauDetail.Choix(Tr.t("Chaînes sans guide"), Tr.t("Analyser")) {
                p.analyserSansGuide(manager, profile, status)
            },
            PanneauDetail.Choix(Tr.t("Guide à vérifier"), Tr.t("Analyser")) {
                analyserGuideAVerifier(p, manager, profile, status)
            },
        )
    }
    p.body.addView(status.view)
}

@Suppress("DEPRECATION")
private fun mesGuidesPersonnels(p: SettingsPage, manager: com.quavolix.app.epgcore.EpgManager, profile: ConnectionProfile) {
    val sources = p.luEnFond("guide.sources", "settings", "lire les guides personnels") { manager.guideSources(profile) }
    // Custom sources without a url still get an « Ajouter » entry, but only those with a url are
    // counted; for example, 3 custom sources with 2 urls show « 2 guides » and list three entries.
    val personnels = sources?.filter { it.custom } ?: emptyList()
    val mesGuides = personnels.filter { it.url != null }
    val state = when {
        sources == null -> RegleLigneLueEnFond.enAttente()
        mesGuides.isEmpty() -> Tr.t("aucun")
        mesGuides.size == 1 -> Tr.t("1 guide")
        else -> Tr.f("%1\$d guides", mesGuides.size)
    }
    p.actionsRow(
        Tr.t("Mes guides personnels"),
        Tr.t("Les guides (EPG) que vous ajoutez vous-même : un nom et une adresse XMLTV. Ajout avec votre téléphone : scannez un code, collez l’adresse du guide (.xml, .xml.gz ou .zip), testez-la, puis envoyez-la à la télé."),
        state,
    ) {
        // Une entrée par guide personnel (numérotée à partir de 1), puis l'ajout par téléphone.
        personnels.mapIndexed { index, source ->
            PanneauDetail.Choix(source.name, Tr.t(if (source.url == null) "Ajouter" else "Modifier")) {
                // The slot passed to editCustomGuide is 1-based, following the list order of the
                // custom sources.
                p.editCustomGuide(manager, profile, index + 1)
            }
        } + PanneauDetail.Choix(Tr.t("Ajouter un guide avec mon téléphone")) {
            saisirGuideAuTelephone(p, manager, profile)
        }
    }
}

/** « Mes chaînes et leurs guides » depuis les réglages ; la rubrique est relue à la fermeture. */
private fun ouvrirMesChaines(p: SettingsPage, chaineDepart: String?) {
    val catalog = p.organizationCatalog ?: return
    val profile = p.organizationProfile ?: return
    com.quavolix.app.ui.guides.ouvrirMesChainesGuides(
        p.activity, profile, com.quavolix.app.epgcore.EpgManager.shared(p.activity, catalog), chaineDepart,
    ) { if (!p.released) p.rafraichirRubrique() }
}

/** La ligne d'état du guide dans [parent], relue toutes les 2 s tant qu'elle est affichée. */
private fun SettingsPage.guideLiveRow(parent: LinearLayout) {
    val catalog = organizationCatalog ?: return
    val profile = organizationProfile ?: return
    val manager = com.quavolix.app.epgcore.EpgManager.shared(activity, catalog)
    val ligne = note(RegleLigneLueEnFond.enAttente())
    parent.addView(ligne)
    val tour = object : Runnable {
        override fun run() {
            if (released || ligne.parent == null) return
            com.quavolix.app.ui.marvin.lancerSurFil(fil) {
                val texte = runCatching { manager.liveStatus(profile) }.getOrNull()
                activity.runOnUiThread {
                    if (released || ligne.parent == null) return@runOnUiThread
                    ligne.text = RegleLigneLueEnFond.apresLecture(texte, ligne.text.toString())
                    ligne.postDelayed(this, 2_000L)
                }
            }
        }
    }
    ligne.postDelayed(tour, 0L)
}
