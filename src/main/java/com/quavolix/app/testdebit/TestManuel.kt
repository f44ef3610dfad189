/*
 * Runs a connection test that the user starts, for live TV, films, series or replay. lancer checks
 * that there is a provider and that no playback holds the connection, then montrerChoix shows a
 * choice dialog and passes the picked Type to demarrer. demarrer opens a progress dialog, builds a
 * test target on a background daemon thread through preparer, and then launches TestDebit on the
 * UI thread, forwarding its progress to EcranTestDebit. When the result arrives, resultatDe turns
 * it into text through RegleDebit and TexteDebit, and for replay it also saves the best form.
 * Dismissing the progress dialog runs the stop function returned by TestDebit and stops the
 * screen, so it cancels the test at any stage.
 */
package com.quavolix.app.testdebit

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayAdresses
import com.quavolix.app.lofareplay.ReplayFormes
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit
import unnamed.ThemeColors
import unnamed.styleText
/**
 * Test de la connexion lancé par l'utilisateur : télévision (dernière chaîne regardée),
 * films, séries ou replay.
 */
object TestManuel {

    /**
     * The type picks three things: the explanation text in demarrer, the preparation branch in
     * preparer and the result rule in resultatDe. FILMS and SERIES share one result branch and
     * differ only by the series flag given to TexteDebit.manuel.
     */
    enum class Type { TV, FILMS, SERIES, REPLAY }

    /**
     * Result of preparer. A non-null cible means there is something to test, and nom and cleForme
     * go with it. A null cible means the test cannot run, and impossible holds the reason.
     * demarrer checks only cible, so a value with neither falls back to a generic message.
     */
    class Preparation(
        val cible: TestDebit.Cible? = null,
        val nom: String = "",
        /** Clé sous laquelle retenir la meilleure forme de replay (null : rien à retenir). */
        val cleForme: String? = null,
        val impossible: String? = null
    )

    /** Point d'entrée du test : il faut un fournisseur actif et aucune lecture en cours. */
    fun lancer(activity: Activity, store: CatalogStore?, profile: ConnectionProfile?) {
        val titre = Tr.t("Test de la connexion")
        /**
         * A missing store and a missing profile give the same message, and no dialog beyond it is
         * built.
         */
        if (store == null || profile == null) {
            message(
                activity,
                titre,
                Tr.t("Ajoutez et activez d’abord un fournisseur.")
            )
            return
        }
        /**
         * The gate is checked only once, before the choice dialog opens.
         */
        if (ProviderNetworkGate.isPlaybackReserved()) {
            // Le fournisseur ne donne qu'une connexion.
            message(
                activity,
                titre,
                Tr.t("Une lecture est en cours : quittez-la d’abord, le fournisseur ne donne qu’une connexion.")
            )
            return
        }
        /**
         * The lambda captures store and profile, which are known to be non-null at this point.
         */
        montrerChoix(activity) { type -> demarrer(activity, store, profile, type) }
    }

