/*
 * Runs one search across the catalogue, the programme guide and the replay list, and lists the
 * matches by family. Typing in the field sets a delayed run of chercher, which does the work off
 * the UI thread in a SessionRecherche and hands the result back to montrer on the UI thread. A
 * generation counter and the liberee flag decide whether a late result may still be shown. champ
 * and resultats are set in creerVue, so no search can run before it. A tapped line opens a film,
 * series or actor page, plays a channel on the TV page, starts a replay, or toggles a reminder.
 */
package com.quavolix.app.telephone.pages.plus

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.BaseRecherche
import com.quavolix.app.recherche.EmissionTrouvee
import com.quavolix.app.recherche.EmissionsGuide
import com.quavolix.app.recherche.RegleEmission
import com.quavolix.app.recherche.Resultat
import com.quavolix.app.recherche.SessionRecherche
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.lecture.LecteurReplay
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.PageTv
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie
import com.quavolix.app.tv.NomChaine

/**
 * Recherche unique dans le catalogue, le guide des programmes et le replay :
 * chaînes, films, séries, acteurs, programme TV et émissions rejouables.
 * La recherche part après un court délai anti-rebond sur la saisie.
 */
class PageRecherche(cadre: CadreTelephone) : PageTelephone(cadre) {

    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    private lateinit var champ: EditText
    private lateinit var resultats: LinearLayout

    private val donnees = cadre.donnees
    /**
     * Null when there is no data, and the search then skips the guide. The replay source is passed
     * as a lambda, so d.replay is read each time it is called rather than once here.
     */
    private val sources = donnees?.let { d -> EmissionsGuide(cadre.activity, d.catalog, d.fournisseur) { d.replay } }
    // le lecteur replay des émissions trouvées
    private val lecteur: LecteurReplay? = donnees?.let { LecteurReplay(cadre, it) }

    /**
     * Each search takes the next number, and a background result is shown only if its number is
     * still current. For example, "ma" gets 1 and "mat" gets 2, so a late answer for 1 is dropped.
     */
    private var generation = 0
    /**
     * Volatile because it is set on the UI thread by liberer and checked in the callback that a
     * background search posts.
     */
    @Volatile private var liberee = false
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a run that is still pending.
     */
    private val lancer = Runnable { chercher() }

