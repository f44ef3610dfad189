/*
 * Extension functions on TvPage that let the user handle a channel's programme guide: a prompt for
 * an empty slot, the channel pencil, applying or resetting a guide, and showing where a guide
 * comes from. Every entry point returns at once when the page is released. Callbacks that run
 * later check released again before touching the page. Guide changes go through the EpgManager
 * from epgDuGuide, and slow reads run on catalogWorker before the result goes back to the UI
 * thread.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.CrayonChaine
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.guides.appliquerChoixGuide
import com.quavolix.app.ui.guides.ouvrirMesChainesGuides
import com.quavolix.app.ui.guides.remettreGuideAutomatique

/**
 * Offers either a guide search for this item through guidePasBon or watching the channel.
 */
fun TvPage.actionCaseVide(index: Int, item: CatalogItem) {
    if (released) return
    val nom = NomChaine.affiche(item)
    DialogButtons.builder(activity)
        .setTitle(Tr.t("Pas de guide pour cette chaîne"))
        .setMessage(Tr.f("%1\$s n'a pas de programme à cette heure. quavoLix peut lui chercher un guide dans les guides alternatifs.", nom))
        .setPositiveButton(Tr.t("Chercher un guide")) { _, _ ->
            guidePasBon(item)
        }
        .setNegativeButton(Tr.t("Regarder la chaîne")) { _, _ ->
            if (index >= 0 && index < channels.size) {
                channelIndex = index
                channelList.setSelection(index)
                updateChannelSelection(false)
                lancerChaineChoisie()
            }
        }
        .setNeutralButton(Tr.t("Annuler"), null)
        .show()
}

/**
 * The focused item of the modern view wins; otherwise the channel at channelIndex, or null when
 * that index is out of range.
 */
private fun TvPage.chaineGuide(): CatalogItem? =
    modernFocusedItem ?: channels.getOrNull(channelIndex)

fun TvPage.crayonChaine(item: CatalogItem) {
    if (released) return
    CrayonChaine.ouvrir(
        activity,
        profile,
        item,
        { tache ->
            // Une erreur lors de l'envoi de la tâche est ignorée.
            try {
                catalogWorker.execute { tache() }
            } catch (e: Throwable) {
            }
        },
        guide = {
            mesChainesEtGuides(item)
        },
        apres = {
            if (!released) {
                // Categories reload after an edit only if the page is still alive.
                loadCategories()
            }
        }
    )
}

/**
 * A new CatalogStore is built on every call and handed to EpgManager.shared with the activity.
 */
private fun TvPage.epgDuGuide(): EpgManager =
    EpgManager.shared(activity, CatalogStore(activity))

/** Applique le guide essayé pour la chaîne, puis recharge le guide affiché. */
fun TvPage.appliquerEssai(item: CatalogItem, essai: EpgManager.GuideEssai) {
    if (released) return
    appliquerChoixGuide(
        activity,
        epgDuGuide(),
        profile,
        item,
        essai,
        { messageBref(it, 12000L) },
        {
            // The page may be released before the guide is applied, so the reload is skipped then.
            if (!released) {
                onEpgDatabaseUpdated()
            }
        }
    )
}

fun TvPage.remettreAutomatique(item: CatalogItem) {
    if (released) return
    remettreGuideAutomatique(activity, epgDuGuide(), profile, item, {
        messageBref(it, 12000L)
    })
}

fun TvPage.mesChainesEtGuides(item: CatalogItem) {
    if (released) return
    ouvrirMesChainesGuides(activity, profile, epgDuGuide(), item.externalId) {
        if (!released) {
            onEpgDatabaseUpdated()
        }
    }
}

fun TvPage.guidePasBon(item: CatalogItem? = null) {
    if (released) return
    // With no item given, the focused or selected channel is used; if both are missing, nothing
    // opens.
    val cible = item ?: chaineGuide() ?: return
    ouvrirPanneauGuide(cible)
}

fun TvPage.origineGuide(item: CatalogItem) {
    if (released) return
    val nom = NomChaine.affiche(item)
    catalogWorker.execute {
        // Any read failure is logged under "guide" and replaced by a fixed message, so the dialog
        // always has text.
        val origine = runCatching { repository.origineGuide(profile, item) }
            .getOrElse {
                Erreurs.noter("guide", "lire l'origine du guide", it)
                Tr.t("Lecture impossible pour l'instant.")
            }
        activity.runOnUiThread {
            // The page may be released during the read, and then no dialog is shown.
            if (released) return@runOnUiThread
            DialogButtons.builder(activity)
                .setTitle(Tr.f("Guide de %1\$s", nom))
                .setMessage(origine)
                .setPositiveButton(Tr.t("OK"), null)
                .show()
        }
    }
}

/** Message bref dans l'aperçu, effacé au bout de [dureeMs] s'il n'a pas été remplacé entre-temps. */
internal fun TvPage.messageBref(message: String, dureeMs: Long) {
    showPreviewStatus(message)
    handler.postDelayed({ if (previewStatus.text == message) hidePreviewStatus() }, dureeMs)
}
