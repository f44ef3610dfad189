/*
 * Builds the phone's replay page: a horizontal strip of day tabs above one list that shows either
 * the channels with replay or the programs of one opened channel. creerVue builds the views, then
 * charger fetches the channels in the background. Back on the UI thread, it resizes the day tabs
 * and fills the list. The fields chaines, emissions, chaine and jour are shared state. A null
 * chaine means the channel list is current, otherwise the program list is, and a tab tap or Back
 * rebuilds whichever is current. Background results that arrive after liberer are dropped.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.epg.RegleArchive
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.lecture.LecteurReplay
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.tv.NomChaine

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Page Replay : des onglets de jours, la liste des chaînes qui ont du replay, puis les émissions
 * de la chaîne ouverte pour le jour choisi, jouées dans le lecteur de la page.
 */
class PageReplay(cadre: CadreTelephone) : PageTelephone(cadre) {
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    private val donnees = cadre.donnees
    /**
     * When cadre.donnees is null, lecteur is null too: charger and ouvrirChaine then return early,
     * and tapping a program does nothing.
     */
    private val lecteur = donnees?.let { LecteurReplay(cadre, it) }

    private lateinit var onglets: LinearLayout
    private lateinit var liste: LinearLayout
    private lateinit var titreListe: TextView

    /**
     * Volatile because liberer sets it while callbacks posted by background loads read it; once
     * true, those callbacks leave the views alone.
     */
    @Volatile private var liberee = false
    private var chaines: List<ReplayRepository.ReplayChannel> = emptyList()
    private var emissions: List<ReplayRepository.ReplayProgram> = emptyList()
    private var chaine: ReplayRepository.ReplayChannel? = null
    /** 0 = aujourd'hui, 1 = hier, ... jusqu'à la profondeur d'archive la plus longue */
    private var jour = 0

    override fun creerVue(): View {
        val colonne = kit.colonne()

        // onglets des jours : aujourd'hui, hier, puis les jours précédents
        onglets = kit.rangee().apply { setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(8)) }
        val defiler = HorizontalScrollView(kit.context).apply {
            isHorizontalScrollBarEnabled = false
            addView(onglets)
        }
        colonne.addView(defiler)

