/*
 * Builds the list of guide channels that can be proposed for one live catalog channel. It does
 * this through extension functions on EpgImporter that share the cachePasBon caches and the
 * stores. guidePasBon reads the cached channel lists of the sources that suit the channel's
 * country, found by guidesACherchee and paysDeLaChaine. It marks each guide channel as chosen or
 * linked from stored choices and links, then votes on which guide carries the same schedule as the
 * provider. It returns a result whose name-based proposals are computed only when asked, by
 * propositionsParLeNom. prechaufferPasBon fills the same caches ahead of time, so a later
 * guidePasBon call finds them warm.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.organisation.ChainesConnues
import com.quavolix.app.organisation.PaysLangues
import com.quavolix.app.tv.NomChaine

/** Les guides proposés pour la chaîne, lus depuis les caches et la base. */
internal fun EpgImporter.guidePasBon(
    profil: ConnectionProfile,
    item: CatalogItem,
    annule: () -> Boolean,
    profondeur: Int = 8,
): EpgManager.GuidePasBon {
    // Returned when settings or the temp directory are missing: no channels, the list flagged as
    // old, and no choice matching the channel key.
    val vide = EpgManager.GuidePasBon(emptyList(), emptyList(), true, false)
    val debutChrono = System.nanoTime()
    val mesures = ArrayList<String>()

    // Durée écoulée depuis le début, en millisecondes, par étape.
    fun marque(etape: String) {
        // Integer division truncates, so a step reached 1.5 s after the start records "pays 1500".
        mesures += "$etape ${(System.nanoTime() - debutChrono) / 1_000_000L}"
    }

    if (sourceSettings == null) return vide
    val dossier = tempDir ?: return vide

    // The provider key scopes the stored choices, name maps and link caches read below.
    val fournisseur = catalogStore.providerKey(profil)
    // Compared with the variants of stored choices for the final flag, and used by
    // propositionsParLeNom to leave out channels whose key equals this one.
    val cle = ChannelVariants.key(item.name)
    val maintenant = System.currentTimeMillis()
    // Upper-case country code, or null when neither the name nor the category gives one.
    val pays = paysDeLaChaine(profil, item)
    marque("pays")

    // Seules les sources dont les pays conviennent à la chaîne.
    val sources = guidesACherchee(item).sources
        .filter { PaysPropositions.INSTANCE.guideAUtiliser(pays, it.countries) }
    marque("sources")

    val guides = configStore?.courante()
    val paysCouverts = guides?.paysCouverts.orEmpty()

    // Les choix déjà faits pour ce fournisseur.
    val associations = choixDe(fournisseur)
    marque("choix")

    // Les sources dont la liste est en cache.
    val caches = sources
        .mapNotNull { source -> cachePasBon.source(dossier, source.key)?.let { source to it } }
    val listes = caches
        .map { (source, liste) -> source to liste.canaux }
    // The list counts as old when no source has a cached list, or when estVieux judges the
    // emissions write time of any cached source too old.
    val ancienne = listes.isEmpty() ||
        listes.any { (source, _) ->
            ListeGuidePasBon.estVieux(EmissionsGuides.ecritLe(dossier, source.key), maintenant)
        }
    marque("listes")
    // For example, source key "EXTERNAL_A" with 120 channels and emissions written 5 h 40 min ago
    // adds "A:120c5h", because the hours are truncated. A source without an emissions write time
    // adds "sans-emissions".
    mesures += "guides " + caches.joinToString(",") { (source, liste) ->
        source.key.removePrefix("EXTERNAL_") +
            ":${liste.canaux.size}c" +
            (EmissionsGuides.ecritLe(dossier, source.key)
                ?.let { "${(maintenant - it) / 3_600_000}h" } ?: "sans-emissions")
    }
    // On cancellation both lists are empty, but the computed age flag is still reported.
    if (annule()) return EpgManager.GuidePasBon(emptyList(), emptyList(), ancienne, false)

    // Names are cached per provider and active catalog generation, with the store read passed as
    // the loader.
    val noms = cachePasBon.noms(fournisseur, catalogStore.activeGeneration(fournisseur)) {
        EpgStoreEssaisKt.nomsParCleGuide(epgStore, fournisseur)
    }
    val choisis = HashMap<String, List<String>>()
    val liens = HashMap<String, List<String>>()
    val nomsParSource = caches.associate { (source, liste) -> source.key to liste.emissions }
    // Every channel of every cached list lands in at most one of the two maps, and
    // ListeGuidePasBon.etat later reads its state from them.
    listes.forEach { (source, canaux) ->
        val lnks = cachePasBon.liens(
            fournisseur, source.key,
            EpgStoreEssaisKt.generationPubliee(epgStore, tempDir, fournisseur, source.key),
        ) { EpgStoreEssaisKt.liensParCanal(epgStore, tempDir, fournisseur, source.key) }
        canaux.forEach { canal ->
            val cleliens = lnks[canal.id].orEmpty().flatMap { noms[it].orEmpty() }
            val cleCanal = ListeGuidePasBon.cle(source.key, canal.id)
            val assoc = associations.firstOrNull { it.source == source.key && it.xmlId == canal.id }
            when {
                assoc != null && cleliens.isNotEmpty() -> choisis[cleCanal] = cleliens
                // Un canal choisi sans guide lié garde la variante du choix.
                assoc != null -> choisis[cleCanal] = listOf(assoc.variante.uppercase())
                cleliens.isEmpty() -> Unit
                else -> liens[cleCanal] = cleliens
            }
        }
    }
    marque("liens")

    val parGuide = ArrayList<ListeGuidePasBon.Canal>()
    listes.forEach { (source, canaux) ->
        val emissions = nomsParSource[source.key] ?: emptyMap()
        val source2 = EpgManager.guideSourceLabel(source.key)
        canaux.forEach { canal ->
            val suffixe = PaysPropositions.INSTANCE.paysDuCanal(source.countries, canal.id, paysCouverts)
            val ordre = PaysPropositions.INSTANCE.rang(pays, suffixe)
            val cleCanal = ListeGuidePasBon.cle(source.key, canal.id)
            val etat = ListeGuidePasBon.etat(cleCanal, liens, choisis)
            // Programme titles of the channel, taken from its cached emissions relative to now.
            val titres = ListeGuidePasBon.programmes(emissions[canal.id].orEmpty(), maintenant)
            parGuide += ListeGuidePasBon.Canal(
                EpgManager.GuideEssai(
                    source.key,
                    source2,
                    canal.id,
                    canal.noms.firstOrNull() ?: canal.id,
                    titres,
                    canal.logo,
                    etat,
                ),
                ordre,
            )
        }
    }
    marque("chaines")

    // Only the channels kept here are used for the schedule vote, the current titles and the name
    // proposals.
    val dupays = ListeGuidePasBon.duPays(parGuide)

    // Émissions du fournisseur sur les prochaines 24 heures.
    val fenetreDebut = maintenant
    // 24 × 60 × 60 × 1000 = 86 400 000 ms ahead of now.
    val fenetreFin = maintenant + 24 * 60 * 60 * 1000L
    val memes = EpgStoreEssaisKt.emissionsDuFournisseur(epgStore, fournisseur, item.externalId, fenetreDebut, fenetreFin)
    // The vote runs only when the provider has enough emissions in the window and the work is not
    // cancelled; otherwise no guide is reported as matching.
    val memesEmissions = if (HorairesGuide.assezDEmissions(memes.size) && !annule()) {
        val tousLesTitres = caches.associate { (source, liste) -> source.key to liste.parTitre }
        val votes = dupays.map { canal ->
            val titresCanal = tousLesTitres[canal.chaine.source].orEmpty()
                .get(canal.chaine.xmlId).orEmpty()
            // Each vote holds the source, the channel id and the number of provider emissions
            // paired with that channel's titles.
            Triple(canal.chaine.source, canal.chaine.xmlId, HorairesGuide.paires(memes, titresCanal))
        }
        // Records the top three positive votes, for example "a=12,b=9".
        mesures += "paires " + votes
            .filter { it.third > 0 }
            .sortedByDescending { it.third }
            .take(3)
            .joinToString(",") { "${it.second}=${it.third}" }
        // The selected source and channel are mapped back to their entry in dupays. The result is
        // null if retenir selects nothing or the entry is absent.
        HorairesGuide.retenir(memes.size, votes)?.let { retenu ->
            dupays.firstOrNull { it.chaine.source == retenu.source && it.chaine.xmlId == retenu.canal }
                ?.let { EpgManager.MemesEmissions(it.chaine, retenu.paires, retenu.sur) }
        }
    } else {
        null
    }
    marque("horaires")

    val titres = TitresEnCours.INSTANCE.titres(
        dupays.map { canal ->
            TitresEnCours.CanalEmissions(
                canal.chaine,
                nomsParSource[canal.chaine.source].orEmpty()[canal.chaine.xmlId].orEmpty(),
            )
        },
        maintenant,
    )
    marque("titres")
    // Les propositions par le nom ne sont calculées qu'à la demande.
    val propositions: () -> List<EpgManager.GuideEssai> = {
        if (annule()) emptyList() else propositionsParLeNom(
            item,
            fournisseur,
            cle,
            maintenant,
            listes.map { it.first.key to it.second },
            dupays,
            profondeur,
        )
    }
    marque("liste")
    // The second list is always empty here. The fourth flag is true when any stored choice of this
    // provider has the channel key as its variant.
    return EpgManager.GuidePasBon(
        ListeGuidePasBon.parLettres(dupays),
        emptyList(),
        ancienne,
        associations.any { it.variante == cle },
        memesEmissions,
        titres,
        memes.size,
        mesures.joinToString(" · "),
        propositions,
    )
}

