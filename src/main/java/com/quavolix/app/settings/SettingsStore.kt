/*
 * Reads and writes the app's settings in one private SharedPreferences file, and turns stored
 * strings back into enums, always falling back to a fixed default so unknown or older values never
 * throw. Most setters write with apply() and then call BackupCoordinator.schedule; a few first-run
 * flags use commit() so they are written at once. Several getters map older stored values onto
 * current ones (XLARGE, VLC, lofa_son_decode). The decrypted TMDB key is held in a companion field
 * that all instances share, so every instance sees the same key after a set. The class can also
 * empty the app's cache directory and report how many bytes it freed.
 */
package com.quavolix.app.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.cheminreglages.RegleReglages
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.security.SecretBox
import com.quavolix.app.ui.tv.PolitiqueApercu

import java.io.File


/** Réglages de l'application, stockés dans des SharedPreferences. */
class SettingsStore(context: Context) {
    /**
     * The application context is kept rather than the caller's context, so the store can outlive
     * an Activity without holding on to it.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Every getter and setter in the class reads and writes through this single preferences file,
     * named by this string.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("quavolix_settings", Context.MODE_PRIVATE)

    /**
     * Both fields are in bytes; freedBytes is the size before clearing minus the size after, and
     * is never below zero.
     */
    data class CacheClearResult(val freedBytes: Long, val remainingBytes: Long)

    enum class SynchroTv {
        AUTO,
        DESACTIVEE
    }

    enum class ImageQuality {
        AUTO,
        HIGH,
        LIGHT
    }

    enum class FilmQualityLimit {
        BEST,
        FULL_HD,
        HD,
        SD
    }

    enum class TvBufferMode {
        REACTIVE,
        NORMAL,
        AGGRESSIVE
    }

    enum class TvRequestProfile {
        LIKE_FILMS,
        ANDROID,
        MULTIMEDIA,
        LEGACY;

        val label: String
            get() = when (this) {
                LIKE_FILMS -> Tr.t("Comme les films")
                ANDROID -> Tr.t("Lecteur Android")
                MULTIMEDIA -> Tr.t("Lecteur multimédia")
                LEGACY -> Tr.t("Ancien quavoLix")
            }
    }

    enum class TvStreamFormat {
        AUTO,
        TS,
        HLS
    }

    enum class Decodage {
        APPAREIL,
        SYNCHRONE,
        AUTOMATIQUE,
        ASYNCHRONE
    }

    enum class InterfaceLayout {
        RAIL,
        TOP_BAR,
        MARVIN,
        FRIPON
    }

    enum class HighlightColor {
        BLUE,
        CYAN,
        GREEN,
        ORANGE,
        RED,
        PURPLE,
        PINK,
        GOLD,
        INDIGO,
        TEAL,
        BROWN,
        SLATE
    }

    /**
     * Each value is the maximum age in milliseconds, for example 3 days × 86 400 000 ms = 259 200
     * 000 ms.
     */
    enum class EpgRefreshInterval(val maxAgeMillis: Long) {
        ONE_DAY(86_400_000L),
        THREE_DAYS(259_200_000L),
        ONE_WEEK(604_800_000L)
    }

    enum class ThemeMode { LIGHT, DARK }
    enum class TextSize(val factor: Float) { NORMAL(1f), LARGE(1.10f), VERY_LARGE(1.20f) }

    /** Taille totale d'un fichier ou d'un dossier, en octets. */
    private fun sizeOf(file: File): Long {
        // A missing path counts as zero bytes, so an absent cache directory gives 0 rather than an
        // error.
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        var total = 0L
        // listFiles() returns null for an unreadable directory, and such a directory then adds
        // nothing to the total. Sub-directories are summed by recursion.
        file.listFiles()?.forEach { total += sizeOf(it) }
        return total
    }

