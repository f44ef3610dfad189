package com.quavolix.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavolix.app.telephone.TelephoneActivity
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The provider stand-in with a catalogue made for the guide, search, series and "Ce soir" tests
 * (programmes every day, tonight's film at 20:45 on this machine's clock), and the steps those tests
 * share: the first connection on the TV or the phone, Guide TV, a finger's tap.
 */
object FournisseurEssai {
    private val QUAI = listOf("Nuit du quai", "Matin du quai", "Midi du quai", "Soir du quai")

    /** Title of the programme on now on "Quai Première", whose four programmes split the UTC day. */
    fun titreEnCours(): String = QUAI[LocalTime.now(ZoneOffset.UTC).hour / 6]

    /** MainActivity connected to the stand-in, on its Home once the start-up notices are closed. */
    fun tele() {
        val adresse = Appareil.fournisseur(catalogue())
        Appareil.lancer(MainActivity::class.java)
        check(Appareil.connecterTele(adresse, "demo", "demo")) { Appareil.textes() }
        // OK closes each notice; the catalogue organising one comes back, when no window is in front, to tell it is done.
        repeat(3) { if (Appareil.fenetres().size > 1) Appareil.touche("DPAD_CENTER") }
        Appareil.attendreQue({ Appareil.textes().any { it.startsWith("✓ I have finished") } }, 60.0)
        repeat(3) { if (Appareil.fenetres().size > 1) Appareil.touche("DPAD_CENTER") }
    }

    /** TelephoneActivity connected to the stand-in, on its home page. */
    fun telephone() {
        val adresse = Appareil.fournisseur(catalogue())
        Appareil.lancer(TelephoneActivity::class.java)
        repeat(2) { Appareil.touche("DPAD_DOWN") }
        Appareil.taper(adresse)
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("DPAD_DOWN"); Appareil.taper("demo")
        Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_CENTER")
        check(Appareil.attendreQue({ "Plus" in Appareil.textes() }, 60.0)) { Appareil.textes() }
    }

    /**
     * Home › Guide TV, opened again (Back, OK on Guide TV) until it shows the programme on now: the guide
     * comes within a minute. The notices that open over the Home are closed first.
     */
    fun guideTv() {
        val fin = System.nanoTime() + 60_000_000_000L
        do {
            if (GUIDE in Appareil.textes()) {
                Appareil.attendreReel(3.0)
                Appareil.touche("BACK")
            }
            while (Appareil.fenetres().size > 1 && System.nanoTime() < fin) Appareil.touche("DPAD_CENTER")
            choisir("Guide TV")
        } while (!(GUIDE in Appareil.textes() && titreEnCours() in Appareil.textes()) && System.nanoTime() < fin)
    }

    private const val GUIDE = "Home  ›  Guide TV"

    /** The remote's focus on the view that shows this text (or its focusable parent), then OK. */
    private fun choisir(texte: String) {
        check(Appareil.attendreQue({ Appareil.fenetres().any { trouver(it, texte) != null } }, 10.0)) { "$texte absent de ${Appareil.textes()}" }
        var vue = Appareil.fenetres().asReversed().firstNotNullOfOrNull { trouver(it, texte) }
        while (vue != null && !vue.isFocusable) vue = vue.parent as? View
        checkNotNull(vue) { "$texte absent de ${Appareil.textes()}" }.requestFocus()
        Appareil.touche("DPAD_CENTER")
    }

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

    /** The catalogue file (stubs/provider/catalogue.txt's format; the stand-in counts in UTC). */
    private fun catalogue(): String {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val soir = LocalDate.now().atTime(LocalTime.of(20, 45)).atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneOffset.UTC).toLocalTime()
        val finSoir = soir.plusMinutes(150)
        val lignes = listOf(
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
        )
        return File.createTempFile("catalogue", ".txt").apply { writeText(lignes.joinToString("\n", postfix = "\n")); deleteOnExit() }.path
    }
}
