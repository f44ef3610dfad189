/*
 * Shows the live TV page: a 16:9 preview player on top, a row with the current channel and its
 * next show, a category selector and a list of channels below it. Loads go through cadre.enFond,
 * and their results come back through cadre.surEcran. Each callback first checks the liberee flag
 * and, where it matters, that the category or channel it loaded is still the current one, so stale
 * results are dropped. Tapping a row goes through choisir, which creates the LecteurDirect on
 * first use, starts the channel, and then loads its guide and its send-to-TV request. The list
 * rows request their current show in batches through a delayed Runnable, and fill in once the
 * shared programmes map has it.
 */
package com.quavolix.app.telephone.pages

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cast.DemandeEnvoi
import com.quavolix.app.cast.DemandesDirect
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.moteur.EtatFlux
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.PanneauChoix
import com.quavolix.app.telephone.cadre.RegleChoix
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.lecture.AvantLecture
import com.quavolix.app.telephone.lecture.LecteurDirect
import com.quavolix.app.telephone.lecture.RegleLecteurTelephone
import com.quavolix.app.telephone.pages.plus.PageRecherche
import com.quavolix.app.telephone.pages.tv.PleinEcranDirect
import com.quavolix.app.telephone.reglages.ChoixAbonnement
import com.quavolix.app.tv.CrayonChaine
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.guides.ouvrirMesChainesGuides
import com.quavolix.app.ui.marvin.tv.RegleBandeTv
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * TV en direct : l'aperçu vidéo interne est la vue principale. La liste reste en dessous, facilement
 * accessible pendant la lecture, avec changement immédiat de chaîne.
 */
class PageTv(cadre: CadreTelephone) : PageTelephone(cadre) {
    override fun getRubrique() = RegleNavigation.Rubrique.TV
    override fun getRacine() = true

    /**
     * May be null: every method that needs it returns early when it is absent, so the page then
     * shows nothing and starts nothing.
     */
    private val donnees = cadre.donnees
    /**
     * Created lazily by choisir on the first channel played; until then reprise and
     * ouvrirPleinEcran do nothing.
     */
    private var lecteur: LecteurDirect? = null
    private var categories: List<CatalogCategory> = emptyList()
    private var chaines: List<CatalogItem> = emptyList()
    /**
     * Null means all channels; the favourites key and RECENTES select local lists instead of a
     * provider category.
     */
    private var categorie: String? = null
    /**
     * Set by jouerAuDepart; when categories finish loading, it takes priority over the last
     * channel stored in the history.
     */
    private var departDemande: String? = null
    private var pleinEcran: PleinEcranDirect? = null
    private var boutonTele: BoutonCast? = null
    private var demandeTele: DemandeEnvoi? = null
    /**
     * Set first in liberer and checked by every async callback, so results that arrive after
     * release never touch the views or start playback.
     */
    @Volatile private var liberee = false

    /**
     * Current show per channel externalId, filled by programRefresh and read by the adapter rows;
     * the map is concurrent because the Runnable's loader writes into it.
     */
    private val programmes = ConcurrentHashMap<String, TvRepository.EpgProgram>()
    /**
     * Ids already queued for a current-show lookup; ids left out of a batch are removed so a later
     * getView queues them again, and the others are requested at most once for the life of the page.
     */
    private val demandes = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Guide of the channel now playing only, replaced by lireGuide and handed to the full screen
     * through Actions.guide.
     */
    private var guideChaine: List<TvRepository.EpgProgram> = emptyList()

    private val adaptateur = Adaptateur()