    /** Vide le cache temporaire et indique l'espace libéré et restant. */
    fun clearTemporaryCache(): CacheClearResult {
        val before = sizeOf(appContext.cacheDir)
        // Only the cache directory's contents are deleted, not the directory itself. Each entry
        // runs in its own runCatching, so one failed deletion does not stop the rest.
        appContext.cacheDir.listFiles()?.forEach { file ->
            runCatching { file.deleteRecursively() }
        }
        val remaining = sizeOf(appContext.cacheDir)
        // Files that could not be deleted stay in remaining. If other code writes to the cache
        // while it is being cleared, before − remaining could go negative, and coerceAtLeast turns
        // that into 0. Example: 10 MB before and 2 MB left gives freed 8 MB and remaining 2 MB.
        return CacheClearResult((before - remaining).coerceAtLeast(0L), remaining.coerceAtLeast(0L))
    }

    fun themeMode(): ThemeMode {
        val saved = prefs.getString(KEY_THEME_MODE, null) ?: "DARK"
        // Both a missing key and an unrecognised name resolve to DARK.
        return runCatching { ThemeMode.valueOf(saved) }.getOrDefault(ThemeMode.DARK)
    }

    fun setThemeMode(mode: ThemeMode) { prefs.edit().putString(KEY_THEME_MODE, mode.name).apply(); BackupCoordinator.schedule(appContext) }

    fun textSize(): TextSize {
        // If the key is missing, the value is NORMAL. The ?: "" branch makes a null value fail
        // valueOf below, which then falls back to NORMAL.
        val savedTextSize = prefs.getString(KEY_TEXT_SIZE, "NORMAL") ?: ""
        // L'ancienne valeur XLARGE est lue comme LARGE.
        if (savedTextSize == "XLARGE") return TextSize.LARGE
        return runCatching { TextSize.valueOf(savedTextSize) }.getOrDefault(TextSize.NORMAL)
    }

    fun setTextSize(size: TextSize) { prefs.edit().putString(KEY_TEXT_SIZE, size.name).apply(); BackupCoordinator.schedule(appContext) }

    /**
     * Returns null when the user has never chosen, so a caller can tell "never set" apart from an
     * explicit false.
     */
    fun boldTextChoice(): Boolean? = if (prefs.contains(KEY_BOLD_TEXT)) prefs.getBoolean(KEY_BOLD_TEXT, false) else null

