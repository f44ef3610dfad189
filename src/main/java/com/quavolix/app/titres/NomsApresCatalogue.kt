/*
 * Runs the post-import steps for a provider key: learning its name prefixes and, for film and
 * series imports, keeping corrected titles. A failure in one step is logged and does not stop the
 * others.
 */
package com.quavolix.app.titres

import android.content.Context
import com.quavolix.app.fiche.CorrectionFiche
import com.quavolix.app.messages.Erreurs

/** Après l'import du catalogue : apprend les préfixes du fournisseur, puis garde les titres corrigés. */
object NomsApresCatalogue {

    /**
     * Each step runs in its own runCatching, so title correction still runs if learning fails.
     * Errors go to Erreurs.noter and are never rethrown.
     */
    fun apresFilmsSeries(context: Context, clePartielle: String) {
        runCatching { PrefixesFournisseur.apprendre(context, clePartielle) }
            .onFailure { Erreurs.noter("titres", "apprendre les préfixes du fournisseur", it) }
        runCatching { CorrectionFiche.apresCatalogue(context, clePartielle) }
            .onFailure { Erreurs.noter("titres", "garder les titres corrigés", it) }
    }

    /**
     * Avec des fiches de médias, même traitement que pour les films et séries ;
     * sinon, apprend au besoin les préfixes des seules chaînes.
     */
    fun apresListeTv(context: Context, clePartielle: String, contientFichesMedia: Boolean, apprendrePrefixes: Boolean) {
        // Nothing runs when both flags are false.
        if (contientFichesMedia) {
            apresFilmsSeries(context, clePartielle)
        } else if (apprendrePrefixes) {
            // With conserverExistants set, learning reads only channel names (see
            // PrefixesFournisseur.apprendre).
            runCatching { PrefixesFournisseur.apprendre(context, clePartielle, conserverExistants = true) }
                .onFailure { Erreurs.noter("titres", "apprendre les préfixes du fournisseur", it) }
        }
    }
}
