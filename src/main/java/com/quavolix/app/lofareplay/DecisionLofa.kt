/*
 * Decides what a LOFA replay player should do when playback goes wrong, using pure functions that
 * keep no state of their own. evaluer turns an Etat snapshot of clocks and flags into a Panne, or
 * returns null while playback looks healthy. conduite and conduiteOuvertureLente then pick a
 * Conduite for a failed opening or playback, and attenteLiberationMs or attenteReprise give the
 * wait before acting. The remaining helpers decide when past attempts may be forgotten, which
 * minute to resume from, and which measured image or progress time to keep. All times are
 * milliseconds on the caller's clock.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.surveillance.ProfilReplay
import com.quavolix.app.surveillance.Refus
import com.quavolix.app.surveillance.RegleRefus
import kotlin.math.abs

/** Rassemble les choix à faire quand la lecture d'un replay LOFA a un souci. */
internal object DecisionLofa {

  /** Temps sans nouvelle image, hors chargement, au-delà duquel l'image est jugée figée. */
  const val IMAGE_FIGEE_MS = 6000L

  /** Temps de chargement sans progrès au-delà duquel le fournisseur est jugé muet. */
  const val SANS_DONNEES_MS = 10_000L

  /** Temps sans progrès, hors chargement, au-delà duquel la lecture est jugée figée. */
  const val FIGEE_MS = 6000L

  /** Combien de temps une ouverture a pour montrer sa première image. */
  const val OUVERTURE_MAX_MS = 30_000L

  /** Temps laissé après la première image avant de juger la lecture. */
  const val GRACE_PREMIERE_IMAGE_MS = 8000L

  /** Délai laissé après le dernier échec avant d'oublier les essais. */
  const val MARGE_PASSAGE_MS = 10_000L

  /** Durée de lecture saine au-delà de laquelle les essais peuvent être oubliés. */
  const val SAIN_MS = 20_000L

  const val VITESSE_RATTRAPAGE = 1.5f

  const val ATTENTE_REOUVERTURE_MS = 700L

  /** Âge au-delà duquel un blocage n'est plus pris en compte pour la reprise. */
  private const val MEME_ENDROIT_DELAI_MS = 5L * 60_000L

  /** Écart de position au-delà duquel une reprise n'a plus lieu au même endroit qu'un blocage. */
  private const val MEME_ENDROIT_ECART_MS = 45_000L

  const val ATTENTE_PREMIERE_OUVERTURE_MS = 2000L

  const val ATTENTE_REPRISE_DEPART_MS = 2000L

  internal const val RETOUR_DIRECT_APRES_ECHEC_MS = 12_000L

  /** Délai sous lequel un refus peut encore être attendu jusqu'à sa libération. */
  const val FENETRE_LIBERATION_MS = 45_000L

  /** Attentes successives avant de réessayer après un refus, une par essai. */
  val ATTENTES_LIBERATION_MS = longArrayOf(4_000L, 6_000L, 8_000L)

  const val ECART_MINI_MS = 1000L

  /** Nombre d'images à avoir vues avant de pouvoir juger l'image figée. */
  const val IMAGES_MINI = 3

  const val ATTENTE_OUVERTURE_PAGE_MS = 1200L

  /**
   * Checks run in a fixed order and the first match wins. End of stream is reported even when
   * playback is not wanted, and a stalled position (FIGEE) outranks a frozen image. Before the
   * first image, only a slow opening can be reported: opened at 1_000 with 5_000 extra, at 37_000
   * the 36_000 elapsed exceed 35_000, which gives OUVERTURE_LENTE. ERREUR is never returned here.
   */
  fun evaluer(etat: Etat): Panne? {
    if (etat.finDeFlux) return Panne.FIN_DU_FLUX
    if (!etat.veutLire || etat.reconnexionCachee) return null
    if (etat.premiereImageMs == 0L) {
      val limiteDemarrage = OUVERTURE_MAX_MS + etat.ouvertureExtraMs
      return if (etat.maintenantMs - etat.ouvertDepuisMs > limiteDemarrage) Panne.OUVERTURE_LENTE
      else null
    }
    // Nothing is judged for GRACE_PREMIERE_IMAGE_MS after the first image, so a start-up pause is
    // not taken for a stall.
    if (etat.maintenantMs - etat.premiereImageMs < GRACE_PREMIERE_IMAGE_MS) return null
    val figeDe = etat.maintenantMs - etat.dernierProgresMs
    // While loading, a gap between FIGEE_MS and SANS_DONNEES_MS yields null, because the
    // frozen-image check below also requires not loading.
    if (etat.chargement && figeDe > SANS_DONNEES_MS) return Panne.SANS_DONNEES
    if (!etat.chargement && figeDe > FIGEE_MS) return Panne.FIGEE
    // A frozen image needs a video track, at least IMAGES_MINI images seen and a known last image
    // time, where 0 means none.
    if (
      etat.avecImage &&
        !etat.chargement &&
        etat.imagesVues >= IMAGES_MINI &&
        etat.derniereImageMs != 0L &&
        etat.maintenantMs - etat.derniereImageMs > IMAGE_FIGEE_MS
    ) {
      return Panne.IMAGE_FIGEE
    }
    return null
  }

