/*
 * Adds the guide's user actions to GuidePage: moving the cursor through time and channels, loading
 * lists, channels, logos and programmes, and handling OK, touches, reminders and replay. Loads run
 * on the worker through lancerSurFil and apply their result on the UI thread. They do so only if
 * the page is not released and their generation number still matches, so a newer request makes
 * older answers drop out. Navigation clears choisi and stores the wanted time in aChoisirA.
 * choisirSiEnAttente then places the cursor once that channel's programmes are in the programmes
 * map.
 */
package com.quavolix.app.ui.marvin.guide

import android.widget.FrameLayout
import android.widget.ImageView
import android.view.ViewGroup
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epg.EpgGuideProgram
import com.quavolix.app.epgcore.LigneDuGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.lancerSurFil
import java.util.Date
import unnamed.TimeWindow

/** Nombre de logos gardés au plus dans le tiroir des logos. */
private const val LOGOS_GARDES = 60

/** Durée d'affichage d'un message avant son effacement. */
private const val MESSAGE_MS = 6_000L

/** Affiche un message bref (qui s'efface tout seul) et force le redessin du guide. */
internal fun GuidePage.afficher(texte: String) {
    message = texte
    grille.invalidate()
    montrerChoix()
    // Removing the pending callback first restarts the 6,000 ms countdown. A second message shown
    // 4 s after the first still stays 6 s, instead of being erased 2 s later.
    handler.removeCallbacks(effacerMessage)
    handler.postDelayed(effacerMessage, MESSAGE_MS)
}

/** Saute dans le temps : recadre la fenêtre puis recharge guide + miniatures. */
internal fun GuidePage.allerA(raccourci: RegleGuide.Raccourci) {
    changerFenetre(RegleGuide.debutRaccourci(raccourci, System.currentTimeMillis()))
    choisi = null
    grille.programmeChoisi = null
    // With no chosen programme, the wanted time comes from the new window start. When
    // chargerProgrammes fills the current row, choisirSiEnAttente lands on the slot for that time.
    aChoisirA = RegleGuide.reference(null, debutFenetre, System.currentTimeMillis())
    message = null
    chargerProgrammes()
    grille.invalidate()
    montrerChoix()
    grille.requestFocus()
}

/** Remontée quand la lecture se ferme : refige la page et rend la main au guide. */
internal fun GuidePage.apresLecture() {
    vus.fermeture()
    rendreLaPage()
    // The posted block runs after the current event, so released is checked again inside it in
    // case the page is released in between.
    if (released) return
    handler.post {
        if (released) return@post
        grille.invalidate()
        // Le focus revient au magazine s'il est affiché, sinon à la grille.
        if (magazineVisible(this)) {
            magazine.prendreFocus()
        } else {
            grille.requestFocus()
        }
    }
}

/** Bouge le curseur à droite ou à gauche, et recadre la fenêtre si on sort du champ. */
internal fun GuidePage.avancer(sens: Int) {
    message = null
    val ligne = lignes.getOrNull(choisie)
    val programmes = ligne?.let { programmes[it.item.externalId] }.orEmpty()
    val creneaux = programmes.map(::creneau)
    // The current programme is found by its start time. The index is -1 when nothing is chosen or
    // the start is no longer in the list.
    val indexCourant = choisi?.let { actuel -> programmes.indexOfFirst { it.startMillis == actuel.startMillis } } ?: -1

    val suivant = RegleGuide.voisin(creneaux, indexCourant, sens)
    if (suivant >= 0) {
        choisi = programmes[suivant]
        changerFenetre(RegleGuide.fenetrePour(creneaux[suivant], debutFenetre))
    } else {
        // Pas de programme voisin : la fenêtre glisse d'une demi-heure.
        changerFenetre(sens * 1_800_000L + debutFenetre)
        choisi = null
        // The cursor is left to be resolved at the new window start once that window's programmes
        // are loaded.
        aChoisirA = debutFenetre
    }
    grille.programmeChoisi = choisi
    chargerProgrammes()
    grille.invalidate()
    montrerChoix()
}

