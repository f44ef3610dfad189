/*
 * Builds one row of the home screen: a vertical layout holding a title line (a PriseVue and a
 * section title) above a horizontal scroll view that carries a row of TuileAccueil tiles. remplir
 * rebuilds the tiles from a list of elements and gives each one click, focus and key listeners.
 * Those listeners reach the static handlers: a click passes the element to surOk, a focus gain
 * stores the tile's index in memoire and passes the band to surFocus, and left/right are consumed
 * at the row's ends. ouvrir switches between the closed and open sizes for the title and every
 * tile, and the constructor calls it once in the closed state. focaliser later gives focus back to
 * the remembered tile.
 */
package com.quavolix.app.ui.looping.accueil;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.tv.RemoteImageLoader;
import com.quavolix.app.ui.looping.StyleLooping;
import com.quavolix.app.ui.looping.commun.CadreLooping;
import com.quavolix.app.ui.looping.commun.PriseVue;
import com.quavolix.app.ui.marvin.MarvinVues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ElementClickListener;
import unnamed.EqualsUtil;
import unnamed.MathUtils;
import unnamed.TuileFocusListener;

/**
 * Une rangee de l'accueil : une ligne de titre (prise puis titre de section) au-dessus d'une
 * rangee defilante de tuiles. Les tuiles passent de 230x126 a 400x232 quand la bande est ouverte.
 */
public final class BandeAccueil extends LinearLayout {
    /** Padding du defile, en dp. */
    public static final int MARGE_CADRE = 26;
    public static final int ECART_TITRE = 6;

    /**
     * Every tile is given both image loaders, nettes and floues, when it is created.
     */
    private final MarvinVues marvin;
    private final RegleAccueilLooping.Bande bande;
    private final RemoteImageLoader nettes;
    private final RemoteImageLoader floues;
    private final Activity activity;
    /**
     * Called with the clicked tile's Element.
     */
    private final Function1 surOk;
    /**
     * Called with this band each time one of its tiles gains focus, after memoire has been
     * updated.
     */
    private final Function1 surFocus;
    private final PriseVue prise;
    private final TextView titreVue;
    private final LinearLayout ligneTitre;
    private final LinearLayout rangee;
    private final HorizontalScrollView defile;
    /**
     * Kept in the same order as the children of rangee, so a tile's index here sets its spacing
     * and is what memoire stores and what the edge-key checks compare.
     */
    private final ArrayList<TuileAccueil> tuiles;

    // index de la derniere tuile focalisee, repris par focaliser()
    private int memoire;
    /**
     * Selects tile size, tile spacing, title size and colour, and the row height used by
     * milieuRangee.
     */
    private boolean ouverte;

