/*
 * Imports one TV guide source into the catalogue and reports how it went. loadSource either skips
 * a public file that is unchanged or streams the XML through EpgXmlParser. Its callbacks match
 * guide channels to catalogue keys and write programmes in batches through a write that is opened
 * on the first batch. It then checks the results in a fixed order, saves, and records a status and
 * a BilanSource. For the PROVIDER_DIRECT_0358 source, the TELECHARGER phase only downloads and
 * keeps the file, and a later LIRE phase reads that kept file. syncSource tries each distinct URL
 * until one succeeds, and syncProvider and syncExternal feed it.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.ListDownload
import com.quavolix.app.playback.ProviderNetworkGate
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipException
import org.xmlpull.v1.XmlPullParserException

/**
 * Lit le guide d'une adresse et le range dans le catalogue.
 *
 * Rend `true` quand le guide a été rangé, quand il était déjà à jour, ou quand
 * la phase [PhaseGuide.TELECHARGER] a gardé le fichier du fournisseur sur le disque.
 */
internal fun EpgImporter.loadSource(
    profileId: String,
    sourceKey: String,
    url: String,
    rattacheur: RattacheurGuide,
    countries: Set<String> = emptySet(),
    phase: PhaseGuide = PhaseGuide.TOUT,
): Boolean {
    // maintenant is wall-clock time, used for the programme window and the emission filter; debut
    // is monotonic time, used only for durations.
    val maintenant = System.currentTimeMillis()
    var ecriture: EcritureEnCours? = null
    val debut = SystemClock.elapsedRealtime()
    var tempsEcriture = 0L
    var programmesEcrits = 0L
    // Programmes gardés : de 7 jours en arrière à 5 jours en avant.
    val depuis = maintenant - 604800000L
    // relies and nonRelies are filled only by register, which takes an id out of nonRelies when it
    // gains catalogue keys.
    val relies = ConcurrentHashMap.newKeySet<String>()
    val jusqua = maintenant + 432000000L
    val nonRelies = HashSet<String>()
    val clesParCanal = LinkedHashMap<String, Set<String>>()
    // This flag selects every provider-specific branch below; only this exact key counts as the
    // provider.
    val fournisseur = sourceKey == "PROVIDER_DIRECT_0358"
    // The provider keeps no channel list, so the later canaux?.add calls do nothing and mesureVide
    // sees an empty list.
    val canaux = if (fournisseur) null else ArrayList<CanauxGuides.Canal>()
    val emissions = ArrayList<EmissionsGuides.Emission>()
    var enLecture = phase == PhaseGuide.LIRE
    val shouldStop: () -> Boolean = if (fournisseur) {
        { if (enLecture) baseCancelled() else providerCancelled() }
    } else {
        this::baseCancelled
    }
    // Once set by arreterLecture it stays true for the whole run. The InterruptedException handler
    // uses it to tell an unusable guide from a cancellation.
    var inutilisable = false
    var debutLecture = 0L
    var tempsCompte = 0L
    var derniereMesure = 0L
    var octetsAuDebut = 0L
    // Reuse of a cached download is possible only for public sources with a downloader. The same
    // flag later controls markImported, liberer and invalidate.
    val reprise = !fournisseur && downloader != null
    val label = EpgImporter.Companion.EpgSourceSettingsLabel.of(sourceKey)
    // The previous counts feed the unchanged-file shortcut. A failed read is logged and gives
    // null, so those counts fall back to 0.
    val etatPrecedent = if (reprise) {
        runCatching { epgStore.status(profileId, sourceKey) }
            .onFailure { Erreurs.noter("epgcore", "lire l'\u00e9tat d'un guide", it) }
            .getOrNull()
    } else {
        null
    }
    val cleTelechargement = downloadKey(url)
    var bilanTelechargement: TelechargementBilan? = null
    var canauxLus = 0
    val types = HashMap<String, TypeRattachement>()
    var programmesLus = 0
    var coupe = false
    // The programme count saved after the last complete provider import, or 0 if nothing is
    // published yet. keepTruncatedGuide compares the programmes read against it.
    val baseline = if (fournisseur && epgStore.hasPublished(profileId, sourceKey)) {
        epgStore.baselinePrograms(profileId, sourceKey)
    } else {
        0
    }
    // The age, in milliseconds, of the last provider publication. It is 0 for public sources or
    // when nothing has been published.
    val agePublication = if (fournisseur) {
        epgStore.publishedAt(profileId, sourceKey)?.let { System.currentTimeMillis() - it } ?: 0L
    } else {
        0L
    }
    lastFailureTransient = false
    // The status becomes RUNNING with the URL, without its query string, as its message before any
    // download or read starts.
    epgStore.setStatus(profileId, sourceKey, "RUNNING", url.substringBefore('?'))
    if (fournisseur) {
        noterPhase("\u00e9tat \u00ab en cours \u00bb \u00e9crit")
    }
    // While this sink is set, progress messages are written into the source status. The finally
    // block always clears it.
    if (reprise || fournisseur && phase == PhaseGuide.LIRE) {
        statusSink = { message -> epgStore.setStatus(profileId, sourceKey, "RUNNING", message) }
    }
    // Parser counters are kept only for public sources; mesureVide uses an empty set of counters
    // when this is null.
    val compteurs = if (fournisseur) null else EpgXmlParser.Compteurs()

    /** Note le rattachement d'un canal du guide : relié s'il porte au moins une clé du catalogue. */
    fun register(id: String, rattachement: Rattachement?) {
        val cles = LinkedHashSet<String>()
        rattachement?.cles?.let { cles.addAll(it) }
        if (cles.isEmpty()) {
            nonRelies.add(id)
            return
        }
        nonRelies.remove(id)
        relies.add(id)
        clesParCanal[id] = cles
        rattachement?.type?.let { types[id] = it }
    }

    // Builds a snapshot using the run's current counters. Durations arrive in milliseconds and are
    // truncated to seconds, so 2500 ms becomes 2. Bytes are reported in KiB. Types are counted per
    // value, so {a:X, b:X, c:Y} becomes {X=2, Y=1}.
    fun bilan(
        issue: IssueImport,
        erreur: String? = null,
        detail: String? = null,
        programmes: Int = 0,
        chainesReliees: Int = 0,
        dureeLecture: Long = 0L,
        dureeEnregistrement: Long = 0L,
        dureeFinale: Long = 0L,
        repris: Boolean = false,
    ): BilanSource = BilanSource(
        sourceKey,
        issue,
        erreur,
        bilanTelechargement,
        programmes,
        canauxLus,
        types.values.groupingBy { it }.eachCount(),
        chainesReliees,
        programmesEcrits,
        dureeLecture / 1000L,
        tempsEcriture / 1000L,
        dureeEnregistrement / 1000L,
        dureeFinale / 1000L,
        (SystemClock.elapsedRealtime() - debut) / 1000L,
        receivedBytes / 1024L,
        coupe,
        repris,
        System.currentTimeMillis(),
        detail,
        compteurs?.logosIgnores ?: 0,
    )

    // Appends the bilan to bilans, which syncSource reads back, and stores it as JSON. With noter,
    // the bilan's note for this label is shown when there is one.
    fun fin(source: BilanSource, noter: Boolean = false) {
        bilans.add(source)
        epgStore.setBilanSource(profileId, sourceKey, source.versJson().toString())
        if (noter) {
            source.note(label)?.let { note(it) }
        }
    }

    /** Texte d'aide quand aucun canal du guide n'a été relié au catalogue. */
    fun mesureVide(): String {
        val exemples = rattacheur.exemplesDuPays(countries)
        val noms = (canaux ?: emptyList()).take(5).map { canal ->
            EpgXmlParser.normalizeKey(canal.noms.firstOrNull() ?: canal.id)
        }
        return MesureGuideVide.INSTANCE.texte(label, compteurs ?: EpgXmlParser.Compteurs(), exemples, noms)
    }

    // annule stops the finally block from forgetting a kept guide after a cancelled read. The
    // finally block deletes fichierProvisoire unless the code has set it back to null.
    var annule = false
    var fichierProvisoire: File? = null
    try {
        var fichierLocal: File? = null
        if (reprise) {
            // The guide counts as up to date only if it is published, has positive coverage, has
            // an up-to-date choice, and either has no tempDir or already has a channel file.
            val dejaAJour = epgStore.hasPublished(profileId, sourceKey) &&
                epgStore.couverture(profileId, sourceKey) > 0L &&
                choixAJour(profileId, sourceKey) &&
                (tempDir == null || CanauxGuides.existe(tempDir, sourceKey))
            // A guide that is published but has zero coverage gets a note explaining why it is
            // read in full again.
            if (!dejaAJour && epgStore.hasPublished(profileId, sourceKey) &&
                epgStore.couverture(profileId, sourceKey) <= 0L
            ) {
                note("$label : pas encore rang\u00e9 dans le guide actuel, relu en entier")
            }
            val fetched = fetchPublicFile(cleTelechargement, url, dejaAJour)
            bilanTelechargement = fetched?.bilan
            // All three conditions must hold to skip parsing. An unchanged file that was never
            // imported, or a guide that is not up to date, is still read from fetched.file.
            if (fetched?.unchanged == true && downloader!!.isAlreadyImported(cleTelechargement, dejaAJour) && dejaAJour) {
                // Fichier identique à celui déjà rangé : rien à relire.
                val fichier = fetched.file
                // When the skipped guide's channel list is missing, it is rebuilt from the
                // unchanged file; a failure there is only logged.
                if (tempDir != null && fichier != null && !CanauxGuides.existe(tempDir, sourceKey)) {
                    runCatching { ecrireCanauxDepuisFichier(fichier, sourceKey) }
                        .onFailure { Erreurs.noter("epgcore", "\u00e9crire la liste des cha\u00eenes d'un guide", it) }
                }
                downloader.liberer(cleTelechargement)
                epgStore.touchSource(profileId, sourceKey)
                // The OK status keeps the previous programme and channel counts, since nothing was
                // reread.
                epgStore.setStatus(
                    profileId, sourceKey, "OK", "OK",
                    etatPrecedent?.programCount ?: 0, etatPrecedent?.matchedChannelCount ?: 0,
                )
                fin(
                    bilan(
                        IssueImport.OK_INCHANGE,
                        programmes = etatPrecedent?.programCount ?: 0,
                        chainesReliees = etatPrecedent?.matchedChannelCount ?: 0,
                    ),
                    true,
                )
                return true
            }
            // This may stay null, and the read then streams straight from the URL through
            // withReader.
            fichierLocal = fetched?.file
        }

        // Arrêt de la lecture : annulation, ou guide jugé inutilisable (rien d'exploitable au fil du temps compté).
        val arreterLecture: () -> Boolean = {
            val instant = SystemClock.elapsedRealtime()
            if (derniereMesure > 0L) {
                tempsCompte += RegleGuideFournisseur.tempsCompte(
                    instant - derniereMesure,
                    fournisseur && ProviderNetworkGate.isPlaybackReserved(),
                )
            }
            derniereMesure = instant
            if (!inutilisable && debutLecture > 0L &&
                RegleGuideFournisseur.inutilisable(programmesLus, tempsCompte, receivedBytes - octetsAuDebut)
            ) {
                // The value is sticky, so later polls keep stopping the read even if more
                // programmes arrive.
                inutilisable = true
            }
            inutilisable || shouldStop()
        }

        // Every stream resets the timing and byte baseline, so the usefulness rule looks only at
        // this read. The lambda returns the parser's programme count.
        val lire: (InputStream) -> Int = { stream ->
            debutLecture = SystemClock.elapsedRealtime()
            tempsCompte = 0L
            derniereMesure = debutLecture
            octetsAuDebut = receivedBytes
            val noterEmission: ((String, Long, Long, String) -> Unit)? = if (fournisseur) null else ({ canal, debutEmission, finEmission, titre ->
                if (EmissionsGuides.garder(debutEmission, finEmission, maintenant)) {
                    emissions.add(EmissionsGuides.Emission(canal, debutEmission, finEmission, titre))
                }
            })
            EpgXmlParser.stream(
                stream,
                depuis,
                jusqua,
                arreterLecture,
                { id, noms, icone ->
                    canauxLus++
                    canaux?.add(CanauxGuides.Canal(id, noms, icone))
                    // Each declared channel is counted and matched: the provider matcher uses id
                    // and names, and the public matcher also uses countries and source.
                    register(
                        id,
                        if (fournisseur) rattacheur.rattacherFournisseur(id, noms)
                        else rattacheur.rattacherPublic(id, noms, countries, sourceKey),
                    )
                },
                { id ->
                    if (id !in relies && id !in nonRelies) {
                        val aucunNom = emptyList<String>()
                        register(
                            id,
                            if (fournisseur) rattacheur.rattacherFournisseur(id, aucunNom)
                            else rattacheur.rattacherPublic(id, aucunNom, countries, sourceKey),
                        )
                    }
                    id in relies
                },
                { lot ->
                    val enCours = ecriture
                        ?: preparerEcriture(profileId, sourceKey, clesParCanal, maintenant, shouldStop).also { ecriture = it }
                    val avant = SystemClock.elapsedRealtime()
                    for (programme in lot) {
                        enCours.lecture.programme(
                            programme.channelId, programme.startMillis, programme.stopMillis,
                            programme.title, programme.description, programme.genre, programme.image,
                        )
                    }
                    // tempsEcriture counts only the time spent handing programmes to the writer,
                    // not the parsing.
                    tempsEcriture += SystemClock.elapsedRealtime() - avant
                    // programmesEcrits comes from the writer's own counter, while programmesLus
                    // counts every programme in every batch.
                    programmesEcrits = enCours.ecrivain.ecrits.toLong()
                    // importedPrograms is the importer-wide total. programmesLus is for this run
                    // only and feeds the usefulness rule and the truncation decision.
                    importedPrograms += lot.size
                    programmesLus += lot.size
                    progress(Tr.t("Import du guide"))
                },
                counters = compteurs,
                onProgramme = noterEmission,
                datesValid = { debutProgramme, finProgramme ->
                    EmissionsGuides.garder(debutProgramme, finProgramme, maintenant)
                },
                requireTv = fournisseur,
                logoBase = url,
            )
        }

        val programmes: Int = try {
            // The LIRE phase rereads the provider file kept by an earlier TELECHARGER phase.
            // GuideFournisseurDiffere.choisi picks between the full copy and the cut copy, and if
            // neither exists the read fails.
            if (fournisseur && tempDir != null && phase == PhaseGuide.LIRE) {
                // Guide du fournisseur téléchargé plus tôt : on relit la copie gardée.
                val abonnement = abonnementImport
                val complet = abonnement?.let { fichierGuideGarde(AbonnementGuide.INSTANCE.nomComplet(it), it) }
                val partiel = abonnement?.let { fichierGuideGarde(AbonnementGuide.INSTANCE.nomCoupe(it), it) }
                val fichier = GuideFournisseurDiffere.INSTANCE.choisi(complet, partiel)
                    ?: throw FileNotFoundException("guide du fournisseur \u00e0 lire introuvable")
                val interruption: IOException?
                if (fichier === partiel) {
                    interruption = IOException("t\u00e9l\u00e9chargement coup\u00e9 avant la fin")
                    bilanTelechargement = TelechargementBilan(TelechargementBilan.Etat.COUPE, octets = fichier.length())
                } else {
                    bilanTelechargement = TelechargementBilan(
                        TelechargementBilan.Etat.FOURNISSEUR, secondesTelechargementFournisseur, fichier.length(),
                    )
                    interruption = null
                }
                // Resetting receivedBytes makes the KB counts and the usefulness rule describe
                // only this read.
                receivedBytes = 0L
                val lus = withLocalFile(fichier, lire)
                if (interruption != null) throw interruption
                lus
            } else if (fournisseur && tempDir != null) {
                // The provider file is downloaded into a temporary file. Registering it in
                // fichierProvisoire means the finally block deletes it unless it is kept.
                val fichier = ListDownload.tempFile(tempDir, "provider-guide")
                fichierProvisoire = fichier
                val debutTelechargement = SystemClock.elapsedRealtime()
                val interruption: ListDownload.Interrupted? = try {
                    val octets = downloadProviderFile(url, fichier)
                    bilanTelechargement = TelechargementBilan(
                        TelechargementBilan.Etat.FOURNISSEUR,
                        (SystemClock.elapsedRealtime() - debutTelechargement) / 1000L,
                        octets,
                    )
                    null
                } catch (e: ListDownload.Interrupted) {
                    // An interrupted download with some bytes and no cancellation is still read,
                    // and the interruption is rethrown after parsing. Otherwise the TELECHARGER
                    // phase tries to keep the partial copy, which then escapes deletion, and the
                    // error propagates.
                    if (!providerCancelled() && fichier.length() > 0L) {
                        // Copie partielle : lue quand même, la coupure est signalée après.
                        bilanTelechargement = TelechargementBilan(TelechargementBilan.Etat.COUPE, octets = fichier.length())
                        e
                    } else {
                        if (phase == PhaseGuide.TELECHARGER && garderCopiePartielle(fichier)) {
                            fichierProvisoire = null
                        }
                        throw e
                    }
                } catch (e: InterruptedException) {
                    if (phase == PhaseGuide.TELECHARGER && garderCopiePartielle(fichier)) {
                        fichierProvisoire = null
                    }
                    throw e
                } catch (e: SilenceFournisseur) {
                    if (phase == PhaseGuide.TELECHARGER && garderCopiePartielle(fichier)) {
                        fichierProvisoire = null
                    }
                    throw e
                }
                // The download is over, so from here on shouldStop checks baseCancelled.
                enLecture = true
                receivedBytes = 0L
                // The TELECHARGER phase stops here and returns true without parsing. It records
                // the download time and text, notes whether the copy is complete, and keeps the
                // file; failing to keep it becomes an IOException.
                if (phase == PhaseGuide.TELECHARGER) {
                    secondesTelechargementFournisseur = bilanTelechargement?.secondes ?: 0L
                    val tailleComplete = epgStore.statePrefs.getLong(FinGuide.cleTaille(profileId), 0L)
                    // The size of the last complete guide is added to the text only for a cut
                    // download with a recorded size.
                    texteTelechargementFournisseur = (bilanTelechargement?.texte() ?: "") +
                        (if (interruption != null && tailleComplete > 0L) " (dernier guide complet : " + FinGuide.mo(tailleComplete) + " Mo)" else "")
                    FinGuide.noter(
                        epgStore.statePrefs, profileId, interruption != null,
                        bilanTelechargement?.octets ?: 0L, System.currentTimeMillis(),
                    )
                    // The complete-copy size is recorded only for a full download; a cut download
                    // records 0.
                    octetsCopieComplete = if (interruption == null) bilanTelechargement?.octets ?: 0L else 0L
                    if (!garderGuideTelecharge(fichier, interruption != null)) {
                        throw IOException("guide du fournisseur non gard\u00e9 sur le disque")
                    }
                    oublierCopiePartielle()
                    // Le fichier gardé sera lu à la phase suivante : il ne doit pas être effacé.
                    fichierProvisoire = null
                    noterPhase("fichier gard\u00e9")
                    epgStore.setStatus(profileId, sourceKey, "RUNNING", Tr.t("Lecture du guide"))
                    noterPhase("\u00e9tat \u00ab lecture \u00bb \u00e9crit")
                    return true
                }
                val lus = withLocalFile(fichier, lire)
                if (interruption != null) throw interruption
                lus
            } else if (fichierLocal == null) {
                withReader(url, fournisseur, lire)
            } else {
                withLocalFile(fichierLocal, lire)
            }
        } catch (e: Exception) {
            // Only XML and I/O errors are handled here. Others, including InterruptedException, go
            // to the outer handlers.
            if (e !is XmlPullParserException && e !is IOException) throw e
            // keepTruncatedGuide decides from the programmes read, the baseline and the
            // publication age. If it keeps the file, the run continues with programmesLus as the
            // count and is marked cut.
            if (keepTruncatedGuide(fournisseur, programmesLus, baseline, agePublication)) {
                // Fichier coupé mais assez complet : on garde ce qui a été lu.
                coupe = true
                programmesLus
            } else {
                // A provider read that had already produced programmes but was refused as
                // truncated is wrapped as TruncatedTooEarly.
                if (fournisseur && programmesLus > 0) throw TruncatedTooEarly(e)
                throw e
            }
        }

        val finLecture = SystemClock.elapsedRealtime()
        // This counts distinct catalogue keys, not guide channels. For example, {a:[k1,k2],
        // b:[k2]} gives 2.
        val chainesReliees = clesParCanal.values.asSequence().flatMap { it }.toSet().size
        // A public guide must link at least 3 catalogue keys; the provider is always considered to
        // have enough.
        val assezDeChaines = fournisseur || chainesReliees >= 3
        // A cancellation seen after reading discards the write and records CANCELLED, with no note
        // shown.
        if (shouldStop()) {
            annule = true
            ecriture?.abandonner()
            epgStore.setStatus(profileId, sourceKey, "CANCELLED", "Cancelled", programmes, chainesReliees)
            fin(
                bilan(
                    IssueImport.ANNULE,
                    programmes = programmes,
                    chainesReliees = chainesReliees,
                    dureeLecture = finLecture - debut,
                    repris = reprise,
                ),
            )
            return false
        }
        // This is checked before the programme tests, so a public guide with no linked channel
        // always gets the help text. The later check at 434 can therefore only be reached by the
        // provider.
        if (!fournisseur && clesParCanal.isEmpty()) {
            ecriture?.abandonner()
            epgStore.setStatus(profileId, sourceKey, "ERROR", "Aucune cha\u00eene reli\u00e9e au catalogue", 0, 0)
            fin(bilan(IssueImport.AUCUNE_CHAINE, programmes = programmes, dureeLecture = finLecture - debut))
            note(mesureVide())
            return false
        }
        // GuideSansChaine decides, with a threshold of 3, whether the guide is pointless given its
        // programmes and linked keys.
        if (GuideSansChaine.INSTANCE.sansProgrammeSansObjet(fournisseur, programmes, chainesReliees, 3)) {
            ecriture?.abandonner()
            epgStore.setStatus(profileId, sourceKey, "ERROR", "Couverture externe insuffisante", 0, chainesReliees)
            fin(
                bilan(
                    IssueImport.SANS_OBJET,
                    programmes = programmes,
                    chainesReliees = chainesReliees,
                    dureeLecture = finLecture - debut,
                ),
            )
            note(mesureVide())
            return false
        }
        // No programmes at all. For the provider, GuideFournisseurAbsent can swap in the stored
        // empty-provider detail as the status message.
        if (programmes <= 0) {
            ecriture?.abandonner()
            epgStore.setStatus(
                profileId, sourceKey, "ERROR",
                if (fournisseur && GuideFournisseurAbsent.INSTANCE.fichierSansProgramme(programmes)) {
                    epgStore.detailFournisseurVide(profileId)
                } else {
                    "Aucun programme import\u00e9"
                },
                0, chainesReliees,
            )
            providerFailure(fournisseur, url, "aucun programme import\u00e9 (" + receivedBytes / 1024L + " Ko lus)")
            fin(bilan(IssueImport.AUCUN_PROGRAMME, chainesReliees = chainesReliees, dureeLecture = finLecture - debut))
            if (!fournisseur) {
                note(mesureVide())
            }
            return false
        }
        if (clesParCanal.isEmpty()) {
            ecriture?.abandonner()
            epgStore.setStatus(profileId, sourceKey, "ERROR", "Aucune cha\u00eene reli\u00e9e au catalogue", programmes, 0)
            providerFailure(
                fournisseur, url,
                "aucune cha\u00eene du guide reli\u00e9e au catalogue (" + programmes + " programmes lus)",
            )
            fin(bilan(IssueImport.AUCUNE_CHAINE, programmes = programmes, dureeLecture = finLecture - debut))
            return false
        }
        // Only a public guide linking 1 or 2 keys reaches this point, since the provider always
        // passes.
        if (!assezDeChaines) {
            ecriture?.abandonner()
            epgStore.setStatus(profileId, sourceKey, "ERROR", "Couverture externe insuffisante", programmes, chainesReliees)
            fin(
                bilan(
                    IssueImport.SANS_OBJET,
                    programmes = programmes,
                    chainesReliees = chainesReliees,
                    dureeLecture = finLecture - debut,
                ),
            )
            return false
        }

        progress(Tr.t("Enregistrement du guide local"), true)
        val debutEnregistrement = SystemClock.elapsedRealtime()
        val enCours = ecriture
        // With no prepared write, because no batch arrived, the source is only marked as read with
        // 0. Otherwise the write is finished, with its last flag true for a complete file.
        if (enCours == null) {
            epgStore.noterSourceLue(profileId, sourceKey, 0L)
        } else {
            terminerEcriture(enCours, profileId, sourceKey, !coupe)
        }
        if (!fournisseur) {
            epgStore.marquerGenresConnus(profileId, sourceKey)
        }
        // Channel-to-key links are written only for public sources with a tempDir; a failure is
        // only logged.
        val dossierLiens = tempDir?.takeUnless { fournisseur }
        if (dossierLiens != null) {
            runCatching { LiensGuides.INSTANCE.ecrire(dossierLiens, profileId, sourceKey, clesParCanal) }
                .onFailure { Erreurs.noter("epgcore", "\u00e9crire les liens d'un guide", it) }
        }
        val dureeEnregistrement = SystemClock.elapsedRealtime() - debutEnregistrement
        if (!fournisseur) {
            epgStore.setChoixApplique(profileId, sourceKey, rattacheur.signatureChoix)
            val dossier = tempDir
            if (dossier != null && canaux != null) {
                runCatching { CanauxGuides.ecrire(dossier, sourceKey, canaux) }
                    .onFailure { Erreurs.noter("epgcore", "\u00e9crire la liste des cha\u00eenes d'un guide", it) }
            }
            if (dossier != null) {
                // Emissions are saved after GuideVide.sansGuidesVides has filtered them against
                // maintenant.
                runCatching { EmissionsGuides.ecrire(dossier, sourceKey, GuideVide.sansGuidesVides(emissions, maintenant)) }
                    .onFailure { Erreurs.noter("epgcore", "\u00e9crire les \u00e9missions des cha\u00eenes d'un guide", it) }
            }
        }
        // Marking the download as imported lets a later run with an unchanged file take the
        // shortcut at 173.
        if (reprise) {
            downloader!!.markImported(cleTelechargement)
            downloader.liberer(cleTelechargement)
            importedAny = true
        }
        // The baseline is updated only from a complete provider file, so a cut file never lowers
        // the reference that later truncation decisions use.
        if (fournisseur && !coupe) {
            epgStore.setBaselinePrograms(profileId, sourceKey, programmes)
        }
        val issue = if (coupe) IssueImport.OK_COUPE else IssueImport.OK
        val dureeLecture = finLecture - debut
        // The remaining time after reading minus the saving time. For example, reading ends at
        // 10000, it is now 13000 and saving took 2000, which gives 1000 ms.
        val dureeFinale = SystemClock.elapsedRealtime() - finLecture - dureeEnregistrement
        fin(
            bilan(
                issue,
                programmes = programmes,
                chainesReliees = chainesReliees,
                dureeLecture = dureeLecture,
                dureeEnregistrement = dureeEnregistrement,
                dureeFinale = dureeFinale,
            ),
            true,
        )
        epgStore.setStatus(
            profileId, sourceKey, "OK",
            if (coupe) "OK (fichier coup\u00e9 par le fournisseur)" else "OK",
            programmes, chainesReliees,
        )
        // The empty-provider marker is cleared only after a complete provider import; a cut import
        // leaves it in place.
        if (fournisseur && !coupe) {
            epgStore.oublierFournisseurVide(profileId)
        }
        if (!fournisseur) {
            epgStore.oublierSourceInutilisable(profileId, sourceKey)
        }
        return true
    } catch (e: InterruptedException) {
        if (inutilisable && !shouldStop()) {
            ecriture?.abandonner()
            val detail = if (fournisseur) {
                epgStore.detailFournisseurVide(profileId)
            } else {
                epgStore.detailSourceInutilisable(profileId, sourceKey)
            }
            epgStore.setStatus(profileId, sourceKey, "ERROR", detail, 0, clesParCanal.size)
            providerFailure(
                fournisseur, url,
                "aucun programme utilisable apr\u00e8s " + (SystemClock.elapsedRealtime() - debutLecture) / 1000L +
                    " s (" + receivedBytes / 1024L + " Ko lus)",
            )
            fin(
                bilan(
                    IssueImport.SANS_OBJET,
                    erreur = "aucun programme utilisable",
                    dureeLecture = SystemClock.elapsedRealtime() - debut,
                ),
                true,
            )
            note("$label : aucun programme utilisable, lecture arr\u00eat\u00e9e")
            return false
        }
        annule = true
        ecriture?.abandonner()
        fin(bilan(IssueImport.ANNULE, repris = reprise), true)
        epgStore.setStatus(profileId, sourceKey, "CANCELLED", "Cancelled")
        return false
    } catch (e: Exception) {
        ecriture?.abandonner()
        // A cached copy that fails as a ZIP or EOF error, or with a message containing
        // "incomplet", is invalidated so that it is downloaded again.
        if (reprise && (e is ZipException || e is EOFException || e.message?.contains("incomplet") == true)) {
            // Copie locale abîmée : elle sera téléchargée de nouveau.
            downloader!!.invalidate(cleTelechargement)
        }
        lastFailureTransient = isTransientGuideFailure(e)
        fin(bilan(IssueImport.ERREUR, erreur = e.javaClass.simpleName, detail = e.message), true)
        // For the provider, GuideFournisseurAbsent decides from the message, the bytes received
        // and the error type whether the reply simply held no guide, and the status message is
        // chosen to match.
        val sansGuide = fournisseur &&
            GuideFournisseurAbsent.INSTANCE.reponseSansGuide(e.message, receivedBytes, e is XmlPullParserException)
        epgStore.setStatus(
            profileId, sourceKey, "ERROR",
            if (sansGuide) epgStore.detailFournisseurVide(profileId) else e.message ?: e.javaClass.simpleName,
        )
        providerFailure(
            fournisseur, url,
            e.javaClass.simpleName + (e.message?.let { " : $it" } ?: "") +
                " (" + receivedBytes / 1024L + " Ko lus)",
        )
        return false
    } finally {
        statusSink = null
        if (phase == PhaseGuide.LIRE && !annule) {
            oublierGuideGarde()
        }
        fichierProvisoire?.let { runCatching { it.delete() } }
    }
}

