/*
 * Decides how a film is sent to the TV by running an ordered chain of checks in decider, where the
 * first match wins. Direct playback and untested formats go straight to the TV. Next the file's
 * own audio tracks are tested. After that, the relay is taken when metadonne is true, and
 * otherwise another known version or a send as is. bonTelQuel, sonPasse and pisteDeLaTele together
 * test whether a track list plays on the TV unchanged, while relayable, estMkv and estMp4 classify
 * the container from the normalized mime; nothing keeps state.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.cast.RegleEnvoiFilm
import com.quavolix.app.cast.relais.RegleSonRelais.Piste
import java.util.Locale

/**
 * Choisit comment un film part vers la télé : lu tel quel par la télé,
 * par le relais du téléphone, ou sous une autre version connue du même film.
 */
object RegleDepartEnvoi {

    enum class Depart {
        /** La télé lit elle-même le fichier. */
        TELE_DIRECTE,

        /** Le son passe par le relais du téléphone. */
        RELAIS,

        /** Le relais serait utile mais l'appareil n'a pas d'encodeur. */
        SANS_ENCODEUR,

        /** Une autre version connue du film part à la place, voir [Decision.autre]. */
        AUTRE_CONNUE,
    }

    /**
     * raison builds up by appending each later cause after a comma, e.g. "son inconnu, appareil
     * sans encodeur, aucune autre version connue".
     */
    class Decision(
        val depart: Depart,
        val raison: String,
        /** Prévenir que le son envoyé risque de ne pas convenir. */
        val avertir: Boolean = false,
        /** Indice, dans les autres versions, de celle à envoyer. */
        val autre: Int? = null,
    )

    /** Types MIME de son que la télé lit elle-même. */
    val SONS_TELE = setOf(
        "audio/mp4a-latm",
        "audio/mpeg",
        "audio/opus",
        "audio/vorbis",
        "audio/flac",
    )

    /**
     * An empty list fails because there is no track. A single track passes on its codec alone,
     * while several tracks also need the chosen track's language to equal languePrise after
     * RegleSonRelais.langue on both sides.
     */
    fun bonTelQuel(pistes: List<Piste>, langue: String?): Boolean {
        val d = pisteDeLaTele(pistes) ?: return false
        if (pistes.size > 1) {
            // With several tracks and no wanted language the right track cannot be confirmed, so
            // the version is refused.
            langue ?: return false
            if (RegleSonRelais.langue(d.langue) != RegleSonRelais.langue(langue)) return false
        }
        return sonPasse(d.mime)
    }

    /**
     * [pistes] : pistes son du fichier, `null` si elles sont inconnues.
     * [autres] : pistes des autres versions connues du film, dans l'ordre ;
     * une entrée `null` est ignorée.
     */
    fun decider(
        directe: Boolean,
        mime: String?,
        pistes: List<Piste>?,
        languePrise: String?,
        metadonne: Boolean,
        autres: List<List<Piste>?> = emptyList(),
    ): Decision {

        if (directe) return Decision(Depart.TELE_DIRECTE, "direct")

        // Le son de ce format n'est pas examiné.
        if (!relayable(mime)) return Decision(Depart.TELE_DIRECTE, "format sans test du son")

        // An empty list means the file is known to be silent, while null means the tracks are
        // unknown and falls through to the checks below.
        if (pistes != null && pistes.isEmpty()) return Decision(Depart.TELE_DIRECTE, "aucun son")

        if (pistes != null && bonTelQuel(pistes, languePrise)) return Decision(Depart.TELE_DIRECTE,
            "piste par défaut dans la langue voulue, son lu par la télé")

        // If the chosen track's codec plays on the TV, bonTelQuel can only have failed on
        // language, which picks the cause text.
        val raison = if (pistes == null) "son inconnu" else {
            if (sonPasse(pisteDeLaTele(pistes)?.mime)) "piste par défaut pas dans la langue voulue"
            else "son de la piste par défaut pas lu par la télé"
        }

        // Every later branch assumes metadonne is false, which is why their causes all add
        // "appareil sans encodeur".
        if (metadonne) return Decision(Depart.RELAIS, raison)

        // For mkv, any other version at all gives SANS_ENCODEUR without testing it, and with none
        // the file goes as is, warned only when its tracks were known to be bad.
        if (estMkv(mime)) {
            if (autres.isNotEmpty()) return Decision(Depart.SANS_ENCODEUR, "$raison, appareil sans encodeur")
            return Decision(Depart.TELE_DIRECTE,
                "$raison, appareil sans encodeur, aucune autre version", avertir = pistes != null)
        }

        // Une autre version dont la piste par défaut convient telle quelle.
        autres.indexOfFirst { bonTelQuel(it ?: return@indexOfFirst false, languePrise) }
            .takeIf { it >= 0 }
            ?.let { return Decision(Depart.AUTRE_CONNUE,
                "$raison, appareil sans encodeur, autre version dans la langue voulue", autre = it) }

        // Son de ce fichier inconnu : une autre version dont le son passe, à défaut de langue.
        if (pistes == null) {
            // This second pass drops the language test and accepts the first non-null version
            // whose chosen track's codec is in SONS_TELE.
            val avecSon = autres
                .indexOfFirst { sonPasse(pisteDeLaTele(it ?: return@indexOfFirst false)?.mime) }
            if (avecSon >= 0) return Decision(Depart.AUTRE_CONNUE,
                "$raison, appareil sans encodeur, autre version dont le son passe", autre = avecSon)
            return Decision(Depart.TELE_DIRECTE,
                "$raison, appareil sans encodeur, aucune autre version connue")
        }

        // Tracks known to be unsuitable and no suitable other version: the file still goes
        // directly, with avertir set.
        return Decision(Depart.TELE_DIRECTE,
            "$raison, appareil sans encodeur, aucune autre version connue",
            avertir = true)
    }

    /** Formats dont le son peut passer par le relais : mkv et ceux que [RegleEnvoiFilm] lit. */
    fun relayable(mime: String?): Boolean =
        estMkv(mime) || estMp4(mime)

    /**
     * True only for non-authentique files in an mkv or mp4-like format.
     */
    fun sonATester(authentique: Boolean, mime: String?): Boolean =
        !authentique && relayable(mime)

    /**
     * Case-insensitive: "AUDIO/OPUS" passes, null does not.
     */
    fun sonPasse(mime: String?): Boolean =
        mime != null && mime.lowercase(Locale.ROOT) in SONS_TELE

    fun estMkv(mime: String?) = propre(mime) == "mkv"

    fun estMp4(mime: String?) = RegleEnvoiFilm.lisible(propre(mime))

    /**
     * Trims, keeps what follows the first dot and lowercases, so " video/X.MKV " gives "mkv"; a
     * value without a dot is kept whole, so "mkv" also gives "mkv".
     */
    private fun propre(mime: String?) = mime?.trim()?.substringAfter('.')?.lowercase(Locale.ROOT)

    /** La piste marquée par défaut, sinon la première. */
    fun pisteDeLaTele(pistes: List<Piste>): Piste? =
        pistes.firstOrNull { it.parDefaut } ?: pistes.firstOrNull()
}
