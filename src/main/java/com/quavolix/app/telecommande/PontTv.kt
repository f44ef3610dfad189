/*
 * Connects remote-control requests to the live TV screen held by a TvPage. Read requests build
 * snapshots of the screen's state: the current list and channel, every channel with its current
 * programme, the guide, the player's tracks and settings, and the channel lists. Commands zap,
 * step, change list, or adjust playback. All page access goes through ecran or
 * ecranOuIndisponible, and every command returns INDISPONIBLE once page.released is set. Requests
 * that belong to other screens (search, catalogue, replay, navigation) get a fixed null or
 * INDISPONIBLE.
 */
package com.quavolix.app.telecommande

import com.quavolix.app.telecommande.TelecommandeTvKt.surEcran
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.moteur.MoteurLecture
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.SleepTimer
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.tv.TvPage
import com.quavolix.app.ui.tv.buildChannelInformation
import com.quavolix.app.ui.tv.chooseCategory
import com.quavolix.app.ui.tv.currentProgramAt
import com.quavolix.app.ui.tv.fullscreenSetLabel
import com.quavolix.app.ui.tv.fullscreenEpgWindow
import com.quavolix.app.ui.tv.openFullscreen
import com.quavolix.app.ui.tv.ouvrirRetour
import com.quavolix.app.ui.tv.playCurrentChannel
import com.quavolix.app.ui.tv.refreshFullscreenStatus
import com.quavolix.app.ui.tv.retourDisponible
import com.quavolix.app.ui.tv.selectedCategoryId
import com.quavolix.app.ui.tv.stepChannel
import com.quavolix.app.ui.tv.updateChannelSelection
import com.quavolix.app.ui.tv.updateFullscreenPlayLabel
import com.quavolix.app.ui.tv.flashFullscreenStatus
import com.quavolix.app.ui.tv.timelineProgramStart
import java.util.Date
import androidx.media3.exoplayer.ExoPlayer

/**
 * Pont de télécommande vers l'écran TV : les actions passent par [surEcran].
 */
class PontTv(private val page: TvPage) : PontTelecommande {

    /** Exécute [action] par surEcran ; null quand aucun résultat n'est rendu. */
    private fun <T> ecran(action: () -> T?): T? = surEcran(action)

    override fun etat(): PontTelecommande.Etat? = ecran {
        // The channel being played takes priority; the selected channelIndex is the fallback, and
        // the result is null only when neither index falls inside the list.
        val current = page.channels.getOrNull(page.playingChannelIndex)
            ?: page.channels.getOrNull(page.channelIndex)
        val categorieId = page.selectedCategoryId()
        // Version de la grille : catégorie, taille et identifiants des deux bornes de la liste.
        val version = buildString {
            // Because StringBuilder is used, a null category or identifier is written as the text
            // "null". A list of 12 channels from "a" to "b" in category "c" gives "c|12|a|b".
            append(categorieId).append('|').append(page.channels.size).append('|')
            append(page.channels.firstOrNull()?.externalId).append('|')
            append(page.channels.lastOrNull()?.externalId)
        }
        PontTelecommande.Etat(
            nomListeCourante(),
            categorieId,
            current?.externalId,
            current?.let { NomChaine.affiche(it) },
            version,
        )
    }