    public BandeAccueil(MarvinVues marvin, RegleAccueilLooping.Bande bande, String titre,
            RemoteImageLoader nettes, RemoteImageLoader floues,
            Function1 surOk, Function1 surFocus) {
        super(marvin.getActivity());
        this.marvin = marvin;
        this.bande = bande;
        this.nettes = nettes;
        this.floues = floues;
        this.surOk = surOk;
        this.surFocus = surFocus;

        Activity activity = marvin.getActivity();
        this.activity = activity;

        this.prise = new PriseVue(activity);

        TextView titreVue = new TextView(activity);
        titreVue.setText(titre);
        titreVue.setTextColor(StyleLooping.INSTANCE.getTexte());
        titreVue.setTypeface(StyleLooping.INSTANCE.policeTitre(activity));
        titreVue.setIncludeFontPadding(false);
        titreVue.setMaxLines(1);
        titreVue.setEllipsize(TextUtils.TruncateAt.END);
        this.titreVue = titreVue;

        LinearLayout ligneTitre = new LinearLayout(activity);
        ligneTitre.setOrientation(LinearLayout.HORIZONTAL);
        ligneTitre.setGravity(Gravity.CENTER_VERTICAL);
        ligneTitre.setClipChildren(false);
        this.ligneTitre = ligneTitre;

        LinearLayout rangee = new LinearLayout(activity);
        rangee.setOrientation(LinearLayout.HORIZONTAL);
        rangee.setClipChildren(false);
        rangee.setClipToPadding(false);
        this.rangee = rangee;

        HorizontalScrollView defile = new HorizontalScrollView(activity);
        defile.setHorizontalScrollBarEnabled(false);
        // The scroll view itself never takes focus, so D-pad focus moves between the tiles
        // directly.
        defile.setFocusable(false);
        // Clipping is off here and on the row and band, so drawing may go past the padding and the
        // view bounds.
        defile.setClipChildren(false);
        defile.setClipToPadding(false);
        defile.setSmoothScrollingEnabled(true);
        defile.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        // 26 dp of padding on every side, which the start margin set below takes into account.
        defile.setPadding(marvin.px(MARGE_CADRE), marvin.px(MARGE_CADRE),
                marvin.px(MARGE_CADRE), marvin.px(MARGE_CADRE));
        this.defile = defile;

        this.tuiles = new ArrayList<>();

        setOrientation(LinearLayout.VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);

        // titre de section : la prise puis le titre
        ligneTitre.addView(prise, new LinearLayout.LayoutParams(marvin.px(32), marvin.px(32)));
        LinearLayout.LayoutParams lpTitre =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitre.setMarginStart(marvin.px(12));
        ligneTitre.addView(titreVue, lpTitre);
        LinearLayout.LayoutParams lpLigneTitre =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the prise at 214 dp, which is 44 dp left of where the first tile starts (258 dp).
        lpLigneTitre.setMarginStart(marvin.px(X_PRISE));
        addView(ligneTitre, lpLigneTitre);

        defile.addView(rangee, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lpDefile =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // avec le padding du defile, les tuiles commencent a X_TUILES
        lpDefile.setMarginStart(marvin.px(X_TUILES - MARGE_CADRE));
        addView(defile, lpDefile);

        // Applies the closed title size and colour and the scroll view's vertical margins; there
        // are no tiles yet at this point.
        ouvrir(false);
    }

    /**
     * Public entry point that forwards to toucheTuile and returns true when the key was consumed.
     */
    public static boolean surToucheTuile(BandeAccueil bandeAccueil, TuileAccueil tuile, View view,
            int keyCode, KeyEvent event) {
        return toucheTuile(bandeAccueil, tuile, view, keyCode, event);
    }

    public static void surClicElement(BandeAccueil bandeAccueil, RegleAccueilLooping.Element element, View view) {
        clicElement(bandeAccueil, element, view);
    }

    public static void surFocusTuile(TuileAccueil tuile, BandeAccueil bandeAccueil, View view, boolean focus) {
        focusTuile(tuile, bandeAccueil, view, focus);
    }

    /**
     * Gives the size and start margin for the tile at a position. Closed, index 0 gets 230x126 dp
     * with no margin; open, index 2 gets 400x232 dp with a 24 dp start margin.
     */
    private LinearLayout.LayoutParams parametres(int index) {
        int largeur = marvin.px(ouverte ? 400 : 230);
        int hauteur = marvin.px(ouverte ? 232 : 126);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(largeur, hauteur);
        // ecart entre les tuiles
        if (index > 0) {
            lp.setMarginStart(marvin.px(ouverte ? 24 : 16));
        }
        return lp;
    }

    private static final void clicElement(BandeAccueil bandeAccueil, RegleAccueilLooping.Element element, View view) {
        // The view argument is not used; only the element goes to surOk.
        bandeAccueil.surOk.invoke(element);
    }

    private static final void focusTuile(TuileAccueil tuile, BandeAccueil bandeAccueil, View view, boolean focus) {
        // Shows the frame on focus gain and hides it on focus loss; only a gain changes memoire.
        CadreLooping.Companion.montrer(view, tuile.getCadre(), focus, bandeAccueil.marvin);
        if (focus) {
            int index = bandeAccueil.tuiles.indexOf(tuile);
            // A tile that is no longer in tuiles (indexOf gives -1) sets memoire to 0.
            bandeAccueil.memoire = index < 0 ? 0 : index;
            bandeAccueil.surFocus.invoke(bandeAccueil);
        }
    }

    // consomme gauche sur la premiere tuile et droite sur la derniere
    private static final boolean toucheTuile(BandeAccueil bandeAccueil, TuileAccueil tuile, View view,
            int keyCode, KeyEvent event) {
        // Only key-down counts; the matching key-up is never consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Returning true on the first tile stops left from moving focus out of the row. With a
            // single tile, both left and right are consumed.
            return bandeAccueil.tuiles.indexOf(tuile) == 0;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return bandeAccueil.tuiles.indexOf(tuile) == ArrayUtils.lastIndex(bandeAccueil.tuiles);
        }
        return false;
    }

