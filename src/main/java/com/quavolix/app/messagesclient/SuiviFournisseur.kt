/*
 * Turns connection-check events into supplier messages in the box, but only when a tracker reports
 * that a threshold is reached and the device's network reports internet. brancher must run first:
 * it stores the application context and a function giving the active subscription, and until then
 * the listeners have no effect. Each event goes through voir, which finds or creates that
 * subscription's RegleFournisseurDifficile.Suivi in a shared map under its lock and feeds it. A
 * true answer leads to declencher, which writes the message through BoiteMessages and logs the
 * case. guideRepondu and reponduBien only notify an existing tracker.
 */
package com.quavolix.app.messagesclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.settings.SettingsStore
import java.util.HashMap

/**
 * Brancher la boîte aux messages sur le contrôle de la connexion — faire écrire le fournisseur
 * en difficulté réelle, jamais à tort.
 */
object SuiviFournisseur {

    /**
     * Holds one tracker per subscription, keyed by identifiant. Every access happens inside
     * synchronized(suivis), so concurrent listeners never race on the map or on a tracker.
     */
    private val suivis = HashMap<String, RegleFournisseurDifficile.Suivi>()

    /**
     * Set by brancher and read by the listeners, hence volatile. While it is null, voir returns at
     * once.
     */
    @Volatile
    private var contexte: Context? = null
    @Volatile
    private var abonnementActif: (() -> ConnectionProfile?)? = null

    fun brancher(contexte: Context, abonnementActif: () -> ConnectionProfile?) {
        // The application context is kept rather than the one passed in, so this long-lived object
        // does not hold on to an activity.
        this.contexte = contexte.applicationContext
        this.abonnementActif = abonnementActif
    }

    private fun declencher(
        contexte: Context, cas: RegleFournisseurDifficile.Cas, profil: ConnectionProfile,
        idFournisseur: String, now: Long
    ) {
        // Le fournisseur s'identifie par le nom de l'abonnement quand il en a un, par l'adresse
        // du serveur sinon (l'adresse de la liste en dernier).
        val fournisseur = profil.name.takeUnless { it.isBlank() }
            ?: RegleFournisseurDifficile.serveurDe(profil.serverUrl ?: profil.playlistUrl)
        val serveur = RegleFournisseurDifficile.serveurDe(profil.serverUrl ?: profil.playlistUrl)
        val texte = RegleFournisseurDifficile.texte(cas, fournisseur, now)
        // The id is built from the case and the subscription hash. The returned flag only picks
        // the "created" or "updated" wording of the log entry.
        val cree = BoiteMessages.fournisseur(
            context = contexte,
            cle = RegleFournisseurDifficile.cle(cas, idFournisseur),
            entreprise = texte.titre,
            texte = texte.ceQuiSePasse,
            abonnement = fournisseur,
            serveur = serveur,
            emisMs = now
        )
        // Ce qui s'est passé, ses seuils, et l'identité envoyée.
        runCatching {
            val on = "identité envoyée : ${QuavoLixHttp.IDENTITE} " +
                "(direct : ${SettingsStore(contexte).tvRequestProfile().name})"
            ActivityLog(contexte).record(
                ActivityLog.Event.FOURNISSEUR_DIFFICILE,
                "cas ${cas.code} · ${if (cree) "message créé" else "message mis à jour"} · " +
                    "${seuilsTexte(cas)} · $on"
            )
        }.onFailure { Erreurs.noter("messages", "noter le fournisseur en difficulté", it) }
    }

    /**
     * These texts only describe the thresholds in the log entry. No check here reads them, so
     * editing them changes no behavior.
     */
    private fun seuilsTexte(cas: RegleFournisseurDifficile.Cas): String = when (cas) {
        RegleFournisseurDifficile.Cas.REFUSE -> "3 refus de suite sur des éléments différents, internet répond"
        RegleFournisseurDifficile.Cas.COUPURES -> "5 reconnexions ou 3 réserves à 0 en 30 min, internet répond"
        RegleFournisseurDifficile.Cas.NE_REPOND_PLUS -> "3 échecs de suite en 10 min, internet répond"
        RegleFournisseurDifficile.Cas.GUIDE_ABSENT -> "guide sans réponse 2 jours de suite"
    }

