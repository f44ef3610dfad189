/*
 * Builds a fingerprint of the device (memory, cores, heap, screen definition, HDR, audio and video
 * decoders, ABI, recent server throughput) and keeps it in a volatile cache, so get() detects only
 * on first use and refresh() forces a new pass. Each probe in detect is wrapped on its own: a
 * failure is logged through Erreurs and gives an empty or "inconnu" value instead of aborting the
 * whole profile. familyOf maps manufacturer and model strings to a hardware family that may carry
 * a localized quirk note. noteIfNew runs on a background thread and writes an activity-log entry
 * only when a compact signature differs from the one kept in shared preferences.
 */
package com.quavolix.app.maintenance

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.os.Build
import android.view.Display
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.moteur.NiveauCache
import com.quavolix.app.net.SpeedHistory
import com.quavolix.app.settings.SettingsStore

/**
 * Empreinte de l'appareil et catalogue de quirks connus.
 *
 * Le profil est noté dans le journal d'activité quand il change.
 */
object DeviceProfile {

    /**
     * Private preferences file whose only entry is the signature of the last profile logged by
     * noteIfNew.
     */
    private const val PREFS = "device_profile"
    private const val KEY_SIGNATURE = "signature"

    /** Famille de matériel. */
    enum class Family(
        private val fr: String,
        /** Quirk connu à mentionner, s'il y en a un. */
        private val frNote: String?,
    ) {
        FIRE_TV("Amazon Fire TV",
            "Pas de Google Play : mises à jour d’quavoLix à installer à la main."),
        FORMULER("Formuler",
            "Pas de décodeur AC3 / E-AC3 sur certains modèles : décodeur audio intégré d’quavoLix."),
        SONY("Sony", null),
        PHILIPS("Philips", null),
        XIAOMI("Xiaomi", null),
        SHIELD("NVIDIA Shield", null),
        GOOGLE("Google (Chromecast)", null),
        OTHER("Autre", null),
        ;

        /**
         * Translated on every read rather than stored, so the label follows the current Tr locale.
         */
        val label: String get() = Tr.t(fr)

        /** Note localisée, absente s'il n'y a pas de quirk connu. */
        val note: String? get() = frNote?.let(Tr::t)
    }

    /** Cache de la détection : l'interrogation des capacités vidéo n'est ni instantanée ni utile à refaire. */
    @Volatile private var cached: Profile? = null

    /** L'empreinte de cet appareil : mémoire, matériel, capacités vidéo, réseau. */
    data class Profile(
        val family: Family,
        val brand: String,
        val model: String,
        val android: String,
        val ramGb: Double,
        val cores: Int,
        val heapMb: Long,
        val lowEnd: Boolean,
        /** « 4K », « Full HD », « HD », « SD » ou « inconnu ». */
        val screen: String,
        val hdr: Boolean,
        val ac3: Boolean,
        val hevc: Boolean,
        val uhdDecoder: Boolean,
        val arm: Boolean,
        /** Débit moyen des relevés LIST des 7 derniers jours, en kb/s. */
        val serverKbps: Long?,
    ) {
        /**
         * Single-line summary for the log. For example, ramGb 1.83 is shown as "1.8 Go" with the
         * locale's decimal separator. The AC3 remark appears only when no AC3/E-AC3 decoder was
         * found, and the economy remark only when lowEnd is true.
         */
        val oneLine: String get() {
            val mem = String.format(Tr.locale(), Tr.t("%.1f Go"), ramGb)
            val ecran = Tr.t(screen)
            val ac3Note = if (ac3) "" else Tr.t(" \u00b7 pas de décodeur AC3 (décodeur intégré)")
            val eco = if (lowEnd) Tr.t(" \u00b7 mode économe") else ""
            return "$brand $model \u00b7 Android $android \u00b7 $mem \u00b7 $ecran$ac3Note$eco"
        }
    }

    // --- profil ---

