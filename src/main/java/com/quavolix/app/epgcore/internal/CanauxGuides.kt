package com.quavolix.app.epgcore.internal

import com.quavolix.app.messages.Erreurs

import java.io.File

/**
 * Cache sur disque des **listes de chaînes** d'un guide, un fichier par guide
 * (`guides_canaux/<nom>.tsv`).
 *
 * Format texte tabulé, une chaîne par ligne :
 * `id \t nom1 \t nom2 … [\t logo=<logo>] [\t cles=<c1|c2|…>] [\t marques=<m1|m2|…>]`.
 */
object CanauxGuides {

    /**
     * Une chaîne telle que le guide la propose.
     *
     * - [cles] — les clés de fusion, une par nom de [nomsCherches] ; VIDE =
     *   « à calculer » ([aSesCles]).
     * - [marques] — les mots marqués de chaque nom de [nomsCherches], dans le
     *   même ordre ; VIDE = non calculé.
     */
    data class Canal(
        val id: String,
        val noms: List<String>,
        val logo: String? = null,
        val cles: List<String> = emptyList(),
        val marques: List<String> = emptyList(),
    ) {
        /** Vrai si les clés ont été calculées pour TOUS les nomsCherches. */
        val aSesCles: Boolean get() = cles.size == nomsCherches.size && marques.size == cles.size

        /** Les noms d'affichage, puis la partie de l'identifiant avant le point. */
        val nomsCherches: List<String>
            get() = noms + id.substringBefore('.')
    }

    private fun fichier(dossierCache: File, nomGuide: String) =
        File(File(dossierCache, "guides_canaux"), "$nomGuide.tsv")

    fun ecritLe(dossierCache: File, nomGuide: String): Long? =
        fichier(dossierCache, nomGuide).takeIf { it.exists() }?.lastModified()

    fun existe(dossierCache: File, nomGuide: String): Boolean {
        val f = fichier(dossierCache, nomGuide)
        return f.exists() && f.length() > 0
    }

    /** La liste persistée, ou vide (fichier absent ou illisible). */
    fun lire(dossierCache: File, nomGuide: String): List<Canal> {
        val f = fichier(dossierCache, nomGuide)
        if (!f.exists()) return emptyList()
        return runCatching {
            f.useLines { sequence -> sequence.mapNotNull { deLigne(it) }.toList() }
        }.getOrElse {
            Erreurs.noter("epgcore", "lire la liste des cha\u00eenes d'un guide", it)
            emptyList()
        }
    }

    /**
     * Comme [lire], mais **prête à fusionner** : si une chaîne n'a pas ses
     * clés, elles sont calculées pour toutes et le fichier est réécrit.
     */
    fun lirePret(dossierCache: File, nomGuide: String): List<Canal> {
        val chaines = lire(dossierCache, nomGuide)
        if (chaines.isEmpty() || chaines.all { it.aSesCles }) return chaines
        val precalcules = chaines.map(::avecCles)
        ecrire(dossierCache, nomGuide, precalcules)
        return precalcules
    }

    /** Même canal avec ses clés de fusion calculées — tel quel s'il les porte déjà. */
    fun avecCles(canal: Canal): Canal =
        if (canal.aSesCles) canal else canal.copy(
            cles = canal.nomsCherches.map(ClassementCanaux::cleNom),
            marques = canal.nomsCherches.map { nomCherche ->
                MarqueChaines.INSTANCE.motsMarque(nomCherche)
                    .joinToString(" ")
            },
        )

    /** Un canal par ligne ; une liste vide n'écrit rien. */
    fun ecrire(dossierCache: File, nomGuide: String, chaines: List<Canal>) {
        if (chaines.isEmpty()) return
        val prets = chaines.map(::avecCles)
        val cible = fichier(dossierCache, nomGuide)
        cible.parentFile?.mkdirs()
        // Écriture dans un fichier temporaire, puis renommage vers la cible.
        val temporaire = File(cible.parentFile, "${cible.name}.tmp")
        temporaire.bufferedWriter().use { out ->
            prets.forEach { chaine ->
                out.write(ligne(chaine))
                out.newLine()
            }
        }
        if (!temporaire.renameTo(cible)) {
            cible.delete()
            temporaire.renameTo(cible)
        }
    }

    fun ligne(chaine: Canal): String {
        val logo = chaine.logo?.takeIf { it.isNotBlank() }?.let { "$COLONNE_LOGO$it" }
        val cles = chaine.cles.takeIf { chaine.aSesCles }
            ?.let { "$COLONNE_CLES${it.joinToString("|")}" }
        val marques = chaine.marques.takeIf { chaine.aSesCles }
            ?.let { "$COLONNE_MARQUES${it.joinToString("|")}" }
        return (listOf(chaine.id) + chaine.noms + listOfNotNull(logo, cles, marques))
            .joinToString("\t") { flattenLine(it) }
    }

    /** Une tabulation ou un saut de ligne casserait le format : remplacés par une espace. */
    private fun flattenLine(raw: String): CharSequence = raw.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    fun deLigne(line: String): Canal? {
        val champs = line.split('\t')
        val id = champs.firstOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val reste = champs.drop(1).filter { it.isNotBlank() }

        // Les champs optionnels sont marqués : on les reconnaît par leur
        // préfixe, en partant de la fin de la ligne.
        val (marques, reste2) = reste.lastOrNull()
            ?.takeIf { it.startsWith(COLONNE_MARQUES) }
            ?.let { it.removePrefix(COLONNE_MARQUES).split('|') to reste.dropLast(1) }
            ?: (emptyList<String>() to reste)

        val (cles, reste3) = reste2.lastOrNull()
            ?.takeIf { it.startsWith(COLONNE_CLES) }
            ?.let { it.removePrefix(COLONNE_CLES).split('|') to reste2.dropLast(1) }
            ?: (emptyList<String>() to reste2)

        val (logo, noms) = reste3.lastOrNull()
            ?.takeIf { it.startsWith(COLONNE_LOGO) }
            ?.removePrefix(COLONNE_LOGO)?.takeIf { it.isNotBlank() }
            ?.let { it to reste3.dropLast(1) }
            ?: (null to reste3)
        val canal = Canal(
            id = id, noms = noms, logo = logo,
            cles = cles, marques = marques,
        )
        // Clés incomplètes ou désaccordées : oubliées, elles seront recalculées.
        return if (canal.aSesCles) canal else canal.copy(cles = emptyList(), marques = emptyList())
    }

    private const val COLONNE_LOGO = "logo="
    private const val COLONNE_CLES = "cles="
    private const val COLONNE_MARQUES = "marques="
}
