/*
 * Records the user's choice of guide for a channel and explains where a channel's guide comes
 * from. choisirGuide either stores a link to another provider channel's guide, or stores a choice
 * (plus the chosen country for country guides) and then applies it in the background through
 * choisirGuideAppliquer. choisirGuideAppliquer reads the chosen guide's programmes from the
 * synchronizer's temp directory. origineGuide builds a multi-line description from the store, the
 * settings and chercheur. Choices, links and removals are all keyed by catalogStore.providerKey
 * and ChannelVariants.key(item.name), so retirerGuide and origineGuide find only what was stored
 * under those same keys.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.ChoixDeGuide
import com.quavolix.app.epgcore.internal.EmissionsGuides
import com.quavolix.app.epgcore.internal.LogosGuides
import com.quavolix.app.epgcore.internal.SourcesRangees
import com.quavolix.app.epgcore.internal.EpgStoreLiensKt
import com.quavolix.app.epgcore.internal.EpgStoreEssaisKt
import com.quavolix.app.epgcore.internal.prechaufferPasBon
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.ChannelNameCleaner

/** Retient le guide choisi pour la chaîne et l’applique tout de suite en fond. */
fun choisirGuide(
    manager: EpgManager,
    profile: ConnectionProfile,
    item: CatalogItem,
    essai: EpgManager.GuideEssai,
    action: () -> Unit = { },
) {
    // Guide d'une autre chaîne du fournisseur : on relie la chaîne à ce guide.
    if (essai.source.startsWith("fournisseur:")) {
        // Example: source "fournisseur:abc" with xmlId "x1" gives origine "abc|x1". The link is
        // stored under the provider key and the channel's variant key.
        val origine = essai.source.removePrefix("fournisseur:") + "|" + essai.xmlId
        manager.sourceSettings.setLien(LienGuide(fournisseur = manager.catalogStore.providerKey(profile),
            variante = ChannelVariants.key(item.name), donneur = origine))
        // A link ends the call here, so no choice is stored and no background apply is started.
        action.invoke()
        return
    }

    // Guide d'un pays : retenir le pays choisi.
    if (SourcesRangees.INSTANCE.estGuideDePays(essai.source)) {
        // A null country stores nothing; chercheur still forgets its country whenever the source
        // is a country guide.
        SourcesRangees.INSTANCE.pays(essai.source)?.let { manager.sourceSettings.ajouterPaysChoisi(it.lowercase()) }
        manager.chercheur.oublierPays()
    }
    // Every non-link source is stored as a choice, including country guides.
    manager.sourceSettings.setChoix(
        manager.catalogStore.providerKey(profile),
        ChoixDeGuide.INSTANCE.pour(item.name, item.externalId, essai.xmlId, essai.nom, essai.source),
    )

    // Les programmes voient le choix tout de suite.
    val cleVariante = ChannelVariants.key(item.name)
    val cleFournisseur = manager.catalogStore.providerKey(profile)
    // Both keys are computed on the calling thread; only the apply step runs through enFond.
    manager.enFond { manager.choisirGuideAppliquer(action, cleFournisseur, cleVariante, essai) }
}

/**
 * Remplace tout de suite le guide des chaînes de la variante par les émissions du guide choisi,
 * puis appelle [action], même en cas d'échec.
 */
private fun EpgManager.choisirGuideAppliquer(
    action: () -> Unit,
    cleFournisseur: String,
    cleVariante: String,
    essai: EpgManager.GuideEssai,
) {
    // A failure anywhere in the replacement is only logged, so action at the end is always
    // invoked.
    runCatching {
        val pret = synchronizer.tempDir
        // With no temp directory nothing is replaced, but action still runs.
        if (pret != null) {
            // Collects the ids of this provider's channels whose names give the same variant key,
            // so every variant of the channel receives the chosen guide.
            val idsAReinjecter = EpgStoreEssaisKt.idsDeLaVariante(store, cleFournisseur, cleVariante) { ChannelVariants.key(it) }
            // lireParCanal is indexed by guide id; an xmlId missing from it yields an empty list
            // instead of null.
            val repris = EmissionsGuides.lireParCanal(pret, essai.source)[essai.xmlId].orEmpty()
            EpgStoreEssaisKt.remplacerGuideDeChaines(store, cleFournisseur, idsAReinjecter, essai.source, essai.xmlId, repris)
        }
    }.onFailure { Erreurs.noter("epgcore", "appliquer tout de suite le guide choisi", it) }
    action.invoke()
}

