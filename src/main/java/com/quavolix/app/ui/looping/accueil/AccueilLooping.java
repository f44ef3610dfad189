/*
 * Assembles the home page of the looping interface over one FrameLayout: a vertical column with
 * one BandeAccueil per RegleAccueilLooping.Bande value, a MascotteTele tile that slides to the
 * open band, and a FilElectrique wire drawn through each visible band's plug up to the header. The
 * constructor builds the views, then calls charger(), which reads data on the page's worker and
 * hands it to montrer() on the UI thread. The `active` index is shared by band switching, focus,
 * key handling and tile placement. Every posted or asynchronous callback checks `released`, which
 * release() sets exactly once before freeing the loaders and stopping the worker.
 */
package com.quavolix.app.ui.looping.accueil;

import android.app.Activity;
import android.graphics.Path;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.ui.looping.PageLooping;
import com.quavolix.app.ui.looping.commun.EnTetePage;
import com.quavolix.app.ui.looping.commun.FilElectrique;
import com.quavolix.app.ui.looping.commun.FondLooping;
import com.quavolix.app.ui.looping.commun.TraceFil;
import com.quavolix.app.ui.looping.menu.RegleArc;
import com.quavolix.app.ui.marvin.ActionsMarvin;
import com.quavolix.app.ui.marvin.FilPageMarvinKt;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.scene.MascotteTele;
import com.quavolix.app.ui.scene.PoseMascotte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import kotlin.Pair;
import unnamed.Result;
import kotlin.Unit;

// Écran d'accueil du looping : les bandes (TV, films, séries, historique) l'une sous l'autre, une
// tuile-zapeo qui suit la bande active et le fil électrique qui relie les bandes à l'en-tête.
// Ouvrir = les actions Marvin existantes.
public final class AccueilLooping implements PageLooping {

    /// Durée du glissement de la tuile-zapeo (ms).
    @Deprecated
    public static final long DUREE_ZAPEO_MS = 360L;

    /// Espace entre les bandes.
    @Deprecated
    public static final int ECART_BANDES = 8;

    /// Marge haute de la colonne des bandes.
    @Deprecated
    public static final int HAUT_BANDES = 114;

    /// Largeur de la tuile-zapeo.
    @Deprecated
    public static final int LARGEUR_ZAPEO = 92;

    /// Taille des miniatures floutées de l'arrière-plan des bandes.
    @Deprecated
    public static final int TAILLE_FLOU_PX = 72;

    /// X de la tuile-zapeo.
    @Deprecated
    public static final int X_ZAPEO = 118;

    /**
     * Holds getters for the two loop tables; they return the static arrays themselves, so a caller
     * that writes into them changes how every page draws its wire.
     */
    private static final Companion Companion = new Companion();

    /// Écart des boucles du fil, par segment (en unités).
    private static final float[] X_BOUCLES = {92.0F, 66.0F, 108.0F, 78.0F, 96.0F};
    /// Taille des boucles du fil, par segment.
    private static final float[] TAILLES_BOUCLES = {20.0F, 26.0F, 17.0F, 23.0F, 19.0F};

    /// Vignettes des bandes.
    private final RemoteImageLoader nettes;
    private final RemoteImageLoader floues; // arrière-plan flouté des bandes (petites miniatures).
    private final ExecutorService worker; // fil de travail de la page, arrêté au release.
    private final Activity activity;
    private final ActionsMarvin actions;
    private final MarvinVues vues;
    private final View view;
    private final FrameLayout racine; // calque de la page (ordre de z = ordre d'ajout).
    private final FilElectrique fil;
    private final EnTetePage entete;
    private final LinearLayout colonne; // les bandes l'une sous l'autre (LinearLayout simple).
    private final MascotteTele zapeo; // la tuile qui suit la bande active.
    private final List<BandeAccueil> bandes;
    private final LectureAccueilLooping lecture;
    /**
     * Scale factor from MarvinVues; tracerFil divides pixel sizes by it to ask RegleArc for the
     * plug position in units, then multiplies the answer back into pixels.
     */
    private final float unite;
    /// Index de la bande ouverte.
    private int active = 0;
    private boolean charge; // true une fois les données reçues (avant ça, le focus n'a rien à prendre).
    private boolean released;
    private boolean dejaAttache; // 1er onAttached = pose ; les suivants = re-montée → on recharge.
    private boolean keepWhileDetached;
    private boolean focusEnAttente; // focus demandé avant les données → posé après le 1er affichage.
    private boolean zapeoPose; // false tant que la tuile n'a pas été placée sur la bande active.

