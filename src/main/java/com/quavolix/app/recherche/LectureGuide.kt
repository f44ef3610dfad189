/*
 * Finds guide slots for one provider whose title contains every normalized search word, within an
 * eight-day window either ahead of now (live and upcoming) or behind it (replay). lire builds the
 * SQL text and its arguments with sql and args, then walks the rows through BaseRecherche.lire. It
 * re-checks each title in code, and hands matches to the caller in batches of LOT. Reading stops
 * once the caller has kept MAX_PAR_FAMILLE slots or PLAFOND_LIGNES rows have been inspected.
 */
package com.quavolix.app.recherche

/**
 * Guide lu en sqlite par lots. Ne conserve que les créneaux dont le titre (sans espaces aux
 * extrémités) correspond au filtre et transmet ces lignes à [lire] dès qu'un lot est plein.
 * Arrêt dès que le quota est atteint; plafond dur de lignes inspectées. Condition SQL construite
 * par FiltreLarge.
 */
object LectureGuide {

    /**
     * One day in milliseconds, so FENETRE_MS is 691 200 000.
     */
    private const val JOUR_MS = 86_400_000L

    /** Huit jours. */
    const val FENETRE_MS = 8 * JOUR_MS

    /**
     * Batch size handed to the accepter; also the initial capacity of the batch list.
     */
    const val LOT = 200
    const val MAX_PAR_FAMILLE = 60
    /**
     * Counts every row read, including rejected ones, so a broad SQL condition cannot make the
     * scan unbounded.
     */
    const val PLAFOND_LIGNES = 30_000

    /** Un créneau retenu par la recherche guide du catalogue live. */
    data class Ligne(
        val chaine: String,
        val debut: Long,
        val fin: Long,
        val titre: String,
    )

    /**
     * Lit les créneaux dont le titre contient le filtre. [accepter] reçoit des résultats par lots et
     * renvoie le nombre de créneaux qu'il a retenus. Le nombre de créneaux cumulés est renvoyé.
     */
    fun lire(
        d: BaseRecherche,
        famille: Famille,
        motsNormalises: List<String>,
        tables: String,
        complement: String,
        providerKey: String,
        maintenant: Long,
        accepter: (List<Ligne>) -> Int,
    ): Int {
        /**
         * With no words the condition would match everything, so nothing is read and 0 is
         * returned.
         */
        if (motsNormalises.isEmpty()) return 0
        val (condition, condArgs) = FiltreLarge.INSTANCE.condition(motsNormalises, listOf("title"))
        val sql = sql(famille, tables = tables, complement = complement, condition = condition)
        val args = args(famille, providerKey, maintenant, condArgs)
        var lus = 0
        var retenus = 0
        val lot = ArrayList<Ligne>(LOT)

        d.lire(sql, args) { ligne ->
            lus++
            val chaine = ligne.texte(0)
            // Column indexes follow the SELECT order in sql: 0 stream_id, 1 start_ms, 2 stop_ms, 3
            // title.
            val titre = ligne.texte(3)?.trim().orEmpty()
            // The SQL filter is only a first pass; each title is normalized again and must contain
            // every word before it is kept.
            if (chaine != null && titre.isNotEmpty() &&
                Normalisation.INSTANCE.contient(Normalisation.texte(titre), motsNormalises)
            ) {
                lot.add(Ligne(chaine, ligne.nombre(1), ligne.nombre(2), titre))
                if (lot.size >= LOT) {
                    // toList hands over a copy, so clearing the batch afterwards does not empty
                    // the list the accepter received.
                    retenus += accepter(lot.toList())
                    lot.clear()
                }
            }
            // retenus only changes when a batch is flushed, so the quota is seen only then; for
            // example, if the first batch of 200 yields 60 kept slots, reading stops.
            retenus < MAX_PAR_FAMILLE && lus < PLAFOND_LIGNES
        }
        /**
         * The last partial batch is sent only if the quota was not already reached.
         */
        if (lot.isNotEmpty() && retenus < MAX_PAR_FAMILLE) {
            retenus += accepter(lot.toList())
        }
        return retenus
    }

    /**
     * The order must match the placeholders in sql: provider_key, the two time bounds, then the
     * arguments of the FiltreLarge condition. For example, with maintenant = 1 000 the live bounds
     * are 1 000 and 691 201 000.
     */
    fun args(
        famille: Famille,
        providerKey: String,
        maintenant: Long,
        condArgs: List<String>,
    ): List<String> = when (famille) {
        // en direct OU prévu dans la fenêtre: stop_ms>now et start_ms<bord; ordre chronologique
        Famille.DIRECT_ET_A_VENIR ->
            listOf(providerKey, maintenant.toString(), (maintenant + FENETRE_MS).toString()) + condArgs
        // terminé: stop_ms<=now et stop_ms>bord; le plus récent d'abord
        Famille.REPLAY ->
            listOf(providerKey, maintenant.toString(), (maintenant - FENETRE_MS).toString()) + condArgs
    }

    fun sql(
        famille: Famille,
        tables: String,
        complement: String,
        condition: String,
    ): String {
        val select = "SELECT m.stream_id, g.start_ms, g.stop_ms, g.title FROM $tables " +
            "WHERE m.provider_key=? "
        return when (famille) {
            Famille.DIRECT_ET_A_VENIR -> select +
                "AND g.stop_ms>? AND g.start_ms<? AND ($condition)$complement ORDER BY g.start_ms, g.title"
            Famille.REPLAY -> select +
                "AND g.stop_ms<=? AND g.stop_ms>? AND ($condition)$complement ORDER BY g.start_ms DESC, g.title"
        }
    }

    enum class Famille {
        /** Émission qui se passe maintenant, puis celles qui commencent dans la fenêtre à venir. */
        DIRECT_ET_A_VENIR,
        /** Émission déjà terminée dans la fenêtre passée. */
        REPLAY,
    }
}