    /** Regroupe les demandes d'émissions en cours des lignes affichées en un seul appel. */
    private val programRefresh = Runnable {
        val donnees = donnees ?: return@Runnable
        // Keeps only ids whose show is not yet known, so ids that were answered earlier are not
        // fetched again.
        val attente = demandes.filter { !programmes.containsKey(it) }.toSet()
        // Walks chaines rather than the set so the request follows list order, capped at 60
        // channels per call; the rest wait for a later getView to schedule another run.
        val aChercher = chaines.filter { it.externalId in attente }.take(60)
        demandes.removeAll(attente - aChercher.map { it.externalId }.toSet())
        if (aChercher.isEmpty()) return@Runnable
        // Snapshot of the whole list, passed with the subset so the loader sees the same list even
        // if the category changes meanwhile.
        val liste = chaines
        cadre.enFond {
            val lus = runCatching { donnees.tv.programmesEnCoursDeLaListe(donnees.profile, aChercher, liste) }
            lus.exceptionOrNull()?.let { Erreurs.noter("telephone", "lire les émissions en cours", it) }
            // On failure the map gets nothing new, but the ids stay in demandes, so
            // demanderProgramme will not queue them again.
            programmes.putAll(lus.getOrDefault(emptyMap()))
            cadre.surEcran { refreshList() }
        }
    }

    private lateinit var apercu: FrameLayout
    private lateinit var etatApercu: TextView
    private lateinit var nomChaine: TextView
    private lateinit var suivante: TextView
    private lateinit var titreApercu: TextView
    private lateinit var debut: TextView
    private lateinit var fin: TextView
    private lateinit var barreApercu: FrameLayout
    private lateinit var nomCategorie: TextView
    private lateinit var nombreCategorie: TextView
    private lateinit var liste: ListView

    /**
     * Builds the view tree top to bottom: header with a search shortcut, preview, channel info row
     * with the subscription button, category button, then the list that takes the remaining
     * height.
     */
    override fun creerVue(): View = kit.colonne().apply {
        setBackgroundColor(kit.p.fond)
        addView(Commun.enTete(kit, Tr.t("TV en direct"), RegleTheme.Rubrique.TV, Icone.Forme.TV) {
            cadre.ouvrir(PageRecherche(cadre))
        })
        addView(construireApercu(), kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16))
        addView(kit.rangee().apply {
            setPadding(kit.dp(20), kit.dp(12), kit.dp(20), kit.dp(4))
            addView(kit.colonne().apply {
                nomChaine = kit.texte("", 15f, 900); addView(nomChaine)
                suivante = kit.texte("", 12f, 600, kit.p.discret); addView(suivante)
            }, kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(kit.rangee().apply {
                setBackground(kit.fond(kit.p.surface, 22f))
                elevation = kit.dp(2).toFloat()
                setPadding(kit.dp(14), 0, kit.dp(10), 0)
                isClickable = true
                addView(kit.texte(Tr.t("Mes chaînes"), 13f, 800))
                addView(kit.icone(Icone.Forme.CHEVRON_BAS, kit.p.texte, 16f).apply {
                    (layoutParams as LinearLayout.LayoutParams).marginStart = kit.dp(6)
                })
                setOnClickListener { openSubscription() }
            }, kit.lp(ViewGroup.LayoutParams.WRAP_CONTENT, kit.dp(44)))
        })
        addView(boutonCategorie(), kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(48), 16, 10, 16, 8))
        // Row spacing comes from dividerHeight with no divider drawable, and the transparent
        // selector leaves the highlight of the playing channel to the adapter's own backgrounds.
        liste = ListView(kit.context).apply {
            divider = null
            dividerHeight = kit.dp(6)
            selector = ColorDrawable(Color.TRANSPARENT)
            setPadding(kit.dp(12), kit.dp(4), kit.dp(12), kit.dp(8))
            clipToPadding = false
            adapter = adaptateur
            setOnItemClickListener { _, _, position, _ -> onChannelClick(position) }
            // Returning true consumes the long press, so a regular click does not also fire after
            // the menu opens.
            setOnItemLongClickListener { _, _, position, _ ->
                chaines.getOrNull(position)?.let(::menuChaine)
                true
            }
        }
        addView(liste, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Called last because changerCategorie writes into nomCategorie, nombreCategorie and
        // etatApercu, which must be set by then.
        chargerCategories()
    }

    override fun montree() = reprise()

    /**
     * Stops playback when the page is hidden; the player is kept so reprise can resume it later.
     */
    override fun cachee() {
        pleinEcran?.fermer()
        lecteur?.arreter()
    }

    override fun enPause() {
        pleinEcran?.fermer()
        lecteur?.arreter()
    }