/** Les sources à chercher pour la chaîne et les clés des pays couverts. */
internal fun EpgImporter.guidesACherchee(item: CatalogItem): GuidesRecherche {
    // Without source settings there is nothing to search, not even the active sources.
    val settings = sourceSettings ?: return GuidesRecherche(emptyList(), emptySet())
    val generale = activeSources()
    val guides = configStore?.courante()
    val detectes = guides?.paysDetectables ?: emptySet()
    val duNom = PaysLangues.detecter(item.name, null).pays?.lowercase()
    val connue = ChainesConnues.chercher(item.name)?.pays?.lowercase()
    val candidats = listOfNotNull(duNom, connue)
    // Le pays réglé passe avant ceux déduits du nom.
    val duReglage = guides?.let { settings.pays(it.paysCouverts) }?.lowercase()
    // For example, a setting "fr", a name giving "fr" and a known channel giving "be" yield ["fr",
    // "be"]. Codes not in the detectable set are then dropped.
    val codes = (listOfNotNull(duReglage) + candidats)
        .distinct()
        .filter(detectes::contains)
    val guidesDuPays = if (guides == null) emptyList() else codes.mapNotNull { guides.guideDePays(it) }
    // Sources from the country guides are added only when IPTV EPG is enabled. Any whose key
    // already appears among the active sources are skipped, so active sources keep their place
    // first.
    val depuisLeCatalogue = if (settings.iptvEpgActif()) {
        guidesDuPays.flatMap { it.sources() }
            .filter { nouvelle -> generale.none { it.key == nouvelle.key } }
    } else {
        emptyList()
    }
    return GuidesRecherche(
        generale + depuisLeCatalogue,
        guidesDuPays.flatMap { it.cles }.toSet(),
    )
}

