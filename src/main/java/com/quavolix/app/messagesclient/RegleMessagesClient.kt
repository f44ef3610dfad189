/*
 * Pure helpers behind the message box: they turn an unread count into the bell badge, the bubble
 * and the menu text, shorten snippets, write timestamps, convert server messages and their dates
 * into client messages, decide when a message leaves the box, and sort the box into unread then
 * read groups. Nothing here keeps state. Callers pass the current time in, so the same inputs
 * always give the same result. dateEcrite relies on joursEcart to pick its day label, and aRetirer
 * and groupes work on MessageClient values such as those built by depuisServeur.
 */
package com.quavolix.app.messagesclient

import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.MessageServeur
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Les règles pures de la boîte aux messages : seulement des fonctions sur des données. Dans la
 * boîte, les messages nouveaux viennent en premier, puis les lus gardés un mois.
 */
object RegleMessagesClient {

    /** Un message lu est gardé ce nombre de jours, puis retiré tout seul. */
    const val JOURS_LUS_GARDES = 30

    /**
     * Le délai à partir duquel un message venu du fournisseur de l'abonnement est retiré, lu ou
     * non : deux heures.
     */
    const val FOURNISSEUR_SANS_PROBLEME_MS = 2 * 3_600_000L

    /**
     * Milliseconds in a 24-hour day; joursEcart divides by it and aRetirer multiplies by it.
     */
    private const val JOUR_MS = 86_400_000L

    /**
     * La pastille de la cloche. Numérique — 3 nouveaux s'y lit « 3 ». null quand il n'y a rien de
     * nouveau. Au-delà de neuf, on coupe à « 9+ » pour ne pas élargir le rond.
     */
    fun pastille(nouveaux: Int): String? {
        if (nouveaux <= 0) return null
        // For example, 12 gives "9+" and 9 gives "9".
        return if (nouveaux > 9) "9+" else nouveaux.toString()
    }

    /**
     * La petite bulle qui suit la cloche. « Vous avez 3 nouveaux messages ! » — et la forme
     * singulière quand il n'y en a qu'un. null quand il n'y a rien de nouveau : la bulle ne
     * s'affiche jamais à vide.
     */
    fun bulle(nouveaux: Int): String? = when {
        nouveaux <= 0 -> null
        nouveaux == 1 -> Tr.t("Vous avez 1 nouveau message !")
        else -> Tr.f("Vous avez %1\$d nouveaux messages !", nouveaux)
    }

    /**
     * La description du bouton Messages dans le menu du haut : elle donne le compte de nouveaux
     * messages quand il y en a.
     */
    fun descriptionMenu(nouveaux: Int): String {
        return if (nouveaux > 0)
			Tr.f("Messages, %1\$d nouveaux", nouveaux)
			else
			Tr.t("Messages")
    }

    /** L'extrait glissé sous le sujet dans la boîte, sur une ligne posée. */
    fun extrait(texte: String, max: Int = 70): String {
        // Newlines become spaces before measuring, so a multi-line text stays on one row.
        val d = texte.replace('\n', ' ').trim()
        // When too long, max - 1 characters are kept and the ellipsis is added, so the result
        // never exceeds max. With the default 70, a 100-character text keeps 69 characters, or
        // fewer if the cut ends on spaces, plus "…".
        return if (d.length <= max) d else d.take(max - 1).trim() + "…"
    }

