/*
 * Turns a raw logo field into a single usable image URL, or null. propre gathers candidates: the
 * field's first word, then every embedded src value. Each candidate goes through completer, which
 * makes it absolute using an optional base address. The first result that holds no spaces, angle
 * brackets or quotes is returned.
 */
package com.quavolix.app.epgcore.internal

object AdresseLogo {

    // src="…" (attribut d'un tag img incrusté dans le champ).
    private val SRC = Regex("""src\s*=\s*"([^"]*)"""")

    // Origine « schéma://hôte » de l'adresse de base, pour résoudre un chemin
    // relatif (« /logos/… ») en URL absolue.
    private val ORIGINE = Regex("""^(https?://[^/?#\s]+)""")

    /**
     * Complète une adresse relative en absolue grâce à [base] lorsque c'est possible ; laisse une
     * adresse déjà absolue intacte ; renvoie null si elle reste relative faute d'origine exploitable.
     */
    private fun completer(s: String, base: String?): String? {
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        val origine = base?.trim()?.let { ORIGINE.find(it) }?.groupValues?.get(1) ?: return null
        return when {
            s.startsWith("//") -> "${origine.substringBefore("//")}$s" // « //hôte/… » → schéma de la base + s
            s.startsWith("/") -> "$origine$s"                          // « /chemin » → origine + s
            else -> null                                               // relatif sans « / » initial : ambigu
        }
    }

    /**
     * Extrait une adresse d'image exploitable d'un champ logo brut, ou null.
     *
     * [base] sert à résoudre une adresse relative en absolue.
     * Candidats, dans l'ordre : le premier mot du champ (sans virgules autour), puis chaque
     * adresse [src] d'un tag incrusté. On retient le premier candidat absolu (ou résolu) qui ne
     * contient ni espace, ni « < », ni « > », ni guillemet.
     */
    fun propre(brut: String?, base: String? = null): String? {
        val s = brut?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The first word is tried first, so a bare URL wins over embedded tags. For a field
        // starting "<img", that word fails completer and the src values follow.
        val candidats = mutableListOf(s.split(' ', '\t', '\n', '\r').first().trim(','))
        for (src in SRC.findAll(s)) candidats += src.groupValues[1].trim()
        for (raw in candidats) {
            val url = completer(raw, base) ?: continue
            if (!url.any { it == ' ' || it == '<' || it == '>' || it == '"' }) return url
        }
        return null
    }
}
