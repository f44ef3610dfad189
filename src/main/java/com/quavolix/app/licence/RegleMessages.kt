/*
 * Pure rules of the server messages: reading them from the licence reply, hiding the ones cleared
 * (ids up to a threshold) or closed, merging a new reply into the history, queueing actions
 * without duplicates, and deciding when a return to the app checks the server again (at most once
 * an hour).
 */
package com.quavolix.app.licence

import org.json.JSONArray
import org.json.JSONObject

/** Règles des messages du serveur, sans Android. */
object RegleMessages {
    /** Délai minimal entre deux vérifications au retour dans l'appli. */
    const val RETOUR_MS = 60L * 60L * 1000L

    /** Les messages du tableau [tableau] ; une entrée sans id positif est ignorée. */
    fun analyser(tableau: JSONArray?): List<MessageServeur> {
        if (tableau == null) return emptyList()
        val liste = ArrayList<MessageServeur>()
        for (i in 0 until tableau.length()) {
            val o = tableau.optJSONObject(i) ?: continue
            val id = o.optInt("id", 0)
            if (id <= 0) continue
            liste += MessageServeur(
                id,
                o.optBoolean("important", false),
                o.optBoolean("popup", false),
                o.optString("titre", o.optString("title", "")),
                o.optString("texte", o.optString("text", "")),
                o.optString("date", ""),
            )
        }
        return liste
    }

    /** Les messages joints à la réponse de licence [json]. */
    fun analyserReponse(json: String): List<MessageServeur> = analyser(JSONObject(json).optJSONArray("messages"))

    /** Sans les messages effacés : ceux dont l'id ne dépasse pas [seuil]. */
    fun sansEfface(messages: List<MessageServeur>, seuil: Int): List<MessageServeur> = messages.filter { it.id > seuil }

    /** Le seuil après « effacer » : au moins le plus grand id de l'historique. */
    fun nouveauSeuilEfface(seuil: Int, historique: List<MessageServeur>): Int =
        maxOf(seuil, historique.maxOfOrNull { it.id } ?: 0)

    /** Les messages à montrer : ni fermés, ni retenus comme fermés. */
    fun aMontrer(messages: List<MessageServeur>, fermes: Set<Int>): List<MessageServeur> =
        messages.filter { !it.ferme && it.id !in fermes }

    /** Les messages avec l'état fermé retenu sur l'appareil. */
    fun appliquerFermes(messages: List<MessageServeur>, fermes: Set<Int>): List<MessageServeur> =
        messages.map { if (it.id in fermes && !it.ferme) it.copy(ferme = true) else it }

    fun nonFermes(messages: List<MessageServeur>, fermes: Set<Int>): Int = aMontrer(messages, fermes).size

    fun retenirFerme(fermes: List<Int>, id: Int): List<Int> = if (id in fermes) fermes else fermes + id

    /** Une même action pour un même message n'est mise en file qu'une fois. */
    fun ajouterAction(actions: List<ActionMessage>, action: ActionMessage): List<ActionMessage> =
        if (action in actions) actions else actions + action

    /** L'historique complété par [recus] : un message reçu remplace celui de même id. */
    fun fusionner(historique: List<MessageServeur>, recus: List<MessageServeur>): List<MessageServeur> {
        val ids = recus.map { it.id }.toSet()
        return (recus + historique.filter { it.id !in ids })
            .sortedWith(compareByDescending<MessageServeur> { it.date }.thenByDescending { it.id })
    }

    /** Au retour dans l'appli : nouvelle vérification si ni l'appel ni le succès ne datent de moins d'une heure. */
    fun doitRevenir(maintenant: Long, dernierSucces: Long?, dernierAppel: Long?): Boolean {
        fun recent(ms: Long?) = ms != null && maintenant - ms in 0 until RETOUR_MS
        return !recent(dernierSucces) && !recent(dernierAppel)
    }
}
