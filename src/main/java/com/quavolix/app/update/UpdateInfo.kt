/*
 * Holds one update description and reads it from JSON text with regular expressions instead of a
 * JSON parser. Each key is taken from its first match anywhere in the text, so nesting is ignored.
 * parse checks the APK file name and SHA-256 before building the value, and unescape decodes
 * string values. isNewerThan and bloquePour compare against the installed version code, and
 * RegleTesteurs uses appareils to decide who may see a tester release.
 */
package com.quavolix.app.update

/**
 * Données de mise à jour.
 *
 * [notes] peut être multi-ligne : les retours à la ligne sont échappés (`\n` littéral)
 * dans le JSON.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apk: String,
    val sha256: String,
    val notes: String,
    /**
     * Mise à jour de sécurité : bloquante pour les versions installées plus anciennes.
     */
    val obligatoire: Boolean = false,
    /**
     * Codes des appareils testeurs autorisés.
     */
    val appareils: List<String> = emptyList(),
) {
    /** `true` si cette version est plus récente que celle installée. */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode

    /** `true` si cette version est bloquante pour la version [installedVersionCode]. */
    fun bloquePour(installedVersionCode: Long): Boolean = obligatoire && isNewerThan(installedVersionCode)

    companion object {
        // versionCode may be quoted or bare. At most 12 digits are accepted, so the value always
        // fits in a Long.
        private val NUMBER = Regex("""\"versionCode\"\s*:\s*\"?(\d{1,12})\"?""")
        private val OBLIGATOIRE = Regex("""\"obligatoire\"\s*:\s*(true|false)""")
        private val APPAREILS = Regex("""\"appareils\"\s*:\s*\[([^\]]*)]""")
        // Tester codes are 4 to 32 letters, digits or hyphens. Any other entry is dropped without
        // error.
        private val CODE = Regex("[0-9A-Za-z-]{4,32}")
        private val SHA = Regex("[0-9a-f]{64}")

        /**
         * Lit un fichier de mise à jour. Renvoie `null` si le fichier est illisible, ou si le nom
         * d'APK ou le SHA-256 sont absents ou invalides.
         */
        fun parse(json: String?): UpdateInfo? {
            if (json == null) return null
            // trim() keeps a leading U+FEFF, so it is removed separately before the '{' check.
            val clean = json.trim().removePrefix("\uFEFF")
            if (!clean.startsWith("{")) return null
            val versionCode = NUMBER.find(clean)?.groupValues?.get(1)?.toLongOrNull(10) ?: return null
            val apk = clean.text("apk")?.trim().orEmpty()
            val sha = clean.text("sha256")?.trim()?.lowercase().orEmpty()
            // Any slash, backslash or colon rejects the file, so 'a/b.apk' or 'c:x.apk' gives null
            // and only a bare name ending in .apk passes.
            if (apk.isEmpty() || '/' in apk || '\\' in apk || ':' in apk || !apk.endsWith(".apk")) return null
            // sha was lowercased above, so uppercase hex is accepted, but it must be exactly 64
            // hex digits.
            if (!SHA.matches(sha)) return null
            // A missing key means not mandatory.
            val bloquant = OBLIGATOIRE.find(clean)?.groupValues?.get(1) == "true"
            // Example: [ "AB12" , "x", "dev-01" ] gives AB12 and dev-01, because "x" is too short.
            // A missing key yields one empty entry, which is filtered out and leaves an empty
            // list.
            val appareils = APPAREILS.find(clean)?.groupValues?.get(1).orEmpty()
                .split(',')
                .map { it.trim().trim('"').trim() }
                .filter { CODE.matches(it) }
            return UpdateInfo(
                versionCode = versionCode,
                versionName = clean.text("versionName").orEmpty(),
                apk = apk,
                sha256 = sha,
                notes = clean.text("notes").orEmpty(),
                obligatoire = bloquant,
                appareils = appareils,
            )
        }

        private fun String.text(key: String): String? {
            // The key is inserted into the pattern as is. The value group accepts any backslash
            // pair, so an escaped quote does not end the string.
            val match = Regex(""""$key"\s*:\s*"((?:[^"\\]|\\.)*)"""").find(this) ?: return null
            return unescape(match.groupValues[1])
        }

        internal fun unescape(raw: String): String {
            val out = StringBuilder(raw.length)
            var i = 0
            while (i < raw.length) {
                val ch = raw[i]
                if (ch == '\\' && i + 1 < raw.length) {
                    when (val next = raw[i + 1]) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val cp = if (i + 6 <= raw.length) raw.substring(i + 2, i + 6).toIntOrNull(16) else null
                            // continue skips the shared i += 2 below.
                            if (cp != null) { out.append(cp.toChar()); i += 6; continue }
                            out.append("\\u")
                        }
                        else -> out.append(next)
                    }
                    i += 2
                } else { out.append(ch); i++ }
            }
            return out.toString()
        }
    }
}
