/*
 * Pairs one ChainesSansGuide summary with the list of its DetailSansGuide entries.
 */
package com.quavolix.app.epgcore

data class AnalyseSansGuide(
  val resume: ChainesSansGuide.Resume,
  val details: List<DetailSansGuide>,
)
