/*
 * Builds the list of channels whose guide needs checking for one provider profile, either directly
 * through guidesAVerifier or on the manager's background runner through chercherGuidesAVerifier.
 * Hidden channels are filtered out first, then each channel with a known guide origin gets a
 * confidence verdict, and GuidesAVerifier.resumer turns those verdicts into a summary. Two more
 * groups are appended afterwards: saved choices that are no longer found in the full provider
 * catalog, and channels that lost their guide with their country. The summary is rebuilt with copy
 * at each step, so the order of these appends sets the order of the entries.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.internal.ChainesEncoreSansGuide
import com.quavolix.app.epgcore.internal.ChoixApresRenommage
import com.quavolix.app.epgcore.internal.ConfianceGuide
import com.quavolix.app.epgcore.internal.chainesPerduesParLePays
import com.quavolix.app.epgcore.internal.choixDe
import com.quavolix.app.epgcore.internal.clesChoisies
import com.quavolix.app.epgcore.internal.epgKeyOf
import com.quavolix.app.epgcore.internal.guidesLus
import com.quavolix.app.epgcore.internal.originesParChaine
import com.quavolix.app.epgcore.internal.rattacheurAvecIdentifiants
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs

/**
 * Calcule le bilan en fond ; le rappel reçoit null quand le calcul échoue.
 */
fun chercherGuidesAVerifier(
    manager: EpgManager,
    profile: ConnectionProfile,
    surResultat: (GuidesAVerifier.Resume?) -> Unit,
) {
    manager.enFond {
        // runCatching keeps any exception inside the background block, so the callback is always
        // invoked, with null on failure after the error is logged.
        val resultat = runCatching { guidesAVerifier(manager, profile) }
        resultat.exceptionOrNull()?.let { tombe ->
            Erreurs.noter("epgcore", "chercher les guides à vérifier", tombe)
        }
        surResultat(resultat.getOrNull())
    }
}

/**
 * Bilan des chaînes dont le guide mérite un coup d'œil : confiance du guide, choix devenus
 * introuvables chez le fournisseur, chaînes qui ont perdu leur guide avec leur pays.
 */
fun guidesAVerifier(
    manager: EpgManager,
    profile: ConnectionProfile,
): GuidesAVerifier.Resume {
    val key = manager.catalogStore.providerKey(profile)
    val toutes = manager.synchronizer.loadAllLive(key)

    // Les chaînes cachées restent hors du bilan.
    val live = ChainesProtegees.filtrer(toutes, ChainesProtegees.bloquees(manager.appContext, key))

    val choix = choixDe(manager.synchronizer, key)
    val rattacheur =
        rattacheurAvecIdentifiants(manager.synchronizer, key, live, choix, manager.sourceSettings.signatureNoms(key))

    val encores =
        ChainesEncoreSansGuide.relire(
            rattacheur,
            guidesLus(manager.synchronizer, false) ?: emptyList(),
        )

    val origines = originesParChaine(manager.store, key)

    val choisies = clesChoisies(manager.synchronizer, key, live, choix)

    val entrees =
        live.mapNotNull { chaine ->
            val origine = origines[chaine.externalId] ?: return@mapNotNull null
            val cle = epgKeyOf(manager.synchronizer, chaine)
            // The vendor-name flag is true only for these two exact origin codes; every other
            // origin passes false.
            val nomVendeur = origine == "PROVIDER_DIRECT_0358" || origine == "PROVIDER_SHORT_CENTRAL_1084"
            chaine.name to
                ConfianceGuide.pourChaine(
                    cle in choisies,
                    origine,
                    nomVendeur,
                    encores[cle]?.get(origine),
                )
        }

    // Id de la première chaîne de chaque nom (espaces retirés), pour rattacher une entrée à sa chaîne.
    val idParNom =
        live
            .groupBy { it.name.trim() }
            .mapValues { (_, chaines) -> chaines.first().externalId }
    var bilan = GuidesAVerifier.resumer(entrees)
    bilan =
        bilan.copy(
            aVerifier = bilan.aVerifier.map { it.copy(id = idParNom[it.nom] ?: "") },
        )

    // Les choix dont la chaîne ne se retrouve plus dans le catalogue du fournisseur.
    val vues = toutes.map { ChoixApresRenommage.Canal(it.externalId, it.name) }
    // Reconciliation reads toutes, the unfiltered list, so a hidden channel still counts as
    // present in the catalog.
    val reconciliation = ChoixApresRenommage.reconcilier(choix, vues, isXtream = profile.type == ConnectionType.XTREAM)
    val introuvables =
        reconciliation.introuvables.map {
            // With a blank channel name, the part of the variant after the first '|' is shown,
            // e.g. "x|Sport 1" gives "Sport 1"; a variant without '|' is shown whole.
            val nomAffiche = if (it.chaine.isBlank()) it.variante.substringAfter('|', it.variante) else it.chaine
            GuidesAVerifier.Entree(
                nomAffiche,
                Tr.t("le fournisseur a changé cette chaîne"),
            )
        }

    // Chaînes qui ont perdu leur guide avec leur pays, hors celles déjà signalées.
    val dejaSignalees = originesParChaine(manager.store, key).keys
    val idsAVerifier = bilan.aVerifier.map { it.id }.toSet()
    val parId = live.associateBy { it.externalId }
    // Leaving out ids that already have an origin or already sit in the summary keeps a channel
    // from appearing twice.
    val perduesParPays =
        chainesPerduesParLePays(manager.store, key)
            .filter { it !in dejaSignalees && it !in idsAVerifier }
            .mapNotNull { id ->
                val chaine = parId[id] ?: return@mapNotNull null
                GuidesAVerifier.Entree(
                    chaine.name.trim(),
                    Tr.t("a perdu son guide quand son pays a changé"),
                    id,
                )
            }
    bilan =
        bilan.copy(
            aVerifier = bilan.aVerifier + introuvables + perduesParPays,
        )
    return bilan
}
