/*
 * The magazine layout of the programme guide: one channel at a time, shown as the front page of a
 * book. Left and right (or a swipe) turn to the neighbouring channel, up and down move through its
 * programmes of the day, and OK plays, replays or sets a reminder depending on the programme's
 * state. Programmes are read in the background through the host, channel by channel, for the day
 * around the programme shown; the help bar of the host tells which keys do what.
 */
package com.quavolix.app.guidemagazine

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.quavolix.app.epgcore.LigneDuGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.settings.SettingsStore
import unnamed.TimeWindow

class VueMagazine(private val hote: HoteMagazine) {
    private val activity = hote.activity
    private val outils = OutilsMagazine(
        activity,
        hote.largeurDisponible / 1280f,
        CouleursMagazine.duLayout(SettingsStore(activity).highlightColorInt()),
    )
    private val une = PageUneMagazine(
        outils, hote.images, (hote.hauteurDisponible * 0.45f).toInt(),
        PageUneMagazine.Actions(ok = { ok() }, vod = { vod() }, precedente = { emission(-1) }),
    )
    private val livre = LivreMagazine(activity)
    private val chercheur = ChercheurLienVod(hote, { !ouvert }) { if (ouvert) dessiner() }

    /** La vue que l'hôte pose dans sa page. */
    val view: FrameLayout = FrameLayout(activity).apply {
        livre.addView(une.view)
        addView(livre, FrameLayout.LayoutParams(hote.largeurDisponible, hote.hauteurDisponible))
        isFocusable = true
        setOnKeyListener { view, keyCode, event -> handleKey(this@VueMagazine, view, keyCode, event) }
    }

    private var chaines: List<ChaineMagazine> = emptyList()
    private var indexChaine = 0
    private var indexEmission = -1
    private val emissions = HashMap<String, List<EmissionMagazine>>()
    private val enLecture = HashSet<String>()
    private var ouvert = false
    private var message: String? = null

    init {
        livre.surGlisser = { sens -> chaine((sens as Number).toInt()) }
    }

    /** Ouvre le magazine sur la chaîne [index] de la liste de l'hôte. */
    fun ouvrir(index: Int) {
        ouvert = true
        chaines = hote.chaines()
        indexChaine = index.coerceIn(0, (chaines.size - 1).coerceAtLeast(0))
        indexEmission = -1
        hote.suivrePreparation(view)
        dessiner()
        lire()
    }

    /** La liste des chaînes de l'hôte a changé : les émissions sont relues. */
    fun chainesChangees() {
        val actuelle = chaines.getOrNull(indexChaine)?.id
        chaines = hote.chaines()
        indexChaine = chaines.indexOfFirst { it.id == actuelle }.coerceAtLeast(0)
        emissions.clear()
        if (ouvert) {
            dessiner()
            lire()
        }
    }

    /** Relit les émissions de la chaîne montrée. */
    fun relire() {
        chaines.getOrNull(indexChaine)?.let { emissions.remove(it.id) }
        lire()
    }

    fun prendreFocus(): Boolean = view.requestFocus()

    /** Retour : vrai quand le magazine l'a pris pour lui (il ne l'est jamais, la barre le reçoit). */
    fun retourVersBarre(): Boolean {
        if (indexEmission < 0) return false
        indexEmission = -1
        dessiner()
        return false
    }

    fun fermer() {
        ouvert = false
        chercheur.fermer()
    }

    /** L'aide du bas, avec ce que fait OK sur l'émission montrée. */
    private fun aide(ok: String?) {
        hote.aide?.invoke(TextesMagazine.INSTANCE.aide(ok).filterNotNull())
    }

    /** Lit en fond les émissions du jour de la chaîne montrée, si elles ne le sont pas déjà. */
    private fun lire() {
        val chaine = chaines.getOrNull(indexChaine) ?: return
        if (chaine.id in emissions || !enLecture.add(chaine.id)) return
        val jour = RegleMagazine.jour(System.currentTimeMillis())
        hote.lancer {
            val lues = runCatching {
                hote.lireEmissions(listOf(LigneDuGuide(chaine.id, chaine.versions)), TimeWindow(jour.first, jour.last))
            }.onFailure { Erreurs.noter("guidemagazine", "lire les émissions de la chaîne", it) }.getOrNull()
            activity.runOnUiThread {
                enLecture.remove(chaine.id)
                if (!ouvert || hote.fermee()) return@runOnUiThread
                emissions[chaine.id] = lues?.get(chaine.id).orEmpty().sortedBy { it.debut }
                message = if (lues == null) Tr.t("Le guide de cette chaîne n'a pas pu être lu.") else null
                chercheur.chercher(emissions[chaine.id].orEmpty())
                dessiner()
            }
        }
    }

