/*
 * Builds the ordered text lines of a sync-info sheet from one snapshot of player facts, while a
 * caller-supplied Textes implementation supplies all wording. lignes goes through six sections in
 * a fixed order: image, sound, sync, frame rate, equalizer and the cause of a return to normal.
 * Each section adds at most one line, except frame rate, which may add two. The helpers son,
 * nombre and frequences compute some of the inputs, and nothing is kept between calls.
 */
package com.quavolix.app.vod.player

import com.quavolix.app.lofavod.CadenceEcran
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Les lignes de la feuille « infos synchro ». [lignes] assemble, dans un ordre fixe, les
 * phrases de [Textes] pour les faits donnés ([Faits]), sans s'occuper de leur phrasé.
 *
 * Pure : aucun état, aucun contexte Android.
 */
object InfosSynchro {

    /** Les faits du lecteur dont les lignes sont tirées. */
    data class Faits(
        /** Le mode retenu : tunnel ou non, et pour quelle raison. */
        val mode: RegleTunnel.Mode,
        /**
         * L'image sort-elle d'un décodeur logiciel de l'appli ? `null` tant que ce n'est pas
         * connu : aucune ligne d'image hors tunnel.
         */
        val imageLogicielle: Boolean?,
        /** Qui rend le son ; `null` : aucune ligne de son. */
        val son: Son?,
        val cadence: Cadence?,
        /** Pourquoi le tunnel est revenu au mode normal. */
        val causeRetour: SurveillanceTunnel.Cause?,
        /** L'égaliseur en marche ou non — `null` : le son est laissé à l'ampli. */
        val egaliseurEnMarche: Boolean? = null,
        /** Décalage du son, en ms, dit avec l'égaliseur. */
        val decalageMs: Int = 0,
        /** Le son a été mis en stéréo ; dit seulement quand le son passe par la TV. */
        val sonEnStereo: Boolean = false,
    )

    /**
     * The value son() returns and Faits.son holds is passed back unchanged to Textes.son for the
     * generic sound line.
     */
    enum class Son { TV, APPLI, AMPLI }

    /**
     * Ce que l'on sait de la cadence.
     * [EnCours] : elle n'est pas encore établie.
     */
    sealed class Cadence {
        /**
         * Produces only the cadenceEnCours line, with no per-resolution frequencies line.
         */
        object EnCours : Cadence()
        /**
         * A null ips switches to cadenceInconnue, which shows only the screen rate; an empty modes
         * list means no frequencies line, and largeur/hauteur choose which resolution is listed
         * first.
         */
        data class Faite(
            /** Cadence du flux, images/s. `null` si elle n'est pas connue. */
            val ips: Float?,
            /** La cadence a été mesurée. */
            val mesuree: Boolean,
            /** Fréquence de l'écran retenue, en Hz. */
            val ecranHz: Float,
            /** La fréquence de l'écran a été changée. */
            val change: Boolean,
            /** Les modes de l'écran, listés par résolution via [frequences]. */
            val modes: List<CadenceEcran.Mode> = emptyList(),
            val largeur: Int = 0,
            val hauteur: Int = 0,
        ) : Cadence()
    }

    /** Les phrases des lignes, fournies par l'appelant. */
    interface Textes {
        fun imageDecodeeTvAfficheeAppli(): String
        fun imageParLaTv(): String
        fun imageLogicielleAppli(): String
        fun son(son: Son): String
        fun sonMisEnStereo(): String
        fun frequencesTv(frequences: String): String
        fun calage(tunnel: Boolean): String
        fun cadenceEnCours(): String
        /**
         * ips arrives already formatted by nombre with 3 decimals and ecranHz with 2, so trailing
         * zeros are gone.
         */
        fun cadenceConnue(ips: String, mesuree: Boolean, ecranHz: String, change: Boolean): String
        fun cadenceInconnue(ecranHz: String): String
        fun egaliseurLaisseALAmpli(): String
        fun egaliseur(enMarche: Boolean, decalageMs: Int): String
        fun retourNormal(cause: SurveillanceTunnel.Cause): String
    }