    override fun chaines(): List<PontTelecommande.Chaine>? = ecran {
        // The clock is read once, so every channel's progress is measured at the same instant.
        val maintenant = System.currentTimeMillis()
        page.channels.map {
            // Channels with no entry in rowPrograms get an empty title, an empty time range and 0
            // progress.
            val programme = page.rowPrograms[it.externalId]
            val debut = programme?.startMillis
            val fin = programme?.endMillis
            val horaire = if (debut != null && fin != null) {
                page.timeFormat.format(Date(debut)) + "–" + page.timeFormat.format(Date(fin))
            } else {
                ""
            }
            // Avancement du programme en cours, en pourcentage borné à 0..100.
            val progression = if (debut != null && fin != null && fin > debut) {
                ((maintenant - debut) * 100L / (fin - debut)).toInt().coerceIn(0, 100)
            } else {
                // With start 1000 and end 5000 at time 3000, progress is 2000*100/4000 = 50. Times
                // before the start clamp to 0 and times after the end clamp to 100. When end
                // equals start, this branch gives 0 so there is no division by zero.
                0
            }
            PontTelecommande.Chaine(
                it.externalId,
                NomChaine.affiche(it),
                it.imageUrl,
                programme?.title ?: "",
                horaire,
                progression,
            )
        }
    }

    override fun programmes(): List<PontTelecommande.Programme>? {
        val epg = ecran {
            // The program list and the current program are read in the same ecran call, so both
            // describe the same moment.
            val programs = page.currentEpgPrograms
            Pair(programs, page.currentProgramAt(page.currentEpgPrograms))
        } ?: return null
        val (programs, current) = epg
        // La fenêtre du jour est lue hors de l'écran ; en cas d'échec, la liste complète sert de repli.
        val journee = runCatching { page.fullscreenEpgWindow(programs) }
        // Only a failure of the window step is logged; the programmes step still goes ahead using
        // the full list.
        journee.exceptionOrNull()?.let { Erreurs.noter("telecommande", "lire le guide du jour", it) }
        val guide = journee.getOrDefault(programs)
        return ecran {
            guide.map {
                // The current programme is found by equality with the element returned by
                // currentProgramAt, so it is flagged only if that element is also in the window.
                PontTelecommande.Programme(
                    listOfNotNull(it.startMillis, it.endMillis).joinToString("–") { ms -> formatTime(ms) },
                    it.title,
                    it == current,
                )
            }
        }
    }

    /**
     * The TV screen has no playback of external sources, so this returns INDISPONIBLE whatever the
     * arguments.
     */
    override fun jouer(source: String, id: String, veTransmises: Boolean) =
        PontTelecommande.Resultat.INDISPONIBLE

    /**
     * Search and artwork have no counterpart on this screen, so every input gives null.
     */
    override fun recherche(terme: String, onglet: String): List<PontTelecommande.Carte>? = null

    override fun pochette(source: String, id: String): ByteArray? = null

    /**
     * Returns null when ecran yields no result, so the caller can't tell that apart from missing
     * information.
     */
    override fun infos(): String? = ecran { page.buildChannelInformation() }

    override fun lecteur(): PontTelecommande.Lecteur? = ecran {
        val engine = page.playerEngine
        val player = page.player as ExoPlayer
        val overlayOuvert = page.fullscreenOverlay != null
        // Position, duration, title-like texts and volume are fixed at empty, zero or false for
        // live TV. Only the fields taken from the page, the engine, the equalizer and the sleep
        // timer change.
        PontTelecommande.Lecteur(
            "tv",
            !player.isPlaying,
            overlayOuvert,
            page.fullscreenFill,
            page.retourDisponible(),
            page.retour.isOpen(),
            "",
            "",
            0L,
            0L,
            false,
            "",
            engine.pistesAudio().mapIndexed { i, p ->
                PontTelecommande.Piste(i, p.label, p.selected)
            },
            engine.pistesSousTitres().mapIndexed { i, p ->
                PontTelecommande.Piste(i, p.label, p.selected)
            },
            ReglageSon.etat(page.activity, runCatching { engine.problemeEgaliseur() }.getOrNull()),
            if (SleepTimer.isRunning()) {
                // The remaining minutes are shown only while the timer runs; otherwise the text is
                // empty.
                Tr.f("En cours : arrêt dans %1\$d min", SleepTimer.remainingMinutes())
            } else {
                ""
            },
            SleepTimer.CHOICES_MIN.map {
                // Each offered duration is paired with its label, and the same CHOICES_MIN values
                // are the only ones the "veille" command accepts.
                Pair(it, Tr.f("Arrêter dans %1\$d min", it))
            },
            PontTelecommande.Volume(0, 0, false),
        )
    }