    private fun emissionsCourantes(): List<EmissionMagazine> =
        chaines.getOrNull(indexChaine)?.let { emissions[it.id] }.orEmpty()

    /** L'émission montrée : celle choisie, sinon celle en cours en arrivant. */
    private fun emissionCourante(): EmissionMagazine? {
        val liste = emissionsCourantes()
        if (liste.isEmpty()) return null
        if (indexEmission !in liste.indices) {
            indexEmission = RegleMagazine.emissionEnArrivant(liste.map { it.debut }, liste.map { it.fin }, System.currentTimeMillis())
                .coerceIn(0, liste.size - 1)
        }
        return liste[indexEmission]
    }

    private fun dessiner() {
        val chaine = chaines.getOrNull(indexChaine)
        une.chaine(chaine, chaines.getOrNull(RegleMagazine.chaineVoisine(indexChaine, -1, chaines.size))?.nom)
        une.message(message)
        if (chaine == null) {
            aide(null)
            une.vide(Tr.t(if (hote.chainesEnChargement()) "Chargement des chaînes…" else "Aucune chaîne"))
            return
        }
        val emission = emissionCourante()
        if (emission == null) {
            aide(TextesMagazine.INSTANCE.action(RegleMagazine.ActionOk.REGARDER))
            une.vide(Tr.t(if (chaine.id in enLecture) "Chargement du programme…" else "Pas de programme connu pour cette chaîne"))
            return
        }
        val maintenant = System.currentTimeMillis()
        val revoir = hote.aRevoir(chaine, emission)
        val etat = RegleMagazine.etat(emission.debut, emission.fin, maintenant)
        val action = RegleMagazine.actionOk(etat, revoir, hote.rappelPose(chaine, emission))
        val enCours = etat == RegleMagazine.Etat.EN_COURS
        val texteAction = TextesMagazine.INSTANCE.action(action)
        aide(texteAction)
        une.emission(
            emission,
            TextesMagazine.INSTANCE.etiquette(RegleMagazine.etiquette(emission.debut, emission.fin, revoir, maintenant), emission.debut),
            enCours,
            if (enCours) RegleMagazine.avancement(emission.debut, emission.fin, maintenant) else null,
            TextesMagazine.INSTANCE.horaires(emission, enCours, maintenant),
            texteAction,
            chercheur.lien(emission)?.let { TextesMagazine.INSTANCE.aussiDans(it) },
            LienVod.image(emission),
        )
    }

    private fun chaine(decalage: Int) {
        if (chaines.isEmpty()) return
        indexChaine = RegleMagazine.chaineVoisine(indexChaine, decalage, chaines.size)
        indexEmission = -1
        message = null
        livre.tourner(decalage)
        dessiner()
        lire()
    }

    private fun emission(decalage: Int) {
        val liste = emissionsCourantes()
        if (liste.isEmpty()) return
        emissionCourante()
        indexEmission = (indexEmission + decalage).coerceIn(0, liste.size - 1)
        dessiner()
    }

    /** OK : regarder la chaîne, revoir l'émission ou poser (retirer) un rappel. */
    private fun ok() {
        val chaine = chaines.getOrNull(indexChaine) ?: return
        val emission = emissionCourante()
        if (emission == null) {
            hote.regarder(chaine)
            return
        }
        val etat = RegleMagazine.etat(emission.debut, emission.fin, System.currentTimeMillis())
        when (RegleMagazine.actionOk(etat, hote.aRevoir(chaine, emission), hote.rappelPose(chaine, emission))) {
            RegleMagazine.ActionOk.REGARDER -> hote.regarder(chaine)
            RegleMagazine.ActionOk.REVOIR -> message = hote.revoir(chaine, emission)
            RegleMagazine.ActionOk.ME_PREVENIR, RegleMagazine.ActionOk.ANNULER_RAPPEL -> message = hote.basculerRappel(chaine, emission)
            RegleMagazine.ActionOk.AUCUNE -> {}
        }
        dessiner()
    }

    /** La fiche du film ou de la série qui correspond à l'émission. */
    private fun vod() {
        val emission = emissionCourante() ?: return
        chercheur.lien(emission)?.let { hote.ouvrirFiche(it) }
    }

    private fun touche(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || hote.lecteurOuvert()) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> chaine(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> chaine(1)
            KeyEvent.KEYCODE_DPAD_UP -> if (indexEmission <= 0) return false else emission(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> emission(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> ok()
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun handleKey(vue: VueMagazine, view: View, keyCode: Int, event: KeyEvent): Boolean = vue.touche(keyCode, event)

        /** Un choix fermé : le focus revient au magazine. */
        @JvmStatic
        fun onChoixDismissed(vue: VueMagazine, dialog: DialogInterface) {
            if (vue.ouvert) vue.prendreFocus()
        }
    }
}
