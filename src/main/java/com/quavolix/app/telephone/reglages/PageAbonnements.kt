/*
 * A phone settings page that lists the saved provider subscriptions and lets the user add, edit,
 * switch, refresh or delete one. creerVue builds the header and a content column. remplir then
 * reads the saved providers in the background, and remplirListe redraws the list and an add form
 * on the UI thread. Tapping a row opens a menu that routes to ChoixAbonnement, the edit form, a
 * catalogue refresh or the deletion flow. Every background completion checks liberee first, and
 * operations that touch a provider first ask bloque whether playback holds it.
 */
package com.quavolix.app.telephone.reglages

import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.connection.ConnectionController
import com.quavolix.app.connection.ConnectionRepository
import com.quavolix.app.connection.ConnectionResult
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.RegleChangementAbonnement
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.epgcore.effacerFichiersGuideAbonnement
import com.quavolix.app.film.FilmBootstrap
import com.quavolix.app.fournisseur.EffaceurAndroid
import com.quavolix.app.fournisseur.Saisie
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.series.SeriesBootstrap
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.testdebit.TestManuel
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.connection.SuppressionFournisseur

/**
 * Fournisseurs : déjà connectés, à ajouter, à corriger ou supprimer.
 */
class PageAbonnements(
    cadre: CadreTelephone,
    /** Premier abonnement : page sans barre du bas ni retour. */
    private val premiere: Boolean = false
) : PageTelephone(cadre) {

    /**
     * premiere drives both the header choice in creerVue and whether the bottom bar is shown.
     */
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS
    override fun getBarreBas() = !premiere

    /**
     * Each page instance gets its own controller and ProfileStore on the activity, used to read
     * saved providers, connect and save.
     */
    private val controleur =
        ConnectionController(ConnectionRepository(), ProfileStore(cadre.activity))

    /**
     * Assigned in creerVue, so remplir, remplirListe and modifier must only run after the view has
     * been created.
     */
    private lateinit var contenu: LinearLayout

    // La vérification de la connexion peut revenir après qu'on a changé
    // d'écran : son retour ne doit plus rien dessiner dans une page morte.
    @Volatile
    private var liberee = false

    override fun creerVue(): View {
        val racine = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // The column must be stored before remplir runs, because the background read ends by
        // writing rows into contenu.
        contenu = racine
        val entete = if (premiere)
            Commun.enTete(kit, Tr.t("Votre abonnement"), RegleTheme.Rubrique.ABONNEMENTS, Icone.Forme.ABONNEMENT)
        else
            Commun.enTeteRetour(
                kit, cadre, Tr.t("Mes abonnements"), RegleTheme.Rubrique.ABONNEMENTS,
                Icone.Forme.ABONNEMENT
            )
        remplir()
        return Commun.pageDefilante(kit, entete, contenu)
    }

    override fun liberer() {
        // Only raises the flag: background work already started keeps running, but its UI
        // callbacks return early.
        liberee = true
    }

    /**
     * Ce qui bloquerait l'opération, ou null.
     */
    private fun bloque(): String? =
        if (ProviderNetworkGate.isPlaybackReserved())
            /**
             * A non-null result is a user message; every caller shows it through cadre.message and
             * stops before touching playback or the store.
             */
            Tr.t("Une lecture est en cours. Arrêtez-la, puis recommencez.") else null

    /** Relit et redessine. */
    private fun remplir() {
        // The read runs off the UI thread; a failure is logged and treated as an empty list, so
        // the page still shows the prompt and the add form.
        cadre.enFond {
            val abonnements = runCatching { controleur.savedProviders() }
                .onFailure { Erreurs.noter("telephone", "lire les abonnements", it) }
                .getOrDefault(emptyList())
            cadre.surEcran { remplirListe(abonnements) }
        }
    }

    private fun remplirListe(abonnements: List<ProfileStore.ProviderEntry>) {
        // Drops results that arrive after liberer, when contenu may belong to a page no longer
        // shown.
        if (liberee) return
        val c = contenu
        c.removeAllViews()
        // In first-subscription mode the prompt is shown even when providers exist, so prompt and
        // list can appear together.
        if (abonnements.isEmpty() || premiere) {
            c.addView(
                Commun.vide(
                    kit,
                    Tr.t("Saisissez l’adresse et les identifiants donnés par votre fournisseur.")
                )
            )
        }
        if (abonnements.isNotEmpty()) {
            c.addView(
                kit.carte().apply {
                    abonnements.forEach { e ->
                        addView(
                            Commun.ligne(
                                kit,
                                e.profile.name.ifBlank {
                                    // A blank name falls back to the server URL, then the playlist
                                    // URL, then an empty title.
                                    e.profile.serverUrl ?: e.profile.playlistUrl.orEmpty()
                                },
                                Tr.t(
                                    if (e.active) "Abonnement utilisé"
                                    else "Touchez pour l’utiliser ou le modifier"
                                )
                            ) { actions(e) },
                            kit.lp(-1, -2)
                        )
                    }
                },
                kit.lp(-1, -2)
            )
        }
        // The add form is always appended below the list; formulaire(null) means a new
        // subscription rather than a correction.
        c.addView(formulaire(null), kit.lpMarges(-1, -2, haut2 = 14))
        if (!premiere) {
            c.addView(
                Lignes.carte(kit, listOf(Lignes.lien(kit, Tr.t("Tester ma connexion"), null, null) {
                    // The current catalog and profile are passed as they are, and either may be
                    // null when no subscription is loaded.
                    TestManuel.lancer(cadre.activity, cadre.donnees?.catalog, cadre.donnees?.profile)
                })),
                kit.lpMarges(-1, -2, haut2 = 14)
            )
        }
    }

    // --- formulaire (ajout d'un côté, correction de l'autre) ---------------

    private fun formulaire(corrige: ProfileStore.ProviderEntry?): LinearLayout {
        val carte = kit.carte().apply {
            setPadding(kit.dp(14), kit.dp(12), kit.dp(14), kit.dp(14))
        }
        // A new form starts as Xtream because a null type is not M3U; an edit keeps the stored
        // type, and any non-M3U type counts as Xtream.
        var typeXtream = corrige?.profile?.type != ConnectionType.M3U
        val nom = champ(Tr.t("Nom (facultatif)"), valeur = corrige?.profile?.name)
        val adresse = champ(
            Tr.t("Adresse du serveur"),
            valeur = corrige?.profile?.serverUrl ?: corrige?.profile?.playlistUrl
        )
        val identifiant = champ(
            Tr.t("Identifiant"),
            valeur = corrige?.profile?.username
        )
        // The password is never prefilled; for an edit, an empty value is later passed as null.
        val motDePasse = champ(
            Tr.t(
                if (corrige != null) "Mot de passe (vide : inchangé)" else "Mot de passe"
            ), mot = true
        )

        // Un abonnement déjà fait ne change pas de variante.
        val types = kit.rangee()
        carte.addView(
            kit.texte(
                Tr.t(if (corrige == null) "Ajouter un abonnement" else "Modifier l’abonnement"),
                16f, 900
            ).apply { setPadding(0, 0, 0, kit.dp(10)) }
        )
        // The type chips and the name field appear only when adding, so an existing subscription
        // keeps its type and name.
        if (corrige == null) carte.addView(types, kit.lpMarges(-1, -2, bas = 10))
        if (corrige == null) carte.addView(nom, kit.lpMarges(-1, kit.dp(48), bas = 8))
        carte.addView(adresse, kit.lpMarges(-1, kit.dp(48), bas = 8))
        carte.addView(identifiant, kit.lpMarges(-1, kit.dp(48), bas = 8))
        carte.addView(motDePasse, kit.lpMarges(-1, kit.dp(48), bas = 12))

        // Rebuilds both chips on every toggle so the selected state follows the captured
        // typeXtream variable, which the submit button reads later.
        fun majType() {
            types.removeAllViews()
            types.addView(
                kit.pastille(Tr.t("Code Xtream"), typeXtream) {
                    typeXtream = true
                    majType()
                }, kit.lpMarges(-2, kit.dp(40), droite = 8)
            )
            types.addView(kit.pastille(Tr.t("Lien M3U"), !typeXtream) {
                typeXtream = false
                majType()
            }, kit.lp(-2, kit.dp(40)))
            adresse.hint = Tr.t(if (typeXtream) "Adresse du serveur" else "Lien de la liste")
            // Identifiant et mot de passe ne servent qu'au code Xtream.
            identifiant.visibility = if (typeXtream) View.VISIBLE else View.GONE
            // Hidden fields keep their text, so connecter still receives the login and password
            // typed before switching to M3U.
            motDePasse.visibility = if (typeXtream) View.VISIBLE else View.GONE
        }
        // Called once to draw the initial chips and field visibility.
        majType()

        // Inline status for the add flow only; the edit flow reports through cadre.message
        // instead.
        val retour = kit.texte("", 13f, 700, kit.p.discret, 4)
        carte.addView(kit.bouton(Tr.t(
            if (corrige == null) "Se connecter" else "Enregistrer"
        ), true, 48f) {
            // The keyboard is hidden before either flow so that messages are not covered.
            cadre.cacherClavier()
            if (corrige == null) {
                connecter(
                    typeXtream,
                    nom.text.toString(),
                    adresse.text.toString(),
                    identifiant.text.toString(),
                    motDePasse.text.toString(),
                    retour
                )
            } else {
                enregistrer(corrige, adresse.text.toString(), identifiant.text.toString(),
                    motDePasse.text.toString())
            }
        }, kit.lp(-1, kit.dp(48)))
        carte.addView(retour, kit.lpMarges(-1, -2, haut2 = 8))
        return carte
    }

    private fun champ(
        indice: String,
        mot: Boolean = false,
        valeur: String? = null
    ): EditText = EditText(kit.context).apply {
        hint = indice
        setText(valeur.orEmpty())
        setHintTextColor(kit.p.discret)
        setTextColor(kit.p.texte)
        textSize = 15f
        background = kit.fond(kit.p.fond, 12f, kit.p.ligne)
        setPadding(kit.dp(12), 0, kit.dp(12), 0)
        setSingleLine()
        // Password fields mask input; all other fields use the URI variation, including the name
        // and login fields.
        inputType = if (mot) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        typeface = Typeface.DEFAULT
    }

    private fun connecter(
        xtream: Boolean,
        nom: String,
        adresse: String,
        login: String,
        motDePasse: String,
        retour: TextView
    ) {
        // Checks run in this order: playback lock, blank address, then stopping playback, then the
        // network gate. A refusal at any step leaves the form untouched.
        bloque()?.let { cadre.message(it); return }
        if (adresse.isBlank()) {
            retour.text = Tr.t("Saisissez l’adresse.")
            return
        }
        // Aucune lecture ne doit tenir pendant la connexion.
        cadre.enPause()
        // Playback is paused and force-closed before authorizeRequests, so no stream holds the
        // provider while the new connection is tried.
        ProviderPlaybackGuard.forceClose()
        if (!ProviderNetworkGate.authorizeRequests()) {
            retour.text = Tr.t("Revenez dans l’appli, puis réessayez.")
            return
        }
        retour.text = Tr.t("Connexion en cours…")
        val type = if (xtream) ConnectionType.XTREAM else ConnectionType.M3U
        // Xtream sends the normalized server and an empty link. M3U sends an empty server and the
        // link from Saisie.lien, or the trimmed input when that returns null. The password is sent
        // untrimmed.
        val serveur = if (xtream) Saisie.serveur(adresse) else ""
        val lien = if (xtream) "" else Saisie.lien(adresse) ?: adresse.trim()
        cadre.enFond {
            // Connecting and saving both happen in the background; explication is non-null only
            // when the connection succeeded but the profile was not stored.
            val resultat = controleur.connect(type, nom.trim(), serveur, login.trim(), motDePasse, lien)
            // Raison pour laquelle le profil n'a pas été enregistré, ou null.
            val explication = (resultat as? ConnectionResult.Success)
                ?.let { controleur.saveOrExplain(it.profile) }
            cadre.surEcran {
                // Ignored once the page has been released.
                if (liberee) return@surEcran
                when (resultat) {
                    is ConnectionResult.Success -> {
                        if (explication != null) {
                            retour.text = explication
                            return@surEcran
                        }
                        // Reached only on a saved success: the licence is marked accepted, then
                        // the new profile is opened through the activity's demarrage.
                        LicenceApp.listeAcceptee(cadre.activity)
                        (cadre.activity as? TelephoneActivity)?.demarrage?.ouvrir(resultat.profile, false)
                    }
                    is ConnectionResult.Failure -> retour.text = resultat.message
                }
            }
        }
    }

    /**
     * Corrige l'adresse, l'identifiant et le mot de passe d'un abonnement.
     * Un mot de passe vide reste inchangé.
     */
    private fun enregistrer(
        entree: ProfileStore.ProviderEntry,
        adresse: String,
        login: String,
        motDePasse: String
    ) {
        bloque()?.let { cadre.message(it); return }
        // The stored type decides how addresses are compared, since the edit form cannot change
        // the type.
        val xtream = entree.profile.type == ConnectionType.XTREAM
        // This read runs on the UI thread and outside runCatching, unlike the one in remplir.
        val autresProfils = controleur.savedProviders().filter { it.id != entree.id }.map { it.profile }
        // Identifiant vide : on compare avec celui déjà enregistré.
        val identifiant = login.takeIf { it.isNotBlank() } ?: entree.profile.username
        // Each other profile becomes (is Xtream, server or playlist URL, username) for
        // RegleChangementAbonnement.dejaUtilise.
        val autres = autresProfils.map {
            val estXtream = it.type == ConnectionType.XTREAM
            Triple(
                estXtream,
                (if (estXtream) it.serverUrl else it.playlistUrl).orEmpty(),
                it.username
            )
        }
        if (RegleChangementAbonnement.dejaUtilise(xtream, adresse, identifiant, autres)) {
            cadre.message(Tr.t("Un autre abonnement a déjà cette adresse et cet identifiant."))
            return
        }

        // Only the subscription in use needs its playback stopped before its credentials change.
        if (entree.active) {
            cadre.enPause()
            ProviderPlaybackGuard.forceClose()
        }
        cadre.message(Tr.t("Enregistrement de l’abonnement…"))
        cadre.enFond {
            val enregistre = runCatching {
                // Empty login or password become null for the store; the returned profile is used
                // to reopen the active subscription.
                ProfileStore(cadre.activity).modifier(
                    entree.id,
                    adresse.trim(),
                    login.trim().ifEmpty { null },
                    motDePasse.ifEmpty { null }
                )
            }.onFailure { Erreurs.noter("data", "enregistrer l'abonnement modifié", it) }
                .getOrNull()
            cadre.surEcran {
                if (liberee) return@surEcran
                // A null result covers both a thrown exception, already logged, and a store that
                // returned null.
                if (enregistre == null) {
                    cadre.message(Tr.t("Abonnement non enregistré : réessayez."))
                    return@surEcran
                }
                // L'abonnement utilisé est rouvert avec les identifiants corrigés.
                if (entree.active && cadre.donnees != null) {
                    (cadre.activity as? TelephoneActivity)?.demarrage?.ouvrir(enregistre, true)
                }
                // The catalogues are not reloaded here; the message points the user to the
                // separate update action.
                cadre.message(
                    Tr.t("Abonnement enregistré. Utilisez « Mettre à jour » pour recharger les catalogues.")
                )
                // Redraws the list, which also replaces the edit form shown by modifier.
                remplir()
            }
        }
    }

    private fun actions(entry: ProfileStore.ProviderEntry) {
        // An inactive entry offers Use; only the active entry offers Update now; Modify and Delete
        // are always present.
        val actions = listOfNotNull(
            if (entry.active) null else Tr.t("Utiliser cet abonnement"),
            Tr.t("Modifier"),
            if (entry.active) Tr.t("Mettre à jour maintenant") else null,
            Tr.t("Supprimer")
        )
        DialogButtons.builder(cadre.activity)
            .setTitle(entry.profile.name)
            .setItems(actions.toTypedArray()) { _, i ->
                when (actions[i]) {
                    // Dispatch compares translated labels, so each label here must match exactly
                    // the one built in the list above.
                    Tr.t("Utiliser cet abonnement") -> ChoixAbonnement.utiliser(cadre, entry.id)
                    Tr.t("Modifier") -> modifier(entry)
                    Tr.t("Mettre à jour maintenant") -> miseAJour(entry)
                    Tr.t("Supprimer") -> supprimer(entry)
                }
            }
            .setNegativeButton(Tr.t("Fermer"), null)
            .show()
    }

    private fun modifier(entry: ProfileStore.ProviderEntry) {
        // The content is replaced by the edit form alone; the list returns only when remplir runs
        // after a successful save.
        contenu.removeAllViews()
        contenu.addView(formulaire(entry), kit.lp(-1, -2))
    }

    /** Recharge les catalogues de l'abonnement. */
    private fun miseAJour(entry: ProfileStore.ProviderEntry) {
        // The playback lock is checked before asking demarrage to reopen the profile with its
        // third flag set.
        bloque()?.let { cadre.message(it); return }
        (cadre.activity as? TelephoneActivity)
            ?.demarrage?.ouvrir(entry.profile, false, true)
    }

    private fun supprimer(entry: ProfileStore.ProviderEntry) {
        // The same eraser is given to SuppressionFournisseur and started in the completion
        // callback.
        val effaceur = EffaceurAndroid(cadre.activity)
        // bloque() is evaluated once, now, and handed over as the possible blocking reason. The
        // first lambda receives the profile to switch to, or null.
        SuppressionFournisseur(cadre.activity).demarrer(entry, bloque(), effaceur, { profil ->
            effaceur.demarrer()
            val demarrage = (cadre.activity as? TelephoneActivity)?.demarrage
            // Deleting an inactive entry only needs a redraw; deleting the active one opens the
            // returned profile, or resets to the first-subscription page when none is left.
            if (!entry.active) {
                remplir()
            } else if (profil != null) {
                demarrage?.ouvrir(profil, true)
            } else {
                // Plus aucun abonnement : retour à la page du premier abonnement.
                cadre.donnees?.liberer()
                cadre.donnees = null
                // Data is released and cleared before the page swap, so the new first page starts
                // with no loaded subscription.
                cadre.remplacerTout(PageAbonnements(cadre, premiere = true))
            }
        }) {
            // For the active subscription, playback and the film and series loaders are stopped in
            // the trailing lambda.
            if (entry.active) {
                cadre.enPause()
                ProviderPlaybackGuard.forceClose()
                FilmBootstrap.cancel()
                SeriesBootstrap.cancel()
            }
            // Guide files for the deleted profile are erased only when EPG data is loaded; a
            // failure is logged and does not stop the deletion.
            cadre.donnees?.epg?.let { epg ->
                runCatching { effacerFichiersGuideAbonnement(epg, entry.profile) }
                    .onFailure {
                        Erreurs.noter("epg", "effacer les fichiers du guide de l'abonnement supprimé", it)
                    }
            }
        }
    }
}
