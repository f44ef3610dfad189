/*
 * Keeps the client's inbox. Local messages (requests and provider replies) are stored as one JSON
 * array in private SharedPreferences and merged, when read, with the server history from
 * MessagesServeur. Every read-then-write of the stored data runs under verrou, so concurrent
 * callers do not overwrite each other's changes. Each change then calls prevenir, which posts to
 * the main looper so that every registered listener runs there. Server messages are never copied
 * locally: deleting one adds its number to a separate masked set, which lister filters out.
 * Identifiers start with "loc:" or "srv:", and supprimer and marquerLu use that prefix to pick
 * their path.
 */
package com.quavolix.app.messagesclient

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.messages.Erreurs
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * La boîte de réception du client : les messages locaux (demandes et messages
 * du fournisseur) plus ceux de l'historique du serveur, présentés dans une
 * seule liste.
 */
object BoiteMessages {

    /**
     * Name of the SharedPreferences file that holds both keys below.
     */
    private const val PREFS = "boite_messages_client"
    private const val CLE_MESSAGES = "messages"
    // Les identifiants des messages serveur supprimés par l'utilisateur, à
    // masquer de la liste.
    private const val CLE_MASQUES = "serveur_masques"

    /**
     * Guards compteur and every read-modify-write of the two preference keys; listener
     * notification happens after it is released.
     */
    private val verrou = Any()

    /** Pour distinguer les identifiants des messages créés à la même milliseconde. */
    private var compteur = 0L

    /**
     * addIfAbsent means registering the same lambda instance twice still gets it called once;
     * cesserDEcouter must pass that same instance.
     */
    fun ecouter(ecouteur: () -> Unit) { ecouteurs.addIfAbsent(ecouteur) }
    fun cesserDEcouter(ecouteur: () -> Unit) { ecouteurs.remove(ecouteur) }

    /** Inscrit une demande dans la boîte. */
    fun demande(context: Context, entreprise: String, detail: String) {
        val ctx = context.applicationContext
        // Read once so that the id and instantMs agree: at 1000 ms with compteur 4 the id is
        // "loc:1000-4".
        val maintenant = System.currentTimeMillis()
        synchronized(verrou) {
            // toMutableList copies the stored list, so the append does not touch what lirePropres
            // returned.
            val liste = lirePropres(ctx).toMutableList()
            liste += MessageClient(
                id = "loc:$maintenant-${compteur++}",
                origine = OrigineMessage.DEMANDE,
                titre = entreprise,
                texte = detail,
                instantMs = maintenant,
                lu = false,
            )
            ecrirePropres(ctx, liste)
        }
        // Called after the lock is released; listeners run later on the main thread.
        prevenir()
    }

    /**
     * Le fournisseur a répondu : on (r)enregistre son message, identifié par sa
     * clé. Renvoie vrai si un nouveau message a été ajouté, faux si un message
     * de même clé existait déjà.
     */
    fun fournisseur(
        context: Context,
        cle: String,
        entreprise: String,
        texte: String,
        abonnement: String,
        serveur: String,
        emisMs: Long,
    ): Boolean {
        val ctx = context.applicationContext
        val anciensuffisait: Boolean
        synchronized(verrou) {
            val liste = lirePropres(ctx).toMutableList()

            // A repeat with the same cle only moves instantMs to emisMs; titre, texte and lu are
            // kept, so a message already read stays read.
            val index = liste.indexOfFirst { it.cle == cle }
            if (index >= 0) {
                // Le message existe déjà : on avance sa date pour le faire
                // remonter.
                liste[index] = liste[index].copy(instantMs = emisMs)
            } else {
                liste.add(
                    MessageClient(
                        id = "loc:$emisMs-${compteur++}",
                        origine = OrigineMessage.FOURNISSEUR,
                        titre = entreprise,
                        texte = texte,
                        instantMs = emisMs,
                        lu = false,
                        cle = cle,
                        abonnement = abonnement,
                        serveur = serveur,
                        depuisMs = emisMs,
                    )
                )
            }

            ecrirePropres(ctx, liste)
            // True only when no message had this cle, meaning one was appended.
            anciensuffisait = index < 0
        }
        // Prévenir de nouveau les écouteurs une fois le délai écoulé.
        main.removeCallbacks(retraitFournisseur)
        main.postDelayed(retraitFournisseur, 7_260_000L)
        // When an existing message is only updated, there is no immediate notification; only the
        // delayed runnable fires.
        if (anciensuffisait) prevenir()
        return anciensuffisait
    }