/** Programme ou annule le rappel du programme, puis affiche le résultat. */
internal fun GuidePage.basculerRappel(ligne: GuidePage.LigneGuide, programme: EpgGuideProgram) {
    // toggle returns true when a reminder is now set and false when it was removed, and that
    // choice picks the message. A blank title is stored as the translated "Programme".
    val pose = Reminders.toggle(
        activity,
        Reminders.Reminder(
            providerKey = repository.providerKey,
            channelId = ligne.item.externalId,
            channelName = NomChaine.afficheEpg(ligne.item),
            title = programme.title.ifBlank { Tr.t("Programme") },
            startMs = programme.startMillis,
            stopMs = programme.stopMillis,
        ),
    )
    afficher(
        if (pose) {
            Tr.f("🔔  Rappel programmé : quavoLix vous préviendra à %1\$s (si quavoLix est à l’écran)", heure.format(Date(programme.startMillis)))
        } else {
            Tr.t("Rappel annulé")
        },
    )
}

/** Change de chaîne en gardant le même créneau horaire quand c'est possible. */
internal fun GuidePage.changerDeChaine(nouvelle: Int) {
    // The reference is taken before choisi is cleared. This lets the new channel aim at the start
    // of the programme chosen on the old one.
    val reference = RegleGuide.reference(choisi?.startMillis, debutFenetre, System.currentTimeMillis())

    choisie = nouvelle
    grille.choisie = nouvelle
    // The first visible row is recomputed so that the new row stays among the 6 rows shown.
    grille.premiere = RegleGuide.premiereLigne(nouvelle, grille.premiere, 6, lignes.size)
    choisi = null
    grille.programmeChoisi = null
    aChoisirA = reference
    message = null
    chargerProgrammes()
    grille.invalidate()
    montrerChoix()
}

/** Change la fenêtre visible (bornée par [RegleGuide.borner]) et pousse la valeur à la grille. */
private fun GuidePage.changerFenetre(debut: Long) {
    val borné = RegleGuide.borner(debut, System.currentTimeMillis(), 7, 4)
    // An unchanged start returns early, so the grille is not updated for nothing.
    if (borné == debutFenetre) return
    debutFenetre = borné
    grille.debutFenetre = borné
}

/** Recharge les chaînes de la liste sélectionnée dans le bandeau haut. */
internal fun GuidePage.chargerChaines() {
    // The new number tags this load. Bumping generationProgrammes makes any programme load still
    // in flight drop its result.
    val generation = ++this.generation
    generationProgrammes++
    val groupe = categories.getOrNull(listeChoisie - 1)?.externalId
    grille.chargement = true
    lancerSurFil(worker) {
        val chaines = runCatching {
            ChannelVariants.group(repository.channels(groupe))
                .map {
                    GuidePage.LigneGuide(
                        item = ChannelVariants.guideVariant(it).copy(
                            name = it.displayName,
                            // Premier nom de variante que NomChaine accepte après nettoyage.
                            nomChoisi = it.variants.firstNotNullOfOrNull { variante -> NomChaine.nettoyerChoix(variante.nomChoisi) },
                        ),
                        groupe = it,
                    )
                }
        }.onFailure { Erreurs.noter("marvin", "lire les chaînes du guide", it) }.getOrDefault(emptyList())
        activity.runOnUiThread {
            // Only the most recent chargerChaines call applies its list. An older call finishing
            // later is ignored.
            if (released || generation != this.generation) return@runOnUiThread
            lignes = chaines
            // Clearing programmes and plage makes chargerProgrammes choose a fresh range for the
            // new rows.
            programmes.clear()
            plage = null
            choisie = 0
            grille.choisie = 0
            grille.premiere = 0
            choisi = null
            grille.programmeChoisi = null
            aChoisirA = RegleGuide.reference(null, debutFenetre, System.currentTimeMillis())
            grille.chargement = false
            bandeau.nombre(chaines.size)
            chargerProgrammes()
            grille.invalidate()
            montrerChoix()
            magazine.chainesChangees()
        }
    }
}

