package com.quavolix.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import services.ServeurServices
import java.io.File
import java.time.Duration
import kotlin.random.Random

/**
 * For the tests of the jobs that need the outside services: the services stand-in (stubs/services) in
 * this process, on port 443 of a loopback address of its own, answering from the data the test gives;
 * the provider stand-in (Appareil.fournisseur) on a small catalogue; and the real MainActivity driven
 * with Appareil. The JVM reaches the services at the app's own addresses through the hosts file and
 * trust store of target/services that pom.xml gives it.
 */
class ServicesEnLigne(donnees: String, catalogue: String = CATALOGUE) : AutoCloseable {
    private val fichierDonnees = File.createTempFile("services", ".txt").apply { writeText(donnees) }
    private val fichierCatalogue = File.createTempFile("catalogue", ".txt").apply { writeText(catalogue) }
    val services: ServeurServices = ServeurServices.demarrer(
        fichierDonnees.toPath(), File("target/services"), "127.20.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}",
    )
    val adresse = Appareil.fournisseur(fichierCatalogue.path)
    lateinit var activite: MainActivity

    fun lancer(): ServicesEnLigne {
        activite = Appareil.lancer(MainActivity::class.java)
        return this
    }

    /** On the welcome assistant, the provider's address and account; waits for the Home and closes its notices. */
    fun connecter(): ServicesEnLigne {
        assertTrue(textes().toString(), Appareil.connecterTele(adresse, "zoe", "lune"))
        attendreTexte("Pour vérifier la licence", 40.0)
        fermerAvis(20.0)
        return this
    }

    /** OK on each dialog that shows within these real seconds, until only the activity's window is left. */
    fun fermerAvis(secondes: Double) {
        val fin = System.nanoTime() + (secondes * 1e9).toLong()
        while (System.nanoTime() < fin) {
            if (Appareil.fenetres().size > 1) Appareil.touche("DPAD_CENTER")
            Appareil.attendreReel(0.5)
        }
    }

    fun textes(): List<String> = Appareil.textes()

    fun voit(texte: String) = textes().any { it.contains(texte) }

    fun attendreTexte(texte: String, secondes: Double = 20.0) =
        assertTrue("« $texte » absent : ${textes()}", Appareil.attendreQue({ voit(texte) }, secondes))

    /** Gives the focus to what shows the text (the focusable view around it), then presses OK on it. */
    fun choisir(texte: String) {
        val vue = trouver(texte) ?: throw AssertionError("« $texte » absent : ${textes()}")
        var cible: View = vue
        while (!cible.isFocusable && cible.parent is View) cible = cible.parent as View
        cible.requestFocus()
        Appareil.touche("DPAD_CENTER")
        Appareil.attendre(Duration.ofSeconds(1))
    }

    private fun trouver(texte: String): View? = Appareil.fenetres().reversed().firstNotNullOfOrNull { trouver(it, texte) }

    private fun trouver(vue: View, texte: String): View? {
        if (vue.visibility != View.VISIBLE) return null
        if (vue is TextView && vue.text.toString().replace("›", "").trim() == texte) return vue
        if (vue is ViewGroup) for (i in 0 until vue.childCount) trouver(vue.getChildAt(i), texte)?.let { return it }
        return null
    }

    override fun close() {
        services.arreter()
        fichierDonnees.delete()
        fichierCatalogue.delete()
    }

    companion object {
        val CATALOGUE = """
            account	zoe	lune	2	Active	1893456000
            category	live	1	Informations
            category	vod	10	Films du soir
            category	series	20	Feuilletons
            channel	101	1	Canal Nord		canal.nord	0
            film	1101	10	Les Ombres du Phare	2022	mkv		4.0	Un gardien de phare.	Sophie Lenoir	Elise Caron	Thriller	5880
            film	1102	10	Vent d'Ouest	2017	mp4		3.5	Une régate.	Paul Marchand	Tom Perrin	Aventure	5400
            series	3101	20	Les Veilleurs	2021		Une brigade de nuit.	Nina Valet	Policier
            episode	3101	1	1	4101	Première garde	mkv	2700	La brigade se forme.
        """.trimIndent()
    }
}