/** Pays de la chaîne en majuscules, d'après son nom et le nom de sa catégorie. */
internal fun EpgImporter.paysDeLaChaine(profil: ConnectionProfile, item: CatalogItem): String? {
    // A failure while reading categories is logged and treated as no category, so detection then
    // relies on the channel name alone.
    val categorie = item.categoryExternalId?.let { external ->
        runCatching {
            catalogStore.categories(
                catalogStore.providerKey(profil), CatalogKind.LIVE,
            ).firstOrNull { it.externalId == external }?.name
        }.onFailure { Erreurs.noter("epgcore", "lire la liste de la chaîne", it) }
            .getOrNull()
    }
    return PaysLangues.detecter(item.name, categorie).pays?.uppercase()
}

/** Remplit les caches de listes, de liens et de noms pour les sources actives. */
fun EpgImporter.prechaufferPasBon(profil: ConnectionProfile, annule: () -> Boolean) {
    val dossier = tempDir ?: return
    val fournisseur = catalogStore.providerKey(profil)
    // Sources without stored emissions are skipped, and an already warm source list is not
    // reloaded.
    for (source in activeSources()) {
        // An early cancellation also skips loading the name map after the loop.
        if (annule()) return
        if (!EmissionsGuides.existe(dossier, source.key)) continue
        if (!cachePasBon.chaud(dossier, source.key)) {
            cachePasBon.source(dossier, source.key)
        }
        cachePasBon.liens(
            fournisseur, source.key,
            EpgStoreEssaisKt.generationPubliee(epgStore, tempDir, fournisseur, source.key),
        ) { EpgStoreEssaisKt.liensParCanal(epgStore, tempDir, fournisseur, source.key) }
    }
    cachePasBon.noms(fournisseur, catalogStore.activeGeneration(fournisseur)) {
        EpgStoreEssaisKt.nomsParCleGuide(epgStore, fournisseur)
    }
}

