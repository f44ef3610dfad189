/*
 * Builds the phone's main settings screen: a licence badge at the top, then one tappable row per
 * settings area, each opening its detail page. creerVue creates the `liste` column and fills it,
 * and montree fills it again whenever the page is shown. remplir reads the current values from the
 * settings, profile, subtitle and phone stores to write each row's summary, so changes made on a
 * detail page appear on return. badgeLicence turns the known licence state into a card, then into
 * a badge that sets the colour, wording and emphasis.
 */
package com.quavolix.app.telephone.reglages

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.cheminreglages.RegleReglages
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.CarteLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun

/**
 * Page Réglages du téléphone : badge de licence, puis une ligne par rubrique
 * (titre, résumé, ouverture de la page détail).
 */
class PageReglages(cadre: CadreTelephone) : PageTelephone(cadre) {

    override fun getRubrique() = RegleNavigation.Rubrique.PLUS
    /**
     * Created only in creerVue; remplir assumes it exists, so every later refill must check that
     * it is initialised.
     */
    private lateinit var liste: LinearLayout

    /**
     * The list is filled before it is wrapped, so the scrolling page under the back header appears
     * already populated.
     */
    override fun creerVue(): View {
        liste = kit.colonne().apply {
            setPadding(kit.dp(16), kit.dp(4), kit.dp(16), kit.dp(16))
        }
        remplir()
        return Commun.pageDefilante(
            kit,
            Commun.enTeteRetour(kit, cadre, Tr.t("R\u00e9glages")),
            liste,
        )
    }

    override fun montree() {
        // montree can run before creerVue; touching the uninitialised lateinit property would
        // throw, so nothing is drawn until the view exists.
        if (!::liste.isInitialized) return
        remplir()
    }

