/*
 * Builds the replay guide for one local calendar day of the current channel. montrerEpgDuJour
 * loads the programmes off the UI thread, afficherEpg turns them into rows, ligneEmission chooses
 * what each row does, and lireDepuisEpg starts playback. The previous-day and next-day rows call
 * montrerEpgDuJour again, so moving between days goes back through the same load-and-show path.
 * Each step checks lecteur.isOpen because the player can close between loading and display.
 */
package com.quavolix.app.lofareplay

import android.text.format.DateUtils
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.epg.RegleArchive
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.vod.player.VodFullscreenPlayer
import java.util.Date

/**
 * Charge en arrière-plan le guide d'un jour (de minuit local à minuit
 * local), puis l'affiche.
 */
internal fun LofaReplayLecteur.montrerEpgDuJour(quand: Long?) {
  val cha = chaine ?: return
  if (!lecteur.isOpen) return
  // The reference moment is the time being watched, mapped from the playback position through
  // fenetre. Without a window it falls back to the wall clock.
  val maintenant = fenetre?.heureDe(lecteur.horloge.position()) ?: System.currentTimeMillis()
  // A null day means the day that contains that moment. fin is the next local midnight, so the
  // range covers exactly one calendar day.
  val debut = quand ?: debutDuJour(maintenant, 0)
  val fin = debutDuJour(debut, 1)
  enArrierePlan {
    val emissions = runCatching {
      // A failed load is logged and becomes an empty list, which later shows the "no EPG" row.
      // Only programmes that start inside [debut, fin) are kept, in start order.
      EpgManager.shared(activity, CatalogStore(activity)).programs(profile, cha.item, debut, fin)
    }.onFailure { Erreurs.noter("lofareplay", "lire le guide du jour", it) }
      .getOrDefault(emptyList())
      .filter { it.startMillis in debut until fin }
      .sortedBy { it.startMillis }
    activity.runOnUiThread {
      // Le lecteur a pu être fermé pendant la lecture en arrière-plan.
      if (!lecteur.isOpen) return@runOnUiThread
      afficherEpg(cha, emissions, debut, maintenant)
    }
  }
}

/**
 * Returns local midnight of the day containing quand, moved by decalageJours days. Adding to
 * DAY_OF_YEAR through Calendar keeps midnight on days of 23 or 25 hours and crosses month and year
 * ends. For example, 14:30 with offset 1 gives 00:00 the next day.
 */
fun debutDuJour(quand: Long, decalageJours: Int = 0): Long =
  java.util.Calendar.getInstance().run {
    timeInMillis = quand
    set(java.util.Calendar.HOUR_OF_DAY, 0)
    set(java.util.Calendar.MINUTE, 0)
    set(java.util.Calendar.SECOND, 0)
    set(java.util.Calendar.MILLISECOND, 0)
    add(java.util.Calendar.DAY_OF_YEAR, decalageJours)
    timeInMillis
  }

/** La grille d'un jour, avec les lignes « jour précédent » et
 *  « jour suivant ». */
