/*
 * Loads and paints the replay page: the lists and archived channels, the day selector and the rows
 * of replayable programmes, with tiles marked as seen. chargerDepart reads the lists and the
 * archive map, then chargerChaines keeps one variant per archived channel and sizes the days.
 * chargerRangees then starts chargerPaquet, which reads programmes ten channels at a time and adds
 * rows through ajouterRangee and tuile. Work is done in the block given to worker, and results
 * come back through runOnUiThread, where the generation and generationRangees counters discard any
 * result that a newer load has replaced. lire and apresLecture block and then restore page focus
 * around playback.
 */
package com.quavolix.app.ui.marvin.replay

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epg.EpgGuideProgram
import com.quavolix.app.epg.EpgReplaySupport
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.lancerSurFil
import com.quavolix.app.ui.marvin.replay.ReplayMarvinPage.ChaineReplay

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.min
import unnamed.TimeWindow

/** Délai avant de changer de jour quand le focus passe sur un autre jour. */
private const val DELAI_JOUR_MS = 400L
/** Opacité des émissions déjà vues. */
private const val GRISE = 0.4f
/** Nombre de rangées en dessous duquel on lit aussitôt le paquet suivant. */
private const val RANGEES_A_REMPLIR = 4

/** Après la lecture : marquer l’émission vue, rendre la page au focus, puis restaurer le dernier focus. */
fun ReplayMarvinPage.apresLecture() {
    // The tile must be greyed before focus comes back, so that the restored focus lands on a tile
    // that already shows its new state.
    marquerVue()
    rendreLaPage()
    if (released) return
    // Focus is restored on a later pass of the handler, after rendreLaPage has allowed descendants
    // to take focus again; released is checked once more because the page can be released before
    // the posted block runs.
    handler.post {
        if (!released) restoreLastContentFocus()
    }
}

/** Lire les listes du replay et les chaînes qui ont des archives, puis charger les chaînes de la liste choisie. */
fun ReplayMarvinPage.chargerDepart() {
    montrerEtat(Tr.t("Chargement…"))
    // The provider key is read before leaving the UI thread, so the cache is read and written
    // under the provider that was current when loading started.
    val cleProvider = repository.providerKey
    lancerSurFil(worker) {
        // A failed read of the lists only leaves the band with its single "all channels" entry,
        // since the list of categories is then empty.
        val categories = runCatching { repository.categories() }
            .onFailure { Erreurs.noter("marvin", "lire les listes du replay", it) }
            .getOrDefault(emptyList())
        // Archives en cache ; relues seulement quand le réseau n’est pas réservé à la lecture
        var archives: Map<String, ReplayRepository.ReplayChannel>? = EpgReplaySupport.cached(cleProvider)
        // A cache miss is the only case that goes to the network, and even then only while
        // playback does not hold the network; otherwise archives stays null and the page shows the
        // retry message.
        if (archives == null && !ProviderNetworkGate.isPlaybackReserved()) {
            archives = runCatching { replayRepository.loadChannels() }
                .onFailure {
                    // An interruption is the expected way for the worker to be stopped, so only
                    // other failures are logged.
                    if (it !is InterruptedException) {
                        Erreurs.noter("marvin", "lire les chaînes avec replay", it)
                    }
                }
                .getOrNull()
                ?.associate { it.item.externalId to it }
                ?.also {
                    // An empty map is not cached, so the next load tries the network again instead
                    // of reusing "no replay".
                    if (it.isNotEmpty()) {
                        EpgReplaySupport.store(cleProvider, it)
                    }
                }
        }
        activity.runOnUiThread {
            if (released) return@runOnUiThread
            this@chargerDepart.categories = categories
            // Entry 0 of the band is always "all channels", so band index n maps to categories[n -
            // 1]; chargerChaines relies on this offset.
            bandeau.remplir(
                listOf(BandeauListe.Liste(Tr.t("Toutes les chaînes"))) +
                    categories.map { BandeauListe.Liste(it.name) },
                listeChoisie,
            )
            this@chargerDepart.archives = archives
            // A null archive map means the channels could not be read at all, and this case alone
            // gets the retry button; an empty map goes on and is reported later by chargerRangees.
            if (archives == null) {
                montrerEtat(Tr.t("La liste des replays n’a pas pu être lue."), true)
            } else {
                chargerChaines()
            }
        }
    }
}

