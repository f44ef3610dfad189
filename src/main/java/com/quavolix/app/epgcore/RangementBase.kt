/*
 * Runs the EPG storage cleanup behind the public menage entry point, which wraps faireLeMenage in
 * runCatching. The first evaluation weighs the database against free disk space and memory. When
 * no compaction is wanted, only the download prune and journal clear run. Otherwise actors, the
 * guide and rows without a subscription are pruned, the base is re-evaluated and then compacted or
 * postponed. Progress reaches the caller as text plus an optional percent, null when no percent
 * applies, and the result is a final message or null.
 */
package com.quavolix.app.epgcore

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.epgcore.internal.CompactageBase
import com.quavolix.app.epgcore.internal.activeSources
import com.quavolix.app.epgcore.internal.downloadKey
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.stockage.MenageActeurs
import com.quavolix.app.stockage.MenageSansAbonnement
import com.quavolix.app.stockage.MesureStockage
import com.quavolix.app.stockage.TexteStockage

/** Un méga-octet, pour compter la place rendue à la TV en méga-octets. */
private const val MO = 1_048_576L

/**
 * Garde seulement les téléchargements des sources actives, puis vide le journal
 * du magasin EPG.
 */
private fun effacerEtVider(epg: EpgManager) {
    // Collects the download key of every URL of every active source; repeated URLs collapse into
    // one entry of the set.
    val sources =
            epg.synchronizer.activeSources().flatMap { source -> source.urls }.map(epg.synchronizer::downloadKey).toSet()
    // With no active source the set is empty and no pruning happens at all, but the journal is
    // still emptied.
    if (sources.isNotEmpty()) epg.synchronizer.downloader?.garderSeulement(sources)
    epg.store.viderJournal()
}

/**
 * Le ménage complet : fichiers inutiles, acteurs, guide, lignes sans abonnement,
 * puis compactage de la base si l'évaluation le demande. Retourne le message
 * final, ou null si l'évaluation n'a rien demandé.
 */