    /** Reprend la dernière chaîne de l'historique quand le lecteur n'a plus de chaîne en cours. */
    override fun reprise() {
        // Nothing to resume before a first channel has created the player.
        val direct = lecteur ?: return
        val donnees = donnees ?: return
        // Skipped while ProviderNetworkGate.occupeParTele() reports true, so the phone does not
        // start its own stream then.
        if (ProviderNetworkGate.occupeParTele()) return
        if (direct.chaine != null) return
        // The history lookup goes through cadre.enFond; resumeChannelById checks the player state
        // again, since it may have changed while this ran.
        cadre.enFond {
            val memoire = donnees.historique.tv(donnees.fournisseur)?.id
            cadre.surEcran { resumeChannelById(direct, memoire) }
        }
    }

    override fun liberer() {
        // Flag first, so callbacks still pending see the page as released before the player goes
        // away.
        liberee = true
        pleinEcran?.fermer()
        lecteur?.liberer()
        lecteur = null
    }

    /**
     * True only when a full screen is open and handles back itself; otherwise the frame handles
     * it.
     */
    override fun retour(): Boolean = pleinEcran?.retour() == true

    /** La chaîne demandée démarre tout de suite si elle figure déjà dans la liste chargée. */
    fun jouerAuDepart(departDemande: String) {
        // Kept for chargerCategories in case the list is not loaded yet; if it is, the matching
        // channel starts here right away.
        this.departDemande = departDemande
        chaines.firstOrNull { it.externalId == departDemande }?.let(::choisir)
    }

    private fun chargerCategories() {
        val donnees = donnees ?: return
        cadre.enFond {
            val lues = runCatching { donnees.tv.categories(donnees.profile) }
            lues.exceptionOrNull()?.let { Erreurs.noter("telephone", "lire les catégories TV", it) }
            val liste = lues.getOrDefault(emptyList())
            // Last watched channel for this provider, used when no start channel was requested.
            val memoire = donnees.historique.tv(donnees.fournisseur)
            val memoireId = memoire?.id
            cadre.surEcran {
                // Released before the load finished: keep nothing and start nothing.
                if (liberee) return@surEcran
                categories = liste
                // A requested start channel wins over the history one; both are only tried against
                // the "all channels" list loaded next.
                val chargement = departDemande ?: memoireId
                changerCategorie(null, chargement)
            }
        }
    }

    /**
     * Sets the label at once and clears the count, then loads the list through cadre.enFond and
     * applies it only if this category is still selected.
     */
    private fun changerCategorie(identifiant: String?, chaineADemarrer: String?) {
        val donnees = donnees ?: return
        categorie = identifiant
        nomCategorie.text = nomDe(identifiant)
        nombreCategorie.text = ""
        cadre.enFond {
            val resultat = runCatching {
                // Favourites are resolved from stored ids to channels and passed through
                // tv.organize; Récentes maps history entries to channels and drops ids no longer
                // found.
                when (identifiant) {
                    "__quavolix_local_favorites__" -> donnees.tv.organize(
                        donnees.profile,
                        donnees.favoris.items(CatalogKind.LIVE) { id: String -> findChannel(donnees, id) },
                    )
                    RECENTES -> donnees.historique.tvHistory(donnees.fournisseur).mapNotNull { donnees.tv.findByExternalId(donnees.profile, it.id) }
                    else -> donnees.tv.channels(donnees.profile, identifiant)
                }
            }
            resultat.exceptionOrNull()?.let { Erreurs.noter("telephone", "lire les chaînes", it) }
            val lues = resultat.getOrDefault(emptyList())
            cadre.surEcran {
                // Drops the result if the user picked another category while this one loaded, so a
                // slow load cannot overwrite a newer list.
                if (liberee || categorie != identifiant) return@surEcran
                chaines = lues
                nombreCategorie.text = Tr.f("%1\$d chaînes", lues.size)
                adaptateur.notifyDataSetChanged()
                // Picks the requested channel if it is in the list; otherwise the first channel,
                // but only when nothing is playing yet. For example, switching category during
                // playback with chaineADemarrer null keeps the current stream.
                val premiere = lues.firstOrNull { it.externalId == chaineADemarrer }
                    ?: if (lecteur?.chaine == null) lues.firstOrNull() else null
                premiere?.let(::choisir)
                // Only this empty case writes a message; a non-empty list leaves the preview text
                // to choisir and surEtat.
                if (lues.isEmpty()) etatApercu.text = Tr.t("Aucune chaîne dans cette catégorie")
            }
        }
    }

