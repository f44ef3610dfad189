/*
 * Connects remote-control requests to the screens and playback already open in the app. Most
 * overrides run their work inside surEcran, and a null result from it becomes INDISPONIBLE or null
 * for the caller. Requests go to the open VOD player first, then to the live TV page, then to the
 * other pages. Search, favourites, history, catalogue and channel lists record each poster or logo
 * URL under "category|id" through retenir or enregistrerLogos. pochette later looks up that key,
 * downloads the image within a size cap, shrinks it to a JPEG and keeps the bytes in a small
 * access-ordered cache, so a list must be fetched before its posters can be asked for.
 */
package com.quavolix.app.telecommande

import com.quavolix.app.telecommande.TelecommandeTvKt.surEcran
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.fiche.FicheOuverte
import com.quavolix.app.history.LigneEpisode
import com.quavolix.app.hote.showFilmsPage
import com.quavolix.app.hote.showReplayPage
import com.quavolix.app.hote.showSeriesPage
import com.quavolix.app.hote.showTvPage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.recherche.SessionRecherche
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tv.ExternalImageHttp
import com.quavolix.app.tv.ImageSet
import com.quavolix.app.tv.ImageSizing
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.tv.hasOpenPlayer
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.appliquerSonTelephone
import com.quavolix.app.vod.player.choisirAudioTelephone
import com.quavolix.app.vod.player.choisirSousTitresTelephone
import com.quavolix.app.vod.player.etatTelephone
import com.quavolix.app.vod.player.formatTelephone
import com.quavolix.app.vod.player.lignesFluxTelephone
import com.quavolix.app.vod.player.pauseTelephone
import com.quavolix.app.vod.player.pistesAudioTelephone
import com.quavolix.app.vod.player.pistesSousTitresTelephone
import com.quavolix.app.vod.player.problemeSonTelephone
import com.quavolix.app.vod.player.sauterTelephone
import com.quavolix.app.vod.player.suivantTelephone
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Pont de l'application : relie la télécommande aux vues déjà ouvertes et à la
 * lecture en cours.
 */
class PontApp(private val activity: MainActivity) : PontTelecommande {

    /** Les affiches préparées, par « onglet|id ». */
    private val affiches = ConcurrentHashMap<String, String>()