/**
 * Garder les chaînes de la liste choisie qui ont des archives, une variante par chaîne,
 * puis calculer les jours proposés.
 */
fun ReplayMarvinPage.chargerChaines() {
    val archives = archives ?: return
    // Each call takes a new generation number; when two loads overlap, only the last one writes
    // chaines, so a slow earlier list cannot overwrite the current one.
    generation += 1
    val generation = generation
    // With listeChoisie 0, getOrNull(-1) gives null and all channels are read; with listeChoisie
    // 2, the id of categories[1] is used.
    val categorieId = categories.getOrNull(listeChoisie - 1)?.externalId
    // Raising generationRangees here stops any packet that is still loading for the old list from
    // adding rows while the channels are being reread.
    generationRangees += 1
    montrerEtat(Tr.t("Chargement…"))
    lancerSurFil(worker) {
        val chaines = runCatching {
            // Within each family, the fullscreen variant is chosen if it has archives; otherwise
            // the first variant with archives is used, and a family with none is dropped.
            ChannelVariants.group(repository.channels(categorieId)).mapNotNull { famille ->
                val variante = (famille.variants.filter { it.externalId in archives }.find {
                    it.externalId == ChannelVariants.fullscreenVariant(famille).externalId
                } ?: famille.variants.filter { it.externalId in archives }.firstOrNull())
                    ?: return@mapNotNull null
                // getValue cannot fail here, because the variant was chosen only among ids that
                // are present in archives.
                ChaineReplay(
                    chaine = archives.getValue(variante.externalId),
                    nom = NomChaine.afficheEpg(
                        variante.copy(name = famille.displayName),
                    ),
                )
            }
        }
            .onFailure { Erreurs.noter("marvin", "lire les chaînes avec replay de la liste", it) }
            .getOrDefault(emptyList())
        activity.runOnUiThread {
            if (released || generation != this@chargerChaines.generation) return@runOnUiThread
            this@chargerChaines.chaines = chaines
            // Nombre de jours proposés d’après les archives des chaînes, sept au plus
            val signaux = chaines.map { it.chaine.archiveDays }
            nombreJours = RegleReplay.nombreJours(signaux, 7)
            // The chosen day is kept within the new range: if it was 5 and only 3 days are
            // offered, it becomes 2.
            jourChoisi = jourChoisi.coerceIn(0, nombreJours - 1)
            peindreJours()
            chargerRangees()
        }
    }
}

/** Repartir de zéro pour la liste et le jour choisis, puis lire le premier paquet. */
fun ReplayMarvinPage.chargerRangees() {
    // Une nouvelle liste ou un autre jour : les paquets lus pour l’ancien ne comptent plus
    generationRangees += 1
    // Reading starts again from the first channel, with no packet in flight and no row shown, so
    // the rows of the new day or list are built from scratch.
    position = 0
    paquetEnCours = false
    rangees = 0
    if (chaines.isEmpty()) {
        val archives = archives
        // An empty or missing archive map means the provider offers no replay at all; otherwise
        // the archives exist but none match the chosen list.
        val nomProvider = if (archives.isNullOrEmpty()) "Aucun replay annoncé par ce fournisseur"
        else "Aucune chaîne de cette liste n’a le replay"
        montrerEtat(Tr.t(nomProvider))
        return
    }
    montrerEtat(Tr.t("Chargement…"))
    chargerPaquet()
}