        colonne.addView(
            Commun.section(kit, Tr.t("Chaînes")).also { titreListe = it },
            kit.lpMarges(-1, -2, 16, 0, 16, 0)
        )
        liste = kit.colonne().apply { setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16)) }
        colonne.addView(liste)

        // Seven tabs are drawn first so the strip is not empty while the archive depth is unknown;
        // charger redraws it once the channels arrive.
        dessinerOnglets(7)
        charger()
        return Commun.pageDefilante(
            kit,
            Commun.enTeteRetour(kit, cadre, Tr.t("Replay"), RegleTheme.Rubrique.REPLAY, Icone.Forme.REPLAY),
            colonne
        )
    }

    /** span : 7 jours tant qu'on ne connaît pas l'archive, puis un onglet de plus que la plus longue */
    private fun dessinerOnglets(span: Int) {
        onglets.removeAllViews()
        // The span is clamped to 1..14, so a span of 20 gives 14 tabs and a span of 0 gives a
        // single "today" tab.
        for (i in 0 until span.coerceIn(1, 14)) {
            val onglet = kit.pastille(nomJour(i), actif = i == jour) {
                jour = i
                // All tabs are redrawn with the same span so that only the tapped one is marked
                // selected; the current list is then rebuilt for the new day.
                dessinerOnglets(span)
                if (chaine == null) montrerChaines() else montrerEmissions()
            }
            onglets.addView(onglet, kit.lpMarges(-2, kit.dp(40), 0, 0, 8, 0))
        }
    }

    /** charge en fond les chaînes qui ont du replay */
    private fun charger() {
        val donnees = donnees ?: return
        liste.removeAllViews()
        liste.addView(kit.indicateur())
        cadre.enFond {
            // A failed load is logged and treated as an empty list, which montrerChaines shows as
            // the "no replay" message.
            val chargees = runCatching { donnees.replay.loadChannels() }
                .onFailure { Erreurs.noter("telephone", "lire les chaînes avec replay", it) }
                .getOrDefault(emptyList())
            cadre.surEcran {
                // The page may have been released while the load ran; in that case nothing is
                // touched.
                if (liberee) return@surEcran
                chaines = chargees
                // profondeur d'archive la plus longue de la liste → le nombre d'onglets de jour
                val plusLongue = chargees.maxOfOrNull { RegleArchive.joursEffectifs(it.archiveDays) }
                // Channels whose effective depths are 3 and 7 give 8 tabs (today plus seven
                // earlier days); an empty list makes maxOfOrNull return null, so 7 tabs are kept.
                dessinerOnglets(if (plusLongue != null) plusLongue + 1 else 7)
                montrerChaines()
            }
        }
    }

    private fun montrerChaines() {
        // Clearing chaine makes tab taps and Back treat the channel list as the current view.
        chaine = null
        titreListe.text = Tr.t("Chaînes").uppercase(Locale.getDefault())
        liste.removeAllViews()
        if (chaines.isEmpty()) {
            liste.addView(Commun.vide(kit, Tr.t("Pas de replay chez votre fournisseur pour le moment.")))
            return
        }
        // seules les chaînes dont l'archive couvre le jour choisi sont listées
        for (c in chaines.filter { RegleArchive.joursEffectifs(it.archiveDays) >= jour }) {
            val ligne = kit.rangee().apply {
                background = kit.fond(kit.p.surface, 16f)
                setPadding(kit.dp(10), kit.dp(8), kit.dp(10), kit.dp(8))
                minimumHeight = kit.dp(56)
                isClickable = true
            }
            ligne.addView(Commun.logo(kit, cadre, NomChaine.affiche(c.item), c.item.imageUrl, 40f))
            ligne.addView(
                kit.texte(NomChaine.affiche(c.item), 15f, 800),
                kit.lpMarges(0, -2, 12, 0, 0, 0, 1f)
            )
            ligne.addView(kit.texte(Tr.f("%1\$d jours", RegleArchive.joursEffectifs(c.archiveDays)), 12f, 700, kit.p.discret))
            ligne.setOnClickListener { ouvrirChaine(c) }
            liste.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 6))
        }
    }

    private fun ouvrirChaine(c: ReplayRepository.ReplayChannel) {
        val donnees = donnees ?: return
        chaine = c
        emissions = emptyList()
        titreListe.text = NomChaine.affiche(c.item).uppercase(Locale.getDefault())
        liste.removeAllViews()
        liste.addView(kit.indicateur())
        cadre.enFond {
            val progs = runCatching { donnees.replay.loadPrograms(c) }
                .onFailure { Erreurs.noter("telephone", "lire les émissions du replay", it) }
                .getOrDefault(emptyList())
            cadre.surEcran {
                // The identity check drops results for a channel that was closed or replaced
                // before its load finished, so a slow response cannot overwrite the list now on
                // screen.
                if (liberee || chaine !== c) return@surEcran
                emissions = progs
                montrerEmissions()
            }
        }
    }

    /** émissions du jour de la chaine ouverte, récentes en haut */
    private fun montrerEmissions() {
        val c = chaine ?: return
        val (debut, fin) = plage(jour)
        // Only programs that start inside [debut, fin) are kept. A program starting at 23:30 and
        // running past midnight stays on the earlier day.
        val journeeVues = emissions
            .filter { it.startMillis in debut until fin }
            .sortedByDescending { it.startMillis }

        liste.removeAllViews()
        liste.addView(
            kit.texte("‹ ${Tr.t("Toutes les chaînes")}", 14f, 800, kit.p.accent).apply {
                minHeight = kit.dp(44)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setOnClickListener { montrerChaines() }
            }
        )
        if (journeeVues.isEmpty()) {
            liste.addView(Commun.vide(kit, Tr.t("Aucune émission ce jour-là.")))
            return
        }
        for (e in journeeVues) {
            val ligne = kit.rangee().apply {
                background = kit.fond(kit.p.surface, 16f)
                setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
                isClickable = true
            }
            ligne.addView(kit.texte(Commun.heure(e.startMillis), 14f, 900, kit.p.accent), kit.lp(kit.dp(52), -2))
            val corps = kit.colonne()
            corps.addView(kit.texte(e.title, 14f, 800, max = 2))
            if (e.description.isNotBlank()) {
                corps.addView(
                    kit.texte(e.description, 12f, 600, kit.p.discret, 2).apply { setPadding(0, kit.dp(2), 0, 0) }
                )
            }
            ligne.addView(corps, kit.lp(0, -2, 1f))
            ligne.addView(kit.icone(Icone.Forme.LECTURE, kit.p.accent, 18f))
            // The player gets the channel's full program list, not only the programs of the chosen
            // day.
            ligne.setOnClickListener { lecteur?.jouer(c, e, emissions) }
            liste.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 6))
        }
    }

    /** début (jour J 00:00) et fin (jour J+1 00:00), en heure du téléphone */
    private fun plage(jour: Int): Pair<Long, Long> {
        // Calendar.getInstance uses the phone's default time zone; the fields are cut to today's
        // midnight before stepping back jour days.
        val calendrier = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, -jour)
        }
        val debut = calendrier.timeInMillis
        // Adding one calendar day instead of 86,400,000 ms keeps the end bound at midnight even
        // across a daylight-saving change, when the day lasts 23 or 25 hours.
        calendrier.add(Calendar.DAY_OF_YEAR, 1)
        return Pair(debut, calendrier.timeInMillis)
    }

    private fun nomJour(jours: Int): String = when (jours) {
        0 -> Tr.t("Aujourd’hui")
        1 -> Tr.t("Hier")
        else -> SimpleDateFormat("EEE d", Locale.getDefault()).format(Date(System.currentTimeMillis() - jours * 86_400_000L))
    }

    /** le « retour » Android suit la navigation dans la page : lecteur, puis chaines, puis la page */
    override fun retour(): Boolean {
        // Back is handled from the inside out: the player first, then an open channel goes back to
        // the channel list, and false lets the frame leave the page.
        if (lecteur?.retour() == true) return true
        if (chaine != null) { montrerChaines(); return true }
        return false
    }

    /**
     * Playback stops whenever the page is hidden or paused, so no replay keeps playing off screen.
     */
    override fun cachee() { lecteur?.fermer() }
    override fun enPause() { lecteur?.fermer() }

    override fun liberer() {
        // The flag is set before the repository is cancelled, so any callback that still arrives
        // afterwards is ignored.
        liberee = true
        donnees?.replay?.cancel()
        lecteur?.liberer()
    }
}