    /**
     * Hex of the string hash of type, server, username and playlist. The subscription name is left
     * out, so renaming a subscription keeps its tracker, while changing any of those four fields
     * starts a fresh one.
     */
    private fun identifiant(profil: ConnectionProfile): String =
        "${profil.type.name}|${profil.serverUrl.orEmpty()}|${profil.username.orEmpty()}|${profil.playlistUrl.orEmpty()}"
            .hashCode().toString(16)

    /**
     * Gives false when there is no active network, when its capabilities are unknown or lack
     * internet, or when the system call throws; a throw is also recorded through Erreurs.
     */
    private fun internetRepond(contexte: Context): Boolean = runCatching {
        val cm = contexte.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val reseau = cm.activeNetwork ?: return@runCatching false
        cm.getNetworkCapabilities(reseau)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrElse { Erreurs.noter("messages", "savoir si internet répond", it); false }

    /**
     * nourrir gets the tracker and the current time and returns whether the case has just been
     * reached. It runs inside the lock, while the network check and the message writing run
     * outside it.
     */
    private fun voir(cas: RegleFournisseurDifficile.Cas, nourrir: (RegleFournisseurDifficile.Suivi, Long) -> Boolean) {
        val contexte = contexte ?: return
        runCatching {
        // Because runCatching is inline, this return leaves voir itself: with no active
        // subscription, nothing is tracked.
        val profil = abonnementActif?.invoke() ?: return
        val now = System.currentTimeMillis()
        val idFournisseur = identifiant(profil)
        val declenche = synchronized(suivis) {
            nourrir(suivis.getOrPut(idFournisseur) { RegleFournisseurDifficile.Suivi() }, now)
        }
        // On exige qu'internet réponde avant de déclencher.
        if (declenche && internetRepond(contexte)) declencher(contexte, cas, profil, idFournisseur, now)
        }.onFailure { Erreurs.noter("messages", "suivre le fournisseur", it) }
    }

    /**
     * Unlike voir, this does not check for brancher's context and never creates a tracker. If the
     * subscription has no tracker yet, the call is dropped.
     */
    fun guideRepondu() {
        val profil = abonnementActif?.invoke() ?: return
        val idFournisseur = identifiant(profil)
        synchronized(suivis) { suivis[idFournisseur]?.guideRepondu() }
    }

    /**
     * Works like guideRepondu, but calls the tracker's reponduBien.
     */
    fun reponduBien() {
        val profil = abonnementActif?.invoke() ?: return
        val idFournisseur = identifiant(profil)
        synchronized(suivis) { suivis[idFournisseur]?.reponduBien() }
    }

    // Les points d'écoute appelés par le contrôle de la connexion.
    fun pasDeReponse() = voir(RegleFournisseurDifficile.Cas.NE_REPOND_PLUS) { s, now -> s.pasDeReponse(now) }

    /**
     * Reserves at zero and reconnections both feed the COUPURES case, each through a different
     * tracker call.
     */
    fun reserveAZero() = voir(RegleFournisseurDifficile.Cas.COUPURES) { s, now -> s.reserveAZero(now) }

    fun reconnexion() = voir(RegleFournisseurDifficile.Cas.COUPURES) { s, now -> s.reconnexion(now) }

    /**
     * idElement is handed to the tracker; the REFUSE log text counts refusals on different
     * elements.
     */
    fun accesRefuse(idElement: String) =
        voir(RegleFournisseurDifficile.Cas.REFUSE) { s, now -> s.accesRefuse(now, idElement) }

    /**
     * This case gives the tracker a day number from numeroDeJour rather than the time in ms,
     * matching a threshold counted in days.
     */
    fun guideSansReponse() = voir(RegleFournisseurDifficile.Cas.GUIDE_ABSENT) { s, now ->
        s.guideSansReponse(RegleFournisseurDifficile.numeroDeJour(now))
    }
}