  /** Forme suivante en boucle ; sans forme connue, on reste sur la première. */
  fun formeSuivante(i: Int, nombreFormes: Int): Int =
    if (nombreFormes <= 0) 0 else (i + 1) % nombreFormes

  /** Attente avant de réessayer : au moins quinze secondes pour un refus de règle, sinon selon l'essai. */
  fun attenteLiberationMs(code: Int?, essais: Int, delaiSuite: Long?): Long =
    if (RegleRefus.estRefus(code)) maxOf(15_000L, delaiSuite ?: 0L)
    else ATTENTES_LIBERATION_MS[essais]

  /**
   * Passes the result of ProfilReplay.attente through unchanged, null included.
   */
  fun attenteReprise(tentative: Int): Long? = ProfilReplay.INSTANCE.attente(tentative)

  /** Choisit la suite à donner à un échec d'ouverture ou de lecture. */
  fun conduite(
    code: Int?,
    relance: Boolean,
    attenteAutorisee: Boolean,
    delaiMs: Long,
    rang: Int,
    nombreFormes: Int,
    essais: Int,
    departDejaFait: Boolean = false,
    suiteActive: Boolean = relance,
    delaiSuite: Long? = null,
  ): Conduite {
    // Un refus de règle décide seul de la suite.
    if (RegleRefus.estRefus(code)) {
      // Only a UnEssai outcome from RegleRefus.suite leads to waiting. Any other outcome abandons,
      // whatever forms remain and whatever relance is.
      val suite = RegleRefus.suite(suiteActive, delaiMs, essais, delaiSuite)
      return if (suite is RegleRefus.Suite.UnEssai) Conduite.ATTENDRE_LIBERATION
      else Conduite.ABANDONNER
    }
    // surPlace holds when delaiMs is under FENETRE_LIBERATION_MS. estimable keeps essais a valid
    // index into ATTENTES_LIBERATION_MS, which attenteLiberationMs reads directly for ordinary
    // refusals. From essais 3 onward, an ordinary refusal can no longer lead to waiting.
    val refus = Refus.estUnRefus(code)
    val surPlace = delaiMs < FENETRE_LIBERATION_MS
    val estimable = essais < ATTENTES_LIBERATION_MS.size
    // On a relaunch, an ordinary refusal abandons at once and anything else resumes; forms and
    // waits are not considered.
    if (relance) {
      if (refus) return Conduite.ABANDONNER
      return Conduite.REPRISE
    }
    // A failure that is not a refusal restarts from the start once. After that, departDejaFait
    // lets later failures fall through to the form and wait checks.
    if (!refus && !departDejaFait) return Conduite.REPRISE_DEPART
    if (refus && attenteAutorisee && surPlace && estimable) {
      return Conduite.ATTENDRE_LIBERATION
    }
    // Une autre forme reste à essayer avant d'attendre ou d'abandonner.
    if (nombreFormes > 0 && rang < nombreFormes - 1) return Conduite.AUTRE_FORME
    // Once no forms remain, a refusal inside the window waits even when attenteAutorisee is false.
    // Example: a refusal at rang 1 of 2 forms, essais 0, delaiMs 10_000 gives ATTENDRE_LIBERATION,
    // while a non-refusal at the same point gives ABANDONNER.
    if (refus && surPlace && estimable) return Conduite.ATTENDRE_LIBERATION
    return Conduite.ABANDONNER
  }

  /**
   * Example: when ready, index 0 of 2 forms gives AUTRE_FORME and index 1 of 2 gives REPRISE; with
   * no known form the result is always REPRISE.
   */
  fun conduiteOuvertureLente(pret: Boolean, index: Int, nombreFormes: Int): Conduite = when {
    !pret -> Conduite.REPRISE_DEPART
    nombreFormes > 0 && index < nombreFormes - 1 -> Conduite.AUTRE_FORME
    else -> Conduite.REPRISE
  }