/** Ajouter la rangée d’une chaîne sous les précédentes. */
private fun ReplayMarvinPage.ajouterRangee(
    chaine: ChaineReplay,
    emissions: List<EpgGuideProgram>,
    vus: Set<String>,
    cleProvider: String,
) {
    // numero is the zero-based index of this row and is given to each tile, which uses it to
    // decide when to read the next packet; the counter is raised before the tiles are built.
    val numero = rangees
    rangees = numero + 1
    val libelle = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Logo de la chaîne devant son nom
        addView(
            ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = v.fond(MarvinCouleurs.caseHaute, 6)
                // The logo is loaded into the ImageView by the page's image loader, from the
                // channel's image URL.
                images.load(chaine.chaine.item.imageUrl, this)
            },
            LinearLayout.LayoutParams(v.px(30), v.px(30)),
        )
        addView(
            v.texte(22, MarvinCouleurs.texte, true).apply { text = chaine.nom },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = v.px(10) },
        )
    }
    // Pas de rognage : une tuile agrandie au focus peut dépasser de son cadre.
    val ligne = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        // Both the row and the tile line turn off clipping, so the 1.05 focus scale of a tile is
        // not cut off at the edges.
        clipChildren = false
        clipToPadding = false
        emissions.forEachIndexed { index, emission ->
            addView(
                tuile(
                    chaine, emission, emissions, numero,
                    this@ajouterRangee.vus.cle(
                        cleProvider, chaine.chaine.item.externalId, emission.startMillis,
                    ) in vus,
                    cleProvider,
                ),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (index > 0) marginStart = v.px(12) },
            )
        }
    }
    val rangee = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
        addView(libelle, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = v.px(8) })
        // Défilement horizontal si la ligne dépasse, sans barre de défilement
        addView(
            HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                // The scroll view is the one level that clips, so the horizontal scrolling stays
                // inside the page width.
                clipChildren = true
                clipToPadding = true
                // Marge intérieure proportionnelle à la hauteur d’écran (16 px en 1080p)
                val h = resources.displayMetrics.heightPixels * 16 / 1080
                setPadding(h, h, h, h)
                addView(ligne)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = v.px(4) },
        )
    }
    // rangees has already been raised, so the first row (rangees == 1) gets no top margin and each
    // later row gets 12 dp.
    colonneRangees.addView(
        rangee,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { if (rangees > 1) topMargin = v.px(12) },
    )
}

/** Lire les émissions du jour par paquets de dix chaînes, jamais deux paquets en même temps. */
fun ReplayMarvinPage.chargerPaquet() {
    // The guard keeps packets one at a time and stops once every channel has been read; calls made
    // while a packet is in flight do nothing.
    if (paquetEnCours || position >= chaines.size) return
    paquetEnCours = true
    val generation = generationRangees
    // With 25 channels, the packets cover 0–9, 10–19 and 20–24; position then reaches 25 and later
    // calls return at once.
    val debut = position
    val paquet = chaines.subList(debut, min(debut + 10, chaines.size)).toList()
    position += paquet.size
    val now = System.currentTimeMillis()
    // The time range is computed once per packet from the same now that isReplayable uses, so the
    // day bounds and the replay check agree.
    val plage = RegleReplay.plageJour(now, jourChoisi)
    val cleProvider = repository.providerKey
    lancerSurFil(worker) {
        val parChaine = runCatching {
            repository.programsLot(paquet.map { it.chaine.item.externalId }, TimeWindow(plage.first, plage.last))
        }.onFailure { Erreurs.noter("marvin", "lire les émissions du jour", it) }
            .getOrNull()
        // The set of seen keys is read in the same block as the programmes, so the rows are built
        // against one snapshot of seen keys.
        val vus = vus.toutes()
        val lignes = ArrayList<Pair<ChaineReplay, List<EpgGuideProgram>>>()
        paquet.forEach { chaine ->
            val emissions = parChaine?.get(chaine.chaine.item.externalId).orEmpty()
                .filter {
                    // A programme is kept only if it starts within the chosen day and is still
                    // inside the channel's archive window; a channel with no programme left gets
                    // no row.
                    it.startMillis in plage && EpgReplaySupport.isReplayable(
                        chaine.chaine.archiveDays, it, now,
                    )
                }
                .takeIf { it.isNotEmpty() }
            if (emissions != null) {
                lignes += chaine to emissions
            }
        }
        activity.runOnUiThread {
            // A result from an older list or day is dropped, and paquetEnCours is left as
            // chargerRangees reset it.
            if (released || generation != generationRangees) return@runOnUiThread
            // paquetEnCours is cleared before any row is added, so a tile that gets focus or a
            // chained chargerPaquet below can start the next packet.
            paquetEnCours = false
            // A failed read puts the packet's channels back, so a later call reads them again.
            if (parChaine == null) {
                position = debut
                if (rangees == 0) montrerEtat(Tr.t("La liste des replays n’a pas pu être lue."), true)
                return@runOnUiThread
            }
            // Le premier paquet remplace seulement quand il trouve de quoi afficher — l’état
            // « chargement » reste sinon, sans clignotement à chaque tentative muette.
            if (rangees == 0 && lignes.isNotEmpty()) {
                // This removes the loading message; later packets append under the rows that
                // already exist.
                colonneRangees.removeAllViews()
            }
            lignes.forEach { (chaine, emissions) ->
                ajouterRangee(chaine, emissions, vus, cleProvider)
            }
            // Trop peu de rangées avec encore des chaînes : le paquet suivant est lu aussitôt
            if (rangees < RANGEES_A_REMPLIR && position < chaines.size) {
                // Example: the first ten channels give 3 rows while 15 channels remain, so the
                // next packet is read at once, until there are at least four rows or no channel is
                // left.
                chargerPaquet()
            } else if (rangees == 0) {
                // The empty message is shown only once every channel has been read without finding
                // a row.
                montrerEtat(Tr.t("Aucune émission à revoir ce jour-là"))
            }
            // La liste vient d’apparaître sous le focus qui attend
            if (focusAuChargement) {
                // The pending focus request stays set until a tile exists, so it carries over
                // across packets that add nothing.
                premiereTuile()?.let {
                    focusAuChargement = false
                    it.requestFocus()
                }
            }
        }
    }
}

