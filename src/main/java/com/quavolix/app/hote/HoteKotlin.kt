/*
 * Kotlin forms of the host functions written in Java (NavigationKt, PagesMarvinKt,
 * BarreEtatHoteKt, MenageDemarrageKt, ChoixGuidesDemarrageKt, MessagesClientHoteKt,
 * PagesMarvinTvKt, CompletionPleineKt, TempsEcranHoteKt), for the Kotlin callers that import them
 * by name.
 */
@file:JvmName("HoteKotlin")

package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.tv.SortiesTvMarvin
import com.quavolix.app.metadata.RegleCompletionPleine
import com.quavolix.app.ui.menu.AppMenu

/**
 * Each extension here forwards to the Java static of the same name with the activity as first
 * argument, so Kotlin callers write activity.rememberOrigin() while the logic stays in
 * NavigationKt.
 */
internal fun MainActivity.rememberOrigin() = NavigationKt.rememberOrigin(this)

internal fun MainActivity.clearOrigin() = NavigationKt.clearOrigin(this)

internal fun MainActivity.restoreOrigin(): Boolean = NavigationKt.restoreOrigin(this)

internal fun MainActivity.handleBackNavigation() = NavigationKt.handleBackNavigation(this)

internal fun MainActivity.installRailFoldRule() = NavigationKt.installRailFoldRule(this)

internal fun MainActivity.restorePageFocusFromMenu(active: AppMenu.Active): Boolean =
    NavigationKt.restorePageFocusFromMenu(this, active)

internal fun MainActivity.montrerPageMarvin(page: PageMarvin, screen: MainActivity.Screen) =
    PagesMarvinKt.montrerPageMarvin(this, page, screen)

internal fun MainActivity.libererPageMarvin() = PagesMarvinKt.libererPageMarvin(this)

/**
 * The nullable return type makes Kotlin callers handle a missing result before using the outputs.
 */
internal fun MainActivity.sortiesTvMarvin(): SortiesTvMarvin? = PagesMarvinTvKt.sortiesTvMarvin(this)

internal fun MainActivity.monterBarreEtat() = BarreEtatHoteKt.monterBarreEtat(this)

/**
 * The ensuite callback is handed through unchanged; when it runs is decided by MenageDemarrageKt.
 */
internal fun MainActivity.menageAuDemarrage(ensuite: () -> Unit) = MenageDemarrageKt.menageAuDemarrage(this, ensuite)

internal fun MainActivity.showMessagesClientPage() = MessagesClientHoteKt.showMessagesClientPage(this)

/**
 * Unlike the extensions, this function and the last two take the activity as a plain parameter, so
 * callers pass it explicitly.
 */
internal fun choisirGuidesPremiereFois(activity: MainActivity, profil: ConnectionProfile, ensuite: () -> Unit) =
    ChoixGuidesDemarrageKt.choisirGuidesPremiereFois(activity, profil, ensuite)

/**
 * The four values pass through in the same order, films before series. Both pauses are Long, so
 * swapping them would still compile.
 */
internal fun MainActivity.lancerCompletionPleineTout(
    chiffresVod: RegleCompletionPleine.Chiffres,
    pauseVod: Long,
    chiffresSeries: RegleCompletionPleine.Chiffres,
    pauseSeries: Long,
) = CompletionPleineKt.lancerCompletionPleineTout(this, chiffresVod, pauseVod, chiffresSeries, pauseSeries)

internal fun arreterLesLectures(activity: MainActivity) = TempsEcranHoteKt.arreterLesLectures(activity)

internal fun reprendrePagesSansLecture(activity: MainActivity) = TempsEcranHoteKt.reprendrePagesSansLecture(activity)