    fun get(context: Context): Profile =
        cached ?: detect(context.applicationContext).also { cached = it }

    /** Refait la détection et remplace le cache. */
    fun refresh(context: Context): Profile =
        detect(context.applicationContext).also { cached = it }

    private fun detect(context: Context): Profile {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)

        // If listing the codecs fails, the list is empty, so ac3, hevc and uhdDecoder all come out
        // false.
        val decoders = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder }
        }.onFailure { Erreurs.noter("maintenance", "lister les décodeurs vidéo", it) }.getOrDefault(emptyList())

        // True when any decoder advertises the MIME type, compared without regard to case.
        fun decodes(type: String) = decoders.any { c -> c.supportedTypes.any { it.equals(type, ignoreCase = true) } }

        // True only when an HEVC or AVC decoder reports 3840×2160 as a supported size. An
        // exception while reading the capabilities of one type counts as false for that type and
        // does not stop the search.
        val uhdDecoder = decoders.any { c ->
            c.supportedTypes.filter { it.equals("video/hevc", ignoreCase = true) || it.equals("video/avc", ignoreCase = true) }
                .any { type ->
                    runCatching {
                        c.getCapabilitiesForType(type).videoCapabilities?.isSizeSupported(3840, 2160) == true
                    }.getOrDefault(false)
                }
        }

        val (screenLabel, hdr) = screenOf(context)

        // Average of the per-entry avgKbps over LIST entries from the last 7 days, truncated to
        // Long. For example, 800 and 1300 give 1050. It is null when there are no such entries or
        // when reading fails.
        val serverKbps = runCatching {
            SpeedHistory.days(7).filter { it.kind == SpeedHistory.Kind.LIST }.map { it.avgKbps }
                .takeIf { it.isNotEmpty() }?.average()?.toLong()
        }.onFailure { Erreurs.noter("maintenance", "lire l'historique de débit", it) }.getOrNull()

        // ramGb divides total bytes by 2^30, so 2147483648 bytes gives 2.0. heapMb is the VM's
        // maximum heap in MiB.
        return Profile(
            family = familyOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty()),
            brand = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() },
            model = Build.MODEL.orEmpty(),
            android = Build.VERSION.RELEASE.orEmpty(),
            ramGb = mi.totalMem / 1_073_741_824.0,
            cores = Runtime.getRuntime().availableProcessors(),
            heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024),
            lowEnd = DeviceClass.isLowEnd(context),
            screen = screenLabel,
            hdr = hdr,
            ac3 = decodes("audio/ac3") || decodes("audio/eac3"),
            hevc = decodes("video/hevc"),
            uhdDecoder = uhdDecoder,
            arm = Build.SUPPORTED_ABIS.any { it.startsWith("arm") },
            serverKbps = serverKbps,
        )
    }

    /** Libellé de définition de l'écran principal et prise en charge du HDR. */
    private fun screenOf(context: Context): Pair<String, Boolean> = runCatching {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        // Takes the larger side over all supported modes, so a 4K panel currently running at 1080p
        // still counts as 4K. The current mode's width is used only when the mode list is empty.
        val width = display.supportedModes.maxOfOrNull { maxOf(it.physicalWidth, it.physicalHeight) }
            ?: display.mode.physicalWidth
        // Sans HDR annoncé, on suppose SDR.
        val hdr = Build.VERSION.SDK_INT >= 24 &&
            display.hdrCapabilities?.supportedHdrTypes?.isNotEmpty() == true
        // Any exception in this block, such as a missing display, yields the pair ("inconnu",
        // false).
        Pair(screenLabel(width), hdr)
    }.onFailure { Erreurs.noter("maintenance", "lire les capacités de l'écran", it) }
        .getOrDefault(Pair("inconnu", false))

    /** Libellé de définition d'après la plus grande dimension en pixels. */
    internal fun screenLabel(width: Int): String = when {
        // Thresholds sit a little below the nominal widths: 3840 gives "4K", 1920 "Full HD", 1280
        // "HD", 720 "SD", and 0 or a negative value "inconnu".
        width >= 3800 -> "4K"
        width >= 1900 -> "Full HD"
        width >= 1200 -> "HD"
        width > 0 -> "SD"
        else -> "inconnu"
    }

    // --- quirks connus ---

    /** La famille est devinée à partir de la marque et du modèle. */
    internal fun familyOf(manufacturer: String, model: String): Family {
        // The first matching branch wins, so order matters. For example, a model containing
        // "shield" is SHIELD even if the manufacturer contains "google", because the nvidia test
        // comes first.
        val m = manufacturer.lowercase()
        val mo = model.lowercase()
        return when {
            "amazon" in m || mo.startsWith("aft") -> Family.FIRE_TV
            "formuler" in m || "formuler" in mo -> Family.FORMULER
            "sony" in m -> Family.SONY
            "philips" in m || "tpvision" in m || "tp vision" in m -> Family.PHILIPS
            "xiaomi" in m || mo.startsWith("mibox") || "mi box" in mo -> Family.XIAOMI
            "nvidia" in m || "shield" in mo -> Family.SHIELD
            "google" in m || "chromecast" in mo -> Family.GOOGLE
            else -> Family.OTHER
        }
    }

    /** Tampon TV conseillé : plus de réserve contre les coupures. */
    fun recommendedBuffer(): SettingsStore.TvBufferMode = SettingsStore.TvBufferMode.AGGRESSIVE

    /** Libellé localisé du mode de tampon. */
    fun bufferLabel(mode: SettingsStore.TvBufferMode): String = when (mode) {
        // REACTIVE and NORMAL use fixed seconds in their text, while AGGRESSIVE reads its target
        // from NiveauCache.AGRESSIF.cibleSecondes.
        SettingsStore.TvBufferMode.REACTIVE -> Tr.t("Réactif (cible 5 s)")
        SettingsStore.TvBufferMode.NORMAL -> Tr.t("Normal (cible 11 s)")
        SettingsStore.TvBufferMode.AGGRESSIVE ->
            Tr.f("%1\$s (cible %2\$d s)", Tr.t("Agressif"), NiveauCache.AGRESSIF.cibleSecondes)
    }

    fun bufferReason(): String =
        Tr.t("réglage d’origine : plus de réserve contre les coupures")

    /**
     * En arrière-plan : note le profil dans le journal quand sa signature a changé
     * depuis la dernière fois.
     */
    fun noteIfNew(context: Context) {
        val appContext = context.applicationContext
        // Detection can call MediaCodecList and the display service, so it runs off the calling
        // thread. Any failure is only logged.
        val thread = Thread({
            runCatching {
                val p = get(appContext)
                val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Only brand, model, Android release, screen label and AC3 support make up the
                // signature. Changes in RAM, HDR or throughput therefore produce no new log entry.
                val signature = "${p.brand}|${p.model}|${p.android}|${p.screen}|${p.ac3}"
                if (prefs.getString(KEY_SIGNATURE, null) != signature) {
                    // The new signature is stored before the log entry is recorded, so an
                    // identical profile is logged at most once.
                    prefs.edit().putString(KEY_SIGNATURE, signature).apply()
                    ActivityLog(appContext).record(
                        ActivityLog.Event.DEVICE_DETECTED,
                        "${p.oneLine}\nRéglages automatiques : images ${if (p.lowEnd) "allégées" else "normales"} · " +
                            "tampon TV conseillé ${bufferLabel(recommendedBuffer())} (${bufferReason()})",
                    )
                }
            }.onFailure { Erreurs.noter("maintenance", "noter le profil de l'appareil", it) }
        }, "quavolix-device-profile")
        // As a daemon the thread never keeps the process alive, and minimum priority keeps it
        // behind UI work.
        thread.isDaemon = true
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }
}
