package com.quavolix.app.metadata

/** Trie les chaînes de la plus longue à la plus courte. */
class ByLengthDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