    /** À l'expiration du délai du fournisseur : prévenir les écouteurs. */
    private val retraitFournisseur = Runnable { prevenir() }

    /**
     * Main-looper handler shared by prevenir and the delayed runnable.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Posting instead of calling directly means listeners always run on the main thread, even when
     * the change came from another thread.
     */
    private fun prevenir() { main.post { notifierEcouteurs() } }

    private fun notifierEcouteurs() {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may unregister itself
        // during the loop.
        for (ecouteur in ecouteurs) {
            // Each listener is wrapped on its own, so one that throws is logged and the rest still
            // run.
            runCatching { ecouteur() }.onFailure {
                Erreurs.noter("messages", "prévenir la pastille", it)
            }
        }
    }

    /**
     * Tout lire : les messages locaux et ceux du serveur, sans ceux à retirer à
     * l'instant [maintenant], du plus récent au plus ancien.
     */
    fun lister(context: Context, maintenant: Long = System.currentTimeMillis()): List<MessageClient> {
        val ctx = context.applicationContext
        val local: List<MessageClient>
        val masques: Set<Int>
        synchronized(verrou) {
            val tous = lirePropres(ctx)
            local = tous.filterNot { RegleMessagesClient.aRetirer(it, maintenant) }
            // Expired local messages are removed from storage for good, but the list is only
            // rewritten when something was actually dropped.
            if (local.size != tous.size) {
                ecrirePropres(ctx, local)
            }
            // Les messages serveur supprimés doivent rester invisibles même si
            // on les relit de l'historique (voir ecrireMasques).
            masques = lireMasques(ctx)
        }

        // Server entries are filtered by masked ids, converted with the instant taken from their
        // date, and checked for expiry, but never stored. The merged list is sorted newest first
        // by instantMs.
        return (local + MessagesServeur.historique(ctx)
            .filter { it.id !in masques }
            .map { RegleMessagesClient.depuisServeur(it, RegleMessagesClient.instantDuServeur(it.date)) }
            .filterNot { RegleMessagesClient.aRetirer(it, maintenant) })
            .sortedByDescending { it.instantMs }
    }

    /** Supprimer un message de la boîte de réception. */
    fun supprimer(context: Context, id: String) {
        val ctx = context.applicationContext
        if (id.startsWith("srv:")) {
            // A suffix that is not an Int, such as "srv:x", makes the call return without doing
            // anything.
            val compteur = id.removePrefix("srv:").toIntOrNull() ?: return
            // Le message serveur est fermé, puis masqué localement.
            MessagesServeur.noter(ctx, compteur, "closed")
            synchronized(verrou) {
                // The set is read and rewritten in one locked step, so two deletions made at the
                // same time cannot drop each other.
                ecrireMasques(ctx, lireMasques(ctx) + compteur)
            }
            prevenir()
            return
        }
        synchronized(verrou) {
            // An unknown id leaves the list as it was, but it is still rewritten and listeners are
            // still notified.
            val liste = lirePropres(ctx).filter { it.id != id }
            ecrirePropres(ctx, liste)
        }
        prevenir()
    }

    /** Nombre de messages non lus : la pastille de la barre du haut. */
    fun nonLus(context: Context): Int = lister(context).count { !it.lu }

