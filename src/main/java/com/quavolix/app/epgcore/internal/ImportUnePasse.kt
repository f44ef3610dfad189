/*
 * Runs one guide import pass for a provider and source on top of ImportBrut. preparerEcriture()
 * builds or reuses a link plan, reorders ranks, and wires a LectureBrute whose callback writes
 * each programme, keeps the latest end time and feeds an optional offset measurement.
 * terminerEcriture() finishes the reading, switches the guide, stores coverage and the measured
 * offset, and relinks the provider and the providers linked to it. abandonner() is the failure
 * path for the same EcritureEnCours, and statePrefs keeps the offsets and the one-time cleanup
 * flag.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock

import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs

private const val CLE_ANCIENNES_VIDEES = "menage_ancien_guide_fait"

private const val PLAN_GARDE_MS = 2 * 60_000L

internal fun EpgImporter.planLiens(fournisseur: String): PlanLiens {
    // The 0 until range also rejects a stored time later than now, so only a plan for this
    // provider from the last two minutes is reused.
    val now = SystemClock.elapsedRealtime()
    // Un plan gardé depuis moins de PLAN_GARDE_MS pour le même fournisseur
    // sert tel quel.
    planGarde?.takeIf { it.first == fournisseur && now - it.second in 0 until PLAN_GARDE_MS }?.let { return it.third }
    val numeroChoix = epgStore.choixPendantLecture.numeroActuel()
    val chainesClesNoms = epgStore.chainesClesNoms(fournisseur)
    val cles = chainesClesNoms.map { it.first to it.second }
    val choix = choixParCle(fournisseur)
    val liensGuide = liens()
    val cibles = LiensFusion.INSTANCE.cibles(liensGuide, fournisseur, chainesClesNoms.map { it.first to it.third }).keys
    // Un échec de lecture des guides perdus est noté, et le plan se fait
    // sans eux.
    val perdus = runCatching { epgStore.nonProprietaires(fournisseur) }
        .onFailure { Erreurs.noter("epgcore", "lire les guides perdus", it) }
        .getOrDefault(emptySet())
    val plan = PlanLiens(cles, choix, cibles, perdus, numeroChoix)
    // Stored with now, so a second call for this provider inside the window skips every query
    // above.
    planGarde = Triple(fournisseur, now, plan)
    return plan
}

internal fun EpgImporter.preparerEcriture(
    fournisseur: String, source: String,
    clesDe: Map<String, Set<String>>, offset: Long, annule: () -> Boolean
): EcritureEnCours {
    progress(Tr.t("Préparation des chaînes"), true)
    val t0 = SystemClock.elapsedRealtime()
    val plan = planLiens(fournisseur)
    val t1 = SystemClock.elapsedRealtime()
    // Ranks come from the current source priority; the same table gives this source's rank to
    // ImportBrut below.
    val rangs = RangsGuide.INSTANCE.rangs(priority())
    // Reclasse les liens du fournisseur selon l'ordre courant des sources.
    epgStore.reclasserSiBesoin(fournisseur, rangs)
    val t2 = SystemClock.elapsedRealtime()
    val phase = "Préparation de l'écriture (${EpgImporter.Companion.EpgSourceSettingsLabel.of(source)})" +
        " : chaînes ${(t1 - t0) / 1000.0} s, rangs ${(t2 - t1) / 1000.0} s"
    note(phase)
    noterPhase(phase)
    val decalage = offsets()[source] ?: 0L
    // A channel missing from clesDe maps to an empty set, so it gets no keys and no stream for
    // measurement.
    val clesDuCanal: (String) -> Set<String> = { clesOuVide(it, clesDe) }
    val brut = ImportBrut(
        epgStore.baseProg(), fournisseur, source, RangsGuide.INSTANCE.rang(rangs, source),
        plan, clesDuCanal, annule,
        apresLot = { epgStore.noterEcritureGuide(); apresLotGuide() },
        choixARefaire = { epgStore.choixPendantLecture.aRefaire(fournisseur, source, plan.numeroChoix) },
    )
    // The offset is measured only for sources that are neither that fixed provider key nor custom;
    // otherwise mesure is null and each later use skips it.
    val mesure = source.takeIf { it != "PROVIDER_DIRECT_0358" }
        ?.takeIf { !EpgSourceSettings.isCustom(it) }
        ?.let { MesureDecalage(epgStore.baseProg(), fournisseur) }
    // lateinit because the reading callback must reach the EcritureEnCours that wraps the reader
    // it is given to; enCours is assigned before this function returns.
    lateinit var enCours: EcritureEnCours
    val lecture = LectureBrute(clesDuCanal, decalage, passeImport, offset) { s, debut, fin, titre, desc, genre, image ->
        enCours.ecrivain.programme(s, debut, fin, titre, desc, genre, image)
        // couverture keeps the latest end seen: ends 1000, 3000 and 2000 leave 3000.
        if (fin > enCours.couverture) enCours.couverture = fin
        // The first of the channel's keys that maps to a stream in the plan supplies the stream
        // observed for the measurement.
        mesure?.let { m ->
            clesDuCanal(s).firstNotNullOfOrNull { plan.chainesDe[it]?.firstOrNull() }?.let { chaine ->
                m.observer(chaine, debut, titre)
            }
        }
    }
    enCours = EcritureEnCours(brut, lecture, mesure)
    // Le décalage appliqué, noté dès la préparation de l'écriture.
    epgStore.noterDecalageApplique(fournisseur, source, decalage)
    return enCours
}

/**
 * The flag in statePrefs is set only when ranger() returns, so after an exception the cleanup runs
 * again on a later call; rangementAncien is reset either way.
 */