    /** Fenêtre de choix du test. */
    private fun montrerChoix(activity: Activity, quand: (Type) -> Unit) {
        val kit = UiKit(activity)
        val accent = kit.highlightColor()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // One-slot holder that lets the nested choix record the first button it creates, so that
        // button can take focus after show. The TV choice is added first, so it gets the initial
        // focus.
        val boutonDepart = arrayOfNulls<Button>(1)
        val carte = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
            setPadding(kit.vw(0.022f), kit.vh(0.026f), kit.vw(0.022f), kit.vh(0.026f))
            background = kit.roundedBackground(
                Color.argb(242, 20, 24, 34), 26f, accent, 2
            )
        }
        fun choix(libelle: String, type: Type) {
            // The choice dialog is dismissed before quand runs, so it is already closing when
            // demarrer opens its own dialog.
            val bt = boutonOk(activity, kit, accent, libelle) {
                dialog.dismiss()
                quand(type)
            }
            // Only the first call fills the slot; later buttons leave it unchanged.
            if (boutonDepart[0] == null) boutonDepart[0] = bt
            carte.addView(bt, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = kit.vh(0.012f) })
        }
        carte.addView(TextView(activity).apply {
            setTextColor(Color.WHITE)
            kit.styleText(this, 0.032f, Typeface.BOLD, false)
            text = Tr.t("Quel test ?")
        })
        carte.addView(TextView(activity).apply {
            setTextColor(Color.argb(190, 255, 255, 255))
            kit.textPx(this, 0.019f)
            includeFontPadding = false
            maxLines = 4
            text = Tr.t(
                "Rien ne doit être en lecture : le fournisseur " +
                    "ne donne qu’une connexion. Chaque test dure environ 20 à 40 secondes."
            )
            setPadding(0, kit.vh(0.01f), 0, kit.vh(0.012f))
        })
        // The order of these calls sets both the on-screen order and which button starts with
        // focus.
        choix(Tr.t("Télévision : la dernière chaîne regardée"), Type.TV)
        choix(Tr.t("Films : jusqu’où ils passent"), Type.FILMS)
        choix(Tr.t("Séries : jusqu’où elles passent"), Type.SERIES)
        choix(Tr.t("Replay : la meilleure adresse et sa vitesse"), Type.REPLAY)
        // The back button only dismisses the dialog; quand is never called, so no test starts.
        carte.addView(
            boutonOk(activity, kit, accent, Tr.t("Retour")) { dialog.dismiss() },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = kit.vh(0.012f) }
        )
        // A half-transparent backdrop covers the whole screen, and the card sits centered at 60%
        // of the screen width through kit.vw.
        val fond = FrameLayout(activity).apply { setBackgroundColor(Color.argb(165, 0, 0, 0)) }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(carte, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        fond.addView(scroll, FrameLayout.LayoutParams(
            kit.vw(0.6f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        dialog.setContentView(fond)
        // A transparent window background and a MATCH_PARENT layout make the dim frame fill the
        // screen instead of the default dialog frame.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        dialog.show()
        // Focus is requested after show so that key or D-pad navigation starts on the first
        // choice. The buttons refuse focus in touch mode.
        boutonDepart[0]?.requestFocus()
    }

    private fun demarrer(
        activity: Activity,
        store: CatalogStore,
        profile: ConnectionProfile,
        type: Type
    ) {
        val titre = Tr.t("Test de la connexion")
        val kit = UiKit(activity)
        val accent = kit.highlightColor()
        val dim = Color.argb(190, 255, 255, 255)
        // The screen receives the accent, white text, the dimmed colour, a faint colour and the
        // label shown while preparation runs.
        val ecran = EcranTestDebit(
            activity,
            kit,
            accent,
            Color.WHITE,
            dim,
            Color.argb(60, 255, 255, 255),
            Tr.t("Préparation du test")
        )
        // The when covers every Type, so adding a new Type forces a new explanation here.
        val explication = when (type) {
            Type.FILMS -> Tr.t(
                "quavoLix mesure votre Internet et votre fournisseur (environ 20 secondes) pour dire jusqu’où vont les films : SD, 720p, Full HD ou 4K. Retour : annuler."
            )
            Type.SERIES -> Tr.t(
                "quavoLix mesure votre Internet et votre fournisseur (environ 20 secondes) pour dire jusqu’où vont les séries : SD, 720p, Full HD ou 4K. Retour : annuler."
            )
            Type.TV -> Tr.t(
                "quavoLix écoute la dernière chaîne regardée pendant quelques secondes : ce qui arrive du fournisseur, et s’il y a des silences. Retour : annuler."
            )
            Type.REPLAY -> Tr.t(
                "quavoLix mesure chaque adresse de replay du fournisseur, l’une après l’autre, et retient la plus rapide. Retour : annuler."
            )
        }
        val carte = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
            setPadding(kit.vw(0.022f), kit.vh(0.026f), kit.vw(0.022f), kit.vh(0.026f))
            background = kit.roundedBackground(
                Color.argb(242, 20, 24, 34), 26f, accent, 2
            )
        }
        carte.addView(TextView(activity).apply {
            setTextColor(Color.WHITE)
            kit.styleText(this, 0.032f, Typeface.BOLD, false)
            text = titre
        })
        carte.addView(TextView(activity).apply {
            setTextColor(dim)
            kit.textPx(this, 0.019f)
            includeFontPadding = false
            maxLines = 6
            text = explication
            setPadding(0, kit.vh(0.01f), 0, kit.vh(0.006f))
        })
        // The screen adds its own views to the card after the title and the explanation, so they
        // appear below them.
        ecran.construire(carte)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val fond = FrameLayout(activity).apply { setBackgroundColor(Color.argb(165, 0, 0, 0)) }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(carte, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        // The card here is 66% of the screen width, a little wider than the 60% of the choice
        // dialog.
        fond.addView(scroll, FrameLayout.LayoutParams(
            kit.vw(0.66f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        dialog.setContentView(fond)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
        // Arrêt du test en cours, posé une fois le test lancé.
        val toucheMenu = arrayOfNulls<() -> Unit>(1)
        // Every way of closing the dialog ends here: Back, the final button, or the failure path.
        // Until TestDebit.lancer has returned, the slot is null and only ecran.arreter runs.
        dialog.setOnDismissListener {
            toucheMenu[0]?.invoke()
            ecran.arreter()
        }
        dialog.show()
        // Preparation reads the catalog, the history and the database, so it runs off the UI
        // thread. Its result is handed back through runOnUiThread.
        Thread({
            val preparation = preparer(activity, type, store, profile)
            activity.runOnUiThread {
                // If the user dismissed the dialog during preparation, the result is dropped and
                // the test never starts.
                if (!dialog.isShowing) return@runOnUiThread
                val cible = preparation.cible
                if (cible == null) {
                    // The dialog is dismissed before the message is shown. The dismiss listener
                    // then runs only ecran.arreter, because toucheMenu is still null.
                    dialog.dismiss()
                    message(
                        activity,
                        titre,
                        preparation.impossible ?: Tr.t("Le test n’a pas pu être préparé.")
                    )
                    return@runOnUiThread
                }
                // The function returned by lancer is kept for the dismiss listener, which uses it
                // to stop the running test.
                toucheMenu[0] = TestDebit(activity).lancer(cible, object : TestDebit.Suivi {
                    override fun etape(etape: TestDebit.Etape) {
                        ecran.etape(etape)
                    }

                    override fun mesure(internet: Boolean, bps: Long, last: Boolean) {
                        ecran.mesure(internet, bps, last)
                    }

                    // The reason text is not passed on; the screen only learns which side,
                    // internet or provider, could not be measured.
                    override fun mesureImpossible(internet: Boolean, raison: String) {
                        ecran.mesureImpossible(internet)
                    }
                }, { resultat ->
                    val texte = resultatDe(activity, type, preparation, resultat)
                    // The result callback builds the text and shows the decision. It supplies a
                    // button factory and a close action; the close action dismisses the dialog,
                    // which in turn fires the stop function and ecran.arreter.
                    ecran.montrerDecision(
                        texte.titre,
                        texte.message,
                        0,
                        { libelle, onClick ->
                            boutonOk(activity, kit, accent, libelle, onClick)
                        },
                        { dialog.dismiss() }
                    )
                })
            }
        }, "quavoLix-test-preparation").apply {
            // A daemon thread does not keep the process alive if preparation is still running when
            // the app exits.
            isDaemon = true
            start()
        }
    }

    /**
     * Every branch returns a Preparation. Any Exception thrown while preparing becomes an
     * impossible message built from the exception's simple class name through TexteDebit.raison.
     */
    private fun preparer(
        activity: Activity,
        type: Type,
        store: CatalogStore,
        profile: ConnectionProfile
    ): Preparation = try {
        when (type) {
            Type.TV -> {
                val repo = TvRepository(
                    store, EpgManager.shared(activity, store),
                    organization = TvOrganizationStore(activity)
                )
                val chaine = derniereChaine(activity, repo, store, profile)
                // When no channel is found, the candidate list is empty, so url below is also
                // null. The query is removed before the .ts check, so "a/b.ts?x=1" counts as a .ts
                // stream.
                val urls = if (chaine != null) repo.streamCandidates(profile, chaine) else emptyList()
                // Un flux .ts de préférence, sinon la première adresse.
                val url = urls.firstOrNull { it.substringBefore('?').endsWith(".ts") }
                    ?: urls.firstOrNull()
                // An empty channel catalog and a channel with no candidate address show the same
                // message.
                if (chaine == null || url == null) {
                    Preparation(
                        impossible = Tr.t("Le catalogue de chaînes de ce fournisseur est vide : mettez-le à jour d’abord.")
                    )
                } else {
                    // Live TV is tested as a Direct target, and the channel's display name is kept
                    // for the result text.
                    Preparation(TestDebit.Cible.Direct(url), NomChaine.affiche(chaine))
                }
            }
            Type.FILMS -> {
                val url = choisirFilm(activity, store, profile)
                if (url == null) {
                    Preparation(
                        impossible = Tr.t("Le catalogue de films de ce fournisseur est vide : mettez-le à jour d’abord.")
                    )
                } else {
                    // Films and series leave nom empty and set no cleForme, so the replay-form
                    // saving in resultatDe never applies to them.
                    Preparation(TestDebit.Cible.Fichier(url))
                }
            }
            Type.SERIES -> {
                val url = choisirEpisode(activity, store, profile)
                if (url == null) {
                    Preparation(
                        impossible = Tr.t("Aucun épisode n’a été trouvé chez ce fournisseur : mettez le catalogue des séries à jour d’abord.")
                    )
                } else {
                    Preparation(TestDebit.Cible.Fichier(url))
                }
            }
            // The replay branch has several failure messages of its own, so it lives in a separate
            // method.
            Type.REPLAY -> preparerReplay(activity, store, profile)
        }
    } catch (e: Exception) {
        Preparation(
            impossible = Tr.f(
                "Le test n’a pas pu être préparé : %1\$s",
                TexteDebit.raison(e.javaClass.simpleName)
            )
        )
    }

    /**
     * Les deux premières adresses de replay d'une émission déjà passée, sur l'archive de la
     * dernière chaîne regardée ou sinon sur la première chaîne à replay du fournisseur.
     */
    private fun preparerReplay(
        activity: Activity,
        store: CatalogStore,
        profile: ConnectionProfile
    ): Preparation {
        // The TvRepository is built the same way as in the TV branch, so derniereChaine sees the
        // same channel list.
        val repo = TvRepository(
            store, EpgManager.shared(activity, store),
            organization = TvOrganizationStore(activity)
        )
        val replay = ReplayRepository(profile, repo, activity.filesDir)
        // fenetre is the last-watched channel. When archiveFor gives null for it, the first
        // channel from loadChannels(false, true) is used instead.
        val fenetre = derniereChaine(activity, repo, store, profile)
        // L'archive de la dernière chaîne regardée, sinon la première chaîne à replay du fournisseur.
        val chaine = (fenetre?.let { replay.archiveFor(it) })
            ?: replay.loadChannels(false, true).firstOrNull()
            ?: return Preparation(
                impossible = Tr.t("Aucune chaîne de ce fournisseur n’a de replay : le test n’est pas possible.")
            )
        // La plus récente des émissions finies depuis au moins 10 minutes et longues d'au moins 5 minutes.
        val maintenant = System.currentTimeMillis()
        // With now at 12:00, a program from 11:00 to 11:45 ended 15 minutes ago and lasts 45
        // minutes, so it is kept. One from 11:52 to 11:58 ended only 2 minutes ago and is dropped.
        // The limits are 600_000 ms (10 minutes) and 300_000 ms (5 minutes). Among the kept
        // programs, the latest start wins.
        val emission = replay.loadPrograms(chaine, true)
            .filter {
                it.stopMillis <= maintenant - 600_000L &&
                    it.stopMillis - it.startMillis >= 300_000L
            }
            .maxByOrNull { it.startMillis }
            ?: return Preparation(
                impossible = Tr.t("Aucune émission déjà archivée n’a été trouvée pour tester le replay.")
            )
        // The replay clock offset is passed so the addresses match the provider's time.
        val urls = ReplayAdresses.pour(profile, chaine, emission, replay.clockOffsetMs())
        // Fewer than two addresses stops the test. When there are more, only the first two are
        // tested, tagged with ranks 0 and 1.
        if (urls.size < 2) {
            return Preparation(impossible = Tr.t("Les adresses de replay de ce fournisseur sont introuvables."))
        }
        // Les deux premières adresses, chacune avec son rang.
        return Preparation(
            TestDebit.Cible.Replay(listOf(Pair(0, urls[0]), Pair(1, urls[1]))),
            NomChaine.affiche(chaine.item),
            ReplayFormes.INSTANCE.cle(activity, profile)
        )
    }

    /** Texte du résultat, selon le type du test. */
    private fun resultatDe(
        activity: Activity,
        type: Type,
        preparation: Preparation,
        resultat: TestDebit.Resultat
    ): TexteDebit.Texte {
        // The result text is built from the same Resultat in every case; only the rule applied to
        // it changes with the type.
        return when (type) {
            Type.TV -> {
                // The TV verdict uses only the provider throughput and the longest gap.
                val verdict = RegleDebit.verdictTv(resultat.fournisseurBps, resultat.trouMaxMs)
                TexteDebit.tv(preparation.nom, verdict, resultat)
            }
            Type.REPLAY -> {
                // The best form is saved only when both a best form and a provider key exist. The
                // saving happens here, while the text is built.
                val meilleur = RegleDebit.meilleureForme(resultat.formes)
                // La meilleure forme est retenue pour ce fournisseur.
                val cle = preparation.cleForme
                if (meilleur != null && cle != null) ReplayFormes.INSTANCE.retenir(activity, cle, meilleur.index)
                val verdict = RegleDebit.verdictReplay(resultat.formes)
                // meilleur?.index is null when no form qualified, and TexteDebit.replay receives
                // that null.
                TexteDebit.replay(preparation.nom, verdict, resultat, meilleur?.index)
            }
            else -> {
                // Films and series share one decision. The constant arguments below are passed to
                // RegleDebit.decider unchanged.
                val ladderH = listOf(3, 2, 1)
                val decision = RegleDebit.decider(
                    4,
                    25_000_000L,
                    ladderH,
                    resultat.fournisseurBps,
                    resultat.internetBps,
                    resultat.fournisseurMinBps,
                    resultat.internetMinBps
                )
                // The highest quality is derived from the usable throughput that the decision
                // reports, not from the raw measures.
                val maxAuto = RegleDebit.qualiteMax(decision.utilisableBps)
                TexteDebit.manuel(maxAuto, decision, resultat, type == Type.SERIES)
            }
        }
    }

    /** La dernière chaîne regardée d'après l'historique, sinon la première du catalogue. */
    private fun derniereChaine(
        activity: Activity,
        repo: TvRepository,
        store: CatalogStore,
        profile: ConnectionProfile
    ): CatalogItem? {
        // Any failure while reading history gives a null pointer, and the method then falls back
        // to the first channel.
        val pointeur = runCatching {
            HistoryStore(activity).tv(store.providerKey(profile))?.id
        }.getOrNull()
        val chaines = repo.channels(profile, null)
        // If no channel matches the remembered id, the first channel is returned, or null when the
        // list is empty.
        return chaines.firstOrNull { it.externalId == pointeur } ?: chaines.firstOrNull()
    }

    /**
     * Un épisode jouable : d'abord dans les quatre catégories de séries les mieux cotées en
     * qualité puis sans catégorie, ensuite parmi les séries déjà ouvertes (épisodes en base).
     */
    fun choisirEpisode(
        activity: Activity,
        store: CatalogStore,
        profile: ConnectionProfile
    ): String? {
        // Each series category is ranked by the quality found in its name, and a missing quality
        // counts as rank 0. sortedByDescending is stable, so ties keep the store's order. Only the
        // top four are kept.
        val providerKey = store.providerKey(profile)
        val repo = SeriesRepository(activity)
        val mieuxDotees = store.categories(providerKey, CatalogKind.SERIES)
            .sortedByDescending { FilmVersionRules.qualityIn(it.name)?.rank ?: 0 }
            .take(4)
        // The null entry is tried last and lists series with no category filter. At most three
        // items come from each entry.
        for (categorieRef in (mieuxDotees + listOf<CatalogCategory?>(null))) {
            for (item in store.items(providerKey, CatalogKind.SERIES, categorieRef?.externalId, 3)) {
                // The first episode that yields a stream URL is returned at once, so at most five
                // entries of three series each are tried before the fallback.
                premierEpisode(repo, profile, item)?.let { ep ->
                    repo.streamUrl(profile, ep)?.let { return it }
                }
            }
        }
        // Filet : les séries que l'utilisateur a déjà ouvertes (leurs épisodes sont en base).
        val deja = runCatching {
            // The provider key is bound as a query parameter, and at most five distinct series ids
            // are read.
            AppDatabase.getInstance(activity).readableDatabase.rawQuery(
                "SELECT DISTINCT series_id FROM episodes WHERE provider_key=? LIMIT 5",
                arrayOf(providerKey)
            ).use { cursor ->
                val ids = ArrayList<String>()
                while (cursor.moveToNext()) ids += cursor.getString(0)
                ids
            }
        }
        // A failed query is logged and treated as an empty list, so the method ends with null.
        deja.exceptionOrNull()?.let { Erreurs.noter("testdebit", "lire les séries déjà ouvertes", it) }
        for (seriesId in deja.getOrNull() ?: emptyList()) {
            // The item carries only its kind and the stored series id; every other field is null
            // or empty.
            val item = CatalogItem(
                CatalogKind.SERIES, seriesId, null, "",
                null, null, null, null, null, null, null, null
            )
            premierEpisode(repo, profile, item)?.let { ep ->
                repo.streamUrl(profile, ep)?.let { return it }
            }
        }
        return null
    }

    /** Premier épisode de la première saison qui en a ; un échec de lecture est noté. */
    private fun premierEpisode(
        repo: SeriesRepository,
        profile: ConnectionProfile,
        item: CatalogItem
    ): SeriesRepository.Episode? {
        // A failure while reading details is logged and treated as a series with no episode.
        val details = runCatching { repo.details(profile, item) }
            .onFailure { Erreurs.noter("testdebit", "lire les détails de la série", it) }
            .getOrNull()
        // Seasons are walked in order, empty ones are skipped, and the first episode found is
        // returned.
        return details?.seasons?.asSequence()?.flatMap { it.episodes.asSequence() }?.firstOrNull()
    }

    /**
     * Un film jouable : le premier titre de chacune des six catégories les mieux cotées en
     * qualité, en gardant le mieux classé (arrêt dès le rang 4) ; sinon le premier film du catalogue.
     */
    fun choisirFilm(
        activity: Activity,
        store: CatalogStore,
        profile: ConnectionProfile
    ): String? {
        val providerKey = store.providerKey(profile)
        val repo = FilmRepository(activity)
        // Rang et adresse du meilleur film trouvé ; à rang égal, le premier trouvé.
        var meilleure: Pair<Int, String>? = null
        // Movie categories are ranked the same way as series categories, but the top six are kept.
        val categories = store.categories(providerKey, CatalogKind.MOVIE)
            .sortedByDescending { FilmVersionRules.qualityIn(it.name)?.rank ?: 0 }
            .take(6)
        for (categorie in categories) {
            // Only the first of up to three items in a category is looked at, and empty categories
            // are skipped.
            val item = store.items(providerKey, CatalogKind.MOVIE, categorie.externalId, 3).firstOrNull()
                ?: continue
            // A film with no stream URL is skipped and its category is not counted.
            val url = repo.streamUrl(profile, item) ?: continue
            // The rank takes into account the item name, the category name and the container
            // extension.
            val rang = FilmVersionRules.quality(item.name, categorie.name, item.containerExtension).rank
            // Ranks 2, 3, 3, 4 in turn return the URL of the rank-4 film at once. With ranks 2, 3,
            // 3, the first rank-3 film is kept, because an equal rank does not replace it.
            if (rang >= 4) return url
            if (meilleure != null && rang <= meilleure.first) continue
            meilleure = Pair(rang, url)
        }
        meilleure?.let { return it.second }
        // If no category gave a usable film, the first film of the whole catalog is tried, and
        // null is returned when there is none.
        val item = store.items(providerKey, CatalogKind.MOVIE, null, 3).firstOrNull() ?: return null
        return repo.streamUrl(profile, item)
    }

    /**
     * Buttons change their style with focus: the accent fill and a white border when focused, a
     * dim fill otherwise. Focus in touch mode is refused, so a tap clicks straight away.
     */
    private fun boutonOk(activity: Activity, kit: UiKit, accent: Int, libelle: String, onClick: () -> Unit): Button = Button(activity).apply {
        text = libelle
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        setTextColor(Color.WHITE)
        kit.textPx(this, 0.022f)
        includeFontPadding = false
        minHeight = 0
        minimumHeight = 0
        // Removing the state animator and the elevation drops the default press lift and shadow,
        // so only the background shows focus.
        stateListAnimator = null
        elevation = 0f
        gravity = Gravity.CENTER
        background = kit.roundedBackground(Color.argb(140, 44, 50, 66), 16f, Color.argb(60, 255, 255, 255), 1)
        // The background is rebuilt on every focus change; it is not cached.
        setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) {
                kit.roundedBackground(accent, 16f, Color.WHITE, 3)
            } else {
                kit.roundedBackground(Color.argb(140, 44, 50, 66), 16f, Color.argb(60, 255, 255, 255), 1)
            }
        }
        setOnClickListener { onClick() }
    }

    /**
     * A plain dialog with a single OK button, whose null listener only closes it.
     */
    private fun message(activity: Activity, titre: String, texte: String) {
        DialogButtons.builder(activity)
            .setTitle(titre)
            .setMessage(texte)
            .setPositiveButton(Tr.t("OK"), null)
            .show()
    }
}
