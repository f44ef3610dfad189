/*
 * Extension functions on TvOrganizationPage build each row's action menu and the category-wide
 * commands of the organisation page. showRowMenu collects label/action pairs that call grab, the
 * rename dialogs, parentalAction, toggleHidden, moveToTop or okOn. Commands that change
 * categoryRule replace the rule, call save(), then render(). Renames end in reloadNames, which
 * rebuilds the entry lists before redrawing.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.paysfamilles.ToutMasquerAfficher
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.Viewport

import java.text.Normalizer
import java.util.Locale

/**
 * Menus contextuels de la page Organisation.
 * (Renommages, protection parentale, tri des categories.)
 */

/** Texte d'état pendant un déplacement : position de la ligne et voisines. */
internal fun TvOrganizationPage.moveStatus(row: TvOrganizationPage.Row): String {
    // ids is the row's ordered sibling list, and names are looked up in categories or channels
    // depending on the row kind.
    val ids = siblings(row)
    val index = ids.indexOf(row.id)
    val names = if (row.category) categories.associateBy({ it.id }, { it.name })
    else channels.associateBy({ it.id }, { it.name })
    // Example: with ids [a, b, c] and row b, index is 1, before is a's name, position is 2 and
    // after is c's name, so the text reads position 2 of 3, between both neighbours.
    val before = ids.getOrNull(index - 1)?.let { names[it] }
    val position = index + 1
    val after = ids.getOrNull(position)?.let { names[it] }
    // A missing neighbour, or one absent from the names map, gives top or bottom; a row alone in
    // its list counts as top.
    val where = when {
        before == null -> Tr.t("tout en haut")
        after == null -> Tr.t("tout en bas")
        else -> Tr.f("entre « %1\$s » et « %2\$s »", before, after)
    }
    if (Viewport.tablette) {
        return "${Tr.t("⇅  Déplacer")} : ${row.name} · $position/${ids.size} · $where"
    }
    return Tr.f(
        "⇅  « %1\$s » : position %2\$d sur %3\$d, %4\$s\n▲ ▼ : 1 ligne · ◀ ▶ : 10 lignes · CH+ / CH- : tout en haut / en bas · OK : poser · RETOUR : annuler",
        row.name, position, ids.size, where)
}