    /**
     * For server ids, only the server is told; nothing is stored locally and no listener is
     * notified from here.
     */
    fun marquerLu(context: Context, id: String) {
        val ctx = context.applicationContext
        // Les messages serveur ne sont pas modifiés localement : on le signale
        // au serveur.
        if (id.startsWith("srv:")) {
            val compteur = id.removePrefix("srv:").toIntOrNull() ?: return
            MessagesServeur.noter(ctx, compteur, "closed")
            return
        }
        val modifie = synchronized(verrou) {
            val liste = lirePropres(ctx)
            val trouve = liste.firstOrNull { it.id == id }
            // A missing or already-read message causes no write and no notification.
            if (trouve == null || trouve.lu) return@synchronized false
            ecrirePropres(ctx, liste.map { if (it.id == id) it.copy(lu = true) else it })
            true
        }
        if (modifie) prevenir()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Malformed JSON fails the whole read and is logged, giving an empty list. Entries that are
     * not objects, or whose origine matches no enum name, are skipped one by one.
     */
    private fun lirePropres(context: Context): List<MessageClient> = runCatching {
        val tableau = JSONArray(prefs(context).getString(CLE_MESSAGES, "[]"))
        (0 until tableau.length()).mapNotNull { i ->
            val objet = tableau.optJSONObject(i) ?: return@mapNotNull null
            val origine = OrigineMessage.values().firstOrNull { it.name == objet.optString("origine") }
                ?: return@mapNotNull null
            // Empty strings come back as null, which matches ecrirePropres storing null as "".
            // depuis falls back to instant for entries saved without it.
            MessageClient(
                id = objet.optString("id"),
                origine = origine,
                titre = objet.optString("titre"),
                texte = objet.optString("texte"),
                instantMs = objet.optLong("instant"),
                lu = objet.optBoolean("lu"),
                cle = objet.optString("cle").ifEmpty { null },
                abonnement = objet.optString("abonnement").ifEmpty { null },
                serveur = objet.optString("serveur").ifEmpty { null },
                depuisMs = objet.optLong("depuis", objet.optLong("instant")),
            )
        }
    }.onFailure { Erreurs.noter("messages", "lire les messages", it) }.getOrDefault(emptyList())

    /**
     * Rewrites the whole array each time, so callers hold verrou across the read and the write.
     */
    private fun ecrirePropres(context: Context, messages: List<MessageClient>) {
        val tableau = JSONArray()
        messages.forEach { m ->
            tableau.put(
                JSONObject()
                    .put("id", m.id).put("origine", m.origine.name).put("titre", m.titre)
                    .put("texte", m.texte).put("instant", m.instantMs).put("lu", m.lu)
                    .put("cle", m.cle ?: "").put("abonnement", m.abonnement ?: "")
                    .put("serveur", m.serveur ?: "").put("depuis", m.depuisMs)
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // lirePropres already sees this list.
        prefs(context).edit().putString(CLE_MESSAGES, tableau.toString()).apply()
    }

    /** Les identifiants de messages serveur supprimés (à masquer de la vue). */
    private fun lireMasques(context: Context): Set<Int> = runCatching {
        // getInt throws on a non-integer entry, and that throw discards the whole set.
        val tableau = JSONArray(prefs(context).getString(CLE_MASQUES, "[]"))
        (0 until tableau.length()).map { tableau.getInt(it) }.toSet()
    }.onFailure { Erreurs.noter("messages", "lire les messages cachés", it) }
        .getOrDefault(emptySet())

    /**
     * Replaces the stored set entirely; callers pass the old set plus the new number.
     */
    private fun ecrireMasques(context: Context, masques: Set<Int>) {
        prefs(context).edit().putString(CLE_MASQUES, JSONArray(masques.toList()).toString()).apply()
    }

    /**
     * Registration can happen from any thread while the main thread iterates a snapshot.
     */
    private val ecouteurs = CopyOnWriteArrayList<() -> Unit>()
}
