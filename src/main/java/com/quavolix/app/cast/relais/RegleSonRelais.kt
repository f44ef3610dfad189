/*
 * Pure audio relay rules with no Android dependency: they decide whether a track is copied,
 * decoded or rejected by its MIME type, downmix interleaved 16-bit PCM to stereo, build the
 * two-byte AAC-LC AudioSpecificConfig and pick an audio track by language. versStereo produces the
 * CANAUX_SORTIE layout that configAac describes by default, and configAac relies on frequenceAac
 * to snap any rate onto the FREQUENCES table. choisir normalises both the requested code and each
 * track's code through langue, which tries CODES_B first and then the lazily built TROIS_VERS_DEUX
 * map.
 */
package com.quavolix.app.cast.relais

import java.util.Locale
import kotlin.math.abs

/**
 * Règles PURES du relais audio — aucun détail d'Android / MediaCodec, donc entièrement testable sur JVM.
 */
object RegleSonRelais {

    enum class Traitement { COPIER, DECODER, IMPOSSIBLE }

    /** Décision de traitement selon le MIME : AAC → on copie ; sinon on décode si l'encodeur l'accepte,
     *  sinon impossible. */
    fun traitement(mime: String?, encodeurDisponible: ((String) -> Boolean)): Traitement {
        // The AAC check ignores case, but encodeurDisponible receives the MIME exactly as given,
        // so the callback must handle case itself; a null MIME is rejected without calling it.
        if (mime == null) return Traitement.IMPOSSIBLE
        val m = mime.lowercase()
        if (m == AAC) return Traitement.COPIER
        return if (encodeurDisponible(mime)) Traitement.DECODER else Traitement.IMPOSSIBLE
    }

    /** Voix claires seulement si l'audio est décodé et que l'option est active. */
    fun voixClaires(traitement: Traitement, elevenLabsActif: Boolean): Boolean =
        traitement == Traitement.DECODER && elevenLabsActif

    /**
     * Output channel count, also the default channel value packed by configAac.
     */
    const val CANAUX_SORTIE = 2
    const val DEBIT_AAC = 192_000
    const val AAC = "audio/mp4a-latm"

    /** Duplique (ou mixe) des échantillons PCM entrelacés en stéréo. Pur.
     *  Couvre mono/stéréo/5.1/7.1 et tout autre nombre de canaux (alternance G/D au-delà de 8) :
     *  la vidéo reste audible même avec un layout exotique.
     *
     *  Mixage stéréo : on n'additionne pas brut (ça saturerait / ferait sonner faible) — on répartit
     *  les canaux G/D selon leur nature, puis on renormalise par la somme des poids pour ne jamais
     *  dépasser la plage 16 bits (pas de clipping). */
    fun versStereo(source: ShortArray, canauxEntree: Int): ShortArray {
        // Stereo input comes back as the same array, not a copy, so writing to the result changes
        // the source.
        if (canauxEntree == 2) return source
        val canaux = canauxEntree.coerceAtLeast(1)
        // Integer division drops trailing samples that do not fill a whole frame, e.g. 13 samples
        // at 6 channels give 2 frames.
        val cadres = source.size / canaux
        val sortie = ShortArray(cadres * CANAUX_SORTIE)
        if (canauxEntree == 1) {
            // Mono → on duplique tel quel.
            for (i in 0 until cadres) {
                sortie[i * 2] = source[i]
                sortie[i * 2 + 1] = source[i]
            }
            return sortie
        }
        val poidsG = coefficients(canauxEntree, gauche = true)
        val poidsD = coefficients(canauxEntree, gauche = false)
        // On calcule une fois le facteur de normalisation pour éviter le clipping.
        val normG = poidsG.sum().coerceAtLeast(1f)
        val normD = poidsD.sum().coerceAtLeast(1f)
        // For 5.1 each side's weights are 1 + 0.707 + 0.707 = 2.414, so a full-scale front-left
        // sample of 32767 comes out near 13574 on the left, and a weighted sum divided by this
        // norm stays within the 16-bit range.
        val norm = maxOf(normG, normD, 1f)
        for (cadre in 0 until cadres) {
            var g = 0f
            var d = 0f
            val base = cadre * canauxEntree
            for (c in 0 until canauxEntree) {
                val v = source[base + c].toFloat()
                g += v * poidsG[c]
                d += v * poidsD[c]
            }
            sortie[cadre * 2] = borne(g / norm)
            sortie[cadre * 2 + 1] = borne(d / norm)
        }
        return sortie
    }

    /** Poids par canal selon le layout. Les noms désignent la position de chaque canal,
     *  ce qui rend la table lisible et modifiable sans toucher au calcul. */
    private fun coefficients(canaux: Int, gauche: Boolean): FloatArray {
        val c = 0.707f // niveau centre/surround (-3 dB)
        val gain = FloatArray(canaux)
        // A layout outside 3 to 8 channels alternates by index, so 10 channels put even indices on
        // the left and odd ones on the right at full weight.
        val ordre = when (canaux) {
            3 -> listOf("G", "D", "C")
            4 -> listOf("G", "D", "AG", "AD")
            5 -> listOf("G", "D", "C", "AG", "AD")
            6 -> listOf("G", "D", "C", "B", "AG", "AD")
            7 -> listOf("G", "D", "C", "B", "AC", "CG", "CD")
            8 -> listOf("G", "D", "C", "B", "AG", "AD", "CG", "CD")
            else -> List(canaux) { i -> if (i % 2 == 0) "G" else "D" }
        }
        for ((i, position) in ordre.withIndex()) {
            // Centre positions feed both sides at 0.707, side and rear positions only their own
            // side, and position B gets 0 on both.
            gain[i] = when (position) {
                "G" -> if (gauche) 1f else 0f
                "D" -> if (gauche) 0f else 1f
                "C", "AC" -> c
                "AG", "CG" -> if (gauche) c else 0f
                "AD", "CD" -> if (gauche) 0f else c
                else -> 0f // "B" : volontairement absent du mixage.
            }
        }
        return gain
    }