/** Forme de comparaison : sans accents, en minuscules. */
internal fun TvOrganizationPage.normalized(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

/** Menu d'actions d'une ligne (catégorie ou chaîne). */
internal fun TvOrganizationPage.showRowMenu(row: TvOrganizationPage.Row) {
    // Pas de menu pour les lignes de famille.
    if (row.famille != null) return
    // The hidden flag comes from the rule that matches the row kind and chooses between the
    // Afficher and Masquer labels.
    val hidden = (if (row.category) categoryRule else channelRule).hidden.contains(row.id)
    val items = arrayListOf<Pair<String, () -> Unit>>()
    
    items.add(Tr.t("⇅  Déplacer") to { grab(row) })
    // Renommer
    if (row.category) items.add(Tr.t("✎  Renommer") to {
        OrganizationMenu.askRename(activity, provider, domain, row.id, row.name) {
            reloadNames(row)
        }
    })
    else if (live) items.add(Tr.t("✎  Renommer") to {
        OrganizationMenu.askRenameChannel(activity, provider, row.id, row.name) {
            reloadNames(row)
        }
    })
    // Protection parentale (catégories)
    if (row.category) {
        items.add(parentalAction(row))
    }
    // Masquer / Afficher
    items.add(Tr.t(if (hidden) "◉  Afficher" else "⊘  Masquer") to { toggleHidden(row) })
    // Remonter en tête
    items.add(Tr.t(if (row.category) "⤒  Mettre en tête" else "⤒  Mettre en tête de la catégorie") to {
        moveToTop(row)
    })
    // Déplier / replier une catégorie qui a des chaînes.
    if (row.category && live && row.childCount > 0) {
        val open = row.id in expanded
        items.add(Tr.t(
            if (open) "▴  Replier" else "▾  Déplier les chaînes") to { okOn(row) })
    }
    // The provider's original name is added to the title only when it is known and differs from
    // the displayed name.
    val original = if (row.category) originalNames[row.id] else originalChannelNames[row.id]
    val suffix = if (original != null && original != row.name)
        Tr.f("  (fournisseur : %1\$s)", original) else ""
    val dialog = DialogButtons.builder(activity)
        .setTitle(row.name + suffix)
        .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
        .setNegativeButton(Tr.t("Fermer"), null)
        .create()
    dialog.show()
    DialogButtons.style(activity, dialog)
    this.dialog = dialog
}

/** Rafraîchit les libellés de la page après un renommage (catégorie ou
 *  chaîne) : le nom choisi (alias pour les catégories, noms choisis pour
 *  les chaînes) l'emporte, sinon le nom d'origine, sinon le libellé
 *  actuel ; puis on redessine.
 */

internal fun TvOrganizationPage.reloadNames(row: TvOrganizationPage.Row) {
    if (row.category) {
        val names = store.names(provider)
        categories = categories.map { entry ->
            TvOrganizationPage.Entry(
                entry.id,
                names[entry.id] ?: originalNames[entry.id] ?: entry.name)
        }
    } else {
        val chosen = NomsChoisis.lire(activity, provider)
        fun fresh(entry: TvOrganizationPage.Entry) = TvOrganizationPage.Entry(
            entry.id,
            NomChaine.nettoyerChoix(chosen[entry.id]) ?: originalChannelNames[entry.id] ?: entry.name)
        channels = channels.map(::fresh)
        // Both the flat channel list and every per-category list are rebuilt, so every view shows
        // the same names.
        channelsByCategory = channelsByCategory.mapValues { (_, list) -> list.map(::fresh) }
    }
    render(row)
}

/** Remet l'ordre des catégories tel qu'il est affiché. */
internal fun TvOrganizationPage.resetCategories() {
    // The rule's order becomes the category ids in their current list order.
    categoryRule = categoryRule.copy(categories.map { it.id })
    save()
    render()
}

/** Réaffiche toutes les catégories et efface les choix de pays / familles. */
internal fun TvOrganizationPage.showAllCategories() {
    categoryRule = ToutMasquerAfficher.toutAfficher(categoryRule)
    save()
    // Two empty sets clear both the country decisions and the family decisions for the provider.
    choixPays.enregistrerDecisions(provider, emptySet(), emptySet())
    render()
    status.text = Tr.t("Toutes les catégories sont affichées (les chaînes masquées une à une le restent).")
}

/** Trie les catégories par nom, sans tenir compte des accents ni de la casse. */
internal fun TvOrganizationPage.sortCategories() {
    // sortedBy is stable, so names that are equal once normalized keep their order from
    // orderedCategories(). Example: Zoo, Été, alpha normalize to zoo, ete, alpha and sort as
    // alpha, Été, Zoo.
    categoryRule = categoryRule.copy(orderedCategories().sortedBy { normalized(it.name) }.map { it.id })
    save()
    render()
}

// ── Contrôle parental (catégories) ──

internal fun TvOrganizationPage.parentalAction(row: TvOrganizationPage.Row): Pair<String, () -> Unit> {
    // The protected state is read when the menu is built, and the action sets its opposite.
    val protegee = ParentalLock.isListProtected(activity, provider, domain.name, row.id)
    val libelle = Tr.t(
        if (protegee) "🔒  Retirer la protection parentale" else "🔒  Protéger (contrôle parental)")
    return libelle to {
        // Without a PIN nothing changes, and the status line points to the family settings.
        if (!ParentalLock.hasPin(activity)) {
            status.text = Tr.f(
                "Activez d’abord le contrôle parental : %1\$s.",
                CheminReglages.ici(DestinationReglage.FAMILLE))
        } else {
            ParentalLock.withPin(activity) {
                ParentalLock.setListProtected(activity, provider, domain.name, row.id, !protegee)
                // The redraw is skipped if released is true by the time the PIN callback runs.
                if (!released) render(row)
            }
        }
    }
}