/** Une tuile d’émission : heure, titre et marque « Vu ». */
private fun ReplayMarvinPage.tuile(
    chaine: ChaineReplay,
    emission: EpgGuideProgram,
    tout: List<EpgGuideProgram>,
    cleRangee: Int,
    vu: Boolean,
    cleProvider: String,
): View {
    val heureTexte = v.texte(20, MarvinCouleurs.texteGris, true).apply {
        // The end time is added only when the stop is after the start; otherwise only the start
        // time is shown.
        text = heure.format(Date(emission.startMillis)) +
            if (emission.stopMillis > emission.startMillis) " – ${heure.format(Date(emission.stopMillis))}" else ""
    }
    val titre = v.texte(22, MarvinCouleurs.texte, true, 2).apply {
        text = emission.title.ifBlank { Tr.t("Programme") }
        setLineSpacing(0f, 1.1f)
    }
    val contenu = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(v.px(16), v.px(12), v.px(16), v.px(12))
        addView(heureTexte)
        addView(titre, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = v.px(6) })
        // Seen tiles are greyed on the content only, not on the frame, so the "Vu" badge keeps
        // full opacity.
        alpha = if (vu) GRISE else 1f
    }
    // Badge « Vu » dans l’angle haut-droit de la tuile
    val badgeVu = v.badge(Tr.t("Vu"), MarvinCouleurs.badgeSombre).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.TOP,
        ).apply { rightMargin = v.px(10); topMargin = v.px(10) }
        visibility = if (vu) View.VISIBLE else View.GONE
    }
    val cadre = FrameLayout(activity).apply {
        addView(contenu, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        addView(badgeVu)
        v.caseChoix(
            this, 12,
            couleurFond = { MarvinCouleurs.caseFond },
            textes = listOf(titre to { MarvinCouleurs.texte }, heureTexte to { MarvinCouleurs.texteGris }),
            agrandissement = 1.05f,
            quandSurvol = { focus ->
                // Au focus : résumé de l’émission, et paquet suivant quand on approche du bas
                if (focus) {
                    montrerEmission(chaine, emission)
                    // Whether to read more is left to RegleReplay.lirePaquetSuivant, from this
                    // tile's row index, the current row count and whether channels remain;
                    // chargerPaquet's own guard still blocks a second packet.
                    if (RegleReplay.lirePaquetSuivant(cleRangee, rangees, position < chaines.size)) {
                        chargerPaquet()
                    }
                }
            },
        )
        setOnClickListener { lire(chaine, emission, tout, cleProvider) }
    }
    // The key (provider, channel id, start time) is the same one that lire stores through
    // vus.ouverture, so marquerVue can find this tile again after playback.
    tuiles[vus.cle(cleProvider, chaine.chaine.item.externalId, emission.startMillis)] = cadre to badgeVu
    // The first tile built after montrerEtat clears premiereTuileVue stays the target for focus
    // requests.
    if (premiereTuileVue == null) premiereTuileVue = cadre
    // Conteneur sans rognage : la tuile agrandie au focus peut déborder.
    return FrameLayout(activity).apply {
        clipChildren = false
        clipToPadding = false
        // The tile has a fixed size of 240 × 124 dp, so all rows line up whatever the length of
        // the title.
        addView(cadre, FrameLayout.LayoutParams(v.px(240), v.px(124)))
    }
}

    /** Ouvrir l’émission dans le lecteur replay, noter son ouverture et bloquer le focus de la page. */
    private fun ReplayMarvinPage.lire(
        chaine: ChaineReplay,
        emission: EpgGuideProgram,
        tout: List<EpgGuideProgram>,
        cleProvider: String,
    ) {
        // A second click while the player is open is ignored.
        if (lecture.isOpen) return
        // Every programme of the row is passed along with the chosen one, converted the same way.
        if (!lecture.ouvrirEmission(
                chaine.chaine,
                emission.lireEnReplay(),
                tout.map { it.lireEnReplay() },
            )
        ) {
            // If the player refuses the programme, a message is shown and the opening is not
            // recorded, so the tile will not be marked as seen.
            resume.text = Tr.t("Cette émission ne peut pas être rejouée chez votre fournisseur.")
            return
        }
        // The opening is recorded with the programme's length in milliseconds; marquerVue later
        // gets the key back from vus.fermeture.
        vus.ouverture(
            vus.cle(cleProvider, chaine.chaine.item.externalId, emission.startMillis),
            emission.stopMillis - emission.startMillis,
        )
        // While the player is open, the page behind it cannot take focus; rendreLaPage undoes this
        // in apresLecture.
        gabarit.view!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /** Libellé d’un jour : « Aujourd’hui », « Hier » ou le jour abrégé et sa date. */
    private fun ReplayMarvinPage.libelleJour(index: Int): String = when (RegleReplay.jour(index)) {
        RegleReplay.Jour.AUJOURDHUI -> Tr.t("Aujourd’hui")
        RegleReplay.Jour.HIER -> Tr.t("Hier")
        // For other days, the locale's short day name and day number are shown, with the first
        // letter capitalised: for example "lun. 3" becomes "Lun. 3".
        RegleReplay.Jour.AUTRE -> SimpleDateFormat("EEE d", Tr.locale()).format(
            Date(RegleReplay.debutJour(System.currentTimeMillis(), index)),
        ).let { it.replaceFirstChar { c -> c.titlecase(Tr.locale()) } }
    }

/** Marquer vue la tuile de l’émission qui vient d’être fermée. */
fun ReplayMarvinPage.marquerVue() {
    // With no pending closing key, or with a tile no longer in the map (for example after
    // montrerEtat cleared it), nothing changes.
    val cle = vus.fermeture() ?: return
    val (cadre, badge) = tuiles[cle] ?: return
    badge.visibility = View.VISIBLE
    // Child 0 of the frame is the content laid out by tuile, so the same GRISE opacity is applied
    // as for a tile built as seen.
    cadre.getChildAt(0)?.alpha = GRISE
}

/** Remplacer les rangées par un message, avec au besoin un bouton « Réessayer ». */
fun ReplayMarvinPage.montrerEtat(message: String, reessayer: Boolean = false) {
    colonneRangees.removeAllViews()
    // Clearing the tile map and the first tile means that later seen marks and focus requests
    // never reach views that have been removed.
    tuiles.clear()
    premiereTuileVue = null
    defile.scrollTo(0, 0)
    etat.text = message
    (etat.parent as? ViewGroup)?.removeView(etat)
    colonneRangees.addView(
        etat,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = v.px(20) },
    )
    if (!reessayer) return
    val bouton = v.texte(26, MarvinCouleurs.texte, true)
    bouton.text = Tr.t("Réessayer")
    bouton.gravity = Gravity.CENTER
    bouton.setPadding(v.px(28), 0, v.px(28), 0)
    v.caseChoix(bouton, 16, textes = listOf(bouton to { MarvinCouleurs.texte }))
    // A retry restarts the whole load, from the lists and archives on.
    bouton.setOnClickListener { chargerDepart() }
    colonneRangees.addView(
        bouton,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(66)).apply { topMargin = v.px(20) },
    )
    // Donner le focus au bouton une fois posé
    bouton.post {
        // Focus goes to the button only if no content had focus before (dernier is null), so an
        // existing focus is not taken away.
        if (!released && dernier == null) bouton.requestFocus()
    }
}