    /**
     * Every field is assigned before charger() runs on the last line, so the worker and layout
     * callbacks never see half-built state.
     */
    public AccueilLooping(
            Activity activity,
            ConnectionProfile profile,
            CatalogStore store,
            EpgManager epg,
            ActionsMarvin actions
    ) {
        this.activity = activity;
        this.actions = actions;
        vues = new MarvinVues(activity);
        unite = vues.getUnite();
        racine = new FrameLayout(activity);
        racine.setClipChildren(false);
        racine.setClipToPadding(false);
        racine.setBackground(FondLooping.Companion.page(activity));
        view = racine;
        worker = FilPageMarvinKt.filPageMarvin();
        lecture = new LectureAccueilLooping(activity, profile, store, epg);
        nettes = new RemoteImageLoader(profile.getServerUrl(), false, 2, true, false,
                vues.px(240), false);
        floues = new RemoteImageLoader(profile.getServerUrl(), false, 1, true, false,
                TAILLE_FLOU_PX, false);
        fil = new FilElectrique(activity, vues, false, 4, null);
        entete = new EnTetePage(activity, vues, null, 4, null);
        colonne = new LinearLayout(activity);
        colonne.setOrientation(LinearLayout.VERTICAL);
        colonne.setClipChildren(false);
        colonne.setClipToPadding(false);

        // La tuile-zapeo : une mascotte qui suit la bande active.
        MascotteTele tele = new MascotteTele(activity);
        tele.setCouleursLooping(true);
        tele.setPose(PoseMascotte.Pose.INDIQUE);
        tele.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // décor.
        tele.setFocusable(false);
        tele.setVisibility(View.INVISIBLE); // cachée jusqu'au premier placement.
        zapeo = tele;

        // One band per enum constant, in enum order; that order is the column order, the index
        // space of `active`, and the order that key navigation walks.
        RegleAccueilLooping.Bande[] valeurs = RegleAccueilLooping.Bande.values();
        ArrayList<BandeAccueil> liste = new ArrayList<>(valeurs.length);
        for (RegleAccueilLooping.Bande bande : valeurs) {
            liste.add(new BandeAccueil(
                    vues, bande, titreDe(bande), nettes, floues,
                    element -> {
                        ouvrir((RegleAccueilLooping.Element) element);
                        return Unit.INSTANCE;
                    },
                    accueil -> {
                        surFocusBande((BandeAccueil) accueil);
                        return Unit.INSTANCE;
                    }
            ));
        }
        bandes = liste;

        // Le calque : fil derrière, puis l'en-tête, puis la colonne, puis la tuile par-dessus.
        racine.addView(fil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        EnTetePage.Companion.poser(racine, entete, vues);

        // Only bands after the first get the ECART_BANDES top margin; because bands start GONE,
        // LinearLayout skips them and their margins until montrer() shows them.
        int index = 0;
        for (final BandeAccueil bande : bandes) {
            ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index > 0) ((LinearLayout.LayoutParams) p).topMargin = vues.px(ECART_BANDES);
            colonne.addView(bande, p);
            bande.setVisibility(View.GONE); // apparaît au remplissage (les vides ne prennent pas de place).
            index++;
        }
        FrameLayout.LayoutParams lignes = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        lignes.topMargin = vues.px(HAUT_BANDES);
        racine.addView(colonne, lignes);

        // The tile keeps a fixed width and left margin; afterwards only its translationY changes,
        // and placerZapeo() sets it.
        FrameLayout.LayoutParams sonde = new FrameLayout.LayoutParams(
                vues.px(LARGEUR_ZAPEO), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        sonde.leftMargin = vues.px(X_ZAPEO);
        racine.addView(zapeo, sonde);
        tele.setElevation(vues.px(20));

        // À chaque mise en page : on retrace le fil (et, pour la colonne, on replace la tuile).
        colonne.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (!released) {
                        racine.post(() -> {
                            if (!released) {
                                tracerFil();
                                // Passing zapeoPose means the first placement jumps into position
                                // without animation (zapeoPose is still false), while every later
                                // column relayout animates the tile.
                                placerZapeo(zapeoPose);
                            }
                        });
                    }
                });
        // A relayout of the root (for example a size change) only redraws the wire, because the
        // tile's Y depends on the column's positions, not the root's.
        racine.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (!released) {
                        racine.post(() -> {
                            if (!released) tracerFil();
                        });
                    }
                });

        // The first attach only sets dejaAttache; each later attach, which is a re-mount that
        // keepWhileDetached allowed, reloads the data. A detach without keepWhileDetached releases
        // the page for good, since `released` is never reset.
        racine.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (dejaAttache && !released) {
                    charger();
                }
                dejaAttache = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!getKeepWhileDetached()) {
                    release();
                }
            }
        });
        charger();
    }

    /// Changer de bande : seule la bande choisie est ouverte, puis le focus la suit.
    private final void ouvrirBande(int index) {
        // Out-of-range or already-open indexes are ignored. Otherwise exactly one band is opened
        // and every other band is closed, and focus is moved afterwards in a post so it lands
        // after the open/close layout.
        if (index == active || index < 0 || index >= bandes.size()) return;
        active = index;
        int i = 0;
        for (BandeAccueil bande : bandes) {
            bande.ouvrir(i == active);
            i++;
        }
        racine.post(() -> {
            if (!released) bandes.get(active).focaliser();
        });
    }

    /// Le focus a atterri dans une bande : elle devient la bande ouverte.
    private final void surFocusBande(BandeAccueil bande) {
        // Works like ouvrirBande(), but moves no focus because focus is already inside that band;
        // a band not in the list gives -1 and is ignored.
        int index = bandes.indexOf(bande);
        if (index < 0 || index == active) return;
        active = index;
        int i = 0;
        for (BandeAccueil b : bandes) {
            b.ouvrir(i == active);
            i++;
        }
    }

    /// La tuile-zapeo glisse le long de la colonne (animée), sauf au premier placement.
    private final void placerZapeo(boolean animer) {
        BandeAccueil cible = CollectionUtils.getOrNull(active, bandes);
        // Nothing is placed while the target band is hidden or not yet measured; the next layout
        // callback tries again.
        if (cible == null || cible.getVisibility() != View.VISIBLE || cible.getHeight() == 0) return;
        // Until the tile is measured, its height is estimated as 1.08 times its width; for
        // example, with px(LARGEUR_ZAPEO) equal to 200 pixels the estimate is 216.
        float hauteurTuile = zapeo.getHeight() > 0 ? zapeo.getHeight() : vues.px(LARGEUR_ZAPEO) * 1.08f;
        // Y de la bande dans la colonne, puis le centre de sa rangée.
        float haut = colonne.getTop() + cible.getTop();
        // Centres the tile on the band's row: with column top 300, band top 150, milieuRangee() 80
        // and tile height 216, aim = 300 + 150 + 80 − 108 = 422.
        float aim = haut + cible.milieuRangee() - hauteurTuile / 2f;
        zapeo.setVisibility(View.VISIBLE);
        if (!animer) {
            zapeo.setTranslationY(aim);
            zapeoPose = true;
            return;
        }
        // Skips the animation when the tile is already within one pixel of its target, so repeated
        // layout callbacks don't restart it.
        if (Math.abs(zapeo.getTranslationY() - aim) < 1f) return;
        // The overshoot interpolator makes the tile slide slightly past the band and settle back.
        zapeo.animate().translationY(aim)
                .setDuration(360)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .start();
    }

    /// Retrace le fil : de la prise du menu, par la prise de chaque bande visible (de bas en haut),
    /// jusqu'au départ du fil de l'en-tête.
    private final void tracerFil() {
        float largeur = racine.getWidth();
        float hauteur = racine.getHeight();
        // Nothing is drawn until the root has a size; the root's layout listener calls this again
        // once it does.
        if (largeur <= 0f || hauteur <= 0f) return;
        // RegleArc returns the menu plug position in units from the root size in units; converted
        // to pixels, it becomes the wire's first point.
        Pair prise = RegleArc.INSTANCE.prise(largeur / unite, hauteur / unite);
        float xPrise = ((Number) prise.getFirst()).floatValue();
        float yPrise = ((Number) prise.getSecond()).floatValue();
        List<float[]> points = new ArrayList<>();
        points.add(new float[]{xPrise * unite, yPrise * unite});
        int[] position = new int[2];
        int[] origine = new int[2];
        // Plug positions are read in window coordinates and made relative to the root by
        // subtracting the root's window origin, then moved to the plug's centre by adding half its
        // size.
        racine.getLocationInWindow(origine);
        List<BandeAccueil> ordre;
        // The reverse works on a copy, so `bandes` keeps its order; walking bottom-up makes the
        // wire climb from the menu plug toward the header.
        if (bandes.size() <= 1) {
            ordre = CollectionUtils.toList(bandes);
        } else {
            ordre = (List<BandeAccueil>) CollectionUtils.toMutableList(bandes);
            Collections.reverse(ordre);
        }
        for (BandeAccueil bande : ordre) {
            // Hidden bands and plugs not yet measured are skipped, so the wire passes only through
            // visible bands.
            if (bande.getVisibility() == View.VISIBLE && bande.getPrise().getWidth() != 0) {
                bande.getPrise().getLocationInWindow(position);
                float x = bande.getPrise().getWidth() / 2f + (position[0] - origine[0]);
                float y = bande.getPrise().getHeight() / 2f + (position[1] - origine[1]);
                points.add(new float[]{x, y});
            }
        }
        float[] arrivee = EnTetePage.Companion.departDuFil(entete, racine);
        Path path = new Path();
        path.moveTo(points.get(0)[0], points.get(0)[1]);
        int nombre = points.size();
        // Each segment from point i−1 to point i gets a loop whose side alternates (i = 1 gives
        // −1, i = 2 gives +1). Segment 1 uses X_BOUCLES[1] = 66 units and TAILLES_BOUCLES[1] = 26.
        for (int i = 1; i < nombre; i++) {
            float[] de = points.get(i - 1);
            float[] vers = points.get(i);
            float sens = i % 2 == 0 ? 1f : -1f; // les boucles alternent de côté
            TraceFil.INSTANCE.avecBoucle(path, de[0], de[1], vers[0], vers[1],
                    X_BOUCLES[i % X_BOUCLES.length] * unite, sens,
                    TAILLES_BOUCLES[i % TAILLES_BOUCLES.length], unite);
        }
        // The list always holds at least the menu plug, so the last point exists even with no
        // visible band; the final wavy stretch runs from it to the header's wire start.
        float[] dernier = CollectionUtils.last(points);
        TraceFil.INSTANCE.ondule(path, dernier[0], dernier[1], arrivee[0], arrivee[1], 34f, unite);
        fil.poser(path);
    }

    private final void charger() {
        // Runs on the page's worker. An exception from lire() is wrapped as a Failure and logged,
        // and a failed read leaves the page as it was, with the bands still hidden.
        FilPageMarvinKt.lancerSurFil(worker, () -> {
            Object resultat;
            try {
                resultat = lecture.lire();
            } catch (Throwable t) {
                resultat = new Failure(t);
            }
            Throwable echec = Result.exceptionOrNull(resultat);
            if (echec != null) Erreurs.INSTANCE.noter("looping", "lire l'accueil", echec);
            LectureAccueilLooping.Donnees donnees = resultat instanceof Failure
                    ? null : (LectureAccueilLooping.Donnees) resultat;
            if (donnees == null) return Unit.INSTANCE; // rien à montrer
            Object affichage;
            try {
                // `released` is checked again on the UI thread, because the page can be released
                // between the read and this hand-off; a failure to post is logged separately from
                // a read failure.
                activity.runOnUiThread(() -> {
                    if (!released) montrer(donnees);
                });
                affichage = Unit.INSTANCE;
            } catch (Throwable t) {
                affichage = new Failure(t);
            }
            Throwable echecAffichage = Result.exceptionOrNull(affichage);
            if (echecAffichage != null)
                Erreurs.INSTANCE.noter("looping", "montrer l'accueil", echecAffichage);
            return Unit.INSTANCE;
        });
    }

    private final String titreDe(RegleAccueilLooping.Bande bande) {
        // Titles go through Tr.t for translation; the default branch is reached only for a
        // constant not listed, and it reports through ErreurImpossible.throwNoBranch() before returning
        // null.
        switch (bande) {
            case TV:
                return Tr.INSTANCE.t("TV en direct");
            case FILMS:
                return Tr.INSTANCE.t("Films");
            case SERIES:
                return Tr.INSTANCE.t("S\u00e9ries");
            case HISTORIQUE:
                return Tr.INSTANCE.t("Historique");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /// Les vraies données : chaque bande reçoit sa liste. Une bande vide disparaît ; si la bande active
    /// est vide, la première non vide prend sa place. Focus demandé ou déjà présent → reposé.
    private final void montrer(LectureAccueilLooping.Donnees donnees) {
        // Focus is checked before the bands are refilled, because refilling and changing
        // visibility can drop it; if the page had focus, it is put back on the active band at the
        // end.
        boolean avaitFocus = racine.findFocus() != null;
        for (BandeAccueil bande : bandes) {
            List<RegleAccueilLooping.Element> donneesBande;
            switch (bande.getBande()) {
                case TV:
                    donneesBande = donnees.getTv();
                    break;
                case FILMS:
                    donneesBande = donnees.getFilms();
                    break;
                case SERIES:
                    donneesBande = donnees.getSeries();
                    break;
                case HISTORIQUE:
                    donneesBande = donnees.getHistorique();
                    break;
                default:
                    ErreurImpossible.throwNoBranch();
                    return;
            }
            // La tuile-zapeo en tête de la bande, puis ses données.
            List<RegleAccueilLooping.Element> avecZapeo = CollectionUtils.plus(
                    ArrayUtils.listOfNotNull(RegleAccueilLooping.INSTANCE.tuileZapeo(bande.getBande())),
                    donneesBande);
            bande.remplir(avecZapeo);
            // Empty bands become GONE, so they take no space and are skipped by key navigation and
            // by the wire.
            bande.setVisibility(bande.getVide() ? View.GONE : View.VISIBLE);
        }
        // If the open band is empty, the first non-empty band takes over: with bands 0 and 1
        // empty, band 2 filled and active 1, active becomes 2. If every band is empty, active
        // becomes 0.
        if (bandes.get(active).getVide()) {
            int premier = -1;
            int i = 0;
            for (BandeAccueil b : bandes) {
                if (!b.getVide()) {
                    premier = i;
                    break;
                }
                i++;
            }
            active = premier < 0 ? 0 : premier; // tout vide : on reste sur la bande 0
        }
        int i = 0;
        for (BandeAccueil b : bandes) {
            b.ouvrir(i == active);
            i++;
        }
        // `charge` is set only after the bands are filled, so requestInitialFocus() and
        // restoreLastContentFocus() target filled bands only.
        charge = true;
        if (focusEnAttente || avaitFocus) {
            focusEnAttente = false;
            racine.post(() -> {
                if (!released) bandes.get(active).focaliser();
            });
        }
    }

    /// Ouvrir un élément = les actions Marvin de la page. La tuile-zapeo ouvre la liste complète
    /// de sa bande.
    private final void ouvrir(RegleAccueilLooping.Element element) {
        // A ZAPEO element picks its list by id: "FILMS", "SERIES", and any other id opens the
        // history. FILM and SERIE use the reprise flag to choose the resume action, and a series
        // resume also passes the episode id.
        switch (element.getGenre()) {
            case ZAPEO: {
                String id = element.getId();
                if ("FILMS".equals(id)) actions.getFilms().invoke();
                else if ("SERIES".equals(id)) actions.getSeries().invoke();
                else actions.getHistorique().invoke();
                return;
            }
            case CHAINE:
                actions.getChaine().invoke(element.getId());
                return;
            case FILM:
                if (element.getReprise()) actions.getReprendreFilm().invoke(element.getId());
                else actions.getFilm().invoke(element.getId());
                return;
            case SERIE:
                if (element.getReprise()) actions.getReprendreSerie().invoke(element.getId(), element.getEpisodeId());
                else actions.getSerie().invoke(element.getId());
                return;
            default:
                ErreurImpossible.throwNoBranch();
                return;
        }
    }

    // ---- PageLooping ----

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean getAvecMenu() {
        // Always true: this page is shown with the menu.
        return true;
    }

    @Override
    public boolean getKeepWhileDetached() {
        return keepWhileDetached;
    }

    @Override
    public void setKeepWhileDetached(boolean keepWhileDetached) {
        this.keepWhileDetached = keepWhileDetached;
    }

    @Override
    public void requestInitialFocus() {
        // Données pas encore là : le focus sera posé par montrer().
        if (!charge) {
            focusEnAttente = true;
            return;
        }
        // Posted, so focus is requested after any pending layout.
        racine.post(() -> {
            if (!released) bandes.get(active).focaliser();
        });
    }

    @Override
    public boolean restoreLastContentFocus() {
        // Returns false before the data arrives; after that it returns whatever focaliser()
        // reports for the open band.
        return charge && bandes.get(active).focaliser();
    }

    /// Haut/bas : passe à la bande voisine visible. Au-delà, en bas la flèche passe au parent.
    /// Les répétitions de touche sont consommées sans changer de bande.
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        // lecteurOuvert() is always false on this page, so this check never stops the handling.
        if (lecteurOuvert()) return false;
        boolean haut = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
        boolean bas = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
        if (!haut && !bas) return false;
        View focus = racine.findFocus();
        // Only up and down keys count, and only while focus is inside the page; the band holding
        // focus is found with contient().
        if (focus == null) return false;
        int donnees = -1;
        int index = 0;
        for (BandeAccueil onglet : bandes) {
            if (onglet.contient(focus)) { donnees = index; break; }
            index++;
        }
        if (donnees < 0) return false;
        // voisine() gets the current index, the direction and the band count, and null ends the
        // search; the loop calls it again while the neighbour is hidden, so empty bands are
        // skipped.
        Integer voisin = RegleAccueilLooping.INSTANCE.voisine(donnees, bas ? 1 : -1, bandes.size());
        // Bande vide (pas de donnée) : on saute à la suivante utile. Au-delà (ou rien) : la flèche sort.
        while (voisin != null && bandes.get(voisin).getVisibility() != View.VISIBLE) {
            voisin = RegleAccueilLooping.INSTANCE.voisine(voisin, bas ? 1 : -1, bandes.size());
        }
        // With no visible neighbour, up is consumed and down returns false, so the parent takes
        // the down arrow.
        if (voisin == null) return !bas;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // consommer le up aussi (sinon fuite au parent)
        // Repeated key events are consumed without switching, so holding the key moves one band
        // only.
        if (event.getRepeatCount() == 0) {
            ouvrirBande(voisin);
        }
        return true;
    }

    @Override
    public boolean lecteurOuvert() {
        return false;
    }

    @Override
    public void onHostPause() {
        /* rien à geler */
    }

    @Override
    public void release() {
        // Safe to call more than once, since both a detach and the host may call it; only the
        // first call does the work.
        if (released) return;
        released = true;
        // Empties the bands, releases both loaders and stops the worker with shutdownNow(); posted
        // callbacks that are still pending see `released` and do nothing.
        for (BandeAccueil bande : bandes) bande.vider();
        nettes.release();
        floues.release();
        worker.shutdownNow();
    }

    public static final class Companion {

        private Companion() {
        }

        public final float[] getTAILLES_BOUCLES() {
            return AccueilLooping.TAILLES_BOUCLES;
        }

        public final float[] getX_BOUCLES() {
            return AccueilLooping.X_BOUCLES;
        }
    }
}
