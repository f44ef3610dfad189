/*
 * Adds a tie-breaker to a previous comparator. On a tie, elements are cast to country codes and
 * compared by their translated COUNTRIES name, or by the code itself when the name is unknown.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.OrganizationActions

import java.util.Comparator

/** À égalité, trie par nom de pays traduit (le code si le pays est inconnu). */
class TvOrganizationPageDrapeauxGardesThenBy<T>(
  private val previous: Comparator<T?>,
) : Comparator<T?> {
  public override fun compare(a: T?, b: T?): Int {
    val result = previous.compare(a, b)
    if (result != 0) {
      return result
    }
    // A null element or a non-String element makes this cast throw.
    val countryCodeA = a as String
    val countryA = OrganizationActions.COUNTRIES[countryCodeA] ?: countryCodeA
    val countryCodeB = b as String
    val countryB = OrganizationActions.COUNTRIES[countryCodeB] ?: countryCodeB
    return compareValues(Tr.t(countryA), Tr.t(countryB))
  }
}