    /**
     * Catalogue, detail pages, history, favourites and replay are not served by the TV bridge, so
     * each returns null or INDISPONIBLE.
     */
    override fun catalogue(source: String): PontTelecommande.Catalogue? = null

    override fun fiche(type: String, id: String): PontTelecommande.Fiche? = null

    override fun historique(): PontTelecommande.Perso? = null

    override fun favoris(): PontTelecommande.Perso? = null

    override fun saison(n: Int) = PontTelecommande.Resultat.INDISPONIBLE

    override fun replay(): PontTelecommande.VueReplay? = null

    override fun replayCanal(index: Int) = PontTelecommande.Resultat.INDISPONIBLE

    override fun replayJouer(id: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun replayJour(jour: Int) = PontTelecommande.Resultat.INDISPONIBLE

    override fun listes(): List<PontTelecommande.Liste>? = ecran {
        // The provider key and the unlock state are read once and used for every category in the
        // list.
        val provider = page.repository.providerKey(page.profile)
        val deverrouillee = ParentalLock.isUnlocked()
        // The "all channels" entry has a null id and is never marked protected. A category is
        // marked only when the parental lock is not unlocked and that LIVE list is protected.
        listOf(PontTelecommande.Liste(null, Tr.t("Toutes les chaînes"), false)) +
            page.categories.map {
                PontTelecommande.Liste(
                    it.externalId,
                    it.name,
                    !deverrouillee &&
                        ParentalLock.isListProtected(page.activity, provider, "LIVE", it.externalId),
                )
            }
    }

    /**
     * Shelf weights, keys, navigation, opening items, language and opening a channel by id are all
     * refused with INDISPONIBLE on this screen.
     */
    override fun rayon(rayonId: String, poids: Int) = PontTelecommande.Resultat.INDISPONIBLE

    override fun touche(nom: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun naviguer(vers: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun ouvrir(type: String, id: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun plus(id: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun langue(code: String, serialVersion: Int) = PontTelecommande.Resultat.INDISPONIBLE

    override fun ouvrirChaine(id: String) = PontTelecommande.Resultat.INDISPONIBLE

    override fun zapper(id: String): PontTelecommande.Resultat = ecranOuIndisponible {
        if (page.released) return@ecranOuIndisponible PontTelecommande.Resultat.INDISPONIBLE
        // Channels are matched by externalId; an unknown id gives INCONNU and changes nothing.
        val index = page.channels.indexOfFirst { it.externalId == id }
        if (index < 0) {
            PontTelecommande.Resultat.INCONNU
        } else if (index == page.playingChannelIndex) {
            // Déjà en lecture : on l'ouvre en plein écran s'il ne l'est pas, sans relancer la lecture.
            if (page.fullscreenOverlay == null) page.openFullscreen()
            PontTelecommande.Resultat.OK
        } else {
            // The selection is updated before playCurrentChannel, which starts the channel at
            // channelIndex, passing 500L.
            page.channelIndex = index
            page.updateChannelSelection(true)
            if (page.fullscreenOverlay != null) {
                // In fullscreen the new channel's name is flashed on the status. Otherwise the
                // index is stored in fullscreenWhenPlayingIndex instead.
                page.flashFullscreenStatus(NomChaine.affiche(page.channels[index]))
            } else {
                page.fullscreenWhenPlayingIndex = index
            }
            page.playCurrentChannel(500L)
            PontTelecommande.Resultat.OK
        }
    }

    override fun changerListe(categorieId: String?): PontTelecommande.Resultat = ecranOuIndisponible {
        if (page.released) return@ecranOuIndisponible PontTelecommande.Resultat.INDISPONIBLE
        // 0 désigne « toutes les chaînes » ; une catégorie inconnue donne aussi 0.
        val index = if (categorieId == null) {
            0
        } else {
            // Categories are offset by one because index 0 is the full list. With categories [A,
            // B], id "B" gives 1 + 1 = 2, and an unknown id gives -1 + 1 = 0.
            page.categories.indexOfFirst { it.externalId == categorieId } + 1
        }
        when {
            // The parental check runs only after the id is known to exist, so an unknown id
            // reports INCONNU and never PROTEGEE.
            categorieId != null && index == 0 -> PontTelecommande.Resultat.INCONNU
            // Liste protégée par le contrôle parental tant qu'il n'est pas levé.
            categorieId != null && !ParentalLock.isUnlocked() &&
                ParentalLock.isListProtected(
                    page.activity,
                    page.repository.providerKey(page.profile),
                    "LIVE",
                    categorieId,
                ) -> PontTelecommande.Resultat.PROTEGEE
            else -> {
                // The same offset is read back by nomListeCourante through categoryIndex.
                page.chooseCategory(index)
                PontTelecommande.Resultat.OK
            }
        }
    }

    override fun pas(sens: Int): PontTelecommande.Resultat = ecranOuIndisponible {
        if (page.released) return@ecranOuIndisponible PontTelecommande.Resultat.INDISPONIBLE
        // The direction is passed on unchanged; any range checks are left to stepChannel.
        page.stepChannel(sens)
        PontTelecommande.Resultat.OK
    }

    override fun commande(action: String, valeurs: Map<String, String>): PontTelecommande.Resultat {
        return ecranOuIndisponible {
            if (page.released) return@ecranOuIndisponible PontTelecommande.Resultat.INDISPONIBLE
            val engine = page.playerEngine
            // Only "format" needs fullscreen. "son" and "veille" still work while the retour panel
            // is open.
            val enPleinEcran = page.fullscreenOverlay != null
            // Tant que le panneau de retour est ouvert, les commandes de lecture sont indisponibles.
            val panneau = page.retour.isOpen()
            when (action) {
                "son" -> reglerSon(valeurs)
                "format" -> if (enPleinEcran) {
                    // The flag, the view's resize mode and the button label are changed together,
                    // so the remote's format value and the screen stay the same.
                    page.fullscreenFill = !page.fullscreenFill
                    // 4 remplit l'écran, 0 ajuste l'image.
                    page.fullscreenPlayerView?.resizeMode = if (page.fullscreenFill) 4 else 0
                    page.fullscreenSetLabel(
                        page.fullscreenFormatButton,
                        "▭",
                        if (page.fullscreenFill) Tr.t("Format : Remplir") else Tr.t("Format : Ajuster"),
                    )
                    PontTelecommande.Resultat.OK
                } else {
                    PontTelecommande.Resultat.INDISPONIBLE
                }
                "pause" -> if (panneau) {
                    PontTelecommande.Resultat.INDISPONIBLE
                } else {
                    engine.basculerPause()
                    // The play label is refreshed right after the toggle, so the fullscreen button
                    // follows the new pause state.
                    page.updateFullscreenPlayLabel()
                    PontTelecommande.Resultat.OK
                }
                "audio" -> if (panneau) {
                    PontTelecommande.Resultat.INDISPONIBLE
                } else {
                    choisir(engine.pistesAudio(), valeurs["id"]) { engine.choisirPisteAudio(it) }
                }
                // Ouvre le retour au début du programme en cours.
                "debut" -> {
                    val debut = page.timelineProgramStart()
                    // A start time is required, and so is retour being available; the panel must
                    // also be closed.
                    if (panneau || debut == null || !page.retourDisponible()) {
                        PontTelecommande.Resultat.INDISPONIBLE
                    } else {
                        page.ouvrirRetour(debut)
                        PontTelecommande.Resultat.OK
                    }
                }
                "soustitres" -> if (panneau) {
                    PontTelecommande.Resultat.INDISPONIBLE
                } else if (valeurs["id"] == "-1") {
                    // "-1" is handled before choisir, so it turns subtitles off instead of being
                    // treated as an index.
                    engine.couperSousTitres()
                    PontTelecommande.Resultat.OK
                } else {
                    choisir(engine.pistesSousTitres(), valeurs["id"]) { engine.choisirPisteSousTitres(it) }
                }
                "veille" -> {
                    // A missing or non-numeric value gives null and ends as INCONNU. "0" cancels
                    // the timer, and any other value must be one of CHOICES_MIN.
                    val minutes = valeurs["minutes"]?.toIntOrNull()
                    if (minutes == 0) {
                        SleepTimer.cancel()
                        PontTelecommande.Resultat.OK
                    } else if (minutes != null && minutes in SleepTimer.CHOICES_MIN) {
                        SleepTimer.start(minutes)
                        PontTelecommande.Resultat.OK
                    } else {
                        PontTelecommande.Resultat.INCONNU
                    }
                }
                else -> PontTelecommande.Resultat.INCONNU
            }
        }
    }

    /** Choix par index d'une piste proposée au menu ; absent ou inconnu → INCONNU. */
    private fun choisir(
        pistes: List<MoteurLecture.PisteProposee>,
        id: String?,
        selection: (MoteurLecture.PisteProposee) -> Unit,
    ): PontTelecommande.Resultat {
        // The id is the track's position in the list the caller passes. This matches the indices
        // lecteur builds with mapIndexed, as long as the engine lists the tracks in the same order
        // both times.
        val index = id?.toIntOrNull() ?: return PontTelecommande.Resultat.INCONNU
        // Negative or too-large indices both give null from getOrNull; with two tracks, "2" and
        // "-1" are both INCONNU.
        val piste = pistes.getOrNull(index) ?: return PontTelecommande.Resultat.INCONNU
        selection(piste)
        return PontTelecommande.Resultat.OK
    }

    /** Enregistre et applique le réglage audio suivant ; réglage non reconnu → INCONNU. */
    private fun reglerSon(valeurs: Map<String, String>): PontTelecommande.Resultat {
        // The next setting is worked out from the stored state, so each call builds on the last
        // saved value.
        val egaliseur = EqualizerSettings(page.activity)
        val reglages = ReglageSon.suivant(egaliseur.state(), valeurs)
            ?: return PontTelecommande.Resultat.INCONNU
        // The setting is saved before it is applied, so it is kept even if the engine rejects it.
        egaliseur.save(reglages)
        // Un échec de l'égaliseur est signalé sans faire échouer la commande.
        runCatching { page.playerEngine.appliquerEgaliseur(reglages) }
            .onFailure { Erreurs.noter("telecommande", "appliquer l'égaliseur", it) }
        // The fullscreen status is refreshed even when applying failed, so it shows the saved
        // setting.
        page.refreshFullscreenStatus()
        return PontTelecommande.Resultat.OK
    }

    // --- Helpers ----------------------------------------------------------

    /** Comme [ecran], avec INDISPONIBLE quand aucun résultat n'est rendu. */
    private fun ecranOuIndisponible(action: () -> PontTelecommande.Resultat): PontTelecommande.Resultat =
        ecran(action) ?: PontTelecommande.Resultat.INDISPONIBLE

    /** Nom de la liste de chaînes sélectionnée. */
    private fun nomListeCourante(): String {
        // Index 0 is the full list; a stale index past the end gives an empty name.
        val index = page.categoryIndex
        return if (index == 0) Tr.t("Toutes les chaînes") else page.categories.getOrNull(index - 1)?.name ?: ""
    }

    /** Heure formatée avec le format de la page. */
    private fun formatTime(millis: Long): String = page.timeFormat.format(Date(millis))
}