private fun faireLeMenage(
        epg: EpgManager,
        context: Context,
        avecAbonnement: Boolean,
        progress: (String, Int?) -> Unit
): String? {
    // This first evaluation uses the caller's avecAbonnement flag; the re-evaluation after cleanup
    // always passes true.
    var decision = epg.store.evaluerLaBase(placeLibre(context), memoireLibre(context), avecAbonnement)
    val compactageUtile =
            decision?.takeIf { d -> d.decision != CompactageBase.Decision.DEJA_FAIT }
    // A null decision or a DEJA_FAIT one means nothing to do, so only the light cleanup runs and
    // null is returned.
    if (compactageUtile == null) {
        effacerEtVider(epg)
        return null
    }
    epg.store.noterMenage(1000379L)

    // The size before cleanup comes from the first evaluation, so the space given back covers
    // every step below, not just compaction.
    val avant = compactageUtile.avant

    progress(Tr.t("Effacement des fichiers inutiles…"), null)
    effacerEtVider(epg)

    progress(Tr.t("Acteurs : les 12 premiers de chaque film et série…"), null)
    // An actor-pruning failure is only logged and the run goes on; the steps after it are not
    // wrapped, so their failures end the whole run inside menage.
    runCatching {
                MenageActeurs.faire(AppDatabase.getInstance(context).writableDatabase)
            }
            .onFailure { e -> Erreurs.noter("stockage", "garder les premiers acteurs", e) }

    progress(Tr.t("Guide : 5 jours devant…"), null)
    epg.store.taillerGuide()
    progress(Tr.t("Base : lignes sans abonnement…"), null)
    MenageSansAbonnement.faire(context)

    // Nouvelle évaluation, une fois le ménage fait.
    decision = epg.store.evaluerLaBase(placeLibre(context), memoireLibre(context), true)
    if (decision?.decision == CompactageBase.Decision.COMPACTER) {
        val morceaux = decision.parMorceaux
        // Chunked compaction starts with a 0 percent; a full rewrite gets only a text notice with
        // a null percent.
        if (morceaux) progress(Tr.f("Compression de la base : %1\$d %%", 0), 0)
        else progress(
                Tr.t("Première fois : la base est réécrite en entier, cela peut prendre un peu plus d’une minute."),
                null
        )
        // La progression arrive en fraction ; on la rend en pourcents.
        epg.store.compacterLaBase(decision) { f ->
            val percent = (f * 100).toInt()
            // The fraction is truncated, so 0.457 becomes 45 percent.
            progress(Tr.f("Compression de la base : %1\$d %%", percent), percent)
        }
    } else if (decision?.decision == CompactageBase.Decision.PAS_ASSEZ_DE_PLACE_SUR_LA_TV ||
                    decision?.decision == CompactageBase.Decision.PAS_ASSEZ_DE_MEMOIRE) {
        // A lack of space or memory is only logged; any other decision leaves the base uncompacted
        // without a log entry.
        ActivityLog(context).record(ActivityLog.Event.GUIDE_RANGE,
                Tr.f("Rangement de la base remis à plus tard : %1\$s",
                        decision.decision.texte()))
    }
    val apres = epg.store.tailleBaseOctets()
    // With avant at 52 428 800 bytes and apres at 51 380 224, the gap equals MO, so the message
    // reads 50 Mo → 49 Mo after integer division.
    val message =
            if (avant - apres < MO) Tr.t("Ménage terminé")
            else {
                val rendu = Tr.f("Place rendue à la TV : %1\$d Mo → %2\$d Mo", avant / MO, apres / MO)
                // Seule une place rendue d'au moins un méga-octet va au journal.
                ActivityLog(context).record(ActivityLog.Event.GUIDE_RANGE, rendu)
                rendu
            }

    if (avecAbonnement) {
        progress(Tr.t("Mesure de la place…"), null)
        // The measurement ignores its progress callback, and its failure is logged without
        // changing the returned message.
        runCatching { MesureStockage(context).mesurer { _, _, _ -> } }
                .onFailure { e -> Erreurs.noter("stockage", "mesurer le stockage après le ménage", e) }
                .getOrNull()
                ?.let { mesure ->
                    ActivityLog(context)
                            .record(
                                    ActivityLog.Event.STOCKAGE_DETAIL,
                                    TexteStockage.messages(mesure)
                            )
                }
    }
    return message
}

/** Mémoire disponible au-dessus du seuil où Android commence à tuer des processus. */
private fun memoireLibre(context: Context): Long {
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
    // Memory beyond the low-memory threshold, floored at zero; without an ActivityManager, info
    // keeps its initial values.
    return maxOf(0L, info.availMem - info.threshold)
}

/**
 * Lance le rangement de la base. Retourne le message final à afficher, ou null
 * si aucun rangement n'était nécessaire ou si le ménage a échoué.
 */
public fun EpgManager.menage(
        context: Context,
        avecAbonnement: Boolean,
        progress: (String, Int?) -> Unit
): String? {
    // Every step receives the application context rather than the caller's context.
    val app = context.applicationContext
    return runCatching {
                faireLeMenage(
                        this,
                        app,
                        avecAbonnement,
                        progress
                )
            }
            .onFailure { e -> Erreurs.noter("epgcore", "faire le ménage", e) }
            .getOrNull()
}

/** Place libre sur le disque qui porte la base, ou à défaut le dossier des fichiers. */
private fun placeLibre(context: Context): Long {
    // When the database path has no parent, free space is read from filesDir instead.
    val dossier =
            context.getDatabasePath("quavolix.db").parentFile
                    ?: context.filesDir
    return StatFs(dossier.path).availableBytes
}

/**
 * Only the two postponement reasons have text; any other decision yields an empty string.
 */
private fun CompactageBase.Decision.texte(): String =
        when (this) {
            CompactageBase.Decision.PAS_ASSEZ_DE_PLACE_SUR_LA_TV -> Tr.t("pas assez de place libre sur la TV")
            CompactageBase.Decision.PAS_ASSEZ_DE_MEMOIRE -> Tr.t("pas assez de mémoire libre")
            else -> ""
        }
