/*
 * Reduces per-channel guide resolutions to a summary and renders it for display. resumer folds the
 * rows into one reason per channel key, counts sure, good and never-evaluated channels, and keeps
 * the ones ConfianceGuide flags for checking. bilan, blocs and texte then turn that Resume into a
 * headline, a counts line, a sorted and capped list of channels, and an overflow note.
 */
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
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.ChainesEncoreSansGuide
import com.quavolix.app.epgcore.internal.ChoixApresRenommage
import com.quavolix.app.epgcore.internal.ConfianceGuide
import com.quavolix.app.epgcore.internal.BilanPaysKt.chainesPerduesParLePays
import com.quavolix.app.epgcore.internal.choixDe
import com.quavolix.app.epgcore.internal.clesChoisies
import com.quavolix.app.epgcore.internal.epgKeyOf
import com.quavolix.app.epgcore.internal.guidesLus
import com.quavolix.app.epgcore.internal.originesParChaine
import com.quavolix.app.epgcore.internal.rattacheurAvecIdentifiants
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs

/**
 * Construit le bilan « guides à vérifier » depuis les résolutions du guide en cours.
 * Pur Kotlin, aucune dépendance Android.
 *
 * Exemple (données factices) :
 * ```
 * val resume = GuidesAVerifier.resumer(rows)   // une entrée par chaîne à vérifier, + sures/bonnes/inconnues
 * resume.aVerifier.first()                     // Entree("TF1 FHD", pourquoi = "nom presque identique…")
 * ```
 */
object GuidesAVerifier {

    /** Une chaîne à vérifier dans le bilan. [pourquoi] est lu par l'utilisateur. */
    data class Entree(val nom: String, val pourquoi: String, val id: String = "")

    /** Bilan du guide, prêt à afficher. */
    data class Resume(
        val sures: Int,
        val bonnes: Int,
        val aVerifier: List<Entree>,
        val inconnues: Int,
    )

    /**
     * Agrège les résolutions `(chaîne, raison?)` en bilan. Si une chaîne porte plusieurs résolutions,
     * celle dont la note a le rang le plus élevé gagne. [raison] `null` = résolution jamais évaluée.
     */
    internal fun resumer(rows: List<Pair<String, ConfianceGuide.Raison?>>): Resume {
        /**
         * LinkedHashMap keeps keys in first-seen order. A null value means the channel was never
         * evaluated.
         */
        val parCle = LinkedHashMap<String, ConfianceGuide.Raison?>()
        for (row in rows) {
            val cle = ChannelVariants.key(row.first)
            val actuelle = parCle[cle]
            val nouvelle = row.second
            // The first row for a key is always stored, even with a null reason. Later rows
            // replace it only with a non-null reason that beats a stored null or has a strictly
            // higher note ordinal, so a null never overwrites and ties keep the earlier reason.
            if (cle !in parCle || (
                    nouvelle != null && (actuelle == null || nouvelle.note.ordinal > actuelle.note.ordinal)
                    )
            ) {
                parCle[cle] = nouvelle
            }
        }
        /**
         * associate keeps the last row per key, so the shown name is that row's trimmed channel
         * text. It may differ from the row whose reason won.
         */
        val nomAffiche = rows.associate { ChannelVariants.key(it.first) to it.first.trim() }
        /**
         * sures, bonnes and inconnues count distinct keys, not rows.
         */
        return Resume(
            sures = parCle.values.count { it?.note == ConfianceGuide.Note.SURE },
            bonnes = parCle.values.count { it?.note == ConfianceGuide.Note.BONNE },
            aVerifier = parCle.entries
                .filter { ConfianceGuide.aVerifier(it.value) }
                .map { Entree(nomAffiche[it.key].orEmpty(), pourquoi(it.value!!)) },
            inconnues = parCle.values.count { it == null },
        )
    }

    /** Texte montré à l'utilisateur pour une raison à vérifier. */
    internal fun pourquoi(raison: ConfianceGuide.Raison): String = when (raison) {
        // Only these two reasons have a text. Any other reason gives an empty string, leaving the
        // entry's explanation blank.
        ConfianceGuide.Raison.NOM_PROCHE -> Tr.t("nom presque identique (une lettre de différence)")
        ConfianceGuide.Raison.PLUSIEURS_CHAINES -> Tr.t("plusieurs chaînes du guide portent ce nom")
        else -> ""
    }

    /** Le bilan en texte brut, construit depuis [blocs]. */
    fun texte(resume: Resume, limite: Int = 300): String = BlocChaine.texte(blocs(resume, limite))

    /**
     * Picks the headline by count: 0 and 1 have fixed phrases, and any larger count uses the
     * plural format.
     */
    fun bilan(resume: Resume): String = when (resume.aVerifier.size) {
        0 -> Tr.t("Aucun guide à vérifier")
        1 -> Tr.t("1 guide à vérifier")
        else -> Tr.f("%1\$d guides à vérifier", resume.aVerifier.size)
    }

    fun blocs(resume: Resume, limite: Int = 300): List<BlocChaine> = ArrayList<BlocChaine>().apply {
        add(BlocChaine.Texte(buildString {
            append(bilan(resume)).append('\n')
            append(Tr.f("Guides sûrs : %1\$d · bons : %2\$d · à vérifier : %3\$d", resume.sures, resume.bonnes, resume.aVerifier.size)).append("\n\n")
            // L'invite à choisir n'apparaît que s'il y a des chaînes à vérifier.
            if (resume.aVerifier.isNotEmpty()) append(Tr.t("Choisissez une chaîne pour la corriger")).append("\n\n")
        }))
        // Entries are sorted by lowercased name, so the order ignores case, and then cut to
        // limite. With 305 entries and the default 300, the first 300 are listed and the note
        // below reports 5 others.
        resume.aVerifier.sortedBy { it.nom.lowercase() }.take(limite).forEach { entree ->
            add(BlocChaine.Chaine(entree.id, entree.nom, "  —  " + entree.pourquoi + "\n", true))
        }
        // Signale le nombre de chaînes au-delà de la limite.
        if (resume.aVerifier.size > limite) {
            // The overflow is the number of entries beyond limite, so it is always at least 1
            // here.
            add(BlocChaine.Texte(Tr.f("… et %1\$d autres.", resume.aVerifier.size - limite) + "\n"))
        }
    }
}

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
    val live = ChainesProtegees.INSTANCE.filtrer(toutes, ChainesProtegees.INSTANCE.bloquees(manager.appContext, key))

    val choix = manager.synchronizer.choixDe(key)
    val rattacheur =
        rattacheurAvecIdentifiants(manager.synchronizer, key, live, choix, manager.sourceSettings.signatureNoms(key))

    val encores =
        ChainesEncoreSansGuide.relire(
            rattacheur,
            guidesLus(manager.synchronizer, false) ?: emptyList(),
        )

    val origines = manager.store.originesParChaine(key)

    val choisies = clesChoisies(manager.synchronizer, key, live, choix)

    val entrees =
        live.mapNotNull { chaine ->
            val origine = origines[chaine.externalId] ?: return@mapNotNull null
            val cle = manager.synchronizer.epgKeyOf(chaine)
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
    val reconciliation = ChoixApresRenommage.reconcilier(choix, vues, scenario1Actif = profile.type == ConnectionType.XTREAM)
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
    val dejaSignalees = manager.store.originesParChaine(key).keys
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