  /** Vrai quand la lecture est restée saine assez longtemps, loin du dernier échec, pour oublier les essais. */
  fun essaisOublies(dureeSainMs: Long, maintenantMs: Long, dernierEchecMs: Long?): Boolean =
    dureeSainMs >= SAIN_MS && (dernierEchecMs == null || maintenantMs >= dernierEchecMs + MARGE_PASSAGE_MS)

  fun finDeFluxConstatee(fluxTermine: Boolean, confirmee: Boolean): Boolean =
    fluxTermine && confirmee

  /**
   * The given minute is kept unless a blockage is both under MEME_ENDROIT_DELAI_MS old and within
   * MEME_ENDROIT_ECART_MS of positionMs. Otherwise cibleMs minus one minute is floored to the
   * minute, then held between minuteMs and minuteMs plus one minute. For minute 600_000, a target
   * of 725_000 gives 660_000, and a target of 900_000 is also capped at 660_000.
   */
  fun minuteDeReprise(minuteMs: Long, positionMs: Long, blocage: Blocage?, maintenantMs: Long, cibleMs: Long): Long {
    if (blocage == null || maintenantMs - blocage.instantMs >= MEME_ENDROIT_DELAI_MS || abs(positionMs - blocage.positionMs) >= MEME_ENDROIT_ECART_MS) {
      return minuteMs
    }
    // Près d'un blocage récent, on repart de la minute qui précède la cible, sans avancer de plus d'une minute.
    val garde = cibleMs - 60_000L
    return minOf(minuteMs + 60_000L, maxOf(minuteMs, (if (garde < 0) 0L else garde) / 60_000L * 60_000L))
  }

  fun panneDejaPriseEnCharge(prise: Boolean): Boolean = prise

  /** Garde l'image courante tant qu'on charge sans flux prêt, ou si aucune image n'est encore retenue. */
  fun imageRetenue(imageCourante: Long, imageMesuree: Long, chargementEnCours: Boolean, fluxPret: Boolean): Long =
    if (imageCourante != 0L && (!chargementEnCours || fluxPret)) imageMesuree else imageCourante

  /** Garde le progrès courant tant qu'on charge sans flux prêt. */
  fun progresRetenu(progresCourant: Long, progresMesure: Long, chargementEnCours: Boolean, fluxPret: Boolean): Long =
    if (chargementEnCours && !fluxPret) progresCourant else progresMesure

  /** Part du flux à jeter pour atteindre la cible, une fois l'ouverture terminée en direct. */
  fun sautAJeterMs(positionMs: Long, cibleMs: Long, enDirect: Boolean, ouvertureTerminee: Boolean): Long =
    if (enDirect && ouvertureTerminee && cibleMs > positionMs) cibleMs - positionMs else 0L

  /** Une fois ouverte, la position rendue par l'ouverture prime sur celle visée. */
  fun viseeApresOuverture(viseeMs: Long, reprisMs: Long, ouverte: Boolean): Long =
    if (ouverte && reprisMs >= 0) reprisMs else viseeMs

  /** Instant et position d'un blocage de lecture. */
  class Blocage(val instantMs: Long, val positionMs: Long)

  /**
   * Snapshot read by evaluer, with every Ms field on the same clock as maintenantMs. A
   * premiereImageMs of 0 switches evaluer to its opening check, and a derniereImageMs of 0 skips
   * the frozen-image check.
   */
  class Etat(
    val maintenantMs: Long,
    /** Vrai quand la lecture doit avancer. */
    val veutLire: Boolean,
    val chargement: Boolean,
    val ouvertDepuisMs: Long,
    val premiereImageMs: Long,
    val dernierProgresMs: Long,
    val finDeFlux: Boolean = false,
    val derniereImageMs: Long = 0L,
    val imagesVues: Int = 0,
    val avecImage: Boolean = true,
    val reconnexionCachee: Boolean = false,
    /** Temps ajouté au délai permis pour l'ouverture. */
    val ouvertureExtraMs: Long = 0L,
  )

  enum class Conduite { AUTRE_FORME, ATTENDRE_LIBERATION, REPRISE, REPRISE_DEPART, ABANDONNER }
  /**
   * texte is a readable label for each failure.
   */
  enum class Panne(val texte: String) {
    OUVERTURE_LENTE("ouverture trop lente"),
    SANS_DONNEES("le fournisseur ne donne plus rien"),
    FIGEE("lecture figée"),
    IMAGE_FIGEE("image figée"),
    FIN_DU_FLUX("fin du flux"),
    ERREUR("erreur de lecture"),
  }
}
