/*
 * The versions delivered before 0.0.100, at the head of the "what's new" history. Their notes are
 * not kept in this source, so the list is empty and the history starts at 0.0.100.
 */
package com.quavolix.app.aide

/** Les versions d'avant 0.0.100, en codes croissants. */
internal fun nouveautesAnciennes(): List<Nouveautes.Version> = emptyList()