/** Les guides proposés d'après le nom de la chaîne, la même famille et les autres fournisseurs. */
private fun EpgImporter.propositionsParLeNom(
    item: CatalogItem,
    fournisseur: String,
    cible: String,
    maintenant: Long,
    listes: List<Pair<String, List<CanauxGuides.Canal>>>,
    dupays: List<ListeGuidePasBon.Canal>,
    profondeur: Int,
): List<EpgManager.GuideEssai> {
    // Keys of the channels kept for the country, used to narrow the lists passed to
    // ClassementCanaux.
    val deuxGuides = dupays.map { ListeGuidePasBon.cle(it.chaine.source, it.chaine.xmlId) }.toHashSet()
    // Seuls les canaux retenus pour le pays sont classés.
    val lus = listes.map { (source, canaux) ->
        source to canaux.filter { ListeGuidePasBon.cle(source, it.id) in deuxGuides }
    }
    // Maps a ranked candidate back to the GuideEssai already built for it.
    val liste = dupays.associateBy { ListeGuidePasBon.cle(it.chaine.source, it.chaine.xmlId) }
    // Each step pairs a name form with the score threshold used for it.
    val formes = EtapesRecherche.INSTANCE.etapes(NomChaine.noms(item))
    // Clés des chaînes déjà proposées par la famille, écartées ensuite.
    val mime = HashSet<String>()
    // Fenêtre de 3 heures avant à 12 heures après maintenant.
    val debutFenetre = maintenant - 3 * 60 * 60 * 1000L
    // Programmes are read from 3 h before now to 12 h after.
    val demain = maintenant + 12 * 60 * 60 * 1000L

    // Une chaîne n'est proposée que si une de ses émissions finit après maintenant.
    fun enProposition(
        debut: Long,
        fin: Long,
        maintenant: Long,
        chaine: ChaineFournisseur,
        libelle: String,
    ): EpgManager.GuideEssai? {
        val titres = epgStore.programmes(chaine.fournisseur, chaine.id, debut, fin)
            .map { EpgImporter.ProgrammeEssai(it.debut, it.fin, it.titre) }
        // Channels with no programmes, or whose programmes have all ended by now, are not
        // proposed.
        if (titres.isEmpty() || titres.none { it.fin > maintenant }) return null
        val source = "fournisseur:" + chaine.fournisseur
        return EpgManager.GuideEssai(
            source,
            EpgManager.guideSourceLabel(source),
            chaine.id,
            libelle,
            titres.map { EpgManager.GuideProgramme(it.debut, it.fin, it.titre) },
        )
    }

    // Les chaînes ayant des programmes, ici ou chez d'autres fournisseurs, au nom assez proche.
    fun autres(forme: String, seuil: Double): List<Pair<EpgManager.GuideEssai, Double>> = runCatching {
        val candidats = epgStore.chainesAvecProgrammesIci(fournisseur, item.externalId)
            .filter { ChannelVariants.key(it.nom) != cible }
        (epgStore.chainesAvecProgrammesAilleurs(fournisseur) + candidats)
            .mapNotNull { chaine ->
                if (chaine.cle in mime) {
                    null
                } else {
                    val score = ClassementCanaux.scoreNom(forme, chaine.nom)
                    if (score < seuil) null else chaine to score
                }
            }
            .sortedWith(
                compareByDescending<Pair<ChaineFournisseur, Double>> { it.second }
                    .thenBy { it.first.nom.length },
            )
            .take(profondeur)
            .mapNotNull { (chaine, score) ->
                enProposition(
                    debutFenetre, demain, maintenant, chaine,
                    if (chaine.fournisseur == fournisseur) {
                        Tr.f(LIBELLE_AUTRE_FOURNISSEUR, chaine.nom)
                    } else {
                        chaine.nom
                    },
                )?.let { it to score }
            }
    }.getOrElse {
        // Any failure is logged and yields no candidates from other providers.
        Erreurs.noter("epgcore", "chercher les guides d'autres fournisseurs", it)
        emptyList()
    }

    // Computed before the name loop so that mime is filled before autres runs. A channel is added
    // to mime only when it is actually proposed.
    val memeFournisseur: List<EpgManager.GuideEssai> = runCatching {
        epgStore.famille(fournisseur, item.externalId)
            .asSequence()
            .mapNotNull { chaine ->
                enProposition(debutFenetre, demain, maintenant, chaine, Tr.f("%1\$s (même logo)", chaine.nom))
                    ?.also { mime += chaine.cle }
            }
            .take(profondeur)
            .toList()
    }.onFailure { Erreurs.noter("epgcore", "chercher les guides de la même famille", it) }
        .getOrElse { emptyList() }
    // La première forme du nom qui donne un résultat arrête la recherche.
    var parNom: List<ClassementCanaux.Candidat> = emptyList()
    var parEpgSeul: List<Pair<EpgManager.GuideEssai, Double>> = emptyList()
    // A non-empty family result stops the loop after the first form. If every form finds nothing,
    // the results of the last form, which are empty, are kept.
    for (forme in formes) {
        val nom = forme.first
        val score = forme.second
        parNom = ClassementCanaux.classer(nom, lus, emptySet(), profondeur, score)
        parEpgSeul = autres(nom, score)
        if (parNom.isNotEmpty() || parEpgSeul.isNotEmpty() || memeFournisseur.isNotEmpty()) break
    }
    // Ranked candidates missing from dupays are dropped.
    val association = parNom.mapNotNull { candidat ->
        liste[ListeGuidePasBon.cle(candidat.source, candidat.canal.id)]?.chaine?.let {
            it to candidat.score
        }
    }
    // Score décroissant, puis nom le plus court.
    val fusion = association + memeFournisseur.map { it to 0.6 } + parEpgSeul
    return fusion
        .sortedWith(
            compareByDescending<Pair<EpgManager.GuideEssai, Double>> { it.second }
                .thenBy { it.first.nom.length },
        )
        .take(profondeur)
        .map { it.first }
}

private const val LIBELLE_AUTRE_FOURNISSEUR = "%1\$s (même fournisseur)"
