/*
 * The remote shown while playback goes on the TV: the TV's name, the title sent, the state
 * (preparing, loading, playing, paused, next episode countdown), the position, and the buttons
 * back 10 s, pause or play, forward 10 s, resume here, stop, channels (for a direct) and cancel
 * the next episode. It follows CastEnvoi's notices and refreshes its position each second while
 * open; liberer stops both. The host (phone frame or tablet overlay) shows and removes its view.
 */
package com.quavolix.app.cast

import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.common.DialogButtons
import java.util.Locale

/** La télécommande de la télé. */
class EcranTelecommande(private val hote: HoteCast, private val envoi: CastEnvoi) {
    private val activity = hote.activite
    private val handler = Handler(Looper.getMainLooper())
    private val dp = activity.resources.displayMetrics.density

    /** Posée sur l'écran par l'hôte. */
    var ouvert: Boolean = false

    private val nomTele = texte(16f, Typeface.BOLD, Color.rgb(180, 200, 230))
    private val titre = texte(22f, Typeface.BOLD, Color.WHITE)
    private val etat = texte(16f, Typeface.NORMAL, Color.rgb(200, 210, 225))
    private val position = texte(28f, Typeface.BOLD, Color.WHITE)
    private val pause = bouton(TextesCast.pause()) { envoi.basculerPause() }
    private val annuler = bouton(TextesCast.annuler()) { envoi.annulerSuivant() }
    private val chaines = bouton(TextesCast.chaines()) { choisirChaine() }

    val vue: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.rgb(12, 18, 32))
        val marge = (24 * dp).toInt()
        setPadding(marge, marge, marge, marge)
        isClickable = true
        addView(nomTele)
        addView(titre)
        addView(etat)
        addView(position)
        addView(rangee(bouton(TextesCast.reculer()) { envoi.deplacer(-10_000L) }, pause, bouton(TextesCast.avancer()) { envoi.deplacer(10_000L) }))
        addView(rangee(bouton(TextesCast.reprendreIci()) { envoi.reprendreSurTelephone() }, bouton(TextesCast.arreter()) { envoi.arreter() }))
        addView(rangee(chaines, annuler))
    }

    private val ecouteur: () -> Unit = { rafraichir() }
    private val chaqueSeconde = object : Runnable {
        override fun run() {
            rafraichir()
            handler.postDelayed(this, 1000L)
        }
    }

    init {
        envoi.ecouter(ecouteur)
        handler.post(chaqueSeconde)
    }

    private fun rafraichir() {
        val demande = envoi.getDemande()
        nomTele.text = TextesCast.surLaTele(envoi.nomTele())
        titre.text = demande?.envoi?.titre.orEmpty()
        val decompte = envoi.decompte()
        val enLecture = envoi.enLecture()
        etat.text = when {
            decompte > 0 -> TextesCast.suivantDans(decompte)
            envoi.preparationRelais() != null -> TextesCast.preparation()
            !envoi.connectee() -> TextesCast.chargement()
            enLecture -> TextesCast.lecture()
            else -> TextesCast.enPause()
        }
        pause.text = if (enLecture) TextesCast.pause() else TextesCast.lecture()
        val duree = envoi.dureeMs()
        position.text = if (demande?.envoi?.direct == true || duree <= 0) "" else temps(envoi.positionMs()) + " / " + temps(duree)
        annuler.visibility = if (decompte > 0) View.VISIBLE else View.GONE
        chaines.visibility = if (demande?.versChaine != null && !demande.chaines.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private fun choisirChaine() {
        val liste = envoi.getDemande()?.chaines ?: return
        val box = DialogButtons.builder(activity).setTitle(TextesCast.chaines())
            .setItems(liste.map { it.name }.toTypedArray()) { _, index -> envoi.zapper(liste[index]) }
            .create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        box.show()
    }

    /** Retour : la fenêtre d'arrêt si la règle la demande, sinon la télécommande se ferme. */
    fun retour() {
        if (!envoi.retourTelecommande()) envoi.fermerTelecommande()
    }

    /** Plus de suivi : la télécommande n'est plus à l'écran. */
    fun liberer() {
        envoi.oublier(ecouteur)
        handler.removeCallbacks(chaqueSeconde)
    }

    private fun temps(ms: Long): String {
        val s = ms / 1000L
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    private fun texte(taille: Float, style: Int, couleur: Int) = TextView(activity).apply {
        textSize = taille
        setTypeface(typeface, style)
        setTextColor(couleur)
        gravity = Gravity.CENTER
        setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
    }

    private fun bouton(libelle: String, action: () -> Unit) = Button(activity).apply {
        text = libelle
        isAllCaps = false
        setOnClickListener { action() }
    }

    private fun rangee(vararg boutons: View) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        boutons.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins((4 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt(), 0) }) }
    }
}