/** Recharge la liste des listes puis les chaînes correspondantes. */
internal fun GuidePage.chargerListes() {
    lancerSurFil(worker) {
        // On failure the error is noted and the list is empty, so the bandeau holds only "Toutes
        // les chaînes".
        val cats = runCatching { repository.categories() }.onFailure { Erreurs.noter("marvin", "lire les listes du guide", it) }.getOrDefault(emptyList())
        activity.runOnUiThread {
            if (released) return@runOnUiThread
            categories = cats
            // « Toutes les chaînes » puis les listes du dépôt.
            bandeau.remplir(listOf(BandeauListe.Liste(Tr.t("Toutes les chaînes"))) + cats.map { BandeauListe.Liste(it.name) }, listeChoisie)
            chargerChaines()
        }
    }
}

/** Télécharge les logos visibles : jamais plus de [LOGOS_GARDES]. */
private fun GuidePage.chargerLogos(extèrne: List<GuidePage.LigneGuide>) {
    for (ligne in extèrne) {
        // Channels that already have a logo view are skipped, so each id gets one ImageView.
        if (logos[ligne.item.externalId] != null) continue
        val vue = ImageView(activity)
        hoteLogos.addView(vue, FrameLayout.LayoutParams(v.px(96), v.px(96)))
        logos[ligne.item.externalId] = vue
        // The callback redraws the grille when the image arrives, unless the page was released
        // meanwhile.
        images.load(ligne.item.imageUrl, vue) { if (!released) grille.invalidate() }
    }
    // Au-delà de la limite, retire les logos des premières clés de la table.
    while (logos.size > LOGOS_GARDES) {
        val extèrne = logos.keys.first()
        hoteLogos.removeView(logos.remove(extèrne))
    }
}

/** Charge les programmes des 6 lignes visibles et de 6 lignes de marge de chaque côté. */
internal fun GuidePage.chargerProgrammes() {
    if (released || lignes.isEmpty()) return
    // When the stored range no longer covers the window, a new range is chosen. The cached
    // programmes are dropped because they belong to the old range.
    if (!RegleGuide.plageSuffit(plage, debutFenetre)) {
        plage = RegleGuide.plageALire(debutFenetre)
        programmes.clear()
    }
    val courante = plage ?: return
    // Logos are loaded only for the 6 visible rows, not for the margin rows.
    chargerLogos(lignes.subList(grille.premiere, minOf(grille.premiere + 6, lignes.size)))
    // For example, with premiere 3 and 40 rows, the span is subList(0, 15), rows 0 to 14. Rows
    // already in programmes are filtered out.
    val portée = lignes
        .subList(
            (grille.premiere - 6).coerceAtLeast(0),
            minOf(grille.premiere + 12, lignes.size),
        )
        .filter { !programmes.containsKey(it.item.externalId) }
    if (portée.isEmpty()) {
        // Even with nothing to fetch, a pending cursor time may now be resolvable from the cache.
        choisirSiEnAttente()
        return
    }
    val generation = ++this.generationProgrammes
    lancerSurFil(worker) {
        val chargés = runCatching { programmesDesLignes(portée, courante) }
            .onFailure { Erreurs.noter("marvin", "lire les programmes du guide", it) }
            .getOrNull()
        activity.runOnUiThread {
            // The result is dropped if a newer load started or if plage changed while this one
            // ran.
            if (released || generation != generationProgrammes || plage != courante) return@runOnUiThread
            // Rows missing from the answer, or every row when the load failed, are stored as empty
            // lists. This stops them from being asked for again in the same range.
            portée.forEach { programmes[it.item.externalId] = chargés?.get(it.item.externalId).orEmpty() }
            choisirSiEnAttente()
            grille.invalidate()
            montrerChoix()
        }
    }
}

/** Dès que le guide de la chaîne choisie arrive en mémoire, pose le curseur sur le bon créneau. */
internal fun GuidePage.choisirSiEnAttente() {
    // Each early return leaves aChoisirA set, so a later call retries once the data is present.
    val horaire = aChoisirA ?: return
    val ligne = lignes.getOrNull(choisie) ?: return
    val guide = programmes[ligne.item.externalId] ?: return
    // The wanted time is cleared before picking, so it is applied only once.
    aChoisirA = null

    val index = RegleGuide.indexPourChaine(guide.map(::creneau), horaire, debutFenetre)
    choisi = guide.getOrNull(index)
    grille.programmeChoisi = choisi
}