    /** Les pochettes déjà réduites, par « onglet|id », en ordre d'accès ; bornée à 90 entrées. */
    private val affichesLues = object : LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
        // The third constructor argument (true) orders entries by access, and returning true once
        // size passes 90 drops the least recently read poster when the 91st is added; because even
        // a get reorders the map, every use is wrapped in synchronized(affichesLues).
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > 90
    }

    /**
     * Catalogue browsing, language, shelf and "more" requests are handed to this helper; this
     * class only adds poster bookkeeping and player checks around it.
     */
    private val catalogueTel = CatalogueTelecommande(activity)

    /**
     * With no active profile the answer is an empty list, but a failing search is logged and gives
     * null, so the caller can tell "no results" from "search failed"; use closes the session
     * either way.
     */
    override fun recherche(categorie: String, requete: String): List<PontTelecommande.Carte>? {
        val profil = activity.activeProfile ?: return emptyList()
        val fournisseur = activity.catalogStore.providerKey(profil)
        val resultats = runCatching {
            SessionRecherche(activity).use { session ->
                session.catalogue(fournisseur, requete)
            }
        }.onFailure {
            Erreurs.noter("recherche", "lancer la recherche du téléphone", it)
        }.getOrNull() ?: return null
        // Only "films" selects films; any other category is treated as series, both for the result
        // list and for the title kind, and a missing year becomes an empty string.
        val cartes = (if (categorie == "films") resultats.films else resultats.series).map { cote ->
            PontTelecommande.Carte(
                cote.id,
                TitreAffiche.pour(if (categorie == "films") "MOVIE" else "SERIES", cote.id, cote.titre),
                cote.annee ?: "",
                "",
                cote.image,
            )
        }
        // The cards' image URLs are recorded so pochette can serve them under the same category
        // and id.
        retenir(categorie, cartes)
        return cartes
    }

    /**
     * The card comes from the state of whichever detail page ficheOuverte finds; null when no page
     * is open or it holds no film or series state for this category.
     */
    override fun fiche(categorie: String, id: String): PontTelecommande.Fiche? = surEcran {
        val ouverte = ficheOuverte()
        val fiche = if (categorie == "films") {
            ouverte?.etatFilm()?.let { FicheTelecommande.film(it, id) }
        } else {
            ouverte?.etatSerie()?.let { FicheTelecommande.serie(it, id) }
        } ?: return@surEcran null
        // putIfAbsent keeps a URL already known for this key, so opening a detail never
        // invalidates a cached poster, unlike retenir.
        fiche.image?.takeIf { !it.isBlank() }?.let { affiches.putIfAbsent("$categorie|${fiche.id}", it) }
        fiche
    }

    /**
     * No open detail page gives INDISPONIBLE, while a season number the page rejects gives
     * INCONNU.
     */
    override fun saison(numero: Int): PontTelecommande.Resultat = surEcran {
        val ouverte = ficheOuverte() ?: return@surEcran PontTelecommande.Resultat.INDISPONIBLE
        if (ouverte.choisirSaison(numero)) PontTelecommande.Resultat.OK else PontTelecommande.Resultat.INCONNU
    } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * Playback starts only from an open detail page and only while no VOD player is open; for
     * films the id selects a version, otherwise an episode, and moi is passed through unchanged.
     */
    override fun jouer(categorie: String, id: String, moi: Boolean): PontTelecommande.Resultat = surEcran {
        val ouverte = ficheOuverte()
        if (ouverte != null && vod() == null) {
            val lance = if (categorie == "films") ouverte.jouerVersion(id, moi) else ouverte.jouerEpisode(id, moi)
            if (lance) PontTelecommande.Resultat.OK else PontTelecommande.Resultat.INDISPONIBLE
        } else {
            PontTelecommande.Resultat.INDISPONIBLE
        }
    } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * A VOD player takes priority and reports its title both as title and as the key "vod|title";
     * otherwise the screen name is worked out from the activity's screen, then an open replay
     * page, else "autre".
     */
    override fun etat(): PontTelecommande.Etat? = surEcran {
        val player = vod()
        if (player != null) {
            val titre = player.etatTelephone()?.titre ?: ""
            return@surEcran PontTelecommande.Etat("", null, null, titre, "vod|$titre", "vod")
        }
        val ecran = when {
            activity.screen == MainActivity.Screen.FILMS -> "films"
            activity.screen == MainActivity.Screen.SERIES -> "series"
            activity.replayCoordinator.pageOuverte() != null -> "replay"
            else -> "autre"
        }
        // The positional copy keeps the TV state's first five components and replaces only the
        // last one with "tv".
        tv()?.etat()?.let { it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), "tv") }
            ?: PontTelecommande.Etat("", null, null, null, ecran, ecran)
    }

    /**
     * Volume is read first so every branch reports it; the VOD branch needs both a player and its
     * phone state, otherwise the TV reader is used with this volume, else a "rien" placeholder
     * with zero position and duration.
     */
    override fun lecteur(): PontTelecommande.Lecteur? = surEcran {
        val volume = volume()
        val player = vod()
        val telephone = player?.etatTelephone()
        if (player != null && telephone != null) {
            return@surEcran PontTelecommande.Lecteur(
                "vod", telephone.pause, true, telephone.remplir, false, false,
                telephone.titre, telephone.sousTitre, telephone.positionMs, telephone.dureeMs,
                telephone.peutSauter, telephone.suivant ?: "",
                pistes(player.pistesAudioTelephone()),
                pistes(player.pistesSousTitresTelephone()),
                ReglageSon.etat(activity, player.problemeSonTelephone()), "", emptyList(), volume,
            )
        }
        tv()?.lecteur()?.copy(volume = volume)
            ?: PontTelecommande.Lecteur(
                "rien", false, false, false, false, false, "", "", 0L, 0L, false,
                "", emptyList(), emptyList(), ReglageSon.etat(activity, null), "", emptyList(), volume,
            )
    }

    /**
     * Only the seven names below map to key codes; any other name returns INCONNU without sending
     * anything.
     */
    override fun touche(nom: String): PontTelecommande.Resultat = surEcran {
        val code = when (nom) {
            "haut" -> KeyEvent.KEYCODE_DPAD_UP
            "bas" -> KeyEvent.KEYCODE_DPAD_DOWN
            "gauche" -> KeyEvent.KEYCODE_DPAD_LEFT
            "droite" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
            "retour" -> KeyEvent.KEYCODE_BACK
            "menu" -> KeyEvent.KEYCODE_MENU
            else -> return@surEcran PontTelecommande.Resultat.INCONNU
        }
        // Sans boîte ni lecteur devant, « menu » met le rail du menu au focus.
        if (code == KeyEvent.KEYCODE_MENU && !ToucheFenetre.boiteDevant() && !unLecteurEstOuvert() &&
            activity.menuReady && activity.menu.focusRail()
        ) {
            // Because of short-circuiting, focusRail is only called when no dialog or player is in
            // front and the menu is ready.
            return@surEcran PontTelecommande.Resultat.OK
        }
        // Every other key, and "menu" when focusRail returned false, is injected into the window.
        ToucheFenetre.envoyer(activity, code)
        PontTelecommande.Resultat.OK
    } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * With a VOD player its stream lines are joined by newlines; otherwise the TV page's info, or
     * an empty string when neither is open.
     */
    override fun infos(): String? = surEcran {
        val player = vod()
        if (player != null) {
            return@surEcran player.lignesFluxTelephone().joinToString("\n")
        }
        tv()?.infos() ?: ""
    }

    /**
     * A null from surEcran gives null, while a closed TV page gives an empty list; logos are
     * registered under "tv" so pochette("tv", id) can read them.
     */
    override fun chaines(): List<PontTelecommande.Chaine>? {
        val chaines = surEcran { tv()?.chaines() ?: emptyList() } ?: return null
        enregistrerLogos("tv", chaines.map { it.id to it.image })
        return chaines
    }

    override fun listes(): List<PontTelecommande.Liste>? = surEcran { tv()?.listes() ?: emptyList() }

    override fun changerListe(truc: String?): PontTelecommande.Resultat =
        surEcran { tv()?.changerListe(truc) } ?: PontTelecommande.Resultat.INDISPONIBLE

    override fun zapper(truc: String): PontTelecommande.Resultat = ouvrirChaine(truc)

    /**
     * Wrapping the result in a pair keeps surEcran's answer non-null even when tv() is null, so a
     * failed call (null) stays distinct from a closed TV page (empty list).
     */
    override fun programmes(): List<PontTelecommande.Programme>? {
        val paire = surEcran { true to tv() } ?: return null
        val tv = paire.second ?: return emptyList()
        return tv.programmes()
    }

    /**
     * Without a provider key all three lists are empty; otherwise favourite ids are resolved to
     * catalogue items through the provider's presentation lookup.
     */
    override fun favoris(): PontTelecommande.Perso {
        val fournisseur = cleFournisseur() ?: return PontTelecommande.Perso(emptyList(), emptyList(), emptyList())
        val store = FavoriteStore(activity, fournisseur)
        fun trouver(kind: CatalogKind): List<CatalogItem> =
            store.items(kind) { id -> activity.catalogStore.presentationItem(fournisseur, kind, id) }
        val lives = trouver(CatalogKind.LIVE).map { live ->
            PontTelecommande.Chaine(live.externalId, NomChaine.afficheBrut(live), live.imageUrl)
        }
        val films = trouver(CatalogKind.MOVIE)
            // Un même film (titre et année) n'est montré qu'une fois.
            .distinctBy { "${it.name.trim().lowercase()}|${it.year ?: ""}" }
            .map { carteDe(it) }
        val series = trouver(CatalogKind.SERIES).map { carteDe(it) }
        // Channels go under "tv" and cards under their own category, matching the keys pochette
        // builds.
        enregistrerLogos("tv", lives.map { it.id to it.image })
        retenir("films", films)
        retenir("series", series)
        return PontTelecommande.Perso(lives, films, series)
    }

    /**
     * Each history entry shows its watch time through quand; films and series cards record their
     * posters like search results.
     */
    override fun historique(): PontTelecommande.Perso {
        val fournisseur = cleFournisseur() ?: return PontTelecommande.Perso(emptyList(), emptyList(), emptyList())
        val tvs = activity.historyStore.tvHistory(fournisseur).map { tv ->
            PontTelecommande.Chaine(tv.id, tv.title, tv.imageUrl, "", quand(tv.watchedAt, tv.views))
        }
        val films = activity.historyStore.films(fournisseur).map { film ->
            PontTelecommande.Carte(
                film.id,
                TitreAffiche.film(film.id, film.title),
                quand(film.watchedAt, film.views),
                "",
                film.imageUrl,
            )
        }
        val series = activity.historyStore.series(fournisseur).map { serie ->
            val episode = LigneEpisode.depuisLibelle(serie.episodeLabel, serie.title)
            PontTelecommande.Carte(
                serie.id,
                TitreAffiche.serie(serie.id, serie.title),
                listOfNotNull(episode, quand(serie.watchedAt, serie.views)).joinToString("  ·  "),
                "",
                serie.imageUrl,
            )
        }
        enregistrerLogos("tv", tvs.map { it.id to it.image })
        retenir("films", films)
        retenir("series", series)
        return PontTelecommande.Perso(tvs, films, series)
    }

    /**
     * Cards are recorded only when the helper returns a catalogue.
     */
    override fun catalogue(categorie: String): PontTelecommande.Catalogue? = catalogueTel.catalogue(categorie)?.also { retenir(categorie, it.cartes) }

    /**
     * Only films have languages, and lecteurOuvertSurLaTele counts an unknown state as an open
     * player, so both cases refuse.
     */
    override fun langue(categorie: String, index: Int): PontTelecommande.Resultat =
        if (categorie != "films" || lecteurOuvertSurLaTele()) PontTelecommande.Resultat.INDISPONIBLE else catalogueTel.langue(index)

    override fun rayon(categorie: String, index: Int): PontTelecommande.Resultat =
        if (lecteurOuvertSurLaTele()) PontTelecommande.Resultat.INDISPONIBLE else catalogueTel.rayon(categorie, index)

    /**
     * Unlike langue and rayon, loading more is passed on even while a player is open.
     */
    override fun plus(categorie: String): PontTelecommande.Resultat = catalogueTel.plus(categorie)

    override fun commande(nom: String, options: Map<String, String>): PontTelecommande.Resultat =
        surEcran {
            // Volume is handled before any player check, so it works on every screen.
            if (nom == "volume") return@surEcran reglerVolume(options)
            val player = vod()
            val tv = tv()
            // Priority is VOD player, then live TV, then a sound change with nothing playing.
            when {
                player != null -> commandeVod(player, nom, options)
                // La TV en direct ne saute pas, ne s'arrête pas et n'a pas de suivant.
                tv != null -> if (setOf("saut", "stop", "suivant").contains(nom)) {
                    PontTelecommande.Resultat.INDISPONIBLE
                } else {
                    tv.commande(nom, options)
                }
                // With no player, the equalizer setting is advanced and saved only; options
                // ReglageSon cannot apply give INCONNU.
                nom == "son" -> {
                    val settings = EqualizerSettings(activity)
                    val state = ReglageSon.suivant(settings.state(), options)
                        ?: return@surEcran PontTelecommande.Resultat.INCONNU
                    settings.save(state)
                    PontTelecommande.Resultat.OK
                }
                else -> PontTelecommande.Resultat.INDISPONIBLE
            }
        } ?: PontTelecommande.Resultat.INDISPONIBLE

    private fun commandeVod(
        player: VodFullscreenPlayer,
        nom: String,
        options: Map<String, String>,
    ): PontTelecommande.Resultat {
        // Each action reports whether it took effect; false becomes INDISPONIBLE, while unusable
        // options or unknown names return INCONNU directly.
        val fait = when (nom) {
            "pause" -> player.pauseTelephone()
            "suivant" -> player.suivantTelephone()
            "format" -> player.formatTelephone()
            "veille", "debut" -> false
            "son" -> {
                val settings = EqualizerSettings(activity)
                val state = ReglageSon.suivant(settings.state(), options) ?: return PontTelecommande.Resultat.INCONNU
                settings.save(state)
                // The same saved state is applied to the running player so the change is heard at
                // once.
                player.appliquerSonTelephone(state)
                true
            }
            "saut" -> {
                // delta is in seconds and limited to -300..300: "30" seeks 30000 ms forward, while
                // "400" or "abc" gives INCONNU.
                val secondes = options["delta"]?.toLongOrNull()?.takeIf { it in -300L..300L }
                    ?: return PontTelecommande.Resultat.INCONNU
                player.sauterTelephone(secondes * 1000L)
            }
            "stop" -> {
                // Closing always counts as done.
                player.close()
                true
            }
            "audio" -> {
                // The id is the list index produced by pistes, not an engine track id.
                val piste = options["id"]?.toIntOrNull() ?: return PontTelecommande.Resultat.INCONNU
                player.choisirAudioTelephone(piste)
            }
            "soustitres" -> {
                val piste = options["id"]?.toIntOrNull() ?: return PontTelecommande.Resultat.INCONNU
                player.choisirSousTitresTelephone(piste)
            }
            else -> return PontTelecommande.Resultat.INCONNU
        }
        return if (fait) PontTelecommande.Resultat.OK else PontTelecommande.Resultat.INDISPONIBLE
    }

    /**
     * Everything is read from the music stream; the last value also depends on volumeAilleurs set
     * by reglerVolume.
     */
    private fun volume(): PontTelecommande.Volume {
        val manager = audio()
        return PontTelecommande.Volume(
            manager.getStreamVolume(AudioManager.STREAM_MUSIC),
            manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            manager.isStreamMute(AudioManager.STREAM_MUSIC),
            RegleVolumeTelephone.connu(manager.isVolumeFixed, volumeAilleurs),
        )
    }

    /**
     * Navigation is refused while a VOD player is open; a page is only shown when it is not
     * already current, and unknown names still answer OK.
     */
    override fun naviguer(nom: String): PontTelecommande.Resultat = surEcran {
        if (vod() != null) return@surEcran PontTelecommande.Resultat.INDISPONIBLE
        when (nom) {
            "films" -> if (activity.screen != MainActivity.Screen.FILMS) activity.showFilmsPage()
            "series" -> if (activity.screen != MainActivity.Screen.SERIES) activity.showSeriesPage()
            "replay" -> if (activity.screen != MainActivity.Screen.REPLAY) activity.showReplayPage()
            "tv" -> if (tv() == null) activity.showTvPage(true)
        }
        PontTelecommande.Resultat.OK
    } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * The logos of the replay channels are registered under "replay" so their posters can be read
     * later.
     */
    override fun replay(): PontTelecommande.VueReplay? = surEcran {
        val page = activity.replayCoordinator.pageOuverte() ?: return@surEcran null
        val vue = page.vueTelephone()
        enregistrerLogos("replay", vue.canaux.map { it.id to it.image })
        vue
    }

    override fun replayJour(delta: Int): PontTelecommande.Resultat =
        surEcran { activity.replayCoordinator.pageOuverte()?.jourTelephone(delta) } ?: PontTelecommande.Resultat.INDISPONIBLE

    override fun replayCanal(delta: Int): PontTelecommande.Resultat =
        surEcran { activity.replayCoordinator.pageOuverte()?.canalTelephone(delta) } ?: PontTelecommande.Resultat.INDISPONIBLE

    override fun replayJouer(id: String): PontTelecommande.Resultat =
        surEcran { activity.replayCoordinator.pageOuverte()?.jouerTelephone(id) } ?: PontTelecommande.Resultat.INDISPONIBLE

    override fun pas(delta: Int): PontTelecommande.Resultat = surEcran { tv()?.pas(delta) } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * Refused while a VOD player is open; an open TV page zaps directly, otherwise the TV page is
     * opened with this id and zapping is retried until it is ready.
     */
    override fun ouvrirChaine(id: String): PontTelecommande.Resultat =
        surEcran {
            if (vod() != null) return@surEcran PontTelecommande.Resultat.INDISPONIBLE
            val resultat = tv()?.zapper(id)
            if (resultat == PontTelecommande.Resultat.OK) return@surEcran resultat
            activity.showTvPage(true, id, false)
            pleinEcranQuandPret(id, 12)
            // OK is returned once the retries are scheduled, even if the channel is never reached.
            PontTelecommande.Resultat.OK
        } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * Refused while a VOD player is open; the page already shown tries to open the id itself, and
     * a null (page absent) or false result opens the matching page with that id instead.
     */
    override fun ouvrir(categorie: String, id: String): PontTelecommande.Resultat =
        surEcran {
            if (vod() != null) return@surEcran PontTelecommande.Resultat.INDISPONIBLE
            val ouverte = if (categorie == "films") {
                activity.filmPage?.ouvrirTelephone(id)
            } else {
                activity.seriesPage?.ouvrirTelephone(id)
            }
            if (ouverte != true) {
                if (categorie == "films") {
                    activity.showFilmsPage(true, id, false)
                } else {
                    activity.showSeriesPage(true, id, false)
                }
            }
            PontTelecommande.Resultat.OK
        } ?: PontTelecommande.Resultat.INDISPONIBLE

    /**
     * InterruptedException can come from waiting on the provider gate below.
     */
    @Throws(InterruptedException::class)
    override fun pochette(categorie: String, id: String): ByteArray? {
        val cle = "$categorie|$id"
        // A cached reduced poster is returned at once; otherwise only a URL recorded by retenir,
        // enregistrerLogos or fiche can be fetched.
        synchronized(affichesLues) { affichesLues[cle] }?.let { return it }
        val url = affiches[cle] ?: return null
        val serverUrl = activity.activeProfile?.serverUrl
        val providerHost = serverUrl?.let { ExternalImageHttp.host(it) }
        // Candidates from the image set are tried in order, and a null from the lambda moves on to
        // the next one.
        val source = ImageSet.split(url).firstNotNullOfOrNull { adresse ->
            val absolue = ImageSet.normalizeUrl(adresse, serverUrl)
            // Addresses that look like streams are skipped rather than downloaded.
            if (ImageSet.looksLikeStream(absolue)) return@firstNotNullOfOrNull null
            // Only images on the same host as the profile's server go through the provider gate
            // and permit.
            val underProviderLimit = providerHost != null && ExternalImageHttp.host(absolue) == providerHost
            if (underProviderLimit) RemoteImageLoader.providerGate.acquire()
            try {
                // When no image permit is available the candidate is skipped; the outer finally
                // still releases the provider gate.
                val imagePermit = if (underProviderLimit) ProviderNetworkGate.acquireImagePermit() ?: return@firstNotNullOfOrNull null else null
                try {
                    runCatching {
                        // The request asks for a 480-sized variant when ImageSizing supports it; a
                        // connection the permit refuses raises IOException, which runCatching logs
                        // and turns into a skipped candidate.
                        ExternalImageHttp.read(
                            ImageSizing.tmdbSized(absolue, 480, false),
                            null,
                            true,
                            { false },
                            { connexion ->
                                if (imagePermit != null && !ProviderNetworkGate.attachImageConnection(imagePermit, connexion)) {
                                    throw IOException("lecture en cours")
                                }
                            },
                            { },
                            { flux -> lireBorne(flux) },
                        )
                    }.onFailure { Erreurs.noter("telecommande", "lire une affiche", it) }.getOrNull()
                } finally {
                    // The permit is returned whether or not the read succeeded.
                    imagePermit?.let { ProviderNetworkGate.releaseImagePermit(it) }
                }
            } finally {
                if (underProviderLimit) RemoteImageLoader.providerGate.release()
            }
        } ?: return null
        // A failed reduction caches nothing, so the next request downloads again.
        val reduite = reduire(source) ?: return null
        synchronized(affichesLues) { affichesLues[cle] = reduite }
        return reduite
    }

    private fun cleFournisseur(): String? {
        val profil = activity.activeProfile ?: return null
        return activity.catalogStore.providerKey(profil)
    }

    private fun carteDe(item: CatalogItem): PontTelecommande.Carte = PontTelecommande.Carte(
        item.externalId,
        TitreAffiche.pour(if (item.kind == CatalogKind.SERIES) "SERIES" else "MOVIE", item.externalId, item.name),
        item.year ?: "",
        "",
        item.imageUrl,
    )

    /**
     * Retient l'URL de l'affiche de chaque carte, par « onglet|id » ; une URL
     * changée fait oublier la pochette déjà lue.
     */
    private fun retenir(categorie: String, cartes: List<PontTelecommande.Carte>) {
        // Blank URLs are skipped and leave any earlier entry in place.
        cartes.forEach { carte ->
            val url = carte.image?.takeIf { !it.isBlank() } ?: return@forEach
            val cle = "$categorie|${carte.id}"
            // put returns the previous URL: a first insert or a new URL drops the cached bytes,
            // while the same URL keeps them.
            if (affiches.put(cle, url) != url) {
                synchronized(affichesLues) { affichesLues.remove(cle) }
            }
        }
    }

    /** Retient les logos envoyés avec une liste : [pochette] saura les relire. */
    private fun enregistrerLogos(categorie: String, entrees: List<Pair<String, String?>>) {
        // Entries are overwritten with no check against cached bytes, unlike retenir.
        entrees.forEach { (id, image) ->
            image?.takeIf { !it.isBlank() }?.let { affiches["$categorie|$id"] = it }
        }
    }

    /** La fiche ouverte : celle de Marvin, sinon la page films, sinon la page séries. */
    private fun ficheOuverte(): FicheOuverte? = activity.marvinPage as? FicheOuverte
        ?: activity.filmPage
        ?: activity.seriesPage

    /** La page TV, si elle est ouverte et pas encore libérée. */
    private fun tv(): PontTv? = activity.tvPage?.takeIf { !it.released }?.let { PontTv(it) }

    /** Le lecteur VOD ouvert, où qu'il soit. */
    private fun vod(): VodFullscreenPlayer? {
        // The detail page's own player wins; then the film and series pages, the replay page and
        // the TV page's retour are tried, and the first non-null is returned.
        ficheOuverte()?.lecteurDeLaFiche()?.let { return it }
        return activity.filmPage?.lecteurOuvert()
            ?: activity.seriesPage?.lecteurOuvert()
            ?: activity.replayCoordinator.pageOuverte()?.lecteurOuvert()
            ?: activity.tvPage?.retour?.lecteurOuvert()
    }

    /**
     * When surEcran gives null, a player is assumed to be open, so callers refuse.
     */
    private fun lecteurOuvertSurLaTele(): Boolean = surEcran { vod() != null } ?: true

    /**
     * Wider than vod(): it also asks the EPG and search pages, and is used only to decide whether
     * "menu" may focus the rail.
     */
    private fun unLecteurEstOuvert(): Boolean =
        activity.tvPage?.hasOpenPlayer() == true ||
            activity.filmPage?.hasOpenPlayer() == true ||
            activity.seriesPage?.hasOpenPlayer() == true ||
            (activity.marvinPage as? FicheOuverte)?.lecteurDeLaFiche() != null ||
            activity.replayCoordinator.hasOpenPlayer() ||
            activity.epgPage?.hasOpenPlayer() == true ||
            activity.searchPage?.hasOpenPlayer() == true

    /** Réessaie de zapper sur la chaîne tant que la page TV n'est pas prête. */
    private fun pleinEcranQuandPret(id: String, essais: Int) {
        // Each try runs 700 ms later on the main looper; with 12 tries zapping is attempted for
        // about 8400 ms, stopping at the first OK or when essais reaches 1.
        Handler(Looper.getMainLooper()).postDelayed({
            if (surEcran { tv()?.zapper(id) } != PontTelecommande.Resultat.OK && essais > 1) {
                pleinEcranQuandPret(id, essais - 1)
            }
        }, 700L)
    }

    private fun pistes(options: List<VodPlayerEngine.TrackOption>): List<PontTelecommande.Piste> =
        options.mapIndexed { index, option -> PontTelecommande.Piste(index, option.label, option.selected) }

    /**
     * Zero or negative times give an empty string; the same day shows "Today HH:mm", the day
     * before shows "Yesterday HH:mm", older times use the translated "dd/MM HH:mm" pattern, and
     * three views add " · 3×".
     */
    private fun quand(instant: Long, vues: Int): String {
        if (instant <= 0L) return ""
        val moment = Calendar.getInstance().apply { timeInMillis = instant }
        val aujourdhui = Calendar.getInstance()
        val hier = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val heure = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(instant))
        val jour = when {
            memeJour(aujourdhui, moment) -> Tr.f("Aujourd'hui %1\$s", heure)
            memeJour(hier, moment) -> Tr.f("Hier %1\$s", heure)
            else -> SimpleDateFormat(Tr.t("dd/MM HH:mm"), Locale.getDefault()).format(Date(instant))
        }
        return jour + if (vues > 1) " · $vues×" else ""
    }

    /**
     * Comparing year and day of year also handles 1 January against 31 December, because hier was
     * built with Calendar.add, which rolls the year.
     */
    private fun memeJour(premier: Calendar, second: Calendar): Boolean =
        premier.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            premier.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)

    /** Lit une pochette plafonnée : au-delà, elle n'entre pas dans la mémoire. */
    private fun lireBorne(flux: InputStream): ByteArray? {
        // Reads in 16 KiB chunks and gives up with null as soon as the total would pass 3 MiB; an
        // image of exactly 3,145,728 bytes is still accepted.
        val sortie = ByteArrayOutputStream()
        val tampon = ByteArray(16 * 1024)
        while (true) {
            val lus = flux.read(tampon)
            if (lus < 0) return sortie.toByteArray()
            if (sortie.size() + lus > AFFICHE_MAX_OCTETS) return null
            sortie.write(tampon, 0, lus)
        }
    }

    /** Décode et réduit l'affiche pour qu'elle pèse peu sans perdre sa lisibilité
     *  (un décodage sous-échantillonné évite d'allouer la taille pleine source). */
    private fun reduire(octets: ByteArray): ByteArray? = runCatching {
        // A bounds-only decode reads the size without allocating pixels; unreadable data leaves
        // the size at zero or less and gives null.
        val mesure = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(octets, 0, octets.size, mesure)
        if (mesure.outWidth <= 0 || mesure.outHeight <= 0) return null
        var echantillon = 1
        // The sample size doubles while the long side still reaches 420 after one more halving:
        // for 2000×3000, 3000/2=1500 and 3000/4=750 pass, 3000/8=375 stops, so the sample size is
        // 4 and gives about 500×750.
        while (maxOf(mesure.outWidth, mesure.outHeight) / (echantillon * 2) >= AFFICHE_COTE) echantillon *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = echantillon }
        val image = BitmapFactory.decodeByteArray(octets, 0, octets.size, decode) ?: return null
        val grand = maxOf(image.width, image.height)
        val reduiteBitmap = if (grand > AFFICHE_COTE) {
            // Integer scaling keeps the ratio and makes the long side exactly 420: 500×750 becomes
            // 280×420.
            Bitmap.createScaledBitmap(image, image.width * AFFICHE_COTE / grand, image.height * AFFICHE_COTE / grand, true)
        } else {
            image
        }
        // The result is always re-encoded as JPEG at quality 82, even when no scaling was needed.
        ByteArrayOutputStream().also { reduiteBitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    }.onFailure { Erreurs.noter("telecommande", "réduire une affiche", it) }.getOrNull()

    /** Vrai dès qu'une baisse du volume est restée bloquée au maximum. */
    private var volumeAilleurs = false

    /**
     * muet="1" wins over delta; a missing, zero or non-numeric delta gives INCONNU without
     * touching the volume.
     */
    private fun reglerVolume(options: Map<String, String>): PontTelecommande.Resultat {
        val muet = options["muet"] == "1"
        val ecart = options["delta"]?.toIntOrNull()
        val ajustement = when {
            muet -> AudioManager.ADJUST_TOGGLE_MUTE
            ecart != null && ecart > 0 -> AudioManager.ADJUST_RAISE
            ecart != null && ecart < 0 -> AudioManager.ADJUST_LOWER
            else -> return PontTelecommande.Resultat.INCONNU
        }
        val manager = audio()
        val avant = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val reussite = runCatching {
            // FLAG_SHOW_UI also shows the system volume panel on the device.
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, ajustement, AudioManager.FLAG_SHOW_UI)
        }.onFailure { Erreurs.noter("telecommande", "régler le volume", it) }
        // After a successful lower, bloqueAuMax compares the volume before, after and at maximum;
        // once set, volumeAilleurs is never reset in this class.
        if (reussite.isSuccess && ajustement == AudioManager.ADJUST_LOWER && RegleVolumeTelephone.bloqueAuMax(
                avant, manager.getStreamVolume(AudioManager.STREAM_MUSIC), manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            )
        ) {
            volumeAilleurs = true
        }
        // A thrown adjustment is logged and reported as INDISPONIBLE.
        return if (reussite.isSuccess) PontTelecommande.Resultat.OK else PontTelecommande.Resultat.INDISPONIBLE
    }

    private fun audio(): AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * AFFICHE_COTE is the long side of a sent poster in pixels; AFFICHE_MAX_OCTETS is the largest
     * source download accepted, in bytes.
     */
    private companion object {
        /** Grand côté d'une pochette envoyée. */
        private const val AFFICHE_COTE = 420

        /** Au-delà, une affiche source n'est pas lue. */
        private const val AFFICHE_MAX_OCTETS = 3 * 1024 * 1024
    }
}
