/*
 * Writes one source's raw guide into epg_brut for a provider under a new generation, and links the
 * channels that received programmes to streams through epg_lien. programme() is called once per
 * programme; it opens a transaction on demand and commits in batches. terminer() commits the rest,
 * then in one transaction replaces the provider's own links with ones pointing at the new
 * generation, moves other providers' links to it and replays pending choices, and afterwards
 * erases the other generations. abandonner() rolls back and, when an older guide is kept, erases
 * what the new generation wrote. Both terminer() and abandonner() close the prepared statements,
 * so an instance serves one import only.
 */
package com.quavolix.app.epgcore.internal

/**
 * Écriture progressive du guide brut, à partir d'un flux de programmes
 * dont il n'a pas à connaître la provenance. On écrit sous une génération
 * à part, qu'on bascule seulement à la fin : la source ne sert jamais à
 * moitié. Sans génération en place, la bascule est immédiate, parce qu'il
 * n'y a alors aucun ancien guide à conserver en secours.
 */
internal class ImportBrut(
    private val base: BaseProg,
    private val fournisseur: String, private val source: String, private val rang: Int,
    private val plan: PlanLiens, private val clesDe: (String) -> Set<String>,
    private val annule: () -> Boolean = { false }, private val apresLot: () -> Unit = {},
    private val choixARefaire: () -> List<ChoixPendantLecture.Choix> = { emptyList() }
) {
    // Generation under which every row and link of this import is stored; init derives it from
    // courante.
    val generation: Int

    // Vrai une fois la bascule validée dans terminer().
    private var bascule = false
    // Programmes written since the last commit; validerLot() and terminer() reset it, and it
    // drives the batch sizing in programme().
    private var dansLot = 0
    // True when no guide is in place: links are written as channels appear, and apresLot runs
    // after each batch commit.
    private val progressif: Boolean

    // Génération du guide en place, null s'il n'y en a pas encore.
    private val courante = base
        .lire(
            "SELECT canal FROM epg_lien WHERE provider_key=? AND source_key=? AND brut=provider_key LIMIT 1",
            listOf(fournisseur, source)
        )
        .firstOrNull()
        ?.let(GenerationsBrut.INSTANCE::generation)

    // Les canaux qui ont reçu des programmes : reliés au fil de l'écriture
    // en mode progressif, sinon tous d'un coup à la bascule.
    private val canaux = mutableSetOf<String>()

    // Runs after courante is read, because Kotlin runs property initialisers and init blocks in
    // declaration order. With a guide in place, only the ranges outside its generation are erased,
    // so the served guide stays intact; without one, the whole range for this provider and source
    // is cleared before writing.
    init {
        progressif = courante == null
        generation = GenerationsBrut.INSTANCE.suivante(courante)

        courante?.let { c ->
            for (parg in GenerationsBrut.INSTANCE.horsGeneration(c)) {
                EffacementBrut.effacer(base, fournisseur, source, parg)
            }
        } ?: EffacementBrut.effacer(base, fournisseur, source, Plage.TOUT)
    }

    // Prepared once and reused for every programme until fermer(); with INSERT OR REPLACE, a
    // conflicting row replaces the earlier one instead of failing.
    private val ajouter = base.preparer(
        "INSERT OR REPLACE INTO epg_brut(provider_key,source_key,canal,start_ms,stop_ms,title,description,genre,image) VALUES(?,?,?,?,?,?,?,?,?)"
    )
    private val lier = base.preparer(
        "INSERT OR REPLACE INTO epg_lien(provider_key,stream_id,rang,brut,source_key,canal) VALUES(?,?,?,?,?,?)"
    )
    // ferme keeps the statements from being closed twice; nettoye keeps the new generation's range
    // from being erased more than once.
    private var ferme = false
    private var nettoye = false

    // Transaction d'écriture en cours et l'heure de son ouverture.
    private var ouvert = false
    private var ouvertA = 0L
    // Consecutive programmes of the same channel reuse the stored name computed for the first, so
    // GenerationsBrut.stocke() runs once per run of a channel.
    private var dernierCanal: String? = null
    private var dernierStocke = ""

    val nombreCanaux: Int get() = canaux.size

    private fun fermer() {
        if (!ferme) {
            ferme = true
            ajouter.fermer()
            lier.fermer()
        }
    }

    // Writes one epg_lien row per stream and rank that the plan gives for this channel, with brut
    // set to the provider itself and canal to the generation-qualified name; used both for
    // progressive linking and at the switch.
    private fun lierCanal(s: String) {
        val sCanal = GenerationsBrut.INSTANCE.stocke(generation, s)
        for ((streamId, rangLien) in plan.liens(source, s, clesDe(s), rang)) {
            lier.ecrire(fournisseur, streamId, (rangLien as Int).toLong(), fournisseur, source, sCanal)
        }
    }

    // Only a choice about this source is written against the new generation; choices for other
    // sources get null.
    private fun refaireChoix(choix: ChoixPendantLecture.Choix) {
        ChoixDansLaBase.ecrire(
            base, fournisseur, choix.source, choix.chaines, choix.canal, choix.programmes,
            if (choix.source == source) generation else null
        )
    }

    private fun stocke(s: String): String {
        if (s != dernierCanal) {
            dernierCanal = s
            dernierStocke = GenerationsBrut.INSTANCE.stocke(generation, s)
        }
        return dernierStocke
    }

    // In progressive mode, apresLot runs right after the commit, so it sees the rows just
    // committed.
    private fun validerLot() {
        base.valider()
        ouvert = false
        dansLot = 0
        if (progressif) apresLot()
    }

    /** Écrit un programme ; ignoré si sa fin ne suit pas son début. */
    fun programme(
        s: String, debut: Long, fin: Long,
        titre: String, desc: String, genre: String?, image: String? = null
    ) {
        // A programme with zero or negative length is dropped before any transaction or counter is
        // touched; debut=1000, fin=1000 is skipped.
        if (fin <= debut) return
        if (!ouvert) {
            base.commencer("Guide : écriture")
            ouvert = true
            ouvertA = maintenantMs()
        }
        // The first programme of a channel records it, and in progressive mode links it inside the
        // same open transaction.
        if (s !in canaux) {
            canaux.add(s)
            if (progressif) lierCanal(s)
        }
        // A blank title is stored as "Programme", and a blank genre or image as null.
        ajouter.ecrire(
            fournisseur, source, stocke(s), debut, fin,
            titre.trim().ifEmpty { "Programme" },
            desc, genre?.takeIf(String::isNotBlank),
            image?.takeIf(String::isNotBlank)
        )
        // With VERIFIER_ARRET at 1000, annule() is polled at the 1000th, 2000th… programme; the
        // exception leaves the transaction open for abandonner() to roll back.
        val n = ++ecrits
        dansLot++
        if (n % VERIFIER_ARRET == 0 && annule()) throw InterruptedException("EPG cancelled")
        // && binds tighter than ||, so a batch commits at 5000 programmes, or at each multiple of
        // 100 when LotCourt or lotDepasse() says so. At dansLot=300 both checks run; at 301
        // neither does.
        if (dansLot >= 5_000
            || dansLot % 100 == 0
            && (LotCourt.INSTANCE.aValider(dansLot, maintenantMs() - ouvertA) || base.lotDepasse())
        ) validerLot()
    }

    var ecrits = 0
        private set

    // Pending rows are committed first, so the switch transaction holds only link changes and
    // choices.
    fun terminer() {
        try {
            if (ouvert) {
                base.valider()
                ouvert = false
                dansLot = 0
            }
            // La bascule entière tient en une seule transaction.
            base.commencer("Guide : bascule")
            ouvert = true

            // All of the provider's own links to this source are deleted, then each channel in
            // canaux is relinked, so a channel that got no programme in this import loses its
            // link.
            base.executer(
                "DELETE FROM epg_lien WHERE provider_key=? AND source_key=? AND rang>0",
                listOf(fournisseur, source)
            )
            base.executer(
                "DELETE FROM epg_lien WHERE provider_key=? AND source_key=? AND rang=0 AND brut=provider_key",
                listOf(fournisseur, source)
            )
            for (canal in canaux) {
                lierCanal(canal)
            }
            // Les liens des autres fournisseurs vers ce guide passent à la
            // nouvelle génération.
            base.executer(
                "UPDATE OR REPLACE epg_lien SET canal=? || (CASE WHEN substr(canal,1,1)=char(31) THEN substr(canal,instr(substr(canal,2),char(31))+2) ELSE canal END) WHERE brut=? AND source_key=? AND provider_key<>brut",
                listOf(GenerationsBrut.INSTANCE.prefixe(generation), fournisseur, source)
            )
            // Choices are replayed inside the switch transaction, so they reach the new generation
            // in the same commit.
            for (choix in choixARefaire()) {
                refaireChoix(choix)
            }
            base.valider()
            ouvert = false
            // Set only after the commit; from then on abandonner() no longer erases the new
            // generation, which is now the served guide.
            bascule = true
            apresLot()
        } catch (e: Exception) {
            // Un échec avant la bascule défait la nouvelle génération.
            abandonner()
            throw e
        }
        // Old generations are erased after the switch, outside its transaction, with a check built
        // from annule() handed to each erase.
        fermer()
        for (parg in GenerationsBrut.INSTANCE.horsGeneration(generation)) {
            EffacementBrut.effacer(base, fournisseur, source, parg) { !annule() }
        }
    }

    /**
     * À appeler quand l'écriture a été interrompue. Tant que la bascule n'a
     * pas eu lieu, l'ancien guide reste servi et ce qui s'est écrit dans la
     * nouvelle génération est effacé.
     */
    fun abandonner() {
        try {
            if (ouvert) {
                ouvert = false
                base.annuler()
            }
            // Erasing happens only when an older guide was kept and the switch has not happened;
            // in progressive mode no older guide exists to protect.
            if (!progressif && !bascule && !nettoye) {
                nettoye = true
                // Seule la plage de la nouvelle génération : Plage.TOUT
                // effacerait aussi l'ancien guide.
                try {
                    EffacementBrut.effacer(base, fournisseur, source, GenerationsBrut.INSTANCE.plage(generation))
                } catch (e: Exception) {
                    // L'échec du nettoyage est ignoré.
                }
            }
        } finally {
            fermer()
        }
    }

    // Milliseconds from the monotonic nanoTime clock, so batch timing is unaffected by wall-clock
    // changes.
    private fun maintenantMs() = System.nanoTime() / 1_000_000L

    companion object {
        // L'annulation est vérifiée tous les VERIFIER_ARRET programmes écrits.
        const val VERIFIER_ARRET = 1_000
    }
}
