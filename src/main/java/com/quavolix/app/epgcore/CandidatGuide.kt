/*
 * Holds one guide candidate: a name, a guide string and an integer note.
 */
package com.quavolix.app.epgcore

data class CandidatGuide(
  val nom: String,
  val guide: String,
  val note: Int,
)