    /**
     * Rebuilds every row from scratch on each call and reads fresh stores each time, so summaries
     * always reflect the current settings.
     */
    private fun remplir() {
        val reglages = SettingsStore(cadre.activity)
        val tele = ReglagesTelephone(cadre.activity)
        // A failure while listing profiles is logged and counted as 0, so the row reads "0
        // abonnement(s)" instead of the page failing.
        val nombreComptes = runCatching { ProfileStore(cadre.activity).list().size }
            .onFailure { Erreurs.noter("telephone", "compter les abonnements", it) }
            .getOrDefault(0)
        // The `when` covers every theme choice, so adding a choice will not compile until it gets
        // a label here; the label is translated afterwards.
        val theme = when (tele.theme()) {
            RegleTheme.Choix.SYSTEME -> "Comme le t\u00e9l\u00e9phone"
            RegleTheme.Choix.CLAIR -> "Clair"
            RegleTheme.Choix.SOMBRE -> "Sombre"
        }.let(Tr::t)
        // Shows the display name paired with the current language code in LANGUAGES, or the raw
        // code itself if no pair matches.
        val langue = Tr.LANGUAGES.firstOrNull { it.first == Tr.language }?.second as String? ?: Tr.language
        // Clearing first stops repeated calls from stacking duplicate rows.
        liste.removeAllViews()
        // The badge always comes first, with a 12 dp gap below it.
        liste.addView(
            badgeLicence(),
            kit.lpMarges(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12),
        )
        val sousTitres = OpenSubtitlesSettings(cadre.activity)
        // A null or blank TMDB key counts as missing. For example, with no TMDB key and an
        // OpenSubtitles key set, this reads "TMDB : pas de clé · OpenSubtitles ✓" after
        // translation.
        val comptesClesTexte =
            Tr.t(if (reglages.tmdbApiKey().isNullOrBlank()) "TMDB : pas de cl\u00e9" else "TMDB \u2713") +
                " \u00b7 " +
                Tr.t(if (sousTitres.hasKey()) "OpenSubtitles \u2713" else "OpenSubtitles : pas de cl\u00e9")

        // Chaque ligne : (titre, couleur, icône), résumé, action au clic.
        val sections = listOf(
            Triple(
                Triple(Tr.t("Mes abonnements"), RegleTheme.Rubrique.ABONNEMENTS, Icone.Forme.ABONNEMENT),
                Tr.f("%1\$d abonnement(s)", nombreComptes),
                { cadre.ouvrir(PageAbonnements(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Comptes et cl\u00e9s"), RegleTheme.Rubrique.LICENCE, Icone.Forme.LICENCE),
                comptesClesTexte,
                { cadre.ouvrir(PageComptesCles(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Lecture et son"), RegleTheme.Rubrique.LECTURE, Icone.Forme.LECTURE),
                listOfNotNull(
                    if (reglages.bingeActif()) Tr.t("\u00c9pisodes encha\u00een\u00e9s") else null,
                    Tr.t("donn\u00e9es mobiles"),
                ).joinToString(" \u00b7 "),
                { cadre.ouvrir(PageLecture(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Langue et sous-titres"), RegleTheme.Rubrique.LANGUE, Icone.Forme.LANGUE),
                langue,
                { cadre.ouvrir(PageLangue(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Cha\u00eenes, films et s\u00e9ries"), RegleTheme.Rubrique.FILMS, Icone.Forme.CATALOGUE),
                Tr.t("Ordre et listes masqu\u00e9es"),
                { cadre.ouvrir(PageChainesFilmsSeries(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Guide TV"), RegleTheme.Rubrique.GUIDE, Icone.Forme.GUIDE),
                Tr.t("Pays des guides, mes cha\u00eenes et leurs guides"),
                { cadre.ouvrir(PageGuideTv(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Affichage"), RegleTheme.Rubrique.APPARENCE, Icone.Forme.APPARENCE),
                theme + " \u00b7 " + with(PageApparence) { reglages.highlightColor().nomCouleur() },
                { cadre.ouvrir(PageApparence(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Famille"), RegleTheme.Rubrique.FAMILLE, Icone.Forme.FAMILLE),
                Tr.t("Profils, contr\u00f4le parental, temps d\u2019\u00e9cran"),
                { cadre.ouvrir(PageFamille(cadre)) },
            ),
            Triple(
                Triple(Tr.t("Aide et sauvegarde"), RegleTheme.Rubrique.REGLAGES, Icone.Forme.REGLAGES),
                Tr.t("Sauvegarde, rapports, aide, \u00e0 propos"),
                { cadre.ouvrir(PageAideSauvegarde(cadre)) },
            ),
        )

        // Each entry is destructured into its header triple, summary and click action. The row is
        // laid out as a coloured icon chip, a title and summary column, and a chevron.
        sections.forEach { section ->
            val (entete, description, action) = section
            val (titre, couleur, forme) = entete
            val ligne = kit.rangee().apply {
                background = kit.fond(kit.p.surface, 18f)
                elevation = kit.dp(2).toFloat()
                setPadding(kit.dp(14), kit.dp(12), kit.dp(14), kit.dp(12))
                minimumHeight = kit.dp(72)
                isClickable = true
            }
            // A 46 dp circle in the section's colour, with a white 22 dp icon centred inside it.
            val chip = FrameLayout(kit.context).apply {
                background = kit.rond(couleur)
                addView(
                    kit.icone(forme, Color.WHITE, 22f),
                    FrameLayout.LayoutParams(kit.dp(22), kit.dp(22), Gravity.CENTER),
                )
            }
            ligne.addView(chip, kit.lp(kit.dp(46), kit.dp(46), 0f))
            // The column gets width 0 and weight 1, so it takes all space left over and pushes the
            // chevron to the row's end.
            ligne.addView(
                kit.colonne().apply {
                    addView(kit.texte(titre, 16f, 900))
                    addView(
                        kit.texte(description, 12f, 600, kit.p.discret).apply {
                            setPadding(0, kit.dp(2), 0, 0)
                        },
                    )
                },
                kit.lpMarges(0, ViewGroup.LayoutParams.WRAP_CONTENT, 14, 0, 0, 0, 1f),
            )
            ligne.addView(kit.icone(Icone.Forme.CHEVRON_DROITE, kit.p.discret, 20f))
            // Runs the section's lambda, which opens the matching detail page through the frame.
            ligne.setOnClickListener { action() }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; rows are 10 dp apart.
            liste.addView(ligne, kit.lpMarges(-1, -2, 0, 0, 0, 10))
        }
    }

    /**
     * The licence state is evaluated against the current time to get a card with a title and a day
     * count. The title sets the text, and the badge rule sets the colour and whether to stress
     * activation.
     */
    private fun badgeLicence(): View {
        val etat = LicenceApp.etatConnu(cadre.activity)
        val carte = CarteLicence.carte(etat, System.currentTimeMillis())
        val banniere = RegleReglages.badge(carte.titre, carte.jours)
        val texte = when (carte.titre) {
            CarteLicence.Titre.LICENCE_ACTIVE -> Tr.t("Licence active")
            // Trial and offered-days titles put the card's day count into the text, e.g. 5 gives
            // "Essai : encore 5 jours".
            CarteLicence.Titre.ENCORE_N_JOURS -> Tr.f("Essai : encore %1\$d jours", carte.jours)
            CarteLicence.Titre.JOURS_OFFERTS -> Tr.f("%1\$d jours offerts", carte.jours)
            CarteLicence.Titre.DERNIER_JOUR -> Tr.t("Dernier jour d\u2019essai")
            CarteLicence.Titre.ESSAI_TERMINE -> Tr.t("Essai termin\u00e9 \u00b7 Activer")
            CarteLicence.Titre.LICENCE_REVOQUEE -> Tr.t("Licence r\u00e9voqu\u00e9e \u00b7 Activer")
            CarteLicence.Titre.NON_VERIFIEE -> Tr.t("Licence non v\u00e9rifi\u00e9e")
        }
        // Converts the badge colour into the card's tint and uses the first colour of that tint as
        // the pill's fill.
        val couleur = when (banniere.couleur) {
            RegleReglages.Couleur.VERT -> CarteLicence.Teinte.VERT
            RegleReglages.Couleur.ORANGE -> CarteLicence.Teinte.ORANGE
            RegleReglages.Couleur.ROUGE -> CarteLicence.Teinte.ROUGE
            RegleReglages.Couleur.GRIS -> CarteLicence.Teinte.GRIS
        }
        val fond = CarteLicence.couleurs(couleur)[0]
        return kit.rangee().apply {
            gravity = Gravity.CENTER
            background = kit.fond(fond, 999f)
            // When activation is pushed, the badge grows: 14 dp vertical padding instead of 10,
            // and 16 sp text instead of 14.
            setPadding(kit.dp(16), kit.dp(if (banniere.activer) 14 else 10), kit.dp(16), kit.dp(if (banniere.activer) 14 else 10))
            isClickable = true
            addView(kit.icone(Icone.Forme.LICENCE, Color.WHITE, 18f), kit.lp(kit.dp(18), kit.dp(18), 0f))
            addView(
                kit.texte(texte, if (banniere.activer) 16f else 14f, 900, Color.WHITE),
                kit.lpMarges(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0),
            )
            // A tap always opens the licence page, whatever the state.
            setOnClickListener { cadre.ouvrir(PageLicence(cadre)) }
        }
    }
}
