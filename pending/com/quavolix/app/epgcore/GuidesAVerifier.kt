/*
 * Reduces per-channel guide resolutions to a summary and renders it for display. resumer folds the
 * rows into one reason per channel key, counts sure, good and never-evaluated channels, and keeps
 * the ones ConfianceGuide flags for checking. bilan, blocs and texte then turn that Resume into a
 * headline, a counts line, a sorted and capped list of channels, and an overflow note.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.ConfianceGuide
import com.quavolix.app.i18n.Tr
import unnamed.AideRow

/**
 * Construit le bilan « guides à vérifier » depuis les résolutions du guide en cours.
 * Pur Kotlin, aucune dépendance Android.
 *
 * Exemple (données factices) :
 * ```
 * val resume = GuidesAVerifier.resumer(rows)   // une entrée par chaîne à vérifier, + sures/bonnes/inconnues
 * resume.aVerifier.first()                     // Entree("TF1 FHD", pourquoi = "nom presque identique…")
 * ```
 */
object GuidesAVerifier {

    /** Une chaîne à vérifier dans le bilan. [pourquoi] est lu par l'utilisateur. */
    data class Entree(val nom: String, val pourquoi: String, val id: String = "")

    /** Bilan du guide, prêt à afficher. */
    data class Resume(
        val sures: Int,
        val bonnes: Int,
        val aVerifier: List<Entree>,
        val inconnues: Int,
    )

    /**
     * Agrège les résolutions `(chaîne, raison?)` en bilan. Si une chaîne porte plusieurs résolutions,
     * celle dont la note a le rang le plus élevé gagne. [raison] `null` = résolution jamais évaluée.
     */
    internal fun resumer(rows: List<AideRow<*, *>>): Resume {
        /**
         * LinkedHashMap keeps keys in first-seen order. A null value means the channel was never
         * evaluated.
         */
        val parCle = LinkedHashMap<String, ConfianceGuide.Raison?>()
        for (row in rows) {
            val cle = ChannelVariants.key(row.channel)
            val actuelle = parCle[cle]
            val nouvelle = row.raison
            // The first row for a key is always stored, even with a null reason. Later rows
            // replace it only with a non-null reason that beats a stored null or has a strictly
            // higher note ordinal, so a null never overwrites and ties keep the earlier reason.
            if (cle !in parCle || (
                    nouvelle != null && (actuelle == null || nouvelle.note.ordinal > actuelle.note.ordinal)
                    )
            ) {
                parCle[cle] = nouvelle
            }
        }
        /**
         * associate keeps the last row per key, so the shown name is that row's trimmed channel
         * text. It may differ from the row whose reason won.
         */
        val nomAffiche = rows.associate { ChannelVariants.key(it.channel) to it.channel.trim() }
        /**
         * sures, bonnes and inconnues count distinct keys, not rows.
         */
        return Resume(
            sures = parCle.values.count { it?.note == ConfianceGuide.Note.SURE },
            bonnes = parCle.values.count { it?.note == ConfianceGuide.Note.BONNE },
            aVerifier = parCle.entries
                .filter { ConfianceGuide.aVerifier(it.value) }
                .map { Entree(nomAffiche[it.key].orEmpty(), pourquoi(it.value!!)) },
            inconnues = parCle.values.count { it == null },
        )
    }

    /** Texte montré à l'utilisateur pour une raison à vérifier. */
    internal fun pourquoi(raison: ConfianceGuide.Raison): String = when (raison) {
        // Only these two reasons have a text. Any other reason gives an empty string, leaving the
        // entry's explanation blank.
        ConfianceGuide.Raison.NOM_PROCHE -> Tr.t("nom presque identique (une lettre de différence)")
        ConfianceGuide.Raison.PLUSIEURS_CHAINES -> Tr.t("plusieurs chaînes du guide portent ce nom")
        else -> ""
    }

    /** Le bilan en texte brut, construit depuis [blocs]. */
    fun texte(resume: Resume, limite: Int = 300): String = BlocChaine.texte(blocs(resume, limite))

    /**
     * Picks the headline by count: 0 and 1 have fixed phrases, and any larger count uses the
     * plural format.
     */
    fun bilan(resume: Resume): String = when (resume.aVerifier.size) {
        0 -> Tr.t("Aucun guide à vérifier")
        1 -> Tr.t("1 guide à vérifier")
        else -> Tr.f("%1\$d guides à vérifier", resume.aVerifier.size)
    }

    fun blocs(resume: Resume, limite: Int = 300): List<BlocChaine> = ArrayList<BlocChaine>().apply {
        add(BlocChaine.Texte(buildString {
            append(bilan(resume)).append('\n')
            append(Tr.f("Guides sûrs : %1\$d · bons : %2\$d · à vérifier : %3\$d", resume.sures, resume.bonnes, resume.aVerifier.size)).append("\n\n")
            // L'invite à choisir n'apparaît que s'il y a des chaînes à vérifier.
            if (resume.aVerifier.isNotEmpty()) append(Tr.t("Choisissez une chaîne pour la corriger")).append("\n\n")
        }))
        // Entries are sorted by lowercased name, so the order ignores case, and then cut to
        // limite. With 305 entries and the default 300, the first 300 are listed and the note
        // below reports 5 others.
        resume.aVerifier.sortedBy { it.nom.lowercase() }.take(limite).forEach { entree ->
            add(BlocChaine.Chaine(entree.id, entree.nom, "  —  " + entree.pourquoi + "\n", true))
        }
        // Signale le nombre de chaînes au-delà de la limite.
        if (resume.aVerifier.size > limite) {
            // The overflow is the number of entries beyond limite, so it is always at least 1
            // here.
            add(BlocChaine.Texte(Tr.f("… et %1\$d autres.", resume.aVerifier.size - limite) + "\n"))
        }
    }
}