/** Le créneau [RegleGuide.Creneau] d'un programme du guide. */
internal fun creneau(programme: EpgGuideProgram) = RegleGuide.Creneau(
    debut = programme.startMillis,
    fin = programme.stopMillis,
)

/** Interroge le dépôt ; appelé hors du fil principal. */
private fun GuidePage.programmesDesLignes(lignes: List<GuidePage.LigneGuide>, plage: LongRange): Map<String, List<EpgGuideProgram>> =
    repository.programmesDesLignes(lignes.map { ligne -> LigneDuGuide(ligne.item.externalId, ligne.groupe.variants.map(CatalogItem::externalId)) }, TimeWindow(plage.first, plage.last))

/**
 * Acts on the chosen row according to actionChoisie. REGARDER opens the group's fullscreen
 * variant. REVOIR and the reminder actions need a chosen programme and do nothing without one.
 */
internal fun GuidePage.ok() {
    val ligne = lignes.getOrNull(choisie) ?: return
    val programme = choisi
    when (actionChoisie()) {
        RegleGuide.ActionOk.REGARDER -> ouvrirChaine(ChannelVariants.fullscreenVariant(ligne.groupe).externalId)
        RegleGuide.ActionOk.REVOIR -> programme?.let { revoir(ligne, it) }
        RegleGuide.ActionOk.ME_PREVENIR, RegleGuide.ActionOk.ANNULER_RAPPEL -> programme?.let { basculerRappel(ligne, it) }
        RegleGuide.ActionOk.AUCUNE -> afficher(Tr.t("Replay non disponible pour ce programme"))
    }
}

/** Rend le focus aux éléments de la page au retour au guide. */
internal fun GuidePage.rendreLaPage() {
    // This undoes the focus block set by revoir, and apresLecture calls it when playback closes.
    gabarit.view!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
}

/** Ouvre le replay du programme et bloque le focus de la page pendant la lecture. */
internal fun GuidePage.revoir(ligne: GuidePage.LigneGuide, programme: EpgGuideProgram) {
    val cible = replay.target(ligne.item.externalId, programme)
    // A null target means no replay exists for this programme, so only a message is shown.
    if (cible == null) {
        afficher(Tr.t("Replay non disponible pour ce programme"))
        return
    }
    if (!lecture.ouvrirEmission(cible.channel, cible.program)) {
        afficher(Tr.t("Cette émission ne peut pas être rejouée chez votre fournisseur."))
        return
    }
    // Viewing is recorded under a key built from the provider, channel and start, with the
    // programme's length in milliseconds.
    vus.ouverture(
        vus.cle(repository.providerKey, cible.channel.item.externalId, programme.startMillis),
        programme.stopMillis - programme.startMillis,
    )
    // Blocking descendants keeps the guide's views from taking focus while playback is open.
    gabarit.view!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
}

/** Toucher une case : choisit le créneau touché, ou fait OK s'il était déjà choisi. */
internal fun GuidePage.toucher(ligne: Int, temps: Long) {
    if (ligne !in lignes.indices) return
    val programme = choisi
    // A touch counts as OK only on the chosen row and inside the chosen programme's time span,
    // with the stop time excluded.
    val voulu = ligne == choisie && programme != null &&
        temps >= programme.startMillis && temps < programme.stopMillis
    grille.requestFocus()
    if (voulu) {
        ok()
        return
    }
    // changerDeChaine sets its own wanted time, so the touched time is written after it to win.
    if (ligne != choisie) changerDeChaine(ligne)
    aChoisirA = temps
    // If the row's programmes are cached, the cursor moves at once. Otherwise it moves when
    // chargerProgrammes delivers them.
    choisirSiEnAttente()
    grille.invalidate()
    montrerChoix()
}
