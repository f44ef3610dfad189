package com.quavolix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavolix.app.telephone.TelephoneActivity
import org.robolectric.Robolectric
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The provider stand-in (stubs/provider/ServeurFournisseur.java) run as a child process on a free
 * port with a catalogue made for the guide, search and series tests, and the connection a new user
 * makes to it from the start, on the TV or the phone.
 */
class FournisseurEssai : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val processus: Process

    init {
        val catalogue = File.createTempFile("catalogue", ".txt").apply { writeText(catalogue()); deleteOnExit() }
        processus = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/provider/ServeurFournisseur.java", catalogue.path, port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val fin = System.nanoTime() + 60_000_000_000L
        while (!runCatching { Socket("127.0.0.1", port).close() }.isSuccess) {
            if (System.nanoTime() > fin || !processus.isAlive) throw IOException("le fournisseur ne répond pas")
            Thread.sleep(200)
        }
    }

    override fun close() {
        processus.destroy()
        processus.waitFor()
    }

    /** MainActivity connected to the stand-in, on its Home with the start-up dialogs closed. */
    fun tele(): Activity {
        Appareil.preparer()
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Appareil.attendre(Duration.ofSeconds(2))
        Appareil.taper("127.0.0.1:$port")
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("ENTER")
        check(Appareil.attendreQue({ "Guide TV" in Appareil.textes() && Appareil.fenetres().size > 1 }, 90.0)) { Appareil.textes() }
        // The catalogue organising notice comes while the lists are sorted; it is closed once done.
        Appareil.attendreQue({ Appareil.textes().any { it.startsWith("✓ I have finished") } }, 30.0)
        repeat(4) {
            val ouvertes = Appareil.fenetres().size
            if (ouvertes <= 1) return activite
            Appareil.touche("BACK")
            Appareil.attendre(Duration.ofSeconds(1))
            if (Appareil.fenetres().size == ouvertes) {
                Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_CENTER")
                Appareil.attendre(Duration.ofSeconds(1))
            }
        }
        return activite
    }

    /** TelephoneActivity connected to the stand-in, on its home page. */
    fun telephone(): Activity {
        Appareil.preparer()
        val activite = Robolectric.buildActivity(TelephoneActivity::class.java).setup().get()
        Appareil.attendre(Duration.ofSeconds(2))
        repeat(3) { Appareil.touche("DPAD_DOWN") }
        Appareil.taper("127.0.0.1:$port")
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_CENTER")
        check(Appareil.attendreQue({ "Plus" in Appareil.textes() }, 90.0)) { Appareil.textes() }
        return activite
    }

    /** Home › Guide TV, opened again (Back, OK) until the guide shows the programme on now: it comes within a minute. */
    fun guideTv() {
        Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_RIGHT"); Appareil.touche("DPAD_CENTER")
        val fin = System.nanoTime() + 60_000_000_000L
        while (titreEnCours() !in Appareil.textes() && System.nanoTime() < fin) {
            Appareil.attendreReel(3.0)
            Appareil.touche("BACK"); Appareil.touche("DPAD_CENTER")
        }
    }

    companion object {
        /** Title of the programme on now on "Quai Première", whose four programmes split the UTC day. */
        fun titreEnCours(): String = QUAI[java.time.LocalTime.now(ZoneOffset.UTC).hour / 6]

        /** Title of the next one. */
        fun titreSuivant(): String = QUAI[(java.time.LocalTime.now(ZoneOffset.UTC).hour / 6 + 1) % 4]

        private val QUAI = listOf("Nuit du quai", "Matin du quai", "Midi du quai", "Soir du quai")

        /** A finger's tap on the view that shows this text (or its clickable parent). */
        fun toucher(texte: String) {
            var vue = Appareil.fenetres().asReversed().firstNotNullOfOrNull { trouver(it, texte) }
            while (vue != null && !vue.isClickable) vue = vue.parent as? View
            checkNotNull(vue) { "$texte absent de ${Appareil.textes()}" }.performClick()
            Appareil.attendre(Duration.ofSeconds(1))
        }

        private fun trouver(vue: View, texte: String): View? = when {
            vue.visibility != View.VISIBLE -> null
            vue is TextView && vue.text.toString() == texte -> vue
            vue is ViewGroup -> (0 until vue.childCount).firstNotNullOfOrNull { trouver(vue.getChildAt(it), texte) }
            else -> null
        }

        /** The catalogue; tonight's film starts at 20:45 on this machine's clock (the stand-in counts in UTC). */
        private fun catalogue(): String {
            val hhmm = DateTimeFormatter.ofPattern("HH:mm")
            val soir = LocalDate.now().atTime(LocalTime.of(20, 45)).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).toLocalTime()
            val finSoir = soir.plusMinutes(150)
            return listOf(
                "account\tdemo\tdemo\t2\tActive\t1893456000",
                "category\tlive\t1\tGénéralistes", "category\tvod\t10\tAventure", "category\tseries\t20\tDrame",
                "channel\t101\t1\tQuai Première\t\tquai.premiere\t3",
                "channel\t102\t1\tCanal Horizon\t\tcanal.horizon\t2",
                "channel\t103\t1\tStade du Port\t\tstade.port\t0",
                "programme\tquai.premiere\t00:00\t06:00\t${QUAI[0]}\tRediffusions.\tMagazine",
                "programme\tquai.premiere\t06:00\t12:00\t${QUAI[1]}\tLa matinale.\tMagazine",
                "programme\tquai.premiere\t12:00\t18:00\t${QUAI[2]}\tLes nouvelles.\tJournal",
                "programme\tquai.premiere\t18:00\t00:00\t${QUAI[3]}\tLe jeu.\tJeu",
                "programme\tcanal.horizon\t${soir.format(hhmm)}\t${finSoir.format(hhmm)}\tLe Dernier Phare\tUn gardien face à la mer.\tFilm",
                "programme\tcanal.horizon\t${finSoir.format(hhmm)}\t${soir.format(hhmm)}\tHorizon en continu\tReportages.",
                "programme\tstade.port\t00:00\t12:00\tAvant-match\tLes équipes.\tSport",
                "programme\tstade.port\t12:00\t00:00\tMatch du jour\tLe match.\tSport",
                "film\t1001\t10\tLe Grand Voyage\t2019\tmkv\t\t4.2\tUn long périple.\tAnne Martin, Marc Petit\tJulie Bernard\tAventure\t6120",
                "film\t1002\t10\tLe Secret du Port\t2021\tmp4\t\t3.8\tUne enquête sur les docks.\tHugo Lambert\tNina Colas\tAventure\t5400",
                "series\t3001\t20\tLa Maison du Port\t2020\t\tTrois générations.\tClaire Dubois\tDrame",
                "episode\t3001\t1\t1\t4001\tL'arrivée\tmkv\t2700\tLa famille s'installe.",
                "episode\t3001\t1\t2\t4002\tLa tempête\tmkv\t2700\tUne nuit agitée.",
                "episode\t3001\t2\t1\t4003\tLe retour\tmkv\t2760\tUn an plus tard.",
            ).joinToString("\n", postfix = "\n")
        }
    }
}
