/*
 * Holds one guideless live channel with its names, category, country context, absence reason and
 * guide candidates.
 */
package com.quavolix.app.epgcore

data class DetailSansGuide(
    val id: String,
    val nomFournisseur: String,
    val nomChoisi: String?,
    val categorie: String?,
    val identifiantGuide: String?,
    val nomNettoye: String,
    val pays: String?,
    val originePays: OriginePays?,
    val raison: ChainesSansGuide.Raison,
    val francophone: Boolean,
    val candidats: List<CandidatGuide>,
)