// Décrit, ligne par ligne, d'où vient le guide de la chaîne.
fun origineGuide(manager: EpgManager, profile: ConnectionProfile, item: CatalogItem): String {
    val cleFournisseur = manager.catalogStore.providerKey(profile)
    // Example: epgId " Foo.FR " gives "foo.fr". A null or blank epgId with externalId "42" gives
    // "stream:42".
    val guideNom = item.epgId?.trim()?.takeIf { it.isNotEmpty() }?.lowercase() ?: ("stream:" + item.externalId.trim())
    val cleVariante = ChannelVariants.key(item.name)
    val lignes = mutableListOf<String>()

    // 1) Source du guide en cours choisie automatiquement par l’app.
    val sourceAuto = manager.store.preferredSource(cleFournisseur, item.externalId)
    // A null preferred source shows the translated "aucun guide".
    lignes += Tr.f("Programme en cours : %1\$s", sourceAuto?.let { EpgManager.guideSourceLabel(it) } ?: Tr.t("aucun guide"))

    // 2) Identifiant de guide donné par le fournisseur.
    lignes += Tr.f("Identifiant de guide du fournisseur : %1\$s", item.epgId?.takeIf { it.isNotBlank() } ?: Tr.t("aucun"))

    // 2 bis) Guides publics reliés à la chaîne (quatre au plus).
    val ids = runCatching { manager.chercheur.liensPublics(profile, item) }
        .onFailure { Erreurs.noter("epgcore", "lire les guides publics reliés", it) }
        .getOrDefault(emptyList())
    // A failure in liensPublics is logged and treated as no links, so this line is then omitted.
    if (ids.isNotEmpty()) {
        // Only the first four are shown. Each id "abc|chan.1" appears as the label of "ABC", then
        // " · chan.1". An id without '|' shows whole on both sides.
        lignes += Tr.f("Guides publics reliés : %1\$s", ids.take(4).joinToString(", ") {
            EpgManager.guideSourceLabel(it.substringBefore('|').uppercase()) + " · " + it.substringAfter('|')
        })
    }

    // 3) Guide choisi par L’UTILISATEUR (s’il y en a un pour cette chaîne).
    val choix = manager.sourceSettings.choix(cleFournisseur).firstOrNull { it.variante == cleVariante }
    // Only the first choice stored for this variant is described.
    if (choix != null) lignes += Tr.f("Guide choisi par vous : %1\$s (%2\$s)", choix.nom, EpgManager.guideSourceLabel(choix.source))

    // 3 bis) Guide repris d'une autre chaîne par un lien.
    val liens = manager.sourceSettings.liensFournisseurs()
    // The link line appears only when a link matches both this provider and this variant.
    if (liens.any { it.fournisseur == cleFournisseur && it.variante == cleVariante }) {
        lignes += Tr.t("Guide repris d'une autre chaîne, par votre choix.")
    }

    // 4) Autres chaînes du même fournisseur qui partagent exactement le même identifiant de guide.
    val meme = manager.store.chainesMemeCle(cleFournisseur, guideNom, item.externalId)
    // Fallback "stream:" names belong to a single stream, so sharing is not reported for them.
    // Shared channel names are passed through ChannelNameCleaner.
    if (meme.isNotEmpty() && !guideNom.startsWith("stream:")) {
        lignes += Tr.f("Même identifiant de guide chez : %1\$s", meme.joinToString(", ") { ChannelNameCleaner.clean(it) })
    }

    // 5) La chaîne a perdu ce guide au profit d'une chaîne d'une autre famille.
    val perdus = runCatching { manager.store.nonProprietaires(cleFournisseur) }
        .onFailure { Erreurs.noter("epgcore", "lire les guides perdus", it) }
        .getOrDefault(emptySet())
    // If nonProprietaires fails, the set is empty and this line is left out.
    if (item.externalId in perdus) {
        lignes += Tr.t("Cette chaîne a perdu ce guide : il appartient à une chaîne d'une autre famille (nom et logo différents). « Guide pas bon ? » permet d'en choisir un.")
    }

    // The first two lines are always added, so the result is never empty.
    return lignes.joinToString("\n")
}

/** Applique dès maintenant les liens entre chaînes du fournisseur. */
fun appliquerLiensMaintenant(manager: EpgManager, profile: ConnectionProfile) {
    // Passes the whole list from liensFournisseurs together with this profile's provider key.
    EpgStoreLiensKt.appliquerLiens(manager.store, manager.catalogStore.providerKey(profile), manager.sourceSettings.liensFournisseurs())
}

/**
 * tempDir may be null and is handed to LogosGuides.chemin as is.
 */
fun cheminLogo(manager: EpgManager, logo: String?) = LogosGuides.chemin(manager.synchronizer.tempDir, logo)

/** Prépare « Guide pas bon ? » ; une erreur est seulement notée. */
fun prechaufferGuidePasBon(manager: EpgManager, profile: ConnectionProfile, doitArreter: () -> Boolean = { false }) {
    // The default doitArreter never asks to stop; a failure is only logged.
    runCatching { manager.chercheur.prechaufferPasBon(profile, doitArreter) }
        .onFailure { Erreurs.noter("epgcore", "préparer Guide pas bon", it) }
}

/** Oublie le guide choisi et le lien de la chaîne. */
fun retirerGuide(manager: EpgManager, profile: ConnectionProfile, item: CatalogItem) {
    val cleFournisseur = manager.catalogStore.providerKey(profile)
    val cleVariante = ChannelVariants.key(item.name)
    // Both the choice and the link are removed, covering both paths of choisirGuide.
    manager.sourceSettings.retirerChoix(cleFournisseur, cleVariante)
    manager.sourceSettings.retirerLien(cleFournisseur, cleVariante)
}