    /** @return les lignes à afficher, dans un ordre fixe. */
    fun lignes(faits: Faits, textes: Textes): List<String> {
        // The order of the appends below is the display order.
        val lignes = mutableListOf<String>()
        val tunnel = faits.mode.tunnel

        // 1/ L'image : qui la décode et qui l'affiche.
        when {
            // In tunnel mode this line is chosen whatever imageLogicielle says; outside tunnel
            // mode a null imageLogicielle adds no image line.
            tunnel -> lignes += textes.imageParLaTv()
            faits.imageLogicielle == true -> lignes += textes.imageLogicielleAppli()
            faits.imageLogicielle == false -> lignes += textes.imageDecodeeTvAfficheeAppli()
        }
        // 2/ Le son. S'il passe par la TV et a été mis en stéréo, on le dit.
        faits.son?.let { son ->
            lignes += when {
                // The stereo line replaces the generic TV sound line rather than adding to it, and
                // sonEnStereo is ignored for APPLI and AMPLI.
                son == Son.TV && faits.sonEnStereo -> textes.sonMisEnStereo()
                else -> textes.son(son)
            }
        }
        // 3/ Le calage.
        lignes += textes.calage(tunnel)
        // 4/ La cadence, si l'on en sait quelque chose.
        when (val cadence = faits.cadence) {
            null -> Unit
            Cadence.EnCours -> lignes += textes.cadenceEnCours()
            is Cadence.Faite -> {
                lignes += if (cadence.ips == null) {
                    // In a French locale, an ecranHz of 59.94f becomes "59,94" and 60f becomes
                    // "60".
                    textes.cadenceInconnue(nombre(cadence.ecranHz, 2))
                } else {
                    // ips 23.976f becomes "23,976" in a French locale, and 25f becomes "25".
                    textes.cadenceConnue(
                        ips = nombre(cadence.ips, 3),
                        mesuree = cadence.mesuree,
                        ecranHz = nombre(cadence.ecranHz, 2),
                        change = cadence.change,
                    )
                }
                // Les fréquences de l'écran par résolution, s'il y a des modes.
                frequences(cadence.modes, cadence.largeur, cadence.hauteur)?.let {
                    // Placed right after the frame-rate line, and only for a finished cadence that
                    // has modes.
                    lignes += textes.frequencesTv(it)
                }
            }
        }
        // 5/ L'égaliseur ; tant qu'il n'a rien décidé, le son est laissé à l'ampli.
        (faits.egaliseurEnMarche?.let { textes.egaliseur(it, faits.decalageMs) }
            ?: textes.egaliseurLaisseALAmpli())?.let { lignes += it }
        // 6/ Hors tunnel, après un retour au mode normal : on dit pourquoi.
        if (!tunnel && faits.mode.raison == RegleTunnel.Raison.RETOUR_NORMAL && faits.causeRetour != null) {
            // Needs all three conditions: not tunnel, reason RETOUR_NORMAL and a known cause.
            lignes += textes.retourNormal(faits.causeRetour)
        }
        return lignes
    }

    /**
     * Formats with a fixed number of decimals in the given locale, then strips trailing zeros and
     * the separator only if a separator appears. Example: 59.94f with 3 gives "59.940", then
     * "59.94"; 60f with 2 gives "60.00", then "60". With 0 decimals there is no separator, so
     * integer zeros are never trimmed.
     */
    fun nombre(v: Float, decimales: Int, locale: Locale = Locale.getDefault()): String =
        "%.${decimales}f".format(locale, v).let { s ->
            val separateur = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            // Zéros de fin et séparateur décimal retirés : 60,000 → 60
            if (separateur in s) s.trimEnd('0').trimEnd(separateur) else s
        }

    /**
     * Qui rend le son : la TV en tunnel, l'appli si le décodeur audio est ffmpeg, l'ampli
     * sans décodeur quand le son lui est envoyé tel quel, sinon la TV.
     */
    fun son(tunnel: Boolean, decodeurAudio: String?, sortieAmpli: Boolean): Son? {
        // Tunnel mode always means TV, and the decoder and amplifier arguments are ignored.
        if (tunnel) return Son.TV
        if (decodeurAudio == null) {
            // Without a decoder, the sound counts as the amplifier's only when it is sent to it;
            // otherwise null means no sound line.
            return if (sortieAmpli) Son.AMPLI else null
        }
        // A case-insensitive substring match, so any decoder name containing it counts as the
        // app's.
        if (decodeurAudio.contains("ffmpeg", ignoreCase = true)) return Son.APPLI
        return Son.TV
    }

    /**
     * Les fréquences des [modes] par résolution, la résolution courante ([largeur]×[hauteur])
     * en tête puis les plus grandes d'abord. `null` s'il n'y a aucun mode.
     */
    fun frequences(
        modes: List<CadenceEcran.Mode>,
        largeur: Int,
        hauteur: Int,
        locale: Locale = Locale.getDefault(),
    ): String? {
        // Returning null lets lignes skip the frequencies line.
        if (modes.isEmpty()) return null
        // Sort keys: the current resolution first (0 before 1), then width descending and height
        // descending, both through negation. With 3840×2160 and 1920×1080 and a current resolution
        // of 1920×1080, 1920×1080 comes first.
        return modes
            .groupBy { it.largeur to it.hauteur }
            .entries
            .sortedWith(
                compareBy<Map.Entry<Pair<Int, Int>, List<CadenceEcran.Mode>>>(
                    { if (it.key == largeur to hauteur) 0 else 1 },
                    { -it.key.first },
                    { -it.key.second },
                )
            )
            .joinToString(" · ") { (resolution, modesResolution) ->
                val (l, h) = resolution
                // Rates are sorted as numbers before formatting, and distinct runs on the
                // formatted text, so two rates that print the same at 3 decimals appear once.
                val hertz = modesResolution.map { it.hz }
                    .sorted()
                    .map { nombre(it, 3, locale) }
                    .distinct()
                    .joinToString(", ")
                "${l}×${h} : $hertz Hz"
            }
    }
}
