package com.quavolix.app.hote

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.quavolix.app.Appareil
import com.quavolix.app.MainActivity
import org.junit.Assert.assertTrue
import com.quavolix.app.settings.SettingsStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/**
 * For the tests of the TV screens: the provider stand-in run as a child process on a free port, on a
 * small catalogue of two accounts, and the real MainActivity started and driven with Appareil.
 */
class AppConnectee(catalogue: String = CATALOGUE) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    private val fichier = File.createTempFile("catalogue", ".txt").apply { writeText(catalogue) }
    private var serveur = demarrerServeur()
    lateinit var activite: MainActivity
    private lateinit var controleur: ActivityController<MainActivity>

    private fun demarrerServeur(): Process {
        val p = ProcessBuilder("java", "stubs/provider/ServeurFournisseur.java", fichier.path, port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val pret = Appareil.attendreQue({ runCatching { Socket("127.0.0.1", port).close() }.isSuccess }, 30.0)
        assertTrue("provider stand-in not started", pret)
        return p
    }

    /** Writes a new catalogue and restarts the stand-in on the same port. */
    fun changerCatalogue(texte: String) {
        serveur.destroy(); serveur.waitFor()
        fichier.writeText(texte)
        serveur = demarrerServeur()
    }

    /** Starts MainActivity, in the interface stored in the settings when one is given (as chosen earlier in Réglages). */
    fun lancer(disposition: SettingsStore.InterfaceLayout? = null): AppConnectee {
        Appareil.preparer()
        disposition?.let { SettingsStore(RuntimeEnvironment.getApplication()).setInterfaceLayout(it) }
        // LOOPING's decor asks for every frame: frames then come as the clock goes, as a screen's do
        // (else Robolectric runs them back to back without end).
        if (disposition == SettingsStore.InterfaceLayout.TOP_BAR) ShadowChoreographer.setPaused(true)
        controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
        activite = controleur.get()
        // The splash, then the welcome assistant with its address field in focus (or a notice on top).
        assertTrue(textes().toString(), Appareil.attendreQue({ Appareil.fenetreActive()?.findFocus() is EditText || Appareil.fenetres().size > 1 }, 20.0))
        return this
    }

    /** The user leaves the app (Home key) and comes back to it. */
    fun sortirEtRevenir() {
        controleur.pause().stop().restart().resume()
        Appareil.attendre(Duration.ofSeconds(2))
    }

    /** On the welcome assistant: address, user and password, then OK; waits for the Home and closes its notices. */
    fun connecter(utilisateur: String = "alice", motDePasse: String = "pomme"): AppConnectee {
        assertTrue(textes().toString(), Appareil.connecterTele("127.0.0.1:$port", utilisateur, motDePasse))
        attendreTexte("Pour vérifier la licence", 40.0)
        fermerAvis()
        return this
    }

    /**
     * The privacy notice, then (MARVIN, LOOPING) the catalogue organising's start and end: OK on each, as
     * they come, until none has shown for two seconds.
     */
    fun fermerAvis() {
        var rangement = false
        var fini = false
        var calme = System.nanoTime()
        assertTrue("dialogues : ${textes()}", Appareil.attendreQue({
            rangement = rangement || voit("Rangement du catalogue")
            fini = fini || voit("Rangement du catalogue : terminé")
            if (Appareil.fenetres().size > 1) { Appareil.touche("DPAD_CENTER"); calme = System.nanoTime() }
            (fini || !rangement) && System.nanoTime() - calme > 2e9
        }, 60.0))
    }

    /** Réglages › Mes abonnements › Ajouter: a second provider by the remote's keys, then its start. */
    fun ajouter(nom: String, utilisateur: String, motDePasse: String) {
        choisir("Réglages"); choisir("Mes abonnements"); choisir("Ajouter  ›")
        Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_DOWN"); Appareil.taper(nom)
        Appareil.touche("DPAD_DOWN"); Appareil.taper("127.0.0.1:$port")
        Appareil.touche("DPAD_DOWN"); Appareil.taper(utilisateur)
        Appareil.touche("DPAD_DOWN"); Appareil.taper(motDePasse)
        choisir("SE CONNECTER")
        fermerAvis()
    }

    fun textes(): List<String> = Appareil.textes()

    /** The state a provider's card in Mes abonnements shows after its name (« actif  › »...). */
    fun etatCarte(nom: String) = textes().let { it[it.indexOf(nom) + 1] }

    fun voit(texte: String) = textes().any { it.contains(texte) }

    fun attendreTexte(texte: String, secondes: Double = 20.0) =
        assertTrue("« $texte » absent : ${textes()}", Appareil.attendreQue({ voit(texte) }, secondes))

    /** Gives the focus to what shows the text or names it (the focusable view around it), then presses OK on it. */
    fun choisir(texte: String) {
        val vue = trouver(texte) ?: throw AssertionError("« $texte » absent : ${textes()}")
        var cible: View = vue
        while (!cible.isFocusable && cible.parent is View) cible = cible.parent as View
        // A remote's first key only leaves touch mode, where buttons take no focus.
        if (cible.isInTouchMode) Appareil.touche("DPAD_CENTER")
        cible.requestFocus()
        Appareil.touche("DPAD_CENTER")
        Appareil.attendre(Duration.ofSeconds(1))
    }

    fun trouver(texte: String): View? = Appareil.fenetres().reversed().firstNotNullOfOrNull { trouver(it, texte) }

    private fun trouver(vue: View, texte: String): View? {
        if (vue.visibility != View.VISIBLE) return null
        if (vue is TextView && vue.text.toString() == texte || vue.contentDescription?.toString() == texte) return vue
        if (vue is ViewGroup) for (i in 0 until vue.childCount) trouver(vue.getChildAt(i), texte)?.let { return it }
        return null
    }

    override fun close() {
        serveur.destroy()
        fichier.delete()
    }

    companion object {
        val CATALOGUE = """
            account	alice	pomme	2	Active	1893456000
            account	bruno	poire	1	Active	1893456000
            category	live	1	Nouvelles
            category	vod	10	Policier
            category	series	20	Comédie
            channel	101	1	Canal Nouvelles		canal.nouvelles	2
            channel	102	1	Radio Ondes		radio.ondes	0
            programme	canal.nouvelles	00:00	00:00	Le grand soir	Le journal.
            film	1101	10	Le Témoin Muet	2017	mp4		3.5	Un témoin.	Eva Noel	Ric Faure	Policier	5000
            series	3101	20	Les Voisins	2019		Un immeuble.	Zoé Clerc	Comédie
            episode	3101	1	1	4101	Bonjour	mkv	1500	Emménagement.
        """.trimIndent()
    }
}