    /**
     * Clamps to the Short range first, then toInt truncates toward zero, so 100.9 becomes 100 and
     * -100.9 becomes -100.
     */
    private fun borne(valeur: Float): Short =
        valeur.coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()

    /** Conf AudioSpecificConfig AAC-LC. L'index de fréquence vient de la table — pas d'indices magiques. */
    fun configAac(frequence: Int, canaux: Int = CANAUX_SORTIE): ByteArray {
        // At 44,100 Hz stereo the index is 4, so b0 = (2 shl 3) or 2 = 0x12 and b1 = (0 shl 7) or
        // (2 shl 3) = 0x10: object type, frequency index and channel count are packed in that
        // order.
        val index = FREQUENCES.indexOf(frequenceAac(frequence)).coerceAtLeast(0)
        val type = 2 // AAC-LC
        val b0 = ((type shl 3) or (index shr 1)).toByte()
        val b1 = (((index and 1) shl 7) or (canaux shl 3)).toByte()
        return byteArrayOf(b0, b1)
    }

    /**
     * Position in this array is the frequency index written by configAac; because it is in
     * descending order, a tie in frequenceAac picks the higher rate, e.g. 46,050 Hz gives 48,000.
     */
    private val FREQUENCES = intArrayOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000,
        22_050, 16_000, 12_000, 11_025, 8_000, 7_350,
    )

    /** Fréquence la plus proche de la table AAC — en repli sur 48 kHz si vide (ne plante jamais). */
    fun frequenceAac(cible: Int): Int = FREQUENCES.minByOrNull { abs(it - cible) } ?: 48_000

    // ---- Langue ---------------------------------------------------------------------------

    /** Langue ISO-639-1 d'un code MKV/Matroska (souvent ISO-639-2 : fre/fra, eng, spa…). null si indéfinie. */
    fun langue(code: String?): String? {
        if (code == null) return null
        // Only the part before the first hyphen or underscore counts, so "fre-CA" reduces to "fre"
        // and "en_US" to "en".
        val c = code.trim().lowercase().substringBefore('-').substringBefore('_')
        if (c.length !in 2..3) return null
        if (c == "mul" || c == "und" || c == "zxx") return null
        if (c.length == 2) return c // déjà ISO-639-1 : on renvoie tel quel
        // Unknown three-letter codes are returned unchanged, so two tracks still match when they
        // share the same unmapped code.
        return CODES_B[c] ?: TROIS_VERS_DEUX[c] ?: c
    }

    /** Piste préférée : la langue demandée si dispo, sinon celle marquée "par défaut", sinon la première. */
    fun choisir(pistes: List<Piste>, langueDemandee: String?, preferAac: Boolean = false): Piste? {
        val demandee = langue(langueDemandee)
        val dispo = if (demandee != null) {
            // Request and tracks both go through langue, so "fra", "fre" and "fr" compare equal.
            pistes.filter { langue(it.langue) == demandee }
        } else emptyList()
        // Si demandé, une piste AAC de la langue voulue passe en premier.
        if (preferAac) dispo.firstOrNull { it.mime?.lowercase() == AAC }?.let { return it }
        // The default-flag and first-track fallbacks ignore language; an empty list yields null.
        return dispo.firstOrNull()
            ?: pistes.firstOrNull { it.parDefaut }
            ?: pistes.firstOrNull()
    }

    class Piste(val index: Int, val mime: String?, val langue: String?, val parDefaut: Boolean)

    /** ISO-639-2/B (bibliographique) → ISO-639-1. */
    private val CODES_B = buildMap {
        /**
         * Checked before TROIS_VERS_DEUX, so these bibliographic codes win over any Locale
         * mapping.
         */
        put("fre", "fr"); put("ger", "de"); put("dut", "nl"); put("chi", "zh"); put("cze", "cs")
        put("gre", "el"); put("per", "fa"); put("rum", "ro"); put("slo", "sk"); put("alb", "sq")
        put("arm", "hy"); put("baq", "eu"); put("bur", "my"); put("geo", "ka"); put("ice", "is")
        put("mac", "mk"); put("mao", "mi"); put("may", "ms"); put("tib", "bo"); put("wel", "cy")
    }

    /** Repli ISO-639-2/T → 639-1 piloté par Locale.getISO3Language. Évite une table à la main. */
    private val TROIS_VERS_DEUX: Map<String, String> by lazy {
        // Built on the first lookup that misses CODES_B; languages whose ISO3 code throws are
        // skipped, and toMap keeps the last pair when two share a three-letter code.
        Locale.getISOLanguages().mapNotNull { iso2 ->
            runCatching { Locale(iso2).isO3Language }.getOrNull()?.let { it to iso2 }
        }.toMap()
    }
}