/** Construire au besoin les cases des jours, puis les peindre selon le jour choisi. */
fun ReplayMarvinPage.peindreJours() {
    // The day boxes are rebuilt only when their count changes; otherwise they are just repainted,
    // and the focused box keeps its focus.
    if (jours.childCount != nombreJours) {
        jours.removeAllViews()
        for (index in 0 until nombreJours) {
            val jour = v.texte(24, MarvinCouleurs.texte, true)
            jour.gravity = Gravity.CENTER
            jour.setPadding(v.px(22), 0, v.px(22), 0)
            jour.text = libelleJour(index)
            v.caseChoix(
                jour, 26,
                couleurFond = { if (index == jourChoisi) MarvinCouleurs.choixFond else MarvinCouleurs.caseFond },
                textes = listOf(jour to { if (index == jourChoisi) MarvinCouleurs.choixTexte else MarvinCouleurs.texte }),
                quandSurvol = { focus ->
                    // Le jour ne change qu’après un court arrêt du focus dessus
                    if (focus && index != jourChoisi) {
                        // Each new focus replaces the pending day and restarts the 400 ms delay,
                        // so moving quickly across days loads only the day where focus stops.
                        jourEnAttente = index
                        handler.removeCallbacks(changerDeJour)
                        handler.postDelayed(changerDeJour, DELAI_JOUR_MS)
                    }
                },
            )
            jour.setOnClickListener {
                // A click cancels the delayed change and applies it at once; focusAuChargement
                // then moves focus to the first tile once the new day has rows.
                handler.removeCallbacks(changerDeJour)
                if (index != jourChoisi) {
                    jourEnAttente = index
                    focusAuChargement = true
                    changerDeJour.run()
                } else {
                    // A click on the day already chosen just moves focus down to the rows.
                    premiereTuile()?.requestFocus()
                }
            }
            jours.addView(
                jour,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(52)).apply {
                    if (index > 0) marginStart = v.px(10)
                    topMargin = v.px(8)
                },
            )
        }
    }
    for (index in 0 until jours.childCount) {
        val jour = jours.getChildAt(index) as? TextView
        // La case qui a le focus garde les couleurs de son état choisi
        if (jour != null && !jour.hasFocus()) {
            jour.background = v.fond(
                if (index == jourChoisi) MarvinCouleurs.choixFond else MarvinCouleurs.caseFond, 26,
            )
            jour.setTextColor(if (index == jourChoisi) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
        }
    }
}

/** La première tuile affichée, si elle est encore attachée à la fenêtre. */
fun ReplayMarvinPage.premiereTuile(): View? {
    val vue = premiereTuileVue
    // A tile that is no longer attached to the window is never returned, so focus is only
    // requested on a tile on screen.
    return if (vue != null && vue.isAttachedToWindow) vue else null
}

/** Rendre le focus aux éléments de la page. */
fun ReplayMarvinPage.rendreLaPage() {
    // This reverses the block set by lire, letting the page's views take focus again.
    gabarit.view!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
}

/** Une émission du guide au format du lecteur replay. */
private fun EpgGuideProgram.lireEnReplay() = ReplayRepository.ReplayProgram(
    title.ifBlank { Tr.t("Programme") },
    description,
    startMillis,
    stopMillis,
    null,
    null,
)