    fun setBoldText(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BOLD_TEXT, enabled).apply()
        BackupCoordinator.schedule(appContext)
    }

    fun highlightColor(): HighlightColor {
        val saved = prefs.getString(KEY_HIGHLIGHT_COLOR, HighlightColor.BLUE.name) ?: ""
        // An unknown stored name (for example one no longer in the enum) falls back to BLUE.
        return runCatching { HighlightColor.valueOf(saved) }.getOrDefault(HighlightColor.BLUE)
    }

    fun setHighlightColor(color: HighlightColor) {
        prefs.edit().putString(KEY_HIGHLIGHT_COLOR, color.name).apply()
        BackupCoordinator.schedule(appContext)
    }

    /** Couleur d'accent choisie. */
    fun highlightColorInt(color: HighlightColor = highlightColor()): Int = when (color) {
        HighlightColor.BLUE -> Color.rgb(0, 112, 255)
        HighlightColor.CYAN -> Color.rgb(0, 145, 190)
        HighlightColor.GREEN -> Color.rgb(25, 145, 85)
        HighlightColor.ORANGE -> Color.rgb(230, 120, 20)
        HighlightColor.RED -> Color.rgb(205, 62, 62)
        HighlightColor.PURPLE -> Color.rgb(125, 80, 220)
        HighlightColor.PINK -> Color.rgb(215, 55, 140)
        HighlightColor.GOLD -> Color.rgb(200, 150, 0)
        HighlightColor.INDIGO -> Color.rgb(63, 81, 181)
        HighlightColor.TEAL -> Color.rgb(0, 150, 136)
        HighlightColor.BROWN -> Color.rgb(150, 95, 55)
        HighlightColor.SLATE -> Color.rgb(90, 108, 130)
    }

    /**
     * Darker variant of each accent, chosen by the same enum so it always pairs with
     * highlightColorInt for the same colour.
     */
    fun highlightDarkColorInt(color: HighlightColor = highlightColor()): Int = when (color) {
        HighlightColor.BLUE -> Color.rgb(0, 72, 190)
        HighlightColor.CYAN -> Color.rgb(0, 105, 145)
        HighlightColor.GREEN -> Color.rgb(15, 105, 60)
        HighlightColor.ORANGE -> Color.rgb(180, 80, 0)
        HighlightColor.RED -> Color.rgb(155, 38, 38)
        HighlightColor.PURPLE -> Color.rgb(88, 50, 175)
        HighlightColor.PINK -> Color.rgb(165, 30, 100)
        HighlightColor.GOLD -> Color.rgb(150, 105, 0)
        HighlightColor.INDIGO -> Color.rgb(40, 53, 147)
        HighlightColor.TEAL -> Color.rgb(0, 105, 92)
        HighlightColor.BROWN -> Color.rgb(105, 62, 32)
        HighlightColor.SLATE -> Color.rgb(60, 74, 92)
    }

    /**
     * Very light tint of each accent (every channel near 230–255), meant for backgrounds that pair
     * with the base colour.
     */
    fun highlightSoftColorInt(color: HighlightColor = highlightColor()): Int = when (color) {
        HighlightColor.BLUE -> Color.rgb(232, 242, 255)
        HighlightColor.CYAN -> Color.rgb(228, 247, 252)
        HighlightColor.GREEN -> Color.rgb(232, 248, 239)
        HighlightColor.ORANGE -> Color.rgb(255, 244, 230)
        HighlightColor.RED -> Color.rgb(255, 238, 238)
        HighlightColor.PURPLE -> Color.rgb(243, 237, 255)
        HighlightColor.PINK -> Color.rgb(253, 236, 246)
        HighlightColor.GOLD -> Color.rgb(255, 248, 225)
        HighlightColor.INDIGO -> Color.rgb(234, 237, 250)
        HighlightColor.TEAL -> Color.rgb(224, 245, 242)
        HighlightColor.BROWN -> Color.rgb(245, 237, 230)
        HighlightColor.SLATE -> Color.rgb(236, 240, 245)
    }

    /** Envoi des rapports (activé par défaut). */
    fun envoyerRapports(): Boolean = prefs.getBoolean(KEY_ENVOYER_RAPPORTS, true)
    fun setEnvoyerRapports(enabled: Boolean) { prefs.edit().putBoolean(KEY_ENVOYER_RAPPORTS, enabled).apply(); BackupCoordinator.schedule(appContext) }

    /** Consentement à ouvrir un autre lecteur vidéo. */
    fun consentAutreLecteur(): Boolean = prefs.getBoolean(KEY_CONSENT_AUTRE_LECTEUR, false)
    /**
     * Unlike most setters, this one does not schedule a backup.
     */
    fun setConsentAutreLecteur(enabled: Boolean) { prefs.edit().putBoolean(KEY_CONSENT_AUTRE_LECTEUR, enabled).apply() }

    /**
     * The stored name is read, with "VLC" mapped to MULTIMEDIA. A missing or invalid name gives
     * MULTIMEDIA. A stored LEGACY is also turned into MULTIMEDIA by takeUnless, so this getter
     * never returns LEGACY even though the enum still has it.
     */
    fun tvRequestProfile(): TvRequestProfile = runCatching {
        val saved = prefs.getString(KEY_TV_REQUEST_PROFILE, null) ?: ""
        // L'ancien profil VLC retiré devient le lecteur multimédia générique.
        TvRequestProfile.valueOf(if (saved == "VLC") TvRequestProfile.MULTIMEDIA.name else saved)
    }.getOrDefault(TvRequestProfile.MULTIMEDIA).takeUnless { it == TvRequestProfile.LEGACY }
        ?: TvRequestProfile.MULTIMEDIA

    fun tvStreamFormat(providerId: Long): TvStreamFormat {
        // The key is per provider: provider 42 reads "tv_stream_format_provider_42". A provider
        // that has never been set gets AUTO.
        val saved = prefs.getString(KEY_TV_STREAM_FORMAT_PREFIX + providerId, TvStreamFormat.AUTO.name) ?: ""
        return runCatching { TvStreamFormat.valueOf(saved) }.getOrDefault(TvStreamFormat.AUTO)
    }

    fun epgRefreshInterval(): EpgRefreshInterval {
        val saved = prefs.getString(KEY_EPG_REFRESH_INTERVAL, EpgRefreshInterval.ONE_DAY.name) ?: ""
        return runCatching { EpgRefreshInterval.valueOf(saved) }.getOrDefault(EpgRefreshInterval.ONE_DAY)
    }

    fun setEpgRefreshInterval(interval: EpgRefreshInterval) {
        prefs.edit().putString(KEY_EPG_REFRESH_INTERVAL, interval.name).apply()
        BackupCoordinator.schedule(appContext)
    }

    fun synchroTv(): SynchroTv = runCatching {
        // A missing key becomes "" so that valueOf throws and the result falls back to AUTO.
        SynchroTv.valueOf(prefs.getString(KEY_SYNCHRO_TV, null) ?: "")
    }.getOrDefault(SynchroTv.AUTO)

    fun imageQuality(): ImageQuality = runCatching {
        ImageQuality.valueOf(prefs.getString(KEY_IMAGE_QUALITY, ImageQuality.AUTO.name) ?: "")
    }.getOrDefault(ImageQuality.AUTO)

    fun filmQualityLimit(): FilmQualityLimit {
        val saved = prefs.getString(KEY_FILM_QUALITY_LIMIT, FilmQualityLimit.BEST.name) ?: ""
        return runCatching { FilmQualityLimit.valueOf(saved) }.getOrDefault(FilmQualityLimit.BEST)
    }

    fun setFilmQualityLimit(limit: FilmQualityLimit) { prefs.edit().putString(KEY_FILM_QUALITY_LIMIT, limit.name).apply(); BackupCoordinator.schedule(appContext) }

    fun moteurCacheAuto(): Boolean = prefs.getBoolean(KEY_MOTEUR_CACHE_AUTO, true)

    /**
     * The raw value is passed only when the key exists; otherwise null goes to
     * ReglagesParDefaut.cacheDepart, which decides the value in that case.
     */
    fun moteurCacheDepartSecondes(): Int = ReglagesParDefaut.cacheDepart(
        if (prefs.contains(KEY_MOTEUR_CACHE_DEPART_S)) prefs.getInt(KEY_MOTEUR_CACHE_DEPART_S, ReglagesParDefaut.CACHE_DEPART_S) else null
    )

    /**
     * A blank string is treated like no choice and read back as null.
     */
    fun lecteurAlternatif(): String? = prefs.getString(KEY_LECTEUR_ALTERNATIF, null)?.takeIf { it.isNotBlank() }

    fun setLecteurAlternatif(paquet: String?) {
        // Clearing with null stores "", which lecteurAlternatif reads back as null.
        prefs.edit().putString(KEY_LECTEUR_ALTERNATIF, paquet ?: "").apply()
        BackupCoordinator.schedule(appContext)
    }

    fun defautsPremiereInstallationFaits(): Boolean = prefs.getBoolean(KEY_DEFAUTS_PREMIERE, false)

    fun setDefautsPremiereInstallationFaits() {
        // commit() writes to disk before returning, so the flag is already saved even if the
        // process ends right after first-install setup.
        prefs.edit().putBoolean(KEY_DEFAUTS_PREMIERE, true).commit()
    }

    fun infoConfidentialiteVue(): Boolean = prefs.getBoolean(KEY_INFO_CONFIDENTIALITE, false)

    fun setInfoConfidentialiteVue(vue: Boolean) {
        prefs.edit().putBoolean(KEY_INFO_CONFIDENTIALITE, vue).apply()
    }

    /**
     * This is always the opposite of ampDecoding, so it never reads KEY_LOFA_SON_DECODE directly.
     */
    fun lofaSonDecode(): Boolean = !ampDecoding()

    fun lofaModeStandard(): Boolean = prefs.getBoolean(KEY_LOFA_STANDARD, false)

    fun lofaDecodage(): Decodage = runCatching {
        // A missing or unknown value resolves to APPAREIL.
        Decodage.valueOf(prefs.getString(KEY_LOFA_DECODAGE, null) ?: "")
    }.getOrDefault(Decodage.APPAREIL)

    fun lofaFrequenceAuto(): Boolean = prefs.getBoolean(KEY_LOFA_FREQUENCE, true)

    fun lofaTsCleNonStandard(): Boolean = prefs.getBoolean(KEY_LOFA_TS_CLE, true)

    /** Décodage audio par l'ampli ; à défaut, déduit de l'ancien réglage lofa_son_decode. */
    fun ampDecoding(): Boolean = when {
        // The newer audio_amp_decoding key takes priority whenever it exists.
        prefs.contains(KEY_AUDIO_AMP) -> prefs.getBoolean(KEY_AUDIO_AMP, false)
        // The older key stored the opposite meaning, so it is inverted: lofa_son_decode = true
        // gives ampDecoding false. With neither key set, the result is false.
        prefs.contains(KEY_LOFA_SON_DECODE) -> !prefs.getBoolean(KEY_LOFA_SON_DECODE, false)
        else -> false
    }

    /**
     * Only the new key is written. Once set, it always overrides the older lofa_son_decode value
     * in ampDecoding.
     */
    fun setAmpDecoding(enabled: Boolean) { prefs.edit().putBoolean(KEY_AUDIO_AMP, enabled).apply(); BackupCoordinator.schedule(appContext) }

    fun lofaTsDetectionImages(): Boolean = prefs.getBoolean(KEY_LOFA_TS_DETECTION, false)

    /** Apparence de la télécommande : « modern » ou « toon ». */
    fun lookTelecommande(): String = if (prefs.getString(KEY_LOOK_TELECOMMANDE, null) == "toon") "toon" else "modern"

    /**
     * Writes are normalised the same way, so only "toon" or "modern" can ever be stored.
     */
    fun setLookTelecommande(look: String) { prefs.edit().putString(KEY_LOOK_TELECOMMANDE, if (look == "toon") "toon" else "modern").apply() }

    fun assistantFait(): Boolean = prefs.getBoolean(KEY_ASSISTANT_FAIT, false)

    /**
     * This is written with commit() for the same reason as the first-install flag: it must be on
     * disk before the caller continues.
     */
    fun setAssistantFait() { prefs.edit().putBoolean(KEY_ASSISTANT_FAIT, true).commit() }

    /** Indique si le thème, la disposition et la taille de texte ont déjà été enregistrés. */
    fun choixApparenceEnregistres(): Triple<Boolean, Boolean, Boolean> = Triple(
        prefs.contains(KEY_THEME_MODE),
        prefs.contains(KEY_INTERFACE_LAYOUT),
        prefs.contains(KEY_TEXT_SIZE))

    /** Réglage de la voix : "off", "demande" ou "auto" ; "off" par défaut. */
    fun voixReglage(): String {
        val v = prefs.getString(KEY_VOIX, null)
        // Anything outside the three allowed values, including a missing key, reads as "off".
        return v?.takeIf { it in listOf("off", "demande", "auto") } ?: "off"
    }

    fun setVoixReglage(mode: String) {
        // Unknown modes are dropped silently and leave the stored value unchanged.
        if (mode !in listOf("off", "demande", "auto")) return
        prefs.edit().putString(KEY_VOIX, mode).apply(); BackupCoordinator.schedule(appContext)
    }

    /** Délai audio, borné à [0, AUDIO_DELAY_MAX_MS] et arrondi au pas AUDIO_DELAY_STEP_MS. */
    fun audioDelayMs(): Int {
        // First clamped to 0–300, then rounded down to a multiple of 25 by integer division. For
        // example, a stored 137 reads as 125, 400 reads as 300, and −10 reads as 0.
        return prefs.getInt(KEY_AUDIO_DELAY, 0)
            .coerceIn(0, AUDIO_DELAY_MAX_MS)
            .let { it / AUDIO_DELAY_STEP_MS * AUDIO_DELAY_STEP_MS }
    }

    fun setAudioDelayMs(delayMs: Int) {
        // The same clamping and rounding is applied before saving, so a stored value is always
        // already a multiple of 25 in range. Example: 260 is stored as 250.
        val fin = delayMs
            .coerceIn(0, AUDIO_DELAY_MAX_MS)
            .let { it / AUDIO_DELAY_STEP_MS * AUDIO_DELAY_STEP_MS }
        prefs.edit().putInt(KEY_AUDIO_DELAY, fin).apply()
        BackupCoordinator.schedule(appContext)
    }

    /** Clé TMDB, stockée chiffrée ; null si absente. */
    fun tmdbApiKey(): String? {
        // A cached "" means the lookup already ran and found no key, so it returns null without
        // reading preferences or decrypting again.
        cachedTmdbKey?.let { cached -> return cached.takeIf { it.isNotBlank() } }
        val stored = prefs.getString(KEY_TMDB_API_KEY, null)
        var key = ""
        if (stored != null && stored.isNotBlank()) {
            // A decryption failure is reported through Erreurs.noter and leaves key as "". That
            // empty result is cached too, so decryption is not tried again until setTmdbApiKey is
            // called.
            runCatching { SecretBox().decrypt(stored) }
                .onFailure { e -> Erreurs.noter("settings", "déchiffrer la clé TMDB", e) }
                .getOrNull()
                ?.let { key = it }
        }
        cachedTmdbKey = key
        return key.takeIf { it.isNotBlank() }
    }

    /**
     * Always returns the 60 000 ms constant; it reads nothing from preferences.
     */
    fun vodSkipStepMs(): Long = DEFAULT_VOD_SKIP_STEP_MS

    fun setTmdbApiKey(key: String?) {
        // Surrounding whitespace is removed; null, empty or blank input all mean "remove the key".
        val trimmed = key?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            prefs.edit().remove(KEY_TMDB_API_KEY).apply()
        } else {
            // If encryption fails, the method returns here, before touching preferences or the
            // cache, so the previous key stays in effect.
            val encrypted = runCatching { SecretBox().encrypt(trimmed) }
                .onFailure { Erreurs.noter("settings", "chiffrer la clé TMDB", it) }
                .getOrNull() ?: return
            prefs.edit().putString(KEY_TMDB_API_KEY, encrypted).apply()
        }
        // The plain trimmed text is cached ("" after a removal), so the next tmdbApiKey call
        // returns it without decrypting.
        cachedTmdbKey = trimmed
    }

    /**
     * The stored minutes (20 when the key is missing) are passed through
     * RegleReglages.prolongationReplayMin before being returned.
     */
    fun replayProlongationMin(): Int = RegleReglages.prolongationReplayMin(prefs.getInt(KEY_REPLAY_PROLONGATION, 20))
    fun setReplayProlongationMin(minutes: Int) {
        // Only 0, 5, 10, 20 or 30 are accepted; any other value is ignored without error.
        if (minutes !in REPLAY_PROLONGATIONS_MIN) return
        prefs.edit().putInt(KEY_REPLAY_PROLONGATION, minutes).apply()
        BackupCoordinator.schedule(appContext)
    }

    /**
     * The stored flag, false by default, goes through RegleReglages.tamponReplay before being
     * returned.
     */
    fun replayTamponDisque(): Boolean = RegleReglages.tamponReplay(prefs.getBoolean(KEY_REPLAY_TAMPON_DISQUE, false))
    fun setReplayTamponDisque(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_REPLAY_TAMPON_DISQUE, enabled).apply()
    }

    fun rappelChaineMorte(): Boolean = prefs.getBoolean(KEY_RAPPEL_MORTE, false)
    fun setRappelChaineMorte(enabled: Boolean) { prefs.edit().putBoolean(KEY_RAPPEL_MORTE, enabled).apply(); BackupCoordinator.schedule(appContext) }

    /** Enchaînement des épisodes (activé par défaut). */
    fun bingeActif(): Boolean = prefs.getBoolean(KEY_BINGE, true)
    fun setBingeActif(enabled: Boolean) { prefs.edit().putBoolean(KEY_BINGE, enabled).apply(); BackupCoordinator.schedule(appContext) }

    fun apercuReglage(): PolitiqueApercu.Reglage =
        PolitiqueApercu.Reglage.Companion(null).deCode(prefs.getString(KEY_APERCU, null))

    fun setApercuReglage(reglage: PolitiqueApercu.Reglage) {
        prefs.edit().putString(KEY_APERCU, reglage.code).apply()
        BackupCoordinator.schedule(appContext)
    }

    fun petiteBoxReglage(): PetiteBox.Reglage = runCatching {
        PetiteBox.Reglage.valueOf(prefs.getString(KEY_PETITE_BOX, PetiteBox.Reglage.AUTO.name) ?: "")
    }.getOrDefault(PetiteBox.Reglage.AUTO)

    fun setPetiteBoxReglage(reglage: PetiteBox.Reglage) {
        prefs.edit().putString(KEY_PETITE_BOX, reglage.name).apply()
        // apply() updates the in-memory preferences at once, so anything PetiteBox.reglageChange
        // reads already sees the new setting.
        PetiteBox.reglageChange()
    }

    fun setInterfaceLayout(layout: InterfaceLayout) { prefs.edit().putString(KEY_INTERFACE_LAYOUT, layout.name).apply(); BackupCoordinator.schedule(appContext) }

    fun interfaceLayout(): InterfaceLayout {
        // When no layout was ever saved, the default comes from
        // ReglagesParDefaut.INTERFACE_SANS_CHOIX. A saved but unknown name falls back to MARVIN
        // instead.
        val saved = prefs.getString(KEY_INTERFACE_LAYOUT, null) ?: ReglagesParDefaut.INTERFACE_SANS_CHOIX.name
        return runCatching { InterfaceLayout.valueOf(saved) }.getOrDefault(InterfaceLayout.MARVIN)
    }

    fun tmdbBackgroundEnabled(): Boolean = prefs.getBoolean(KEY_TMDB_BACKGROUND, true)

    /** Enregistre la disposition de façon synchrone. */
    fun commitInterfaceLayout(layout: InterfaceLayout) {
        prefs.edit().putString(KEY_INTERFACE_LAYOUT, layout.name).commit()
    }

    /** Vrai si l'application n'a jamais été mise à jour depuis son installation. */
    fun installationNeuve(): Boolean = runCatching {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // Equal install and update times mean no update has happened since install. Any failure in
        // the package lookup gives false.
        info.firstInstallTime == info.lastUpdateTime
    }.getOrDefault(false)

    fun tunnelDirectBouton(): Boolean = prefs.getBoolean(KEY_TUNNEL_DIRECT_BOUTON, false)

    fun setTunnelDirectBouton(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TUNNEL_DIRECT_BOUTON, enabled).apply()
    }

    fun tunnelSonsRefuses(): List<String> =
        (prefs.getString(KEY_TUNNEL_SONS_REFUSES, null) ?: "").split(';').filter { it.isNotBlank() }

    fun setTunnelSonsRefuses(sons: List<String>) {
        // An empty list is stored as "", which tunnelSonsRefuses reads back as an empty list.
        prefs.edit().putString(KEY_TUNNEL_SONS_REFUSES, sons.joinToString(";")).apply()
    }

    fun tunnelTitresEnEchec(): List<String> =
        (prefs.getString(KEY_TUNNEL_TITRES_ECHEC, null) ?: "").split(',').filter { it.isNotBlank() }

    fun setTunnelTitresEnEchec(titres: List<String>) {
        prefs.edit().putString(KEY_TUNNEL_TITRES_ECHEC, titres.joinToString(",")).apply()
    }

    companion object {
        const val AUDIO_DELAY_MAX_MS = 300
        const val AUDIO_DELAY_STEP_MS = 25
        const val DEFAULT_REPLAY_PROLONGATION_MIN = 20
        const val DEFAULT_VOD_SKIP_STEP_MS = 60_000L
        const val FRIPON_PROPOSEE = true
        private const val KEY_APERCU = "apercu_video"
        private const val KEY_ASSISTANT_FAIT = "assistant_premier_demarrage_fait"
        private const val KEY_AUDIO_AMP = "audio_amp_decoding"
        private const val KEY_AUDIO_DELAY = "audio_delay_ms"
        private const val KEY_BINGE = "binge_episodes"
        private const val KEY_BOLD_TEXT = "bold_text"
        private const val KEY_CONSENT_AUTRE_LECTEUR = "consent_autre_lecteur"
        const val KEY_DECODAGE_DIRECT = "decodage_direct"
        private const val KEY_DEFAUTS_PREMIERE = "defauts_premiere_installation"
        private const val KEY_ENVOYER_RAPPORTS = "send_reports"
        private const val KEY_EPG_REFRESH_INTERVAL = "epg_refresh_interval"
        private const val KEY_FILM_QUALITY_LIMIT = "film_quality_limit"
        private const val KEY_HIGHLIGHT_COLOR = "highlight_color"
        private const val KEY_IMAGE_QUALITY = "image_quality"
        private const val KEY_INFO_CONFIDENTIALITE = "info_confidentialite_vue_0039"
        private const val KEY_INTERFACE_LAYOUT = "interface_layout"
        private const val KEY_LECTEUR_ALTERNATIF = "lecteur_alternatif"
        private const val KEY_LOFA_DECODAGE = "lofa_decodage"
        private const val KEY_LOFA_FREQUENCE = "lofa_frequence"
        private const val KEY_LOFA_SON_DECODE = "lofa_son_decode"
        private const val KEY_LOFA_STANDARD = "lofa_mode_standard"
        private const val KEY_LOFA_TS_CLE = "lofa_ts_cle"
        private const val KEY_LOFA_TS_DETECTION = "lofa_ts_detection"
        private const val KEY_LOOK_TELECOMMANDE = "look_telecommande"
        private const val KEY_MOTEUR_CACHE_AUTO = "moteur_cache_auto"
        private const val KEY_MOTEUR_CACHE_DEPART_S = "moteur_cache_depart_s"
        const val KEY_MOTEUR_DIRECT = "moteur_direct"
        private const val KEY_PETITE_BOX = "petite_box"
        private const val KEY_RAPPEL_MORTE = "rappel_chaine_morte"
        private const val KEY_REPLAY_PROLONGATION = "replay_prolongation_min"
        private const val KEY_REPLAY_TAMPON_DISQUE = "replay_tampon_disque"
        private const val KEY_SYNCHRO_TV = "synchro_tv"
        private const val KEY_TEXT_SIZE = "text_size"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_TMDB_API_KEY = "tmdb_api_key_enc"
        private const val KEY_TMDB_BACKGROUND = "tmdb_background_enabled"
        const val KEY_TUNNEL_DIRECT_BOUTON = "tunnel_direct_bouton"
        private const val KEY_TUNNEL_SONS_REFUSES = "tunnel_sons_refuses"
        private const val KEY_TUNNEL_TITRES_ECHEC = "tunnel_titres_echec"
        private const val KEY_TV_BUFFER_MODE = "tv_buffer_mode"
        private const val KEY_TV_REQUEST_PROFILE = "tv_request_profile"
        private const val KEY_TV_STREAM_FORMAT_PREFIX = "tv_stream_format_provider_"
        private const val KEY_VOD_SKIP_STEP_MS = "vod_skip_step_ms"
        private const val KEY_VOIX = "voix_lecture"

        /** Clé TMDB déchiffrée, partagée entre les instances ; "" = aucune clé. */
        @Volatile
        private var cachedTmdbKey: String? = null

        /**
         * These are the choices for the cache start time, in seconds, exposed here for the
         * settings screens.
         */
        val MOTEUR_CACHE_CHOIX_S: List<Int> = ReglagesParDefaut.CHOIX_CACHE_S

        /**
         * These are the only values setReplayProlongationMin accepts; 20 matches the default used
         * when reading.
         */
        val REPLAY_PROLONGATIONS_MIN: List<Int> = listOf(0, 5, 10, 20, 30)
    }
}
