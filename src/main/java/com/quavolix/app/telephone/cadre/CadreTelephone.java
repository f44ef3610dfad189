/*
 * Holds the remote's stack of pages and shows only the top one, with an optional bottom tab bar
 * under it and a full-screen layer above it for sliding panels. Every navigation call (ouvrir,
 * remplacerTout, ouvrirRubrique) first closes any open panel and then pushes a page and redisplays
 * it. RETOUR goes first to an open panel, then to the top page, then to the choice made by
 * RegleNavigation. The pile list, the single panneau reference and the main-looper Handler are
 * shared by all methods, which touch views and so belong on the main thread. enFond sends work to
 * the fil executor and surEcran brings results back. liberer must come last, as it frees every
 * page and shuts the executor down.
 */
package com.quavolix.app.telephone.cadre;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.ui.common.Viewport;
import com.quavolix.app.ui.marvin.FilPageMarvinKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import unnamed.Result;
import kotlin.Unit;

// Le CADRE de la télécommande : la pile de pages, le bouton RETOUR
// d'Android, les panneaux glissants, la bascule paysage/portrait,
// le clavier.
// =============================================================
//
// RETOUR sur le tél =
//    un panneau glissant ouvert      → on le ferme
//    la page du haut l'intercepte    → rien de plus
//    sinon                           → RegleNavigation décide
//                                      (page précédente, accueil, sortie)
// =============================================================
public final class CadreTelephone {

    private final Activity activity;
    private final Kit kit;
    private final Function1 fabrique;   // Rubrique -> PageTelephone
    /**
     * Invoked when RegleNavigation answers Sortie, and directly by quitter.
     */
    private final Function0 surSortie;

    private final Handler handler;
    /**
     * Comes from filPageMarvin. Only enFond submits to it, and liberer shuts it down.
     */
    private final ExecutorService fil;

    private final FrameLayout racine;
    private final FrameLayout zonePage; // où s'affiche la page montée
    private final BarreBas barre;
    private final FrameLayout zoneBarre;
    private final FrameLayout couche;   // les PANNEAUX glissants passent par là

    /**
     * The last element is the top page, and it is the only one whose view is attached to zonePage.
     */
    private final ArrayList<PageTelephone> pile = new ArrayList<>();
    /**
     * The one panel that may be open, or null when there is none.
     */
    private PanneauBas panneau;

    /**
     * Only held here for the pages to read and set through the getter and setter. The frame itself
     * never reads it.
     */
    private Donnees donnees;