    /**
     * L'horodatage en clair — le jour avant l'heure, une virgule entre les deux. Aujourd'hui,
     * hier, jour de la semaine dans les six derniers jours, date au-delà.
     */
    fun dateEcrite(instantMs: Long, maintenantMs: Long, locale: Locale = Tr.locale()): String {
        val msg = Calendar.getInstance(locale).apply { timeInMillis = instantMs }
        val now = Calendar.getInstance(locale).apply { timeInMillis = maintenantMs }

        // Hours and minutes are always two digits on a 24-hour clock, and Locale.ROOT keeps the
        // digits ASCII whatever the display locale.
        val heure = "%02d:%02d".format(Locale.ROOT, msg.get(Calendar.HOUR_OF_DAY), msg.get(Calendar.MINUTE))

        // ecart is negative when instantMs is later than maintenantMs; such a message, like any
        // message seven or more days old, falls to the dd/MM/yyyy branch.
        val ecart = joursEcart(msg, now)
        val jour = when {
            ecart == 0 -> Tr.t("Aujourd’hui")
            ecart == 1 -> Tr.t("Hier")
            // Two to six days back gives the locale's full weekday name with a capital first
            // letter; a message three days old reads as that weekday, a comma, then its time.
            ecart in 2..6 -> msg.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale).orEmpty()
                .replaceFirstChar { c -> c.titlecase(locale) }
            else -> "%02d/%02d/%04d".format(
                Locale.ROOT,
                msg.get(Calendar.DAY_OF_MONTH),
                msg.get(Calendar.MONTH) + 1,
                msg.get(Calendar.YEAR)
            )
        }
        return "$jour, $heure"
    }

    /** Le nombre de jours entre deux dates, comptés de minuit à minuit. */
    private fun joursEcart(a: Calendar, b: Calendar): Int {
        // Both calendars are cloned before being reset to midnight, so the caller's msg and now
        // keep their time of day for the hour label.
        val jourA = (a.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val jourB = (b.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Arrondi : un jour de changement d'heure ne dure pas exactement 24 h.
        return Math.round((jourB - jourA) / JOUR_MS.toDouble()).toInt()
    }

    /** Transforme un message du serveur en message client, daté de l'instant donné. */
    fun depuisServeur(s: MessageServeur, instantMs: Long): MessageClient =
        MessageClient(
            id = "srv:" + s.id,
            origine = OrigineMessage.EQUIPE,
            titre = s.titre.ifBlank { Tr.t("Message de l’équipe TvZapeo") },
            texte = s.texte,
            instantMs = instantMs,
            lu = s.ferme
        )

    /** Lit une date « AAAA-MM-JJ HH:MM » comme elle vient du serveur. Une date qui ne se lit pas
     *  donne 0 — le message se place alors tout en bas, sans faire tomber la boîte. */
    fun instantDuServeur(date: String): Long = runCatching {
        // The input is cut to its first 16 characters, so any trailing seconds are dropped. The
        // pattern is read in the device's default time zone, and both a parse exception and a null
        // result end as 0.
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
            .parse(date.take(16))?.time ?: 0L
    }.getOrDefault(0L)

    /**
     * Dit si un message doit quitter la boîte. Les lus de plus d'un mois ne reviennent plus.
     */
    fun aRetirer(m: MessageClient, maintenantMs: Long): Boolean =
        // Un message du fournisseur de l'abonnement s'efface passé son délai, lu ou non.
        if (m.origine == OrigineMessage.FOURNISSEUR &&
            (maintenantMs - m.instantMs) > FOURNISSEUR_SANS_PROBLEME_MS) {
            // Only supplier messages expire unread, and only strictly after two hours; any other
            // message goes only once it is read and older than thirty days. JOURS_LUS_GARDES *
            // JOUR_MS is computed as a Long, about 2.59 billion ms, which is beyond Int range.
            true
        } else m.lu && (maintenantMs - m.instantMs) > JOURS_LUS_GARDES * JOUR_MS
    
    /** Sépare les nouveaux des lus, chaque groupe du plus récent au plus ancien. */
    fun groupes(aTrier: List<MessageClient>): Groupes {
        // The sort is stable, so messages with equal instants keep their input order. Both filters
        // keep that order, and each message lands in exactly one group by its lu flag.
        val tries = aTrier.sortedByDescending { it.instantMs }
        return Groupes(
            nouveaux = tries.filter { !it.lu },
            lus = tries.filter { it.lu }
        )
    }

    /** Les deux groupes dans l'ordre de l'écran : les nouveaux d'abord, puis les lus. */
    class Groupes(val nouveaux: List<MessageClient>, val lus: List<MessageClient>)
}