internal fun EpgImporter.rangerAncienGuide(annule: () -> Boolean) {
    if (ancienGuideRange()) return
    rangementAncien = true
    val t0 = SystemClock.elapsedRealtime()
    try {
        val lots = MenageAncienGuide.ranger(epgStore.baseProg(), annule)
        epgStore.statePrefs.edit().putBoolean(CLE_ANCIENNES_VIDEES, true).apply()
        note("Rangement de l'ancien guide : $lots lots, ${(SystemClock.elapsedRealtime() - t0) / 1000L} s")
    } finally {
        rangementAncien = false
    }
}

/**
 * Coverage, the measured offset and relinking are recorded only after terminer() returns, since an
 * exception from it propagates out of here.
 */
internal fun EpgImporter.terminerEcriture(cours: EcritureEnCours, fournisseur: String, source: String, explicite: Boolean) {
    cours.lecture.finir()
    cours.ecrivain.terminer()
    epgStore.noterSourceLue(fournisseur, source, cours.couverture)
    cours.mesure?.let { m ->
        m.resultat()?.let { epgStore.noterMesureDecalage(fournisseur, it) }
        m.fermer()
    }
    apresLecture(fournisseur)
    val sourceLabel = EpgImporter.Companion.EpgSourceSettingsLabel.of(source)
    val ecrits = cours.ecrivain.ecrits
    val nombreCanaux = cours.ecrivain.nombreCanaux
    val vides = cours.lecture.vides
    note("Guide $sourceLabel : $ecrits programmes écrits, " +
        "$nombreCanaux chaînes de guide, $vides chaînes de guide vides")
}

/** Après la lecture d'un guide : recale les liens du fournisseur et des fournisseurs liés. */
internal fun EpgImporter.apresLecture(fournisseur: String) {
    val liensGuide = liens()
    // A failure while applying links is logged and does not stop the forgetting of vanished
    // channels or the clearing of rebuildPending.
    runCatching {
        EpgStoreLiensKt.appliquerLiens(epgStore, fournisseur, liensGuide)
        for (lie in LiensFusion.INSTANCE.fournisseursLies(liensGuide, fournisseur)) {
            EpgStoreLiensKt.appliquerLiens(epgStore, lie, liensGuide)
        }
    }.onFailure { Erreurs.noter("epgcore", "reprendre le guide des chaînes liées", it) }
    epgStore.oublierChainesDisparues(fournisseur)
    epgStore.setRebuildPending(false)
    noterLigneOrigines(fournisseur)
}

internal fun EpgImporter.ancienGuideRange(): Boolean =
    epgStore.statePrefs.getBoolean(CLE_ANCIENNES_VIDEES, false)

/**
 * Long.MIN_VALUE marks a missing entry, so a stored offset of exactly that value reads back as
 * null.
 */
internal fun EpgStore.decalageApplique(fournisseur: String, source: String): Long? =
    statePrefs
        .getLong("decalage_applique|$fournisseur|$source", Long.MIN_VALUE)
        .takeUnless { it == Long.MIN_VALUE }

internal fun EpgStore.noterDecalageApplique(fournisseur: String, source: String, v: Long) {
    statePrefs.edit().putLong("decalage_applique|$fournisseur|$source", v).apply()
}

internal fun EpgStore.noterMesureDecalage(fournisseur: String, v: Long) {
    statePrefs.edit().putLong("decalage_mesure|$fournisseur", v).apply()
}

/**
 * Abandons the write first, then closes the measurement if there is one.
 */
internal fun EcritureEnCours.abandonner() {
    ecrivain.abandonner()
    mesure?.fermer()
}

internal fun clesOuVide(cle: String, clesDe: Map<String, Set<String>>): Set<String> = clesDe[cle].orEmpty()
