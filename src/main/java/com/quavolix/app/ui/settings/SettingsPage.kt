/*
 * The Settings page: a home of cards, one per section (PageCartes), and the open section with its
 * rows on the left and the detail panel on the right. The page holds what the rows need (stores,
 * active profile, providers, the host's callbacks) and draws one section at a time: showSection
 * empties the body and lets the section's content function add its rows. Reads that could block
 * run on the page thread fil; released stops every late callback.
 */
package com.quavolix.app.ui.settings

import android.app.Activity
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.backup.BackupEtat
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.serverinfo.InfoServeurEnCours
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SettingsPage(
    internal val activity: Activity,
    internal val store: SettingsStore,
    internal val organizationCatalog: CatalogStore?,
    internal val organizationProfile: ConnectionProfile?,
    internal val providers: List<ProviderOption>,
    internal val serverInfo: InfoServeurEnCours.Snapshot?,
    internal val onActivateProvider: (Long) -> Unit,
    internal val onAddProvider: () -> Unit,
    internal val onHighlightChanged: () -> Unit,
    internal val backupStatus: () -> String,
    internal val onRefreshGuide: () -> Unit,
    internal val onGuideSourcesChanged: () -> Unit,
    internal val onBackupSave: (BackupEtat) -> Unit,
    internal val onBackupRestore: (BackupEtat) -> Unit,
    internal val onBackupCopy: (BackupEtat) -> Unit,
    internal val onRebuildCatalog: () -> Unit,
    internal val onMenage: (() -> Unit)?,
    internal val onRefreshCatalog: () -> Unit,
    internal val onRequestMenuFocus: () -> Unit,
    internal val onDeleteProvider: (Long) -> Unit,
    internal val onModifyProvider: (Long, String, String?, String?) -> Unit,
) {
    /** Un abonnement enregistré, tel que la rubrique « Mes abonnements » le montre. */
    class ProviderOption(
        val id: Long,
        val name: String,
        val typeLabel: String,
        val active: Boolean,
        val xtream: Boolean,
        val adresse: String,
        val adresseModifiable: String,
        val identifiantModifiable: Boolean,
        val identifiant: String,
        val motDePasseManquant: Boolean,
        val motDePasse: String,
        val providerKey: String,
        val expiresAtEpochSeconds: Long?,
    )

    internal val ui = UiKit(activity)
    internal val toon = AppTheme.fripon
    internal var released = false
    internal val fil: ExecutorService = Executors.newSingleThreadExecutor()

    /** Les lectures en fond par clé ; vidées au retour sur l'accueil. */
    internal val lectures = ConcurrentHashMap<String, LuEnFond>()
    /** Le dernier résultat de chaque ligne d'action, gardé d'un dessin à l'autre. */
    internal val statusMemory = HashMap<String, Pair<*, *>>()

    internal val body = LinearLayout(activity)
    internal val scroll = ScrollView(activity)
    internal val rows = ArrayList<View>()
    internal val rememberedRow = HashMap<Int, Int>()
    internal var section = 0
    internal var lastFocus: View? = null

    internal val sections: List<Rubrique> = listOf(
        rubrique(Tr.t("Licence"), Tr.t("Votre licence et votre achat."), IconeReglage.Forme.ETOILE, null) { it.licenceSection() },
        rubrique(Tr.t("Mes abonnements"), Tr.t("Vos fournisseurs, leur connexion et leur catalogue."), IconeReglage.Forme.ANTENNE,
            ReglagesSimplesKt::resumeAbonnements) { ReglagesSimplesKt.mesAbonnements(it) },
        rubrique(Tr.t("Comptes et clés"), Tr.t("TMDB, OpenSubtitles et vos clés."), IconeReglage.Forme.CLE,
            ReglagesSimplesKt::resumeComptesEtCles) { it.comptesEtCles() },
        rubrique(Tr.t("Apparence"), Tr.t("Interface, thème, couleur et textes."), IconeReglage.Forme.PALETTE,
            ReglagesSimplesKt::resumeApparence) { ReglagesSimplesKt.apparence(it) },
        rubrique(Tr.t("Langue et sous-titres"), Tr.t("La langue de l’appli, du son et des sous-titres."), IconeReglage.Forme.GLOBE,
            ReglagesSimplesKt::resumeLangue) { ReglagesSimplesKt.langueEtSousTitres(it) },
        rubrique(Tr.t("Lecture et son"), Tr.t("Épisodes, qualité, aperçu et son."), IconeReglage.Forme.LECTURE,
            ReglagesSimplesKt::resumeLecture) { ReglagesSimplesKt.lectureEtSon(it) },
        rubrique(Tr.t("Chaînes, films et séries"), Tr.t("Rangement et organisation de vos listes."), IconeReglage.Forme.TELE,
            ReglagesSimplesKt::resumeCatalogue) { ReglagesSimplesKt.chainesFilmsSeries(it) },
        rubrique(Tr.t("Famille"), Tr.t("Profils, contrôle parental et temps d’écran."), IconeReglage.Forme.FAMILLE,
            ReglagesSimplesKt::resumeFamille) { famille(it) },
        rubrique(Tr.t("Guide TV"), Tr.t("Les guides des programmes et leur mise à jour."), IconeReglage.Forme.GUIDE,
            ReglagesSimplesKt::resumeGuide) { guideTv(it) },
        rubrique(Tr.t("Réglages avancés"), Tr.t("L’appareil, le stockage et la détection."), IconeReglage.Forme.ENGRENAGE,
            null) { reglagesAvances(it) },
        rubrique(Tr.t("Aide et sauvegarde"), Tr.t("Télécommande, sauvegarde, rapports et à propos."), IconeReglage.Forme.INFO,
            ReglagesSimplesKt::resumeAide) { ReglagesSimplesKt.aideEtSauvegarde(it) },
    )

    internal val cartes = PageCartes(this)

    private val root = LinearLayout(activity)
    val view: View = root

    init {
        root.setPadding(ui.vw(0.03f), ui.vh(0.03f), ui.vw(0.03f), 0)
        root.background = Pal.pageBackground()
        cartes.construire(root)
    }

    private fun rubrique(
        titre: String,
        sousTitre: String,
        forme: IconeReglage.Forme,
        resume: ((SettingsPage) -> String)?,
        contenu: (SettingsPage) -> Unit,
    ) = Rubrique(
        "", titre, sousTitre, forme, ui.highlightColor(),
        { page: Any? -> resume?.invoke(page as SettingsPage) ?: Rubrique.resumeFixe(page as SettingsPage, sousTitre) },
        { page: Any? -> contenu(page as SettingsPage) },
    )

    /** Un texte de la page : taille en part de l'écran, gras au besoin. */
    internal fun label(text: String, size: Float, bold: Boolean = false, color: Int = Pal.TEXT): TextView =
        TextView(activity).apply {
            this.text = text
            setTextColor(color)
            ui.textPx(this, size)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
        }

    /** Une note sous les lignes, en petit et en gris. */
    internal fun note(text: String): TextView = label(text, 0.017f, color = Pal.CMUTED).apply {
        setLineSpacing(0f, 1.15f)
        setPadding(0, ui.vh(0.01f), 0, 0)
    }

    /** Le titre d'un groupe de lignes. */
    internal fun groupTitle(text: String) {
        body.addView(label(text, 0.017f, true, Pal.MUTED).apply {
            letterSpacing = 0.06f
            setPadding(0, ui.vh(if (body.childCount == 0) 0f else 0.026f), 0, ui.vh(0.004f))
        })
    }

    /** Dessine la rubrique [index] : son en-tête, puis les lignes que construit son contenu. */
    internal fun showSection(index: Int) {
        if (released) return
        section = index
        rows.clear()
        body.removeAllViews()
        val rubrique = sections[index]
        cartes.entete(rubrique)
        rubrique.contenu.invoke(this)
        cartes.relier(rows)
    }

    /** Le focus sur la ligne retenue de la rubrique ouverte, sinon la première. */
    internal fun focusOptions() {
        if (released) return
        (rows.getOrNull(rememberedRow[section] ?: 0) ?: rows.firstOrNull() ?: cartes.ancre).requestFocus()
    }

    /** Redessine la rubrique ouverte et rend le focus à la même ligne. */
    internal fun redrawKeepingFocus() {
        if (released) return
        val rang = rows.indexOfFirst { it.hasFocus() }
        if (rang >= 0) rememberedRow[section] = rang
        if (!cartes.rubriqueVisible) return
        showSection(section)
        if (rang >= 0) focusOptions()
    }

    /** Une lecture en fond vient d'aboutir : la rubrique ouverte est redessinée. */
    internal fun rafraichirRubrique() {
        if (cartes.rubriqueVisible) redrawKeepingFocus()
    }

    internal fun demanderMenu() {
        onRequestMenuFocus()
    }

    /** L'organisation d'un catalogue, en plein écran ; la rubrique est redessinée au retour. */
    internal fun openOrganization(kind: CatalogKind, title: String) {
        val profil = organizationProfile ?: return
        OrganizationMenu.openOrganization(activity, profil, kind) { redrawKeepingFocus() }
    }

    fun refreshHighlightColor() {
        if (!released) cartes.repeindre()
    }

    fun requestInitialFocus() {
        root.post { if (!released) cartes.vueDepart()?.requestFocus() }
    }

    fun restoreLastContentFocus(): Boolean {
        if (released) return false
        val vue = lastFocus?.takeIf { it.isAttachedToWindow && it.isShown } ?: cartes.vueDepart()
        return vue?.requestFocus() == true
    }

    /** Retour : du panneau vers la liste, de la rubrique vers l'accueil, sinon vers le menu. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        return cartes.retour()
    }

    fun release() {
        if (released) return
        released = true
        cartes.retenirRubrique()
        fil.shutdownNow()
    }
}