private fun LofaReplayLecteur.afficherEpg(
  cha: ReplayRepository.ReplayChannel,
  emissions: List<EpgManager.Program>,
  jour: Long,
  maintenant: Long,
) {
  // maintenantMs is the real clock and decides whether a programme is past, live or future. vuMs
  // is the watched moment and only marks the current row.
  val vue = VueEpg(
    cha,
    System.currentTimeMillis(),
    maintenant,
    RegleArchive.joursEffectifs(cha.archiveDays),
    CatalogStore(activity).providerKey(profile),
  )
  val lignes = mutableListOf<VodFullscreenPlayer.LigneChoix>()
  // The previous day is offered only while its start still lies after the start of the archive.
  if (jour > vue.archiveDepuis()) {
    lignes += VodFullscreenPlayer.LigneChoix("◀  ${this.jour.format(Date(debutDuJour(jour, -1)))}") {
      montrerEpgDuJour(debutDuJour(jour, -1))
      null
    }
  }
  if (emissions.isEmpty())
    lignes += VodFullscreenPlayer.LigneChoix("    " + Tr.t("EPG non disponible ce jour-là."), false, false)
  // Counts the rows placed before the programmes, which turns the live programme's index into a
  // row index. When no programme is live, row 0 is preselected.
  val decalage = lignes.size
  lignes += emissions.map { ligneEmission(vue, it, emissions) }
  // L'émission à l'antenne, présélectionnée dans la liste.
  val enDirect = emissions.indexOfFirst { vue.vuMs in it.startMillis until it.stopMillis }
  // Pas de jour suivant au-delà d'aujourd'hui.
  if (jour + DateUtils.DAY_IN_MILLIS <= vue.maintenantMs + DateUtils.DAY_IN_MILLIS) {
    val suivant = debutDuJour(jour, 1)
    lignes += VodFullscreenPlayer.LigneChoix("${this.jour.format(Date(suivant))}  ▶") {
      montrerEpgDuJour(suivant)
      null
    }
  }
  lecteur.montrerListe(
    "${Tr.f("EPG • %1\$s", NomChaine.affiche(cha.item))}  ·  ${this.jour.format(Date(jour))}",
    Tr.t("↺ revoir cette émission · ▶ en cours : depuis son début · 🔔 : programmer ou annuler un rappel"),
    lignes, if (enDirect >= 0) decalage + enDirect else 0,
  )
}

/** Une émission du guide : passée et archivée → revoir ; en cours →
 *  lire depuis son début ; à venir → programmer ou annuler un rappel. */
private fun LofaReplayLecteur.ligneEmission(
  vue: VueEpg,
  emission: EpgManager.Program,
  emissions: List<EpgManager.Program>,
): VodFullscreenPlayer.LigneChoix {
  val cha = vue.channel
  val titre = emission.title.ifBlank { NomChaine.afficheBrut(cha.item) }
  val heures = "${heure.format(Date(emission.startMillis))}–${heure.format(Date(emission.stopMillis))}"
  val marqueur = vue.vuMs in emission.startMillis until emission.stopMillis
  // A programme that has started can be played: ongoing ones always, finished ones only if they
  // start inside the archive. For example, at 20:00 the programme 19:00–21:00 gets ▶, and
  // 17:00–18:00 gets ↺ if the archive reaches back that far.
  return if (emission.startMillis <= vue.maintenantMs) {
    val passee = emission.stopMillis <= vue.maintenantMs
    val archive = !passee || emission.startMillis >= vue.archiveDepuis()
    VodFullscreenPlayer.LigneChoix(
      (if (!passee) "▶  " else if (archive) "↺  " else "    ") +
        heures + "   " + titre,
      marqueur, archive,
    ) { lireDepuisEpg(cha, emission, emissions); null }
  } else {
    // A future programme only toggles a reminder, which is identified by provider key, channel id
    // and start time.
    val rappel = Reminders.Reminder(vue.cleFournisseur, cha.item.externalId,
      NomChaine.afficheEpg(cha.item), titre,
      emission.startMillis, emission.stopMillis)
    fun libelle() =
      (if (Reminders.has(activity, vue.cleFournisseur, cha.item.externalId, emission.startMillis)) "🔔  " else "    ") +
        heures + "   " + titre
    // The action returns the recomputed label, so the bell follows the reminder's new state.
    VodFullscreenPlayer.LigneChoix(libelle(), marqueur, false) { Reminders.toggle(activity, rappel); libelle() }
  }
}

/** Lit depuis le guide : toutes les émissions du jour deviennent la
 *  liste de lecture. */
private fun LofaReplayLecteur.lireDepuisEpg(
  cha: ReplayRepository.ReplayChannel,
  emission: EpgManager.Program,
  emissions: List<EpgManager.Program>,
) {
  if (!lecteur.isOpen) return
  // Blank titles fall back to the channel name, the same way as in the guide rows.
  fun enReplay(e: EpgManager.Program) = ReplayRepository.ReplayProgram(
    title = e.title.ifBlank { NomChaine.afficheBrut(cha.item) },
    description = e.description,
    startMillis = e.startMillis, stopMillis = e.stopMillis,
    null, null,
  )
  // The whole day's programmes become the play list, so playback can move on past the chosen one.
  lireEmission(enReplay(emission), emissions.map(::enReplay))
}