    override fun creerVue(): View {
        val p = kit.p

        champ = EditText(kit.context).apply {
            hint = Tr.t("Chercher un film, une série, une chaîne…")
            setHintTextColor(p.discret)
            setTextColor(p.texte)
            textSize = 16f
            background = null
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // délai anti-rebond : une seule recherche une fois la frappe posée
                    cadre.handler.removeCallbacks(lancer)
                    // Each change cancels the pending run and reposts it, so a search starts only
                    // 350 ms after the last keystroke.
                    cadre.handler.postDelayed(lancer, 350)
                }
            })
        }

        val page = kit.colonne()

        val entete = Commun.enTeteRetour(kit, cadre, Tr.t("Recherche"))
        page.addView(entete)

        val cadreChamp = kit.rangee().apply {
            background = kit.fond(p.surface, 14f, p.ligne)
            setPadding(kit.dp(12), 0, kit.dp(12), 0)
            addView(kit.icone(Icone.Forme.RECHERCHE, p.discret, 20f))
            addView(champ, kit.lpMarges(0, kit.dp(48), 10, pondere = 1f))
        }
        page.addView(cadreChamp, kit.lpMarges(-1, kit.dp(48), 16, 0, 16, 8))

        resultats = kit.colonne().apply { setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16)) }

        // focus sur le champ et ouverture du clavier
        champ.post {
            champ.requestFocus()
            // The service is looked up by name and cast with as?, so the keyboard simply does not
            // open if the cast fails.
            val clavier = kit.context.getSystemService("input_method") as? InputMethodManager
            clavier?.showSoftInput(champ, 0)
        }

        return Commun.pageDefilante(kit, page, resultats)
    }

    // -- recherche --------------------------------------------------------

    private fun chercher() {
        // With no data, nothing happens, and the previous results stay on screen.
        val d = donnees ?: return
        val terme = champ.text?.toString().orEmpty().trim()
        // The counter is bumped before the length check. Cutting "ma" to "m" clears the list and
        // also voids the search still running for "ma".
        val g = ++generation
        resultats.removeAllViews()
        if (terme.length < 2) return
        // The spinner stays until montrer clears the list.
        resultats.addView(kit.indicateur())

        // hors du fil UI ; le résultat n'est publié que si aucune recherche
        // plus récente ne l'a remplacé
        cadre.enFond {
            // When there are no guide sources, the engine is null and the session searches the
            // catalogue alone.
            val moteur: ((BaseRecherche) -> EmissionsGuide.Trouvees)? = sources?.let { src ->
                { base: BaseRecherche -> src.chercher(base, terme, System.currentTimeMillis()) }
            }
            // A failure is logged and treated as Resultat.RIEN with no programmes, so the page
            // shows "Aucun résultat" instead of crashing.
            val issue = runCatching {
                // use closes the session even when chercher throws.
                SessionRecherche(cadre.activity).use { s ->
                    s.chercher(d.fournisseur, terme, moteur)
                }
            }
            issue.exceptionOrNull()?.let { Erreurs.noter("telephone", "chercher dans le catalogue", it) }
            val complet = issue.getOrNull()
            val res = complet?.resultat ?: Resultat.RIEN
            val emissions = complet?.emissions
            cadre.surEcran {
                // This check runs on the UI thread, so it sees the latest generation value.
                if (!liberee && g == generation) {
                    val epg = emissions?.programmes ?: emptyList()
                    val replays = emissions?.replays ?: emptyList()
                    montrer(res, epg, replays)
                }
            }
        }
    }

    /** Une famille de resultats : titre de section + carte de lignes
     *  cliquables. Ne rend rien si la famille est vide. */
    private fun <T> famille(titre: String, items: List<T>, ligne: (T) -> View) {
        // Empty families add neither a title nor a card.
        if (items.isEmpty()) return
        resultats.addView(Commun.section(kit, titre))
        val carte = kit.carte()
        items.forEach { item -> carte.addView(ligne(item), kit.lp(-1, -2)) }
        resultats.addView(carte, kit.lp(-1, -2))
    }

    /** Une ligne de resultat : intitule (+sous-titre), cliquable. */
    private fun ligne(titre: String, sousTitre: String?, clic: () -> Unit): View =
        Commun.ligne(kit, titre, sousTitre, null, clic)

    private fun montrer(
        res: Resultat,
        epg: List<EmissionTrouvee>,
        replays: List<EmissionTrouvee>,
    ) {
        resultats.removeAllViews()

        // The empty message appears only when the catalogue, the guide and the replay all found
        // nothing.
        if (res.vide && epg.isEmpty() && replays.isEmpty()) {
            resultats.addView(Commun.vide(kit, Tr.t("Aucun résultat")))
            return
        }

        // programme TV et replay d'abord, puis le catalogue
        famille(Tr.t("Programme TV"), epg.take(15)) { e -> creerLigneEmissionHeure(e) }
        famille(Tr.t("Replay"), replays.take(15)) { r -> creerLigneEmissionDate(r) }

        famille(Tr.t("Chaînes"), res.chaines.take(15)) { c -> creerLigneTrouve(c) }
        famille(Tr.t("Films"), res.films.take(30)) { f ->
            ligne(f.titre, f.annee) { cadre.ouvrir(PageFicheFilm(cadre, f.id)) }
        }
        famille(Tr.t("Séries"), res.series.take(30)) { s ->
            ligne(s.titre, s.annee) { cadre.ouvrir(PageFicheSerie(cadre, s.id)) }
        }

        // l'acteur ouvre sa fiche avec ses titres
        famille(Tr.t("Acteurs"), res.personnes.take(15)) { pe ->
            ligne(pe.nom, Tr.f("%1\$d titres", pe.titres)) {
                // The actor page receives the titles taken from this same result, with no new
                // search.
                cadre.ouvrir(PageActeur(cadre, pe.nom, pe.photo, res.titresDe(pe.nom)))
            }
        }
    }

    private fun creerLigneEmissionHeure(e: EmissionTrouvee): View =
        ligne(e.titre, "${Commun.heure(e.debut)} · ${e.nomChaine}") { ouvrirEmission(e) }

    private fun creerLigneEmissionDate(e: EmissionTrouvee): View =
        ligne(e.titre, "${Commun.date(e.debut)} ${Commun.heure(e.debut)} · ${e.nomChaine}") { ouvrirEmission(e) }

    /**
     * The list switches to the TV section first and then asks its top page to play the channel. If
     * that page is not a PageTv, nothing plays.
     */
    private fun creerLigneTrouve(t: Trouve): View = ligne(t.titre, null) {
        // la chaîne se lance via la page TV
        cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
        (cadre.pageDuHaut as? PageTv)?.jouerAuDepart(t.id)
    }

    /** Ouvre une emission trouvee selon son etat : en direct sur la page TV,
     * replay dans le lecteur replay, a venir : pose ou annule un rappel. */
    private fun ouvrirEmission(e: EmissionTrouvee) {
        // The moment of the emission picks the action: live plays the channel, replay opens the
        // player, and upcoming toggles a reminder.
        when (e.moment) {
            RegleEmission.Moment.EN_DIRECT -> {
                cadre.ouvrirRubrique(RegleNavigation.Rubrique.TV)
                (cadre.pageDuHaut as? PageTv)?.jouerAuDepart(e.chaine.externalId)
            }
            RegleEmission.Moment.REPLAY -> {
                val r = e.replay
                // A replay-time emission without a replay entry only shows a message.
                if (r == null) {
                    cadre.message(Tr.t("Cette émission ne peut pas être rejouée chez votre fournisseur."))
                    return
                }
                // The program passed to the player is built from the emission's own title and
                // start and end times.
                lecteur?.jouer(
                    r,
                    ReplayRepository.ReplayProgram(e.titre, "", e.debut, e.fin, null, null),
                )
            }
            RegleEmission.Moment.A_VENIR -> {
                // Without data, no reminder can be built, and the tap does nothing.
                val d = donnees ?: return
                // toggle returns true when the reminder is now set and false when it was removed.
                // The message below depends on that value.
                val pose = Reminders.toggle(
                    cadre.activity,
                    Reminders.Reminder(
                        d.fournisseur,
                        e.chaine.externalId,
                        NomChaine.afficheEpg(e.chaine),
                        e.titre,
                        e.debut,
                        e.fin,
                    ),
                )
                cadre.message(
                    if (pose) Tr.f(
                        "Rappel programmé : vous serez prévenu à %1\$s (si l’appli est à l’écran)",
                        Commun.heure(e.debut),
                    )
                    else Tr.t("Rappel annulé"),
                )
            }
        }
    }

    /**
     * Hiding the page stops playback and closes the keyboard, while a pause only stops playback.
     */
    override fun cachee() {
        lecteur?.fermer()
        cadre.cacherClavier()
    }

    override fun enPause() {
        lecteur?.fermer()
    }

    /**
     * Returns true only when a player exists and handles the back press itself. Otherwise false
     * leaves the back press to the frame.
     */
    override fun retour(): Boolean = lecteur?.retour() == true

    override fun liberer() {
        // Set first, so any result that a background search has not yet delivered is discarded.
        liberee = true
        cadre.cacherClavier()
        lecteur?.liberer()
    }
}