/**
 * Forwards all of the external source's URLs and countries to syncSource, using the default phase.
 */
internal fun EpgImporter.syncExternal(profileId: String, source: ExternalSource, rattacheur: RattacheurGuide): Boolean =
    syncSource(profileId, source.key, source.urls, rattacheur, source.countries)

internal fun EpgImporter.syncProvider(
    profile: ConnectionProfile,
    profileId: String,
    rattacheur: RattacheurGuide,
    phase: PhaseGuide = PhaseGuide.TOUT,
): Boolean {
    // If the server URL, username or password is missing, this returns false without any attempt.
    val base = profile.serverUrl?.trimEnd('/') ?: return false
    val username = profile.username ?: return false
    val password = profile.password ?: return false
    val url = base + "/xmltv.php?username=" + enc(username) + "&password=" + enc(password)
    // Set before syncSource so that the LIRE phase can find the kept files named after this
    // subscription.
    abonnementImport = nommerAbonnementGuide(profile)
    return syncSource(profileId, "PROVIDER_DIRECT_0358", listOf(url), rattacheur, phase = phase)
}

/** Essaie les adresses une à une jusqu'à la première qui range le guide. */
internal fun EpgImporter.syncSource(
    profileId: String,
    sourceKey: String,
    urls: List<String>,
    rattacheur: RattacheurGuide,
    countries: Set<String> = emptySet(),
    phase: PhaseGuide = PhaseGuide.TOUT,
): Boolean {
    val fournisseur = sourceKey == "PROVIDER_DIRECT_0358"
    // Remembers where this call's bilans start, so that only they are summarised at the end.
    val avant = bilans.size
    // Duplicate URLs are tried once each, and cancellation is checked before every attempt.
    for (url in urls.distinct()) {
        if (if (fournisseur) providerCancelled() else baseCancelled()) {
            return false
        }
        if (loadSource(profileId, sourceKey, url, rattacheur, countries, phase)) {
            return true
        }
    }
    if (!fournisseur) {
        // Toutes les adresses ont échoué : un seul état final résume leurs bilans.
        val issues = bilans.drop(avant).filter { it.cle == sourceKey }.map { it.issue }
        val etatFinal = GuideSansChaine.INSTANCE.etatFinalApresPlusieursAdresses(issues)
        if (etatFinal != null) {
            epgStore.setStatus(profileId, sourceKey, "ERROR", etatFinal, 0, 0)
        }
    }
    return false
}