    /**
     * Runs only inside AvantLecture.verifier's callback, then updates the player, labels, list
     * highlight, guide and send request for the new channel.
     */
    private fun choisir(item: CatalogItem) {
        val donnees = donnees ?: return
        AvantLecture.verifier(cadre) {
            // On first use the player is created and wired to surEtat, and its view is inserted at
            // index 0 so the overlays added in construireApercu stay drawn over the video.
            val direct = lecteur ?: LecteurDirect(cadre, donnees).also { nouveau ->
                lecteur = nouveau
                nouveau.surEtat = ::surEtat
                apercu.addView(nouveau.vueApercu, 0, FrameLayout.LayoutParams(-1, -1))
            }
            // Start playback before refreshing the labels, since majChaine and the adapter read
            // lecteur.chaine.
            direct.jouer(item)
            etatApercu.text = ""
            majChaine()
            adaptateur.notifyDataSetChanged()
            lireGuide(item)
            // Started after every channel change, so the send button follows the channel on
            // screen.
            preparerEnvoi(item)
        }
    }

    private fun onChannelClick(position: Int) {
        val item = chaines.getOrNull(position) ?: return
        choisir(item)
    }

    /** Prépare la demande d'envoi vers la télé pour la chaîne choisie. */
    private fun preparerEnvoi(item: CatalogItem) {
        val donnees = donnees ?: return
        val envoi = CastEnvoi.de(cadre.activity) ?: return
        // Cleared and disabled before the async work, so the button never sends the previous
        // channel's request in the meantime.
        demandeTele = null
        boutonTele?.envoyable = false
        // Snapshot of the list, so the service works with the channels shown when the request was
        // built.
        val liste = chaines
        cadre.enFond {
            // Callbacks given to the service: record the sent channel in the history, stop local
            // playback, and switch channel, or open the TV section when this page has been
            // released.
            val service = DemandesDirect.Chaines(
                donnees.profile,
                donnees.tv,
                liste,
                { recordSentChannel(donnees, it) },
                ::stopDirectPlayback,
                { chaine -> if (liberee) cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV) else choisir(chaine) },
            )
            // A request is built only when sending is allowed; otherwise, or when no request can
            // be made, a reason is computed instead for the button.
            val demande = if (envoi.permis(true)) DemandesDirect.demande(service, item) else null
            val raison = if (demande == null) {
                runCatching { DemandesDirect.raison(service, item, envoi.permis(true)) }.getOrNull()
            } else null
            cadre.surEcran {
                val courant = lecteur?.chaine
                // Applied only if this channel is still playing; a quick switch to another channel
                // makes this result stale.
                if (liberee || courant?.externalId != item.externalId) return@surEcran
                demandeTele = demande
                boutonTele?.apply {
                    envoyable = demande != null
                    this.raison = raison
                }
            }
        }
    }

    /**
     * History write for a channel sent to the TV; failures are only logged so sending is not
     * interrupted.
     */
    private fun recordSentChannel(donnees: Donnees, item: CatalogItem) {
        val resultat = runCatching {
            donnees.historique.recordTv(item, NomChaine.affiche(item), donnees.fournisseur)
        }
        resultat.exceptionOrNull()?.let { Erreurs.noter("telephone", "noter la chaîne envoyée", it) }
    }

    private fun stopDirectPlayback() {
        pleinEcran?.fermer()
        lecteur?.arreter()
    }

    private fun construireApercu(): FrameLayout {
        // The whole preview is clickable and opens the full screen, or restarts the stream when no
        // channel is set.
        apercu = FrameLayout(kit.context).apply {
            background = kit.fond(Color.BLACK, 20f)
            clipToOutline = true
            elevation = kit.dp(6).toFloat()
            isClickable = true
            contentDescription = Tr.t("Plein écran")
            setOnClickListener { ouvrirPleinEcran() }
        }
        // Centred status text under the overlays, written by surEtat and the empty-category case.
        etatApercu = kit.texte("", 13f, 700, Color.WHITE, 3).apply {
            gravity = Gravity.CENTER
            setPadding(kit.dp(24), 0, kit.dp(24), 0)
        }
        apercu.addView(etatApercu, FrameLayout.LayoutParams(-1, -1))
        apercu.addView(kit.rangee().apply {
            addView(kit.texte(Tr.t("EN DIRECT"), 11f, 900, Color.WHITE).apply { background = kit.fond(RegleTheme.Rubrique.DIRECT, 8f); setPadding(kit.dp(8), kit.dp(4), kit.dp(8), kit.dp(4)); letterSpacing = .04f })
        }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply { setMargins(kit.dp(12), kit.dp(12), 0, 0) })
        apercu.addView(FrameLayout(kit.context).apply {
            background = kit.rond(Color.argb(115, 0, 0, 0))
            addView(kit.icone(Icone.Forme.PLEIN_ECRAN, Color.WHITE, 20f), FrameLayout.LayoutParams(kit.dp(20), kit.dp(20), Gravity.CENTER))
        }, FrameLayout.LayoutParams(kit.dp(40), kit.dp(40), Gravity.END or Gravity.TOP).apply { setMargins(0, kit.dp(10), kit.dp(12), 0) })
        apercu.addView(kit.colonne().apply {
            background = kit.degrade(Color.TRANSPARENT, Color.argb(190, 0, 0, 0))
            setPadding(kit.dp(14), kit.dp(30), kit.dp(14), kit.dp(12))
            titreApercu = kit.texte("", 17f, 900, Color.WHITE); addView(titreApercu)
            addView(kit.rangee().apply {
                debut = kit.texte("", 12f, 700, RegleTheme.rgb(0xE5E7EB)); addView(debut)
                barreApercu = FrameLayout(kit.context); addView(barreApercu, kit.lpMarges(0, kit.dp(5), 10, 0, 10, 0, 1f))
                fin = kit.texte("", 12f, 700, RegleTheme.rgb(0xE5E7EB)); addView(fin)
            }, kit.lpMarges(-1, -2, 0, 6))
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Garde l'aperçu au format 16:9 quelle que soit la largeur disponible.
        apercu.addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
            val cible = (r - l) * 9 / 16
            // Target height is width × 9 / 16 with integer division, e.g. 1080 px wide gives 607
            // px. The change is posted rather than set inside the layout pass, and only when the
            // height differs, so the listener does not loop.
            if (v.layoutParams.height != cible) v.post {
                v.layoutParams = v.layoutParams.apply { height = cible }
            }
        }
        return apercu
    }

    /**
     * Category selector showing the current name and channel count; a tap opens the choice panel.
     */
    private fun boutonCategorie(): LinearLayout = kit.rangee().apply {
        background = kit.fond(kit.p.surface, 16f, kit.p.ligne)
        elevation = kit.dp(2).toFloat()
        setPadding(kit.dp(14), 0, kit.dp(14), 0)
        isClickable = true
        addView(kit.icone(Icone.Forme.LISTE, kit.p.texte, 20f))
        addView(kit.colonne().apply {
            addView(kit.texte(Tr.t("Catégorie"), 11f, 700, kit.p.discret))
            nomCategorie = kit.texte("", 15f, 900); addView(nomCategorie)
        }, kit.lpMarges(0, -2, 12, 0, 0, 0, 1f))
        nombreCategorie = kit.texte("", 12f, 800, kit.p.discret); addView(nombreCategorie)
        addView(kit.icone(Icone.Forme.CHEVRON_BAS, kit.p.discret, 18f).apply {
            (layoutParams as LinearLayout.LayoutParams).marginStart = kit.dp(6)
        })
        setOnClickListener { ouvrirCategories() }
    }

    private fun ouvrirCategories() {
        val donnees = donnees ?: return
        cadre.enFond {
            // Counts channels per category through cadre.enFond; a failed count becomes null, so
            // that entry just shows no number.
            val choix = categories.map { categorie ->
                val nombre = runCatching {
                    donnees.catalog.countItems(donnees.fournisseur, CatalogKind.LIVE, categorie.externalId)
                }.getOrNull()
                RegleChoix.Element(categorie.externalId, categorie.name, nombre)
            }
            cadre.surEcran {
                if (liberee) return@surEcran
                // Three fixed entries (all, favourites, recent) come before the provider
                // categories, and the current category is passed as the selection.
                PanneauChoix(
                    cadre, Tr.t("Catégories"),
                    listOf(
                        RegleChoix.Element(null, Tr.t("Toutes"), null),
                        RegleChoix.Element("__quavolix_local_favorites__", Tr.t("Favoris"), null),
                        RegleChoix.Element(RECENTES, Tr.t("Récentes"), null),
                    ), choix, categorie,
                ) { applyCategoryChoice(it) }.ouvrir()
            }
        }
    }

    private fun ouvrirPleinEcran() {
        val direct = lecteur ?: return
        // Without a current channel, the tap restarts the player instead of opening the full
        // screen.
        if (direct.chaine == null) { direct.relancer(); return }
        val donnees = cadre.donnees ?: return
        val ecran = PleinEcranDirect(cadre, direct, donnees, object : PleinEcranDirect.Actions {
            override fun voisine(sens: Int) {
                // coerceAtLeast(0) treats a channel missing from the current list as position 0,
                // so neighbour navigation still has a starting point.
                val position = chaines.indexOfFirst { it.externalId == direct.chaine?.externalId }.coerceAtLeast(0)
                chaines.getOrNull(RegleLecteurTelephone.voisine(position, chaines.size, sens))?.let(::choisir)
            }
            override fun guide(): List<TvRepository.EpgProgram> = guideChaine
            override fun ferme() { pleinEcran = null; majChaine() }
        })
        pleinEcran = ecran
        // The button reads demandeTele through a lambda, so it always sends the latest request;
        // boutonTele is set only here, so preparerEnvoi updates a button only after the full
        // screen has been opened.
        val bouton = BoutonCast(cadre.activity, 48) { demandeTele }
        bouton.envoyable = demandeTele != null
        boutonTele = bouton
        ecran.vueEnvoi = bouton
        ecran.ouvrir(); majChaine()
    }

    private fun menuChaine(item: CatalogItem) {
        val donnees = donnees ?: return
        val favori = donnees.favoris.contains(CatalogKind.LIVE, item.externalId)
        // Labels and actions kept as pairs, so the dialog index picks the matching action.
        val entrees = listOf<Pair<String, () -> Unit>>(
            Tr.t(if (favori) "Retirer des favoris" else "Ajouter aux favoris") to { basculerFavori(item) },
            Tr.t("✎  Corriger le nom ou le guide") to { openOrPlayEditor(donnees, item) },
        )
        // The dialog title uses the display name from NomChaine.affiche, the same name the rows
        // show.
        DialogButtons.builder(cadre.activity).setTitle(NomChaine.affiche(item))
            .setItems(entrees.map { it.first }.toTypedArray()) { _, index -> entrees[index].second.invoke() }
            .setNegativeButton(Tr.t("Fermer"), null)
            .show().also { DialogButtons.style(cadre.activity, it) }
    }

    /**
     * The callbacks passed to the editor reload the current category and refresh the guide through
     * the activity, so edits show up in this list.
     */
    private fun openOrPlayEditor(donnees: Donnees, item: CatalogItem) {
        CrayonChaine.ouvrir(
            cadre.activity,
            donnees.profile,
            item,
            { travail -> cadre.enFond(travail) },
            true,
            { openGuideEditor(donnees, item) },
            { reloadCurrentCategory() },
            { refreshGuideFromActivity() },
        )
    }

    /**
     * Does nothing if the activity is not a TelephoneActivity or has no demarrage.
     */
    private fun refreshGuideFromActivity() {
        (cadre.activity as? TelephoneActivity)?.demarrage?.majGuide()
    }

    private fun openGuideEditor(donnees: Donnees, item: CatalogItem) {
        ouvrirMesChainesGuides(cadre.activity, donnees.profile, donnees.epg, item.externalId) {}
    }

    /**
     * Refreshes the channel line, the preview caption and the progress bar from guideChaine at the
     * current time, then sends the same data to the full screen if it is open.
     */
    private fun majChaine() {
        val direct = lecteur ?: return
        val chaine = direct.chaine ?: return
        val maintenant = System.currentTimeMillis()
        // The current show is the entry that RegleBandeTv.autour marks EN_COURS; the next show is
        // the first one suivantes returns after now.
        val courant = RegleBandeTv.autour(guideChaine, maintenant, TvRepository.EpgProgram::startMillis, TvRepository.EpgProgram::endMillis)
            .firstOrNull { it.second == RegleBandeTv.Place.EN_COURS }?.first
        val ensuite = RegleBandeTv.suivantes(guideChaine, maintenant, TvRepository.EpgProgram::startMillis, 1).firstOrNull()
        // Null when the playing channel is not in the current list, e.g. after switching to a
        // category that lacks it.
        val position = chaines.indexOfFirst { it.externalId == chaine.externalId }.takeIf { it >= 0 }
        // The list position is shown 1-based: index 2 gives "3 · Name"; with no position, only the
        // name appears.
        nomChaine.text = "${position?.plus(1)?.let { "$it · " }.orEmpty()}${NomChaine.affiche(chaine)}"
        suivante.text = ensuite?.let { Tr.f("Ensuite : %1\$s %2\$s", Commun.heure(it.startMillis), it.title) }.orEmpty()
        titreApercu.text = courant?.title ?: NomChaine.affiche(chaine)
        debut.text = Commun.heure(courant?.startMillis)
        fin.text = Commun.heure(courant?.endMillis)
        barreApercu.removeAllViews()
        // The bar is rebuilt on each call and only when a current show exists; without one, the
        // row keeps its times empty and no bar.
        courant?.let { barreApercu.addView(kit.progression(RegleBandeTv.avancement(it.startMillis, it.endMillis, maintenant), 5f, Color.WHITE, Color.argb(77, 255, 255, 255))) }
        pleinEcran?.majInfos(chaine, position?.plus(1), courant, ensuite)
    }

    private fun demanderProgramme(item: CatalogItem) {
        // Set.add returns false for an id already queued, so each channel triggers at most one
        // batch request.
        if (donnees == null || !demandes.add(item.externalId)) return
        // Removing then reposting delays the run by 120 ms after the last new id, so a list scroll
        // that binds many rows yields a single batched lookup.
        cadre.handler.removeCallbacks(programRefresh)
        cadre.handler.postDelayed(programRefresh, 120)
    }

    private fun lireGuide(item: CatalogItem) {
        val donnees = donnees ?: return
        cadre.enFond {
            val resultat = runCatching { donnees.tv.cachedEpg(donnees.profile, item) }
            resultat.exceptionOrNull()?.let { Erreurs.noter("telephone", "lire le guide de la chaîne", it) }
            val lu = resultat.getOrDefault(emptyList())
            // Applied only if the same channel still plays, so a slow guide load cannot show
            // another channel's shows.
            cadre.surEcran { if (!liberee && lecteur?.chaine?.externalId == item.externalId) { guideChaine = lu; majChaine() } }
        }
    }

    /**
     * Player state text for the preview; Termine leaves the current text unchanged, and every
     * state is forwarded to the open full screen.
     */
    private fun surEtat(etat: EtatFlux) {
        when (etat) {
            is EtatFlux.Ouverture -> etatApercu.text = Tr.t("Ouverture…")
            is EtatFlux.EnLecture -> etatApercu.text = ""
            is EtatFlux.Reprise -> etatApercu.text = Tr.t("Reprise de la chaîne…")
            is EtatFlux.Patience -> etatApercu.text = etat.texte
            is EtatFlux.Abandon -> etatApercu.text = etat.motif.texte
            is EtatFlux.Termine -> Unit
        }
        pleinEcran?.etat(etat)
    }

    /**
     * An id not found among the loaded categories falls back to the "Toutes" label.
     */
    private fun nomDe(id: String?): String = when (id) {
        null -> Tr.t("Toutes")
        "__quavolix_local_favorites__" -> Tr.t("Favoris")
        RECENTES -> Tr.t("Récentes")
        else -> categories.firstOrNull { it.externalId == id }?.name ?: Tr.t("Toutes")
    }

    /**
     * Reloads the current category with no start channel, so playback goes on unless nothing is
     * playing.
     */
    private fun reloadCurrentCategory() {
        if (liberee) return
        changerCategorie(categorie, null)
    }

    private fun refreshList() {
        if (liberee) return
        adaptateur.notifyDataSetChanged()
    }

    private fun findChannel(donnees: Donnees, externalId: String) = donnees.tv.findByExternalId(donnees.profile, externalId)

    /**
     * Shows whether the toggle added or removed the channel, and reloads the list when favourites
     * are being shown so the change appears.
     */
    private fun basculerFavori(item: CatalogItem) {
        val donnees = donnees ?: return
        val ajoute = donnees.favoris.toggle(CatalogKind.LIVE, listOf(item.externalId))
        cadre.message(Tr.t(if (ajoute) "Ajoutée aux favoris" else "Retirée des favoris"))
        if (categorie == "__quavolix_local_favorites__") changerCategorie(categorie, null)
    }

    private fun findStart(program: TvRepository.EpgProgram) = program.startMillis
    private fun findEnd(program: TvRepository.EpgProgram) = program.endMillis

    private fun openSubscription() {
        ChoixAbonnement.ouvrir(cadre)
    }

    /**
     * Re-checked here because release or a manual pick may have happened while the history was
     * read; a null or unknown id starts nothing.
     */
    private fun resumeChannelById(direct: LecteurDirect, externalId: String?) {
        if (liberee || direct.chaine != null) return
        chaines.firstOrNull { it.externalId == externalId }?.let(::choisir)
    }

    /**
     * RegleChoix.apresFermeture maps the picked element, given the current category, to the
     * category to load.
     */
    private fun applyCategoryChoice(element: RegleChoix.Element) {
        changerCategorie(RegleChoix.apresFermeture(categorie, element), null)
    }

    /**
     * Rows read chaines and programmes live and build a fresh row on every call, so
     * notifyDataSetChanged is enough to show a new list, highlight or show.
     */
    inner class Adaptateur : BaseAdapter() {
        override fun getCount(): Int = chaines.size
        override fun getItem(position: Int): Any = chaines[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = chaines[position]
            val actuelle = item.externalId == lecteur?.chaine?.externalId
            // A missing show yields null and, as a side effect, queues the channel for the batched
            // lookup, so the row fills in once programRefresh runs.
            val programme = programmes[item.externalId] ?: null.also { demanderProgramme(item) }
            val maintenant = System.currentTimeMillis()
            return kit.rangee().apply {
                background = if (actuelle) kit.fond(kit.p.accentPale, 16f) else kit.fond(kit.p.surface, 16f)
                setPadding(kit.dp(10), kit.dp(8), kit.dp(10), kit.dp(8))
                minimumHeight = kit.dp(52)
                // Row number is the 1-based position, matching the number majChaine shows for the
                // playing channel.
                addView(kit.texte((position + 1).toString(), 13f, 800, kit.p.discret).apply { gravity = Gravity.END }, kit.lp(kit.dp(26), -2))
                addView(Commun.logo(kit, cadre, NomChaine.affiche(item), item.imageUrl, 46f), kit.lpMarges(kit.dp(46), kit.dp(46), 12))
                addView(kit.colonne().apply {
                    addView(kit.texte(NomChaine.affiche(item), 15f, 800))
                    addView(kit.texte(programme?.title.orEmpty(), 12f, 600, kit.p.discret).apply { setPadding(0, kit.dp(4), 0, kit.dp(4)) })
                    if (programme != null) addView(kit.progression(RegleBandeTv.avancement(findStart(programme), findEnd(programme), maintenant)))
                }, kit.lpMarges(0, -2, 12, 0, 0, 0, 1f))
                if (actuelle) addView(kit.texte(Tr.t("À l’écran"), 11f, 900, kit.p.accent).apply { setPadding(kit.dp(8), 0, 0, 0) })
            }
        }
    }

    companion object {
        /**
         * Key for the recent-channels list; it shares the category id space with provider ids and
         * the favourites key.
         */
        const val RECENTES = "__telephone_recentes__"
    }
}
