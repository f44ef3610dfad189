/*
 * Saves the film and series lists of an Xtream profile in the background and keeps the user
 * informed while it runs. enregistrerListesEnFond works through ChargementDemarrage's deroulement
 * one list at a time and publishes progress into enregistrementCatalogue.
 * suivreLigneEnregistrement reads that field every second to draw a line at the top of the Films
 * and Series screens. When a run ends without being cancelled, it logs timings, shows a bottom
 * banner through bandeauCatalogue and redraws the visible catalogue page. The activity fields
 * startupBanner, ligneEnregistrement and enregistrementCatalogue are shared by these functions.
 */
package com.quavolix.app.hote

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.quavolix.app.MainActivity
import com.quavolix.app.MainActivity.Screen
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.chargement.AffichageEnregistrement
import com.quavolix.app.chargement.AffichageEnregistrement.Avancement
import com.quavolix.app.chargement.JournalChargement
import com.quavolix.app.chargement.RegleChargement.Liste
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.titres.NomsApresCatalogue
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.looping.listes.FilmsPageLooping
import com.quavolix.app.ui.looping.listes.SeriesPageLooping
import com.quavolix.app.ui.marvin.films.FilmsPageMarvin
import com.quavolix.app.ui.marvin.series.SeriesPageMarvin

// Bandeau de fin de mise à jour du catalogue, en bas de l'écran ; retiré au bout de 12 s s'il est
// toujours celui affiché.
private fun MainActivity.bandeauCatalogue(texte: String) {
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    // Only one banner is shown at a time, so any earlier startupBanner is removed before the new
    // one is added.
    startupBanner?.let { root.removeView(it) }
    val k = UiKit(this)
    val pastille = TextView(this).apply {
        text = texte
        setTextColor(Color.WHITE); k.textPx(this, 0.018f); gravity = Gravity.CENTER
        setPadding(k.vw(0.02f), k.vh(0.012f), k.vw(0.02f), k.vh(0.012f))
        background = k.roundedBackground(Color.argb(235, 0, 90, 200), 14f)
        isFocusable = false; isClickable = false; elevation = k.dp(12).toFloat()
    }
    root.addView(pastille, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
        bottomMargin = k.vh(0.04f)
    })
    startupBanner = pastille
    mainHandler.postDelayed({
        // The identity check stops this timer from removing a newer banner that has since replaced
        // this one.
        if (startupBanner === pastille) { root.removeView(pastille); startupBanner = null }
    }, 12_000)
}

/** Enregistre en fond les listes que la règle de chargement prévoit (profil Xtream seulement),
 *  avec un indicateur d'avancement en haut de l'écran ; mémorise le temps écoulé à la fin de
 *  chaque liste. */
internal fun MainActivity.enregistrerListesEnFond(profile: ConnectionProfile) {
    if (profile.type != ConnectionType.XTREAM) return
    // The lambda becomes true once another profile is active or a blocking startup load is
    // running; the run then counts as cancelled.
    val demarrage = ChargementDemarrage(this, profile, false, {
        activeProfile != profile || startupBlocking
    })
    val aFaire = demarrage.deroulement.aEnregistrerEnFond()
    // With nothing to save, no progress state is published and backgroundMediaBusy is left
    // untouched.
    if (aFaire.isEmpty()) return
    // État initial : avancement à zéro pour chaque liste à enregistrer.
    var etat = AffichageEnregistrement.Etat(
        films = if (Liste.FILMS in aFaire) Avancement(0, demarrage.deroulement.titres(Liste.FILMS), enCours = false) else null,
        series = if (Liste.SERIES in aFaire) Avancement(0, demarrage.deroulement.titres(Liste.SERIES), enCours = false) else null
    )
    // Range l'avancement de la liste dans l'état affiché et le publie.
    fun noter(liste: Liste, avancement: Avancement?) {
        // Each list replaces only its own field, so the other list's progress is kept in the
        // published state.
        etat = if (liste == Liste.FILMS) etat.copy(films = avancement) else etat.copy(series = avancement)
        enregistrementCatalogue = etat
    }
    enregistrementCatalogue = etat
    // The polling loop is started once on the UI thread and keeps rescheduling itself while the
    // state stays active.
    runOnUiThread { suivreLigneEnregistrement() }
    // Temps écoulé depuis le démarrage de l'appli à la fin de chaque liste.
    val timingsCatalogue = HashMap<Liste, Long>()
    val rafraichies = HashSet<Liste>()
    // The flag is set before waiting for a turn and cleared in finally. If an exception is thrown,
    // issue is still ECHEC, so lotFini reports a failure.
    backgroundMediaBusy = true
    val travail = Travail.FILMS_SERIES
    var issue = Issue.ECHEC
    try {
        // Blocks until ArrierePlan gives this work its turn; the lambda lets the wait end early
        // when the run is cancelled.
        ArrierePlan.attendreSonTour(travail) { demarrage.annule() }
        for (liste in aFaire) {
            if (demarrage.annule()) break
            val total = demarrage.deroulement.titres(liste)
            noter(liste, Avancement(0, total, enCours = true))   // avancement à partir de 0
            // Each callback publishes the count done so far, for example fait 1200 of total 5000
            // gives Avancement(1200, 5000). A non-null result marks the list as refreshed.
            if (demarrage.deroulement.enEntier(liste) { fait ->
                    noter(liste, Avancement(fait, total, enCours = true))
                } != null) rafraichies.add(liste)
            noter(liste, null)   // cette liste est terminée
            // Stores elapsed time since app start: appStartedAt 10 000 and a clock of 55 000 give
            // 45 000 ms.
            timingsCatalogue[liste] = SystemClock.elapsedRealtime() - appStartedAt
        }
        issue = if (demarrage.annule()) Issue.INTERROMPU else Issue.FINI
    } finally {
        ArrierePlan.lotFini(travail, 0L, issue)
        backgroundMediaBusy = false
        if (issue == Issue.ECHEC) enregistrementCatalogue = null
    }
    // Annulé en cours de route : on efface l'indicateur et on ne journalise rien.
    if (demarrage.annule()) { enregistrementCatalogue = null; return }
    // État de fin : le texte récapitulant les films et séries du catalogue.
    val key = catalogStore.providerKey(profile)
    val counts = catalogStore.counts(key)
    val terminee = AffichageEnregistrement.texteFin(counts.movies, counts.series)
    enregistrementCatalogue = AffichageEnregistrement.Etat(fin = terminee)
    // ouvertureTvMs is null unless tvOuverteA was set: 12 000 against a start of 10 000 gives 2
    // 000. A list that was not saved has no timing and is logged as null.
    activityLog.record(ActivityLog.Event.CATALOG_OK, JournalChargement.bilan(
        tvOuverteA.takeIf { it > 0L }?.minus(appStartedAt),
        timingsCatalogue[Liste.FILMS],
        timingsCatalogue[Liste.SERIES]))
    // Names are refreshed only when at least one list reported a refresh.
    if (rafraichies.isNotEmpty()) NomsApresCatalogue.apresFilmsSeries(this, key)
    travailIndex.lancer(key)
    runOnUiThread {
        // Rien à afficher si le profil a changé entre-temps.
        if (activeProfile != profile) return@runOnUiThread
        showLocalCatalogStats(profile, counts)
        bandeauCatalogue(terminee)
        rafraichirPagesCatalogue()
        // The end text is cleared after 12 s, unless a state with a different fin text has
        // replaced it in the meantime.
        mainHandler.postDelayed({
            if (enregistrementCatalogue?.fin == terminee) enregistrementCatalogue = null
        }, 12_000)
    }
}