    public CadreTelephone(Activity activity, Kit kit,
                          Function1<RegleNavigation.Rubrique, PageTelephone> fabrique, Function0<Unit> surSortie) {
        super();
        this.activity = activity;
        this.kit = kit;
        this.fabrique = fabrique;
        this.surSortie = surSortie;
        // Bound to the main looper, so actions posted through surEcran run on the UI thread
        // whatever thread calls it.
        this.handler = new Handler(Looper.getMainLooper());
        this.fil = FilPageMarvinKt.filPageMarvin();

        this.zonePage = new FrameLayout(activity);
        this.barre = new BarreBas(kit,
                rubrique -> ouvrirRubriqueDepuisBarre(this, rubrique));
        FrameLayout conteneurBarre = new FrameLayout(activity);
        conteneurBarre.setPadding(kit.dp(12), kit.dp(8), kit.dp(12), kit.dp(18));
        conteneurBarre.addView(this.barre.getVue(), new FrameLayout.LayoutParams(-1, -2));
        this.zoneBarre = conteneurBarre;
        this.couche = new FrameLayout(activity);

        FrameLayout fond = new FrameLayout(activity);
        fond.setBackgroundColor(kit.getP().getFond());
        LinearLayout colonne = new LinearLayout(activity);
        // Vertical column. zonePage has height 0 and weight 1, so it takes all the height left
        // over after the bar, which wraps its content at the bottom.
        colonne.setOrientation(1);
        colonne.addView(this.zonePage, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        colonne.addView(this.zoneBarre, new LinearLayout.LayoutParams(-1, -2));
        fond.addView(colonne, new FrameLayout.LayoutParams(-1, -1));
        // Added after the column, so panels draw above both the page and the bar and cover the
        // whole screen.
        fond.addView(this.couche, new FrameLayout.LayoutParams(-1, -1));
        // Set on the root, so every child, panels included, is padded clear of the system bars,
        // the keyboard and the cutout.
        fond.setOnApplyWindowInsetsListener(CadreTelephone::appliquerInsetsRacine);
        this.racine = fond;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final ExecutorService getFil() {
        return this.fil;
    }

    public final Donnees getDonnees() {
        return this.donnees;
    }

    public final void setDonnees(Donnees donnees) {
        this.donnees = donnees;
    }

    // -----------------------------------------------------------------
    // Navigation.

    public final PageTelephone getPageDuHaut() {
        // Null when the pile is empty.
        return CollectionUtils.lastOrNull(this.pile);
    }

    public final void ouvrir(PageTelephone page) {
        // The old top page only gets cachee. It stays in the pile without being freed, so a later
        // RETOUR can bring it back.
        this.fermerPanneau();
        PageTelephone haut = CollectionUtils.lastOrNull(this.pile);
        if (haut != null) {
            haut.cachee();
        }

        // The new page is not sent montree here. Only the Precedente path of retour calls montree.
        this.poser(page);
    }

    public final void remplacerTout(PageTelephone page) {
        this.fermerPanneau();
        Iterator iterateur = CollectionUtils.toList(this.pile).iterator();

        // Every page gets liberer once, bottom to top, before the list is emptied.
        while (iterateur.hasNext()) {
            PageTelephone it = (PageTelephone) iterateur.next();
            it.liberer();
        }

        this.pile.clear();
        this.poser(page);
    }

    public final void ouvrirRubrique(RegleNavigation.Rubrique rubrique) {
        // Example: the pile holds one root FILMS page. Tapping FILMS returns here and nothing is
        // rebuilt, while tapping TV frees that page and pushes fabrique(TV). A single non-root
        // page is always rebuilt.
        if (this.pile.size() == 1) {
            PageTelephone seule = this.pile.get(0);
            if (seule.getRubrique() == rubrique && seule.getRacine()) {
                return;
            }
        }

        this.fermerPanneau();
        Iterator iterateur = CollectionUtils.toList(this.pile).iterator();

        while (iterateur.hasNext()) {
            PageTelephone it = (PageTelephone) iterateur.next();
            it.liberer();
        }

        this.pile.clear();
        // fabrique must return a PageTelephone for the given rubrique, or this cast fails.
        PageTelephone nouvelle = (PageTelephone) this.fabrique.invoke(rubrique);
        this.poser(nouvelle);
    }

    // null quand la pile est vide.
    public final Unit reprise() {
        PageTelephone haut = CollectionUtils.lastOrNull(this.pile);
        if (haut != null) {
            // Only the top page is resumed, unlike enPause, which reaches every page.
            haut.reprise();
            return Unit.INSTANCE;
        }

        return null;
    }

    private final void poser(PageTelephone page) {
        this.pile.add(page);
        this.afficher(page);
    }

    private final void afficher(PageTelephone page) {
        // A View can have only one parent, and addView throws IllegalStateException on a view that
        // is still attached. So the zone is emptied and the view is detached from any former
        // parent first.
        this.zonePage.removeAllViews();
        ViewParent parent = page.getVue().getParent();
        ViewGroup groupe;
        if (parent instanceof ViewGroup) {
            groupe = (ViewGroup) parent;
        } else {
            groupe = null;
        }

        if (groupe != null) {
            groupe.removeView(page.getVue());
        }

        this.zonePage.addView(page.getVue(), new FrameLayout.LayoutParams(-1, -1));
        // 0 is VISIBLE and 8 is GONE. GONE gives the bar's height back to zonePage, so the page
        // fills the column.
        this.zoneBarre.setVisibility(page.getBarreBas() ? 0 : 8);
        // The bar highlights the page's rubrique, which may be null.
        this.barre.activer(page.getRubrique());
    }

    // -----------------------------------------------------------------
    // RETOUR d'Android — la logique pure est dans RegleNavigation.

    public final void retour() {
        PanneauBas ouvert = this.panneau;
        // An open panel consumes RETOUR, and the page stack is left untouched.
        if (ouvert != null && ouvert.getOuvert()) {
            this.fermerPanneau();
            return;
        }

        PageTelephone haut = CollectionUtils.lastOrNull(this.pile);
        // A top page whose retour returns true has handled it, and nothing more happens.
        if (haut == null || !haut.retour()) {
            RegleNavigation navigation = RegleNavigation.INSTANCE;
            int taille = this.pile.size();
            RegleNavigation.Rubrique rubrique = null;
            // The rubrique is passed only for a root page. A lone non-root page gives null, so it
            // leads to Accueil and never to Sortie.
            if (haut != null && haut.getRacine()) {
                rubrique = haut.getRubrique();
            }

            RegleNavigation.Retour choix = navigation.retour(taille, rubrique);
            if (EqualsUtil.areEqual(choix, RegleNavigation.Retour.Precedente.INSTANCE)) {
                // Precedente only comes when the size is above 1, so the pile stays non-empty and
                // last succeeds. Example: [A, B, C] frees C, shows B and calls B.montree.
                PageTelephone retiree = this.pile.remove(this.pile.size() - 1);
                retiree.liberer();
                PageTelephone nouvelle = CollectionUtils.last(this.pile);
                this.afficher(nouvelle);
                nouvelle.montree();
            } else if (EqualsUtil.areEqual(choix, RegleNavigation.Retour.Accueil.INSTANCE)) {
                // This is also the empty-pile case: size 0 with a null rubrique gives Accueil,
                // which builds the home page through fabrique.
                this.ouvrirRubrique(RegleNavigation.Rubrique.ACCUEIL);
            } else if (EqualsUtil.areEqual(choix, RegleNavigation.Retour.Sortie.INSTANCE)) {
                this.surSortie.invoke();
            } else {
                // Not reached with the three Retour singletons that RegleNavigation returns.
                ErreurImpossible.throwNoBranch();
            }
        }
    }

    public final void quitter() {
        this.surSortie.invoke();
    }

    // fermer une PAGE = le même passage que RETOUR
    public final void fermerPage() {
        this.retour();
    }

    // -----------------------------------------------------------------
    // Panneaux glissants.

    public final void poserPanneau(View vue, PanneauBas panneau) {
        // Only one panel is kept: the previous one is closed and the keyboard hidden before the
        // reference is replaced.
        this.fermerPanneau();
        this.panneau = panneau;
        this.couche.addView(vue, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void retirerPanneau(View vue) {
        this.couche.removeView(vue);
        // The reference is cleared only if the panel reports itself closed. A panel that is still
        // open stays the target of RETOUR and fermerPanneau.
        PanneauBas actuel = this.panneau;
        if (actuel != null && !actuel.getOuvert()) {
            this.panneau = null;
        }
    }

    public final void fermerPanneau() {
        PanneauBas actuel = this.panneau;
        if (actuel != null) {
            actuel.fermer();
        }

        // Cleared even when no panel was set. Because every navigation call passes through here,
        // the keyboard is also hidden on each page change.
        this.panneau = null;
        this.cacherClavier();
    }

    // -----------------------------------------------------------------
    // Petites commodités.

    public final Activity getActivity() {
        return this.activity;
    }

    public final Kit getKit() {
        return this.kit;
    }

    public final FrameLayout getRacine() {
        return this.racine;
    }

    public final void message(String texte) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, texte, 0).show();
    }

    // L'action n'est lancée que si l'activité est encore vivante.
    public final boolean surEcran(Function0<Unit> action) {
        // Returns the result of Handler.post. The check on the activity is made when the action
        // runs, not when it is posted.
        return this.handler.post(() -> {
            if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                action.invoke();
            }
        });
    }

    public final void enFond(Function0<Unit> action) {
        // Any failure of the action ends in executerTravailDeFond, so it never reaches the
        // executor.
        FilPageMarvinKt.lancerSurFil(this.fil, () -> executerTravailDeFond(action));
    }

    // Décale la racine des barres système, du clavier et de l'encoche.
    private static WindowInsets appliquerInsetsRacine(View v, WindowInsets insets) {
        // From API 30, the typed insets of the system bars, the keyboard and the cutout are
        // combined. Below that, the older system window insets are used.
        if (Build.VERSION.SDK_INT >= 30) {
            int types = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime()
                    | WindowInsets.Type.displayCutout();
            Insets marges = insets.getInsets(types);
            v.setPadding(marges.left, marges.top, marges.right, marges.bottom);
            // The insets are returned as received, so children still get them dispatched.
            return insets;
        } else {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        }
    }

    // Une erreur du travail de fond est notée, jamais relancée.
    private static Unit executerTravailDeFond(Function0 action) {
        Object resultat;
        try {
            // A thrown error is wrapped in Failure, and Result.exceptionOrNull gets its cause
            // back. A normal return value gives a null cause, and nothing is logged.
            resultat = action.invoke();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }

        Throwable cause = Result.exceptionOrNull(resultat);
        if (cause != null) {
            Erreurs.INSTANCE.noter("telephone", "travail de fond d'une page", cause);
        }

        return Unit.INSTANCE;
    }

    private static Unit ouvrirRubriqueDepuisBarre(CadreTelephone cadre, RegleNavigation.Rubrique it) {
        cadre.ouvrirRubrique(it);
        return Unit.INSTANCE;
    }

    public final void cacherClavier() {
        // "input_method" is the INPUT_METHOD_SERVICE name. If the service is missing or of another
        // type, the method does nothing.
        Object service = this.activity.getSystemService("input_method");
        InputMethodManager imm;
        if (service instanceof InputMethodManager) {
            imm = (InputMethodManager) service;
        } else {
            imm = null;
        }

        if (imm == null) {
            return;
        }

        // Uses the racine's window token, so it acts only while the racine is attached to a
        // window.
        imm.hideSoftInputFromWindow(this.racine.getWindowToken(), 0);
    }

    public final void paysage(boolean on) {
        if (on) {
            // Viewport is told before the rotation is requested.
            Viewport.INSTANCE.debutPaysageTelephone(this.activity);
        } else {
            Viewport.INSTANCE.finPaysageTelephone();
        }

        // 6 is SCREEN_ORIENTATION_SENSOR_LANDSCAPE and 1 is SCREEN_ORIENTATION_PORTRAIT.
        this.activity.setRequestedOrientation(on ? 6 : 1);
    }

    public final void enPause() {
        Iterator iterateur = this.pile.iterator();

        // Every page in the pile is paused, hidden ones included.
        while (iterateur.hasNext()) {
            Object element = iterateur.next();
            ((PageTelephone) element).enPause();
        }

    }

    // Libère toutes les pages puis arrête le fil de fond.
    public final void liberer() {
        Iterator iterateur = CollectionUtils.toList(this.pile).iterator();

        while (iterateur.hasNext()) {
            PageTelephone p = (PageTelephone) iterateur.next();
            p.liberer();
        }

        this.pile.clear();
        // shutdownNow interrupts running tasks and drops queued ones, so background work still
        // pending from enFond does not run.
        this.fil.shutdownNow();
    }
}
