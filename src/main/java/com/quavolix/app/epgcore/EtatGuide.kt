/*
 * Turns values that are already loaded into an Etat snapshot for display. construire always puts
 * the guide-list line first, then adds exactly one line per source in input order, then builds the
 * merge text and the database-size text. texteFusion and texteRangement return null when there is
 * nothing to show, and formatMegaOctets formats sizes. Nothing is stored between calls, and every
 * age shown is computed as maintenant minus a timestamp.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.epgcore.internal.BilanSource
import com.quavolix.app.epgcore.internal.EpgSchema
import com.quavolix.app.epgcore.internal.IssueImport
import com.quavolix.app.epgcore.internal.TexteBilan
import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * État du guide prêt à l'affichage : liste des guides, bilan de chaque source, dernière fusion
 * et poids de la base sur l'appareil.
 */
object EtatGuide {

    /** Une source du guide et son dernier bilan. */
    class EntreeSource(
        val titre: String,
        /** Bilan JSON du dernier import de cette source, ou `null` s'il n'y en a pas. */
        val bilanJson: String?,
        /** Texte affiché quand aucun bilan n'est lisible. */
        val texteSecours: String,
        /** Faux quand la source n'a pas été lue. */
        val lue: Boolean = true
    )

    /**
     * Instantané de l'état du guide, prêt à l'affichage. Les champs `null` sont à masquer.
     */
    data class Etat(
        val lignes: List<Ligne>,
        /** Dernière fusion du guide, ou fusion encore à terminer. */
        val fusion: String?,
        /** Poids de la base sur cet appareil, et dernier rangement. */
        val base: String
    )

    /** Une source et son état. */
    data class Ligne(val titre: String, val texte: String, val ok: Boolean)

    /**
     * Construit l'état à partir de données déjà chargées.
     */
    internal fun construire(
        version: String?,
        versionLueLe: Long,
        entrees: List<EntreeSource>,
        barriere: String?,
        barriereEncore: Boolean,
        taille: Long,
        maintenant: Long,
        rangement: EpgSchema.EtatRangement? = null
    ): Etat {
        val lignes = mutableListOf<Ligne>()

        // La liste des guides, d'abord.
        lignes += version?.let {
            // When a version is known, this line is marked ok and its age is maintenant minus
            // versionLueLe. Otherwise a fixed line marked not ok is shown in its place.
            Ligne(
                Tr.t("Liste des guides"),
                Tr.f("version %1\$s, lue %2\$s", it, TexteBilan.INSTANCE.age(maintenant - versionLueLe)),
                true
            )
        } ?: Ligne(
            Tr.t("Liste des guides"),
            Tr.t("pas encore reçue : seul le guide du fournisseur est utilisé (nouvel essai à chaque lancement)"),
            false
        )

        entrees.forEach { entree ->
            val bilan = entree.bilanJson?.let { BilanSource.depuisTexte(it) }
            // A missing JSON, or one that depuisTexte yields no report for, falls back to
            // texteSecours, and ok then comes from lue.
            if (bilan == null) {
                lignes += Ligne(entree.titre, entree.texteSecours, entree.lue)
            } else {
                // The linked channels go on a second line only when the list is non-empty and the
                // import succeeded. ok is also true for SANS_OBJET, so a source that does not
                // apply is not flagged as failing.
                val lien = TexteBilan.INSTANCE.rattachement(bilan)
                lignes += Ligne(
                    entree.titre,
                    TexteBilan.INSTANCE.ligne(bilan, maintenant - bilan.termineLe) +
                        (if (lien.isNotEmpty() && bilan.reussi) "\n" + Tr.f("Chaînes reliées : %1\$s", lien) else ""),
                    bilan.reussi || bilan.issue == IssueImport.SANS_OBJET
                )
            }
        }

        val fusion = texteFusion(barriere, barriereEncore, maintenant)
        /**
         * Sizes are bytes divided by 1,048,576 and rounded by "%.0f": for example, 1,572,864 bytes
         * gives 1.5 and is shown as "2". The tidy-up text is appended after a newline only when
         * texteRangement is not null.
         */
        val base = Tr.f("Base de l’appareil (catalogue et guide) : %1\$s Mo", formatMegaOctets(taille)) +
            texteRangement(rangement, maintenant)?.let { "\n" + it }.orEmpty()

        return Etat(lignes, fusion, base)
    }

    internal fun texteRangement(rangement: EpgSchema.EtatRangement?, maintenant: Long): String? =
        when {
            rangement == null -> null
            // An ongoing tidy-up takes priority over the stored figures. A dernier of zero or less
            // means no tidy-up has been recorded, so the result is null.
            rangement.enCours -> Tr.t("Rangement de la base en cours…")
            rangement.dernier > 0L -> Tr.f(
                "Dernier rangement : %1\$s → %2\$s Mo, %3\$s",
                formatMegaOctets(rangement.avant),
                formatMegaOctets(rangement.apres),
                TexteBilan.INSTANCE.age(maintenant - rangement.dernier)
            )
            else -> null
        }

    internal fun texteFusion(barriere: String?, barriereEncore: Boolean, maintenant: Long): String? {
        // An unfinished merge overrides the barriere string entirely, even when barriere is null.
        if (barriereEncore) return Tr.t("Fusion du guide à terminer : les programmes sont téléchargés mais pas encore rattachés aux chaînes.")
        val brut = barriere ?: return null
        // Zones séparées par '|' : la durée en secondes en zone 0, l'heure de fin en zone 2.
        val zones = brut.split('|')
        // For example, "42|x|1000" gives a duration of 42 and an end time of 1000, and zone 1 is
        // ignored. Fewer than three zones, or a non-numeric zone 0 or zone 2, hides the merge
        // line.
        if (zones.size < 3) return null
        val duree = zones[0].toLongOrNull() ?: return null
        val termine = zones[2].toLongOrNull() ?: return null
        return Tr.f("Dernière fusion : %1\$d s, %2\$s", duree, TexteBilan.INSTANCE.age(maintenant - termine))
    }

    /**
     * Octets en mégaoctets (base 2), arrondis à l'unité et formatés en [Locale.US].
     */
    private fun formatMegaOctets(octets: Long): String =
        String.format(Locale.US, "%.0f", octets / 1_048_576.0)
}
