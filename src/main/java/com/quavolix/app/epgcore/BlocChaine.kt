/*
 * A sealed list of blocks, either plain text or channel entries, that texte joins back into one
 * string.
 */
package com.quavolix.app.epgcore

sealed class BlocChaine {
  data class Texte(val texte: String) : BlocChaine()
  data class Chaine(
    val id: String,
    val nom: String,
    val detail: String,
    val memeLigne: Boolean = false,
  ) : BlocChaine()

  companion object {
    /**
     * Joins with no separator: a Chaine gives nom, then a newline unless memeLigne, then detail; a
     * Texte is copied unchanged.
     */
    fun texte(blocs: List<BlocChaine>): String {
      return blocs.joinToString("") { bloc ->
        when (bloc) {
          is Texte -> bloc.texte
          is Chaine -> bloc.nom + (if (bloc.memeLigne) "" else "\n") + bloc.detail
        }
      }
    }
  }
}