// Rafraîchit la page Films / Séries affichée (Classique, Marvin ou Looping), sauf si une fiche y est
// ouverte dans l'interface classique.
private fun MainActivity.rafraichirPagesCatalogue() {
    when (screen) {
        // In the Looping or Marvin theme, the page is redrawn only if the current marvinPage is
        // the matching type. In the classic theme, it is redrawn only if filmPage exists with no
        // fiche open; a null page gives false.
        Screen.FILMS -> if (if (AppTheme.looping) marvinPage is FilmsPageLooping
                            else if (AppTheme.marvin) marvinPage is FilmsPageMarvin
                            else filmPage?.ficheOuverte?.not() ?: false) showFilmsPage()
        Screen.SERIES -> if (if (AppTheme.looping) marvinPage is SeriesPageLooping
                             else if (AppTheme.marvin) marvinPage is SeriesPageMarvin
                             else seriesPage?.ficheOuverte?.not() ?: false) showSeriesPage()
        else -> {}
    }
}

// Indicateur d'enregistrement en fond, en haut de l'écran, sur les pages Films et Séries seulement ;
// masqué pendant une lecture ou dès que l'enregistrement n'est plus actif.
fun MainActivity.suivreLigneEnregistrement() {
    val root = findViewById<ViewGroup>(android.R.id.content) ?: return
    val etat = enregistrementCatalogue
    // While playback is reserved, no line is shown on any screen.
    val texte = if (ProviderNetworkGate.isPlaybackReserved()) null else when (screen) {   // en lecture : pas de ligne
        Screen.FILMS -> AffichageEnregistrement.lignePage(Liste.FILMS, etat)
        Screen.SERIES -> AffichageEnregistrement.lignePage(Liste.SERIES, etat)
        else -> null                                 // autres écrans : pas de ligne
    }
    var ligne = ligneEnregistrement
    // The TextView is created on first need and then reused, with only its text updated on each
    // tick.
    if (texte != null && etat != null && etat.actif) {
        if (ligne == null) {
            val k = UiKit(this)
            ligne = TextView(this).apply {
                setTextColor(Color.WHITE); k.textPx(this, 0.016f); gravity = Gravity.CENTER
                setPadding(k.vw(0.016f), k.vh(0.008f), k.vw(0.016f), k.vh(0.008f))
                background = k.roundedBackground(Color.argb(225, 0, 90, 200), 12f)
                isFocusable = false; isClickable = false; elevation = k.dp(12).toFloat()
            }
            root.addView(ligne, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = k.vh(0.012f)
            })
            ligneEnregistrement = ligne
        }
        ligne.text = texte
    } else {
        // When there is no text or the state is inactive, the line is removed and the field
        // cleared, so the next display creates a fresh view.
        if (ligne != null) root.removeView(ligne)
        ligneEnregistrement = null
    }
    // Rafraîchit le suivi chaque seconde tant que l'enregistrement est actif.
    if (etat != null && etat.actif) mainHandler.postDelayed({ suivreLigneEnregistrement() }, 1000L)
}
