/*
 * Turns a list of source statuses and two flags into everything the guide-update card displays:
 * the step, the active source, the counter and one row per source. It also holds the auto-close
 * rule and the extraction of the closing subtitle from a multi-line summary. All functions are
 * pure and keep no state.
 */
package com.quavolix.app.ui.majguide

import com.quavolix.app.epgcore.GuideLiveStatus

/**
 * L'ÉTAT PUR de la mise à jour du guide TV : comment NUMÉROTER chaque source dans la liste, et
 * QUAND fermer tout seul. Les sources viennent de [GuideLiveStatus].
 */
object RegleMiseAJourGuide {
  /** Étape de la mise à jour affichée dans la carte. */
  enum class Etape { TELECHARGEMENT, FUSION, FIN }

  /** État d'une source dans la liste. */
  enum class EtatLigne { FAIT, EN_COURS, EN_ATTENTE }

  /** Une ligne de la liste des sources. */
  data class Ligne(val nom: String, val etat: EtatLigne, val detail: String)

  /** Le rendu complet de la carte, calculé à partir de [GuideLiveStatus]. */
  data class Affichage(
      val etape: Etape,
      /** Nom + texte de la source EN COURS (null si aucune active). */
      val enCoursNom: String?,
      val enCoursTexte: String?,
      /** Numéro affiché : faits + 1 si une source tourne, sinon faits ; borné au total. */
      val numero: Int,
      /** Nombre de sources terminées avec succès. */
      val faits: Int,
      /** Total de sources (au moins 1, même si la liste est vide). */
      val total: Int,
      val lignes: List<Ligne>,
  )

  /** @return l'état d'affichage d'après la liste des sources. */
  fun affichage(sources: List<GuideLiveStatus.Source>, fait: Boolean, echec: Boolean): Affichage {
    /**
     * Running is checked before ok, so a source flagged both is shown as EN_COURS, and pending
     * sources lose their text.
     */
    val lignes = sources.map { s ->
      when {
        s.running -> Ligne(s.label, EtatLigne.EN_COURS, s.text)
        s.ok      -> Ligne(s.label, EtatLigne.FAIT, s.text)
        else      -> Ligne(s.label, EtatLigne.EN_ATTENTE, "")
      }
    }
    /**
     * Only the first running source is reported, even if several are running.
     */
    val actif = sources.firstOrNull { it.running }
    // Nombre de sources terminées avec succès.
    val enTestes = sources.count { it.ok }
    /**
     * An empty list still gives a total of 1 and a counter of 0, so the display never shows a
     * total of zero.
     */
    val total = sources.size.coerceAtLeast(1)
    /**
     * A failure wins over completion. FUSION needs fait with no source running, so fait while a
     * source is still running stays TELECHARGEMENT.
     */
    val etape = when {
      echec     -> Etape.FIN
      actif == null && fait -> Etape.FUSION
      else      -> Etape.TELECHARGEMENT
    }
    // Source EN COURS = enTestes+1, sinon les sources déjà faites ; borné au total.
    val numero = if (actif != null) (enTestes + 1).coerceAtMost(total)
                 else enTestes.coerceAtMost(total)
    /**
     * For example, with 5 sources, 2 ok and one running, the counter is 3. If all 5 are ok and one
     * is still flagged running, 6 is clamped to 5.
     */
    return Affichage(etape, actif?.label, actif?.text, numero, enTestes, total, lignes)
  }

  /**
   * fermerSansFin uses this delay: the card closes only when the user is not typing and at least
   * 10 000 ms have passed since the end, including exactly 10 000. In sousTitreFin, a summary
   * whose only non-empty line equals the label returns the fallback.
   */
  const val ATTENTE_FIN_MS = 10_000L

  /**
   * Auto-fermeture : hors saisie et au moins [ATTENTE_FIN_MS] écoulées depuis la fin.
   * @return true ⇒ fermer.
   */
  fun fermerSansFin(enSaisie: Boolean, depuisFinMs: Long): Boolean =
      !enSaisie && depuisFinMs >= ATTENTE_FIN_MS

  /**
   * Premier segment (ligne) non vide du résumé, coche finale retirée, différent de [label] ;
   * sinon [fallback].
   */
  fun sousTitreFin(resume: String, label: String, fallback: String): String =
      resume.lines()
          .map { s -> s.trim().removeSuffix("\u2713").trim() }
          .firstOrNull { seg -> seg.isNotEmpty() && seg != label } ?: fallback
}