    /**
     * Walks up the parent chain from vue. Returns true when vue is this band or lies anywhere
     * inside it, and false for null or once a parent is not a View.
     */
    public boolean contient(View vue) {
        View courant = vue;
        while (courant != null) {
            if (courant == this) {
                return true;
            }
            ViewParent parent = courant.getParent();
            courant = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }

    /** Focalise la tuile memorisee, sinon la premiere si elle existe. Faux si la bande est vide. */
    public boolean focaliser() {
        // getOrNull gives null when memoire is out of range, for example after the tiles were
        // cleared, so the first tile is tried next.
        TuileAccueil cible = CollectionUtils.getOrNull(memoire, tuiles);
        if (cible == null) {
            cible = CollectionUtils.firstOrNull(tuiles);
        }
        // Also false when the tile refuses focus.
        return cible != null && cible.requestFocus();
    }

    public RegleAccueilLooping.Bande getBande() {
        return bande;
    }

    public float milieuRangee() {
        // Vertical centre of the tile row in this band's coordinates. When closed it is the scroll
        // view's top, plus 26 dp of padding, plus 63 dp (half of 126), each converted to pixels.
        return defile.getTop() + defile.getPaddingTop() + marvin.px(ouverte ? 232 : 126) / 2f;
    }

    public int getMemoire() {
        return memoire;
    }

    public boolean getOuverte() {
        return ouverte;
    }

    public PriseVue getPrise() {
        return prise;
    }

    public boolean getVide() {
        return tuiles.isEmpty();
    }

    /**
     * Can be called at any time. It resizes every existing tile and resets its layout params from
     * its position, then asks for a new layout.
     */
    public void ouvrir(boolean ouverte) {
        this.ouverte = ouverte;
        prise.setAllumee(ouverte);
        // titre 24 au repos, 34 ouvert
        titreVue.setTextSize(TypedValue.COMPLEX_UNIT_PX, marvin.px(ouverte ? 34 : 24));
        titreVue.setTextColor(ouverte ? StyleLooping.INSTANCE.getTexte() : StyleLooping.INSTANCE.getTexteDoux());
        int index = 0;
        for (Object objet : tuiles) {
            TuileAccueil tuile = (TuileAccueil) objet;
            int courant = index;
            index = index + 1;
            if (courant < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            tuile.taille(ouverte);
            tuile.setLayoutParams(parametres(courant));
        }
        ViewGroup.LayoutParams lp0 = defile.getLayoutParams();
        LinearLayout.LayoutParams lpDefile = lp0 instanceof LinearLayout.LayoutParams ? (LinearLayout.LayoutParams) lp0 : null;
        if (lpDefile != null) {
            // These margins are the same in both states: -20 dp on top pulls the tiles up toward
            // the title, and -26 dp at the bottom cancels the scroll view's bottom padding.
            lpDefile.topMargin = marvin.px(-20);
            lpDefile.bottomMargin = -marvin.px(26);
            defile.setLayoutParams(lpDefile);
        }
        requestLayout();
    }

    /** Reconstruit la rangee ; la tuile memorisee est retrouvee par son element dans la nouvelle liste. */
    public void remplir(List<RegleAccueilLooping.Element> elements) {
        // The element under the remembered tile is read before the old tiles are cleared, so focus
        // can follow that element to its new position.
        TuileAccueil tuileMemoire = CollectionUtils.getOrNull(memoire, tuiles);
        RegleAccueilLooping.Element elementMemoire = tuileMemoire != null ? tuileMemoire.getElement() : null;
        for (Object objet : tuiles) {
            ((TuileAccueil) objet).vider();
        }
        rangee.removeAllViews();
        tuiles.clear();
        int index = 0;
        for (Object objet : elements) {
            int courant = index;
            index = index + 1;
            if (courant < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            RegleAccueilLooping.Element element = (RegleAccueilLooping.Element) objet;
            TuileAccueil tuile = new TuileAccueil(marvin, element, nettes, floues, bande);
            tuile.setOnClickListener(new ElementClickListener(this, element, (byte) 1));
            tuile.setOnFocusChangeListener(new TuileFocusListener(tuile, this, (byte) 0));
            tuile.setOnKeyListener((v, code, ev) -> surToucheTuile(this, tuile, v, code, ev));
            // The params are taken from ouverte as it is now, so new tiles match the current
            // state.
            rangee.addView(tuile, parametres(courant));
            tuiles.add(tuile);
        }
        int index2 = -1;
        if (elementMemoire != null) {
            int i = 0;
            Iterator<TuileAccueil> it = tuiles.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                TuileAccueil tuile2 = (TuileAccueil) next;
                // A match needs both the same genre and an equal id, so an element with the same
                // id in another genre does not match.
                if (tuile2.getElement().getGenre() == elementMemoire.getGenre()
                        && EqualsUtil.areEqual(tuile2.getElement().getId(), elementMemoire.getId())) {
                    index2 = i;
                    break;
                } else {
                    i++;
                }
            }
        }
        // element introuvable : l'ancien index, borne a la nouvelle liste
        if (index2 < 0) {
            int i2 = this.memoire;
            int i3 = ((Collection) this.tuiles).size() - 1;
            if (i3 < 0) i3 = 0;
            // Worked numbers: memoire 5 with 3 new tiles gives 2; with no tiles the upper bound
            // becomes 0, so memoire becomes 0.
            index2 = MathUtils.clamp(i2, 0, i3);
        }
        this.memoire = index2;
        // Applies the current state again to the new tiles and the title.
        ouvrir(ouverte);
    }

    /**
     * Empties each tile but keeps it in the row; tuiles and memoire are left unchanged.
     */
    public void vider() {
        for (Object objet : tuiles) {
            ((TuileAccueil) objet).vider();
        }
    }

    /** Abscisses de la prise et des tuiles, en dp. */
    public static final int X_PRISE = 214;
    public static final int X_TUILES = 258;

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
