package com.quavolix.app.epgcore.internal

import kotlin.math.max

/**
 * Classement des canaux d'une chaîne dans tous les guides connus.
 *
 * Fonction pure : reçoit la chaîne de la playlist et les canaux par source, sans réseau ni SQL. La
 * normalisation des noms (EpgXmlParser), l'alias (NomsChaines) et la structure (CanauxGuides.Canal)
 * viennent de l'epgcore.
 */
object ClassementCanaux {

    data class Candidat(val source: String, val canal: CanauxGuides.Canal, val nom: String, val score: Double)

    /**
     * Requête préparée : la normalisation/tokenisation de la chaîne demandée et le calcul de sa
     * marque ne dépendent que d'elle — calculés une fois au lieu d'une fois par canal noté.
     */
    class Requete(val nomChaine: String) {
        // Clé normalisée (alias compris) et sa forme sans espaces.
        val a: String = ClassementCanaux.cle(nomChaine)
        val ca: String = a.replace(" ", "")
        val mots: Set<String> = a.split(' ').toSet()
        val chiffres: String = ClassementCanaux.chiffres(a)
        val marque: Set<String> = MarqueChaines.INSTANCE.motsMarque(nomChaine)
    }

    /**
     * Classe toutes les correspondances de [chainNom] dans tous les guides connus. [exception] exclut
     * les couples « source|canal » déjà connus.
     */
    fun classer(
        chainNom: String,
        entrees: List<Pair<String, List<CanauxGuides.Canal>>>,
        exception: Set<String>,
        maximum: Int,
        seuil: Double = 0.3,
    ): List<Candidat> {
        val requete = Requete(chainNom) // normalisation + marque calculées une fois
        val vus = HashSet<String>()
        val candidats = ArrayList<Candidat>()
        for (entree in entrees) {
            val source = entree.first
            for (canal in entree.second) {
                val clef = "${source.lowercase()}|${canal.id.trim().lowercase()}"
                if (clef in exception) continue
                if (canal.id.trim().lowercase() in vus) continue
                val score = score(requete, canal)
                if (score >= seuil) {
                    // dédupe par clé de canal (pas par nom)
                    vus.add(canal.id.trim().lowercase())
                    candidats.add(Candidat(source, canal, canal.noms.firstOrNull() ?: canal.id, score))
                }
            }
        }
        return candidats
            .sortedWith(compareByDescending(Candidat::score).thenBy { it.nom.length })
            .take(maximum)
    }

    /** Clé normalisée (alias compris) d'un nom de chaîne. */
    fun cleNom(s: String): String = cle(s)

    /** Score la chaîne contre un canal : meilleure des clés normalisées. */
    fun score(chainNom: String, canal: CanauxGuides.Canal): Double = score(Requete(chainNom), canal)

    /** Variante à requête préparée — même formule, pour le classement de toute une plage de canaux. */
    fun score(requete: Requete, canal: CanauxGuides.Canal): Double {
        val c = CanauxGuides.avecCles(canal) // clés et marques du canal
        var meilleur = 0.0
        for (i in c.cles.indices) {
            // Marques découpées en mots, comparées mot à mot à celles de la requête.
            val marquesCanal = c.marques[i].split(' ').filter { it.isNotEmpty() }.toSet()
            meilleur = maxOf(meilleur, scoreAvecCles(requete, c.cles[i], marquesCanal))
        }
        return meilleur
    }

    /**
     * Moteur de score : la réponse ne dépend que de [requete], de la clé et des marques de la cible.
     */
    fun scoreAvecCles(
        requete: Requete,
        ck: String,
        marqueCanal: Set<String>,
    ): Double {
        if (requete.a.length < 2 || ck.length < 2) return 0.0 // clé trop courte
        if (requete.a == ck) return 1.0
        val ckc = ck.replace(" ", "")
        if (requete.ca == ckc) return 0.97
        val mc = ck.split(' ').toSet()
        var base = requete.mots.intersect(mc).size * 2.0 / (requete.mots.size + mc.size)
        // Si l'une des clés compactes est contenue dans l'autre (≥4 car.), score plancher 0.7.
        if (minOf(requete.ca.length, ckc.length) >= 4 &&
            (requete.ca.contains(ckc) || ckc.contains(requete.ca))
        ) base = max(base, 0.7)
        // Chiffres en conflit → score réduit à 40 %.
        val chiffresReq = requete.chiffres
        val chiffresCanal = chiffres(ck)
        if ((chiffresReq.isNotEmpty() || chiffresCanal.isNotEmpty()) && chiffresReq != chiffresCanal) {
            base *= 0.4
        }
        // Marque commune, sans conflit de chiffres ⇒ plancher de 0.35.
        if (requete.marque.intersect(marqueCanal).isNotEmpty() &&
            (chiffresReq.isEmpty() || chiffresCanal.isEmpty() || chiffresReq == chiffresCanal)
        ) {
            base = max(base, 0.35)
        }
        return base.coerceIn(0.0, 1.0)
    }

    /** Score d'un nom contre une clé de canal. */
    fun scoreNom(a: String, b: String): Double =
        scoreAvecCles(Requete(a), cle(b), MarqueChaines.INSTANCE.motsMarque(b))

    private fun cle(s: String) = NomsChaines.INSTANCE.alias(EpgXmlParser.normalizeKey(s))

    private fun chiffres(s: String) = s.filter { it.isDigit() }
}
