/*
 * The two ways out of the Marvin TV page, given by the host: back to where the user came from
 * (home when there is nothing to restore) and straight home; retourVaALAccueil tells the help bar
 * whether Back leads home.
 */
package com.quavolix.app.ui.marvin.tv

/**
 * Sorties de la page TV Marvin.
 */
class SortiesTvMarvin(
    val retour: () -> Unit,
    val accueil: () -> Unit,
    val retourVaALAccueil: Boolean,
)
