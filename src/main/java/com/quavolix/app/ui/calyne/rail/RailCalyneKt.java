/*
 * Builds and repaints the vertical navigation rail of an AppMenu as a rounded glass capsule.
 * construireRailCalyne creates every row once and stores the buttons, icons and labels in the
 * menu's maps and fields. It also chains D-pad focus through the rows and returns the outer frame.
 * Later, ouvrirRailCalyne expands or folds the capsule by reading those maps and finding views by
 * string tag. peindreCapsuleCalyne and the focus listeners repaint colors from the theme and the
 * current section, so construireRailCalyne must run before any of them.
 */
package com.quavolix.app.ui.calyne.rail;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messagesclient.RegleMessagesClient;
import com.quavolix.app.profils.Profils;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.UiKit;
import com.quavolix.app.ui.menu.AppMenu;
import com.quavolix.app.ui.menu.AppMenuPeintureKt;
import com.quavolix.app.ui.menu.AppMenuRailKt;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.ArrayUtils;
import kotlin.Triple;
import unnamed.StringUtils;

/**
 * Rail « calyné » de l'{@link AppMenu} : construction, ouverture et peinture.
 */
public final class RailCalyneKt {

    /**
     * Tags passed to findViewWithTag to reach views built here. The veil tag is searched in the
     * menu's parent, the other two inside the capsule. The other tags in this class are inline
     * strings and must match exactly where they are set and where they are looked up.
     */
    private static final String TAG_VOILE = "calyneVoileRail";
    private static final String TAG_BAS_TEXTES = "calyneBasTextes";
    private static final String TAG_ESPACE = "calyneEspacePastille";

    // ------------------------------------------------------------------ construction

    public static final View construireRailCalyne(final AppMenu menu) {
        UiKit ui = menu.getUi$app();
        boolean dark = menu.getDark$app();
        // Padding of the outer frame on top, start and bottom; the end side stays at zero.
        int marge = ui.vh(0.019444445F);

        // Labelled sections in display order. The last argument marks a group start, so a
        // separator is inserted before Films and before Favorites.
        List<AppMenu.Section> comptes = ArrayUtils.listOf(new AppMenu.Section[]{
                new AppMenu.Section(
                        AppMenu.Active.TONIGHT,
                        Tr.INSTANCE.t("Ce soir"),
                        AppMenu.Icon.TONIGHT,
                        menu.getOnTonight$app(),
                        false),
                new AppMenu.Section(
                        AppMenu.Active.TV,
                        Tr.INSTANCE.t("TV"),
                        AppMenu.Icon.TV,
                        menu.getOnTv$app(),
                        false),
                new AppMenu.Section(
                        AppMenu.Active.REPLAY,
                        Tr.INSTANCE.t("Replay"),
                        AppMenu.Icon.REPLAY,
                        menu.getOnReplay$app(),
                        false),
                new AppMenu.Section(
                        AppMenu.Active.EPG,
                        Tr.INSTANCE.t("Guide"),
                        AppMenu.Icon.EPG,
                        menu.getOnEpg$app(),
                        false),
                new AppMenu.Section(
                        AppMenu.Active.FILMS,
                        Tr.INSTANCE.t("Films"),
                        AppMenu.Icon.FILMS,
                        menu.getOnFilms$app(),
                        true),
                new AppMenu.Section(
                        AppMenu.Active.SERIES,
                        Tr.INSTANCE.t("Séries"),
                        AppMenu.Icon.SERIES,
                        menu.getOnSeries$app(),
                        false),
                new AppMenu.Section(
                        AppMenu.Active.FAVORITES,
                        Tr.INSTANCE.t("Favoris"),
                        AppMenu.Icon.FAVORITES,
                        menu.getOnFavorites$app(),
                        true),
                new AppMenu.Section(
                        AppMenu.Active.HISTORY,
                        Tr.INSTANCE.t("Historique"),
                        AppMenu.Icon.HISTORY,
                        menu.getOnHistory$app(),
                        false)});
        // Each bottom tool pairs an icon, key and label with a click callback. Remote is the only
        // tool whose callback is built here, as a lambda calling openRemote.
        List<Pair> aide = ArrayUtils.listOf(new Pair[]{
                new Pair(
                        new Triple(AppMenu.Icon.SEARCH, AppMenu.Active.SEARCH, Tr.INSTANCE.t("Recherche")),
                        menu.getOnSearch$app()),
                new Pair(
                        new Triple(AppMenu.Icon.REMOTE, AppMenu.Active.REMOTE, Tr.INSTANCE.t("Télécommande")),
                        (Function0) () -> openRemote(menu)),
                new Pair(
                        new Triple(AppMenu.Icon.MESSAGES, AppMenu.Active.MESSAGES, Tr.INSTANCE.t("Messages")),
                        menu.getOnMessages$app()),
                new Pair(
                        new Triple(AppMenu.Icon.SETTINGS, AppMenu.Active.SETTINGS, Tr.INSTANCE.t("Réglages")),
                        menu.getOnSettings$app()),
                new Pair(
                        new Triple(AppMenu.Icon.HELP, AppMenu.Active.HELP, Tr.INSTANCE.t("Aide")),
                        menu.getOnHelp$app())});

        // Échelle des lignes selon le nombre de rubriques du haut et du bas.
        float echelle = RegleRailCalyne.INSTANCE.echelle(comptes.size(), aide.size() + 1, 3);

        // The outer frame clips neither its children nor its padding, so the capsule's elevation
        // shadow can draw outside the capsule bounds.
        FrameLayout racine = new FrameLayout(menu.getActivity$app());
        racine.setBackgroundColor(Color.TRANSPARENT);
        racine.setClipChildren(false);
        racine.setClipToPadding(false);
        racine.setPadding(marge, marge, 0, marge);

        LinearLayout capsule = new LinearLayout(menu.getActivity$app());
        capsule.setOrientation(LinearLayout.VERTICAL);
        capsule.setClipChildren(false);
        capsule.setClipToPadding(false);
        int par = ui.vh(0.01F);
        int hauteurRail = ui.vh(0.018F);
        capsule.setPadding(par, hauteurRail, par, ui.vh(0.014F));
        // The second argument is dp(1) floored at 1, so it never drops below one pixel even when
        // dp(1) comes out smaller.
        CapsuleVerre fond = new CapsuleVerre(dark, Math.max(ui.dp(1), 1F));
        // Folded radius. ouvrirRailCalyne switches between this value and vh(0.041_666_668) when
        // the rail opens.
        fond.setRayon(ui.vh(0.052_777_78F));
        capsule.setBackground(fond);
        // The shadow follows the outline reported by the background drawable instead of the view's
        // rectangle.
        capsule.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        capsule.setElevation(ui.vh(0.033F));
        // Shadow colors can only be set from Android P (API 28); older devices keep the default
        // shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            capsule.setOutlineSpotShadowColor(RegleRailCalyne.INSTANCE.ombre(dark));
            capsule.setOutlineAmbientShadowColor(RegleRailCalyne.INSTANCE.ombre(dark));
        }
        // From here on the menu bar is this capsule. The open and paint methods reach its
        // background and tagged children through getMenuBar.
        menu.setMenuBar$app(capsule);

        int tailleIcone = ui.vh(0.058_333_334F);

        // -------- Groupe 1 : icône de l'appli, puis marque et nom du fournisseur --------
        LinearLayout tete = new LinearLayout(menu.getActivity$app());
        tete.setOrientation(LinearLayout.HORIZONTAL);
        tete.setGravity(Gravity.CENTER);
        IconeAppliCalyne iconeAppli = new IconeAppliCalyne(menu.getActivity$app(), tailleIcone);
        LinearLayout.LayoutParams niconeAppli = new LinearLayout.LayoutParams(tailleIcone, tailleIcone);
        tete.addView(iconeAppli, niconeAppli);
        LinearLayout colonneNoms = new LinearLayout(menu.getActivity$app());
        colonneNoms.setOrientation(LinearLayout.VERTICAL);
        colonneNoms.setGravity(Gravity.CENTER_VERTICAL);
        // Brand and provider name are each GONE on their own. Making their column visible when the
        // rail opens therefore does not reveal them while they stay GONE.
        TextView marque = new TextView(menu.getActivity$app());
        marque.setVisibility(View.GONE);
        ui.textPx(marque, 0.026F);
        marque.setTypeface(marque.getTypeface(), Typeface.BOLD);
        marque.setIncludeFontPadding(false);
        marque.setFocusable(false);
        marque.setMaxLines(1);
        menu.setBrandView$app(marque);

        TextView nom = new TextView(menu.getActivity$app());
        nom.setVisibility(View.GONE);
        ui.textPx(nom, 0.016_5F);
        nom.setIncludeFontPadding(false);
        nom.setMaxLines(1);
        nom.setEllipsize(TextUtils.TruncateAt.END);
        nom.setFocusable(false);
        menu.setProviderNameView$app(nom);
        colonneNoms.addView(menu.getBrandView$app());
        LinearLayout.LayoutParams nof = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nof.topMargin = ui.vh(0.004F);
        colonneNoms.addView(menu.getProviderNameView$app(), nof);
        // Zero width with weight 1 lets the name column take the space left after the icon, which
        // bounds the provider name so it can ellipsize at its end.
        LinearLayout.LayoutParams nice = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        nice.setMarginStart(ui.vh(0.014F));
        tete.addView(colonneNoms, nice);
        // The column is hidden in the folded rail and shown by ouvrirRailCalyne through the
        // calyneTeteTextes tag.
        colonneNoms.setVisibility(View.GONE);
        colonneNoms.setTag("calyneTeteTextes");
        // The header joins the menu's rail rows, as the profile row does further down.
        menu.getRailRows$app().add(tete);
        capsule.addView(
                tete,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // One-pixel-wide blank view used only as vertical space between the header and the
        // sections.
        capsule.addView(
                new View(menu.getActivity$app()), new LinearLayout.LayoutParams(1, ui.vh(0.012F)));

        // -------- Groupe 2 : les rubriques avec libellé --------
        for (AppMenu.Section s : comptes) {
            if (s.getGroupStart()) {
                capsule.addView(AppMenuRailKt.railSeparator(menu), AppMenuRailKt.railSeparatorParams(menu));
            }
            // The Tonight section is registered in every map, but its row is hidden. It takes no
            // space and nothing in this class shows it, yet the paint loop still visits it.
            boolean heros = s.getKey() == AppMenu.Active.TONIGHT;
            // The casts read the row, its icon and its label from fields first, second and third of the railRow
            // result. The two size fractions differ slightly from those of the bottom group.
            Triple e = AppMenuRailKt.railRow(menu, s.getIcon(), s.getLabel(), 0.034F, 0.020F);
            LinearLayout row = (LinearLayout) e.getFirst();
            AppMenu.IconView icon = (AppMenu.IconView) e.getSecond();
            TextView label = (TextView) e.getThird();
            icon.setEpaisseur(1.9F);
            // The listeners capture s and row for each pass of the loop, so each row opens its own
            // section.
            row.setOnClickListener(v -> onSectionClick(menu, s, row, v));
            row.setOnFocusChangeListener((v, f) -> RailCalyneKt.onSectionFocusChange(menu, menu, v, f));
            // All four maps are keyed by the section key. peindreRubriquesCalyne walks the button
            // map and looks up the icon and label by the same key, so a key missing from those
            // maps is painted without an icon or label.
            menu.getSectionButtons$app().put(s.getKey(), row);
            if (heros) {
                row.setVisibility(View.GONE);
            }
            menu.getSectionIcons$app().put(s.getKey(), icon);
            menu.getSectionLabels$app().put(s.getKey(), label);
            menu.getSectionColors$app().put(s.getKey(), s.getIcon());
            // Row height and top margin scale with echelle. For example, an echelle of 0.9 gives a
            // height of vh(0.0486) and a margin of vh(0.0036) instead of vh(0.054) and vh(0.004).
            LinearLayout.LayoutParams dessous = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.054F * echelle));
            dessous.topMargin = ui.vh(0.004F * echelle);
            capsule.addView(row, dessous);
        }

        // -------- Groupe espaceur : le haut tient haut, le bas tient bas --------
        capsule.addView(new View(menu.getActivity$app()), new LinearLayout.LayoutParams(1, 0, 1F));

        // -------- Groupe 3 : menu bas (libellé) --------
        capsule.addView(AppMenuRailKt.railSeparator(menu), AppMenuRailKt.railSeparatorParams(menu));
        // Each tool row is built like a section row but registered in the action maps. Its click
        // passes the tool key through onActionClick before running the callback.
        for (Pair a : aide) {
            Triple e = (Triple) a.getFirst();
            Function0 cb = (Function0) a.getSecond();
            AppMenu.Icon iconKey = (AppMenu.Icon) e.getFirst();
            AppMenu.Active actionKey = (AppMenu.Active) e.getSecond();
            Triple de = AppMenuRailKt.railRow(menu, iconKey, (String) e.getThird(), 0.032F, 0.019F);
            LinearLayout del = (LinearLayout) de.getFirst();
            AppMenu.IconView actionIcon = (AppMenu.IconView) de.getSecond();
            TextView label = (TextView) de.getThird();
            actionIcon.setEpaisseur(1.9F);
            del.setOnClickListener(v -> onActionClick(menu, actionKey, cb, v));
            del.setOnFocusChangeListener((v, f) -> RailCalyneKt.onActionFocusChange(menu, menu, v, f));
            // Only the Messages row gets a badge. An empty weighted spacer (width 0, weight 1)
            // pushes the badge to the row's end once both are visible. Both start GONE because the
            // rail starts folded.
            if (actionKey == AppMenu.Active.MESSAGES) {
                View espace = new View(menu.getActivity$app());
                espace.setTag(TAG_ESPACE);
                espace.setVisibility(View.GONE);
                del.addView(espace, new LinearLayout.LayoutParams(0, 1, 1F));
                PastilleRail pastille = new PastilleRail(menu.getActivity$app());
                pastille.setTag("calynePastille");
                pastille.setVisibility(View.GONE);
                pastille.setGravity(Gravity.CENTER);
                pastille.setTextColor(Color.WHITE);
                ui.textPx(pastille, 0.016F);
                pastille.setTypeface(pastille.getTypeface(), Typeface.BOLD);
                pastille.setIncludeFontPadding(false);
                pastille.setPadding(ui.vh(0.007F), 0, ui.vh(0.007F), 0);
                pastille.setMinWidth(ui.vh(0.032F));
                pastille.setFocusable(false);
                // The badge height equals its minimum width, vh(0.032). With the vh(0.016) corner
                // radius set in peindreCapsuleCalyne, a short count forms a round pill and longer
                // text stretches it sideways.
                LinearLayout.LayoutParams npastille =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.vh(0.032F));
                npastille.setMarginEnd(ui.vh(0.004F));
                del.addView(pastille, npastille);
            }
            menu.getActionButtons$app().put(actionKey, del);
            menu.getActionIcons$app().put(actionKey, actionIcon);
            menu.getToolLabels$app().put(actionKey, label);
            LinearLayout.LayoutParams dessous = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.054F * echelle));
            dessous.topMargin = ui.vh(0.003F * echelle);
            capsule.addView(del, dessous);
        }

        // The exit row stays out of the action maps. It is stored in dedicated menu fields and
        // painted only by peindreQuitterCalyne.
        Triple quitterE = AppMenuRailKt.railRow(menu, AppMenu.Icon.EXIT, Tr.INSTANCE.t("Quitter"), 0.030F, 0.019F);
        LinearLayout quitterRow = (LinearLayout) quitterE.getFirst();
        AppMenu.IconView quitterIcon = (AppMenu.IconView) quitterE.getSecond();
        TextView quitterLabel = (TextView) quitterE.getThird();
        quitterIcon.setEpaisseur(1.9F);
        menu.setExitIcon$app(quitterIcon);
        menu.setExitLabel$app(quitterLabel);
        quitterRow.setContentDescription(Tr.INSTANCE.t("Fermer quavoLix"));
        quitterRow.setOnClickListener(v -> onExitClick(menu, v));
        quitterRow.setOnFocusChangeListener((v, f) -> RailCalyneKt.onExitFocusChange(menu, menu, v, f));
        menu.setExitButton$app(quitterRow);
        // Same scaled height and margin as the tool rows. This row was counted in the echelle
        // computation through aide.size() + 1.
        LinearLayout.LayoutParams qbas = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.054F * echelle));
        qbas.topMargin = ui.vh(0.003F * echelle);
        capsule.addView(quitterRow, qbas);

        // -------- Groupe 4 : initiale du profil, puis nom du profil et heure --------
        LinearLayout rangeeProfil = new LinearLayout(menu.getActivity$app());
        rangeeProfil.setOrientation(LinearLayout.HORIZONTAL);
        rangeeProfil.setGravity(Gravity.CENTER);
        String prenom;
        // Any Throwable while reading the active profile name is swallowed and treated as no name,
        // so the rail still builds. The resulting null then becomes an empty string.
        try {
            prenom = Profils.INSTANCE.nomAffiche(Profils.INSTANCE.actif(menu.getActivity$app()));
        } catch (Throwable ignoree) {
            prenom = null;
        }
        if (prenom == null) prenom = "";
        int cote = ui.vh(0.055_555_56F);
        TextView initiale = new TextView(menu.getActivity$app());
        // The initial is taken from the name through the StringUtils helpers. When they yield null the
        // bubble stays empty; otherwise the character is upper-cased, so a name starting with a
        // lower-case letter still shows a capital.
        Character premiere =
                StringUtils.firstOrNull(StringUtils.trim(prenom).toString());
        initiale.setText(premiere != null ? String.valueOf(
                Character.toUpperCase(premiere.charValue())) : "");
        initiale.setGravity(Gravity.CENTER);
        initiale.setTextColor(Color.WHITE);
        ui.textPx(initiale, 0.020F);
        initiale.setTypeface(initiale.getTypeface(), Typeface.BOLD);
        initiale.setIncludeFontPadding(false);
        // The bubble background takes the highlight color at build time; none of the paint methods
        // in this class replace it.
        initiale.setBackground(new FondRondProfil(ui.highlightColor()));
        initiale.setFocusable(false);
        // The bubble is skipped by accessibility services, while the profile name in the same row
        // is a normal text view.
        initiale.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        rangeeProfil.addView(initiale, new LinearLayout.LayoutParams(cote, cote));
        LinearLayout bas = new LinearLayout(menu.getActivity$app());
        bas.setOrientation(LinearLayout.VERTICAL);
        bas.setTag(TAG_BAS_TEXTES);
        // The text column starts GONE and is toggled by ouvrirRailCalyne through TAG_BAS_TEXTES.
        bas.setVisibility(View.GONE);

        // Ordre de lecture d'un rail bas : nom du profil EN HAUT, l'heure DESSOUS.
        TextView nomProfil = new TextView(menu.getActivity$app());
        nomProfil.setText(prenom);
        // peindreCapsuleCalyne finds the profile name by this tag to give it the brand color.
        nomProfil.setTag("calyneNomProfil");
        ui.textPx(nomProfil, 0.019F);
        nomProfil.setTypeface(nomProfil.getTypeface(), Typeface.BOLD);
        nomProfil.setIncludeFontPadding(false);
        nomProfil.setMaxLines(1);
        nomProfil.setEllipsize(TextUtils.TruncateAt.END);
        bas.addView(nomProfil);

        TextView horloge = new TextView(menu.getActivity$app());
        ui.textPx(horloge, 0.016F);
        horloge.setIncludeFontPadding(false);
        horloge.setFocusable(false);
        // The clock is stored on the menu and then added through getClock, the same pattern used
        // for the brand and provider views.
        menu.setClock$app(horloge);
        LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hparams.topMargin = ui.vh(0.003F);
        bas.addView(menu.getClock$app(), hparams);
        LinearLayout.LayoutParams nb = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
        nb.setMarginStart(ui.vh(0.012F));
        rangeeProfil.addView(bas, nb);
        menu.getRailRows$app().add(rangeeProfil);
        LinearLayout.LayoutParams hrs = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hrs.topMargin = ui.vh(0.010F);
        capsule.addView(rangeeProfil, hrs);

        // Capsule width is fixed here at vh(0.104), and the capsule fills the frame height.
        FrameLayout.LayoutParams ncapsule =
                new FrameLayout.LayoutParams(ui.vh(0.104F), ViewGroup.LayoutParams.MATCH_PARENT);
        racine.addView(capsule, ncapsule);

        // Marges latérales des séparateurs, rail replié.
        for (View sep : menu.getSeparators$app()) {
            // Separators get the folded side margin vh(0.026); ouvrirRailCalyne switches it to
            // vh(0.016) when open. Layout params of any other type are left alone. setLayoutParams
            // is called again so the changed margins are laid out.
            Object lpBrut = sep.getLayoutParams();
            LinearLayout.LayoutParams lpSep = lpBrut instanceof LinearLayout.LayoutParams l
                    ? l : null;
            if (lpSep != null) {
                int m = ui.vh(0.026F);
                lpSep.setMarginStart(m);
                lpSep.setMarginEnd(m);
                sep.setLayoutParams(lpSep);
            }
        }

        // Chaînage du focus D-pad : le rail est une colonne, monter/descendre dans l'ordre,
        // rester en place à gauche/droite.
        List<View> cliquables = CollectionUtils.plus(
                CollectionUtils.plus(
                        CollectionUtils.toList(menu.getSectionButtons$app().values()),
                        CollectionUtils.toList(menu.getActionButtons$app().values())),
                menu.getExitButton$app());
        // The focus targets are the section buttons, then the action buttons, each in the order
        // their map yields them, then the exit row. Each target gets a freshly generated id
        // because the next-focus links refer to views by id.
        for (View c : cliquables) {
            c.setId(View.generateViewId());
        }
        int i = 0;
        for (View cible : cliquables) {
            // Up and down point to the previous and next target. When no neighbour is returned, as
            // at the first and last positions, the link points to the view itself, so focus cannot
            // leave the rail vertically. Left and right always point to the view itself, and the
            // key listener handles the right arrow.
            View haut = CollectionUtils.getOrNull(i - 1, cliquables);
            View bas2 = CollectionUtils.getOrNull(i + 1, cliquables);
            cible.setNextFocusUpId(haut != null ? haut.getId() : cible.getId());
            cible.setNextFocusDownId(bas2 != null ? bas2.getId() : cible.getId());
            cible.setNextFocusLeftId(cible.getId());
            cible.setNextFocusRightId(cible.getId());
            // Every target shares onRailKey, so the right arrow behaves the same from any row.
            cible.setOnKeyListener((v, kc, e) -> RailCalyneKt.onRailKey(menu, v, kc, e));
            i += 1;
        }

        return racine;
    }

    // ------------------------------------------------------------------ callbacks

    private static void onSectionClick(AppMenu menu, AppMenu.Section s, LinearLayout row, View v) {
        // onSectionDown gets the first say. When it returns true the click counts as handled, and
        // neither the section action nor the focus move runs. Otherwise the action runs and focus
        // moves to the opened page.
        if (!menu.getOnSectionDown$app().invoke(s.getKey())) {
            s.getAction().invoke();
            AppMenuRailKt.focusPageAfterOpen(menu, row, s.getKey());
        }
    }

    /**
     * Tools follow the same rule as sections and pass their key to onSectionDown, but focus is not
     * moved after the callback.
     */
    private static void onActionClick(AppMenu menu, AppMenu.Active key, Function0 cb, View v) {
        if (!menu.getOnSectionDown$app().invoke(key)) {
            cb.invoke();
        }
    }

    /**
     * Exit bypasses onSectionDown and always invokes the menu's exit callback.
     */
    private static void onExitClick(AppMenu menu, View v) {
        menu.getOnExit$app().invoke();
    }

    /** Flèche droite : ouvre la dernière rubrique active. */
    private static boolean onRailKey(AppMenu menu, View v, int kc, KeyEvent e) {
        // Only the ACTION_DOWN of the right arrow is consumed. The key-up event and every other
        // key return false and keep their default handling, including the up and down focus links.
        if (e.getAction() == KeyEvent.ACTION_DOWN && kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
            menu.getOnSectionDown$app().invoke(menu.getLastActive$app());
            return true;
        }
        return false;
    }

    /**
     * Lets the Remote tool fill the same callback slot as the others: it calls ouvrirTelecommande
     * on the menu and returns Unit.INSTANCE.
     */
    private static Unit openRemote(AppMenu menu) { menu.ouvrirTelecommande$app(); return Unit.INSTANCE; }

    /**
     * Any focus gain or loss repaints every section and tool, so the row that lost focus drops its
     * highlight; then updateRailOpen is called. Both menu parameters receive the same instance
     * from the listeners.
     */
    private static void onSectionFocusChange(AppMenu menu, AppMenu menu$app, View v, boolean hasFocus) {
        peindreRubriquesCalyne(menu);
        AppMenuRailKt.updateRailOpen(menu$app);
    }

    private static void onActionFocusChange(AppMenu menu, AppMenu menu$app, View v, boolean hasFocus) {
        peindreRubriquesCalyne(menu);
        AppMenuRailKt.updateRailOpen(menu$app);
    }

    /**
     * Exit focus repaints only the exit row. The section rows are repainted by their own listeners
     * when they lose focus.
     */
    private static void onExitFocusChange(AppMenu menu, AppMenu menu$app, View v, boolean hasFocus) {
        peindreQuitterCalyne(menu);
        AppMenuRailKt.updateRailOpen(menu$app);
    }

    // ------------------------------------------------------------------ état

    /**
     * Ouvre ou replie le rail : rayon de la capsule, marges des séparateurs, textes, pastille et
     * voile.
     */
    public static Unit ouvrirRailCalyne(final AppMenu menu, boolean ouvert) {
        // Only a CapsuleVerre background has its radius changed; any other drawable is left as it
        // is. The folded value matches the one set at build time.
        Drawable fond = menu.getMenuBar$app().getBackground();
        CapsuleVerre capsule = fond instanceof CapsuleVerre cv ? cv : null;
        if (capsule != null) {
            capsule.setRayon(
                    menu.getUi$app().vh(ouvert ? 0.041_666_668F : 0.052_777_78F));
        }
        for (View sep : menu.getSeparators$app()) {
            Object par = sep.getLayoutParams();
            LinearLayout.LayoutParams lpSep = par instanceof LinearLayout.LayoutParams l
                    ? l : null;
            if (lpSep != null) {
                int m = menu.getUi$app().vh(ouvert ? 0.016F : 0.026F);
                lpSep.setMarginStart(m);
                lpSep.setMarginEnd(m);
                sep.setLayoutParams(lpSep);
            }
        }

        // Header and profile texts are found by tag and shown only while the rail is open. If a
        // tag is not found, that part is skipped.
        View teteTextes = menu.getMenuBar$app().findViewWithTag("calyneTeteTextes");
        if (teteTextes != null) {
            teteTextes.setVisibility(ouvert ? View.VISIBLE : View.GONE);
        }
        View basTextes = menu.getMenuBar$app().findViewWithTag(TAG_BAS_TEXTES);
        if (basTextes != null) {
            basTextes.setVisibility(ouvert ? View.VISIBLE : View.GONE);
        }

        // The badge is updated before the repaint. The section and exit backgrounds built during
        // the repaint read menu.getRailOpen, not the ouvert argument.
        appliquerPastille(menu, ouvert);

        voile(menu, ouvert);
        peindreRubriquesCalyne(menu);
        // Returns whatever peindreQuitterCalyne returns, including null when the exit label is
        // missing.
        return peindreQuitterCalyne(menu);
    }

    /**
     * Met à jour le nombre de messages porté par la pastille du rail.
     */
    public static void pastilleRailCalyne(AppMenu menu, int nombre) {
        // The count is stored on the badge first so appliquerPastille can read it back; the
        // display then follows the menu's current open state. Without a badge view, nothing is
        // stored or shown.
        View vue = menu.getMenuBar$app().findViewWithTag("calynePastille");
        PastilleRail pastille = vue instanceof PastilleRail p ? p : null;
        if (pastille != null) {
            pastille.setNombre(nombre);
        }
        appliquerPastille(menu, menu.getRailOpen$app());
    }

    /**
     * The count lives on the rail badge even while the badge is hidden, which lets the folded
     * state hand it to the Messages icon. RegleMessagesClient.pastille turns the count into text,
     * where null means nothing to show. For example, when it yields null with the rail open, the
     * badge is GONE and the icon badge is 0, so no count is visible anywhere.
     */
    private static void appliquerPastille(final AppMenu menu, boolean ouvert) {
        View vue = menu.getMenuBar$app().findViewWithTag("calynePastille");
        PastilleRail pastille = vue instanceof PastilleRail p ? p : null;
        if (pastille == null) return;
        AppMenu.IconView iconeMessages =
                menu.getActionIcons$app().get(AppMenu.Active.MESSAGES);
        // Texte de la pastille, ou null s'il n'y a rien à afficher.
        String texte = RegleMessagesClient.INSTANCE.pastille(pastille.getNombre());

        if (ouvert) {
            // Rail ouvert : la pastille du rail s'affiche et celle de l'icône s'efface.
            if (iconeMessages != null) iconeMessages.setPastille(0);
            pastille.setText(texte != null ? texte : "");
            pastille.setVisibility(texte != null ? View.VISIBLE : View.GONE);
        } else {
            // Rail replié : l'icône porte le nombre, la pastille du rail se cache.
            if (iconeMessages != null) iconeMessages.setPastille(pastille.getNombre());
            pastille.setVisibility(View.GONE);
        }
        // The spacer is visible exactly when the rail is open, whether or not the badge has text.
        View espace = menu.getMenuBar$app().findViewWithTag(TAG_ESPACE);
        if (espace != null) {
            espace.setVisibility(ouvert ? View.VISIBLE : View.GONE);
        }
    }

    private static void voile(final AppMenu menu, boolean ouvert) {
        // The veil lives in the menu view's parent, not in the rail. When that parent is not a
        // ViewGroup, no veil is created or animated.
        ViewParent parentBrut = menu.getView().getParent();
        ViewGroup parent = parentBrut instanceof ViewGroup g ? g : null;
        if (parent == null) return;
        View voile = parent.findViewWithTag(TAG_VOILE);
        // The veil is created once and reused through its tag. It starts fully transparent and
        // takes neither focus nor accessibility.
        if (voile == null) {
            voile = new View(menu.getActivity$app());
            voile.setTag(TAG_VOILE);
            voile.setAlpha(0F);
            voile.setClickable(false);
            voile.setFocusable(false);
            voile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Voile inséré juste sous le menu dans son parent.
            int index = parent.indexOfChild(menu.getView());
            // Adding the veil at the menu's own index places it just before the menu, so the
            // parent draws it underneath. An index of -1 (menu not found) falls back to 0. Both
            // layout sizes are -1, which is MATCH_PARENT.
            parent.addView(voile, index >= 0 ? index : 0, new FrameLayout.LayoutParams(-1, -1));
        }
        // The color is applied again on every call, so a theme switch shows the next time the rail
        // opens or folds.
        voile.setBackgroundColor(RegleRailCalyne.INSTANCE.voile(menu.getDark$app()));
        // Cancelling first lets a reversal start from the alpha reached so far. For example,
        // folding midway through opening fades from that alpha to 0 over a fresh 180 ms.
        voile.animate().cancel();
        voile.animate().alpha(ouvert ? 1F : 0F).setDuration(180L).start();
    }

    // ------------------------------------------------------------------ peinture

    /**
     * Repeint la capsule, les séparateurs, les textes et la pastille selon le thème.
     */
    public static Unit peindreCapsuleCalyne(AppMenu menu) {
        // A new CapsuleVerre is built for the current theme and keeps the previous one's radius,
        // so the open or folded shape survives a repaint. When the old background is not a
        // CapsuleVerre, the radius comes from getRailOpen.
        boolean dark = menu.getDark$app();
        Drawable fondCourant = menu.getMenuBar$app().getBackground();
        CapsuleVerre capsule = fondCourant instanceof CapsuleVerre cv ? cv : null;
        CapsuleVerre nouvelle = new CapsuleVerre(dark, Math.max(menu.getUi$app().dp(1), 1F));
        nouvelle.setRayon(capsule != null
                ? capsule.getRayon()
                : menu.getUi$app().vh(menu.getRailOpen$app() ? 0.041_666_668F : 0.052_777_78F));
        menu.getMenuBar$app().setBackground(nouvelle);

        // Each separator gets a new background with a 2 px corner radius in the theme's outline
        // color.
        for (View sep : menu.getSeparators$app()) {
            GradientDrawable bord = new GradientDrawable();
            bord.setColor(RegleRailCalyne.INSTANCE.contour(dark));
            bord.setCornerRadius(2F);
            sep.setBackground(bord);
        }

        int encreNormale = RegleRailCalyne.INSTANCE.encreRepos(dark);
        // The brand color is a fixed near-white on the dark theme and a fixed dark blue on the
        // light one. The profile name reuses it.
        int marqueCouleur = dark ? Color.rgb(232, 235, 240) : Color.rgb(17, 28, 55);
        menu.getBrandView$app().setTextColor(marqueCouleur);
        // Le nom du fournisseur ne porte aucun fond.
        menu.getProviderNameView$app().setBackground(null);
        menu.getProviderNameView$app().setTextColor(encreNormale);
        menu.getClock$app().setTextColor(encreNormale);
        // Le nom du profil suit la couleur de la marque ; il est retrouvé par son tag.
        TextView nomProfilVue = menu.getMenuBar$app().findViewWithTag("calyneNomProfil");
        if (nomProfilVue != null) nomProfilVue.setTextColor(marqueCouleur);

        // Bordure de l'icône des messages selon le thème.
        AppMenu.IconView iconeMessages =
                menu.getActionIcons$app().get(AppMenu.Active.MESSAGES);
        if (iconeMessages != null) {
            iconeMessages.setBordure(dark ? Color.rgb(26, 29, 35) : Color.WHITE);
        }

        // Fond de la pastille des messages, bordure selon le thème. Idempotent, donc sûr à
        // appeler à chaque recoloration.
        View pastilleVue = menu.getMenuBar$app().findViewWithTag("calynePastille");
        PastilleRail pastille = pastilleVue instanceof PastilleRail p ? p : null;
        if (pastille != null) {
            // A corner radius of vh(0.016) is half the badge height of vh(0.032), which gives
            // fully rounded ends. The border ring uses the same per-theme color as the Messages
            // icon border.
            GradientDrawable fondPastille = new GradientDrawable();
            fondPastille.setShape(GradientDrawable.RECTANGLE);
            fondPastille.setCornerRadius(menu.getUi$app().vh(0.016F));
            fondPastille.setColor(RegleRailCalyne.INSTANCE.getPASTILLE());
            fondPastille.setStroke(
                    menu.getUi$app().dp(2), dark ? Color.rgb(26, 29, 35) : Color.WHITE);
            pastille.setBackground(fondPastille);
        }

        // Rows are repainted last so their colors also follow the new theme.
        peindreRubriquesCalyne(menu);
        return peindreQuitterCalyne(menu);
    }

    /**
     * Sections and tools are painted by the same rule. The current key is read once per call from
     * currentActive, and only the row whose key equals it is marked current.
     */
    public static final void peindreRubriquesCalyne(final AppMenu menu) {
        AppMenu.Active actif = menu.currentActive$app();
        int forClair = menu.getUi$app().highlightColor();
        boolean dark = menu.getDark$app();
        for (java.util.Map.Entry<AppMenu.Active, LinearLayout> e : menu.getSectionButtons$app().entrySet()) {
            peindreRubrique(actif, menu, dark, forClair, e.getKey(), e.getValue(),
                    menu.getSectionIcons$app().get(e.getKey()),
                    menu.getSectionLabels$app().get(e.getKey()));
        }
        for (java.util.Map.Entry<AppMenu.Active, View> e : menu.getActionButtons$app().entrySet()) {
            peindreRubrique(actif, menu, dark, forClair, e.getKey(), e.getValue(),
                    menu.getActionIcons$app().get(e.getKey()),
                    menu.getToolLabels$app().get(e.getKey()));
        }
    }

    /**
     * Peint une rubrique selon son focus et son état courant : fond, couleur de l'icône, couleur
     * et graisse du libellé.
     */
    private static void peindreRubrique(
            AppMenu.Active actif,
            AppMenu menu,
            boolean dark,
            int forClair,
            AppMenu.Active cle,
            View bouton,
            AppMenu.IconView icone,
            TextView libelle) {
        // Focus wins over current for the ink: focused rows take encreChoix, an unfocused current
        // row is white, and all others take encreRepos. A background is drawn only when the row is
        // focused or current. For instance, a current row that has focus gets the choice ink on
        // its label but the accent color on its icon.
        boolean focus = bouton.isFocused();
        boolean courant = cle == actif;
        AppMenuPeintureKt.grossir(menu, bouton, focus);
        Drawable fond = (focus || courant)
                ? new FondRubrique(dark, forClair, courant, focus, menu.getRailOpen$app())
                : null;
        bouton.setBackground(fond);
        int couleur = focus
                ? RegleRailCalyne.INSTANCE.encreChoix(dark)
                : (courant ? Color.WHITE : RegleRailCalyne.INSTANCE.encreRepos(dark));
        if (icone != null) {
            // Rubrique courante et focalisée : l'icône prend la couleur d'accent.
            icone.setColor(focus && courant ? forClair : couleur);
        }
        if (libelle != null) {
            libelle.setTextColor(couleur);
            // Bold is used for the current or focused row, and for every row when AppTheme's bold
            // text setting is on. Typeface.create starts from the label's present typeface.
            libelle.setTypeface(
                    Typeface.create(
                            libelle.getTypeface(),
                            courant || focus || AppTheme.INSTANCE.getBoldText()
                                    ? Typeface.BOLD
                                    : Typeface.NORMAL));
        }
    }

    /**
     * The exit row is never current, so it has a background only while focused, built with current
     * set to false. The icon is colored in every case. The method returns Unit.INSTANCE when the exit
     * label exists and null otherwise.
     */
    public static final Unit peindreQuitterCalyne(AppMenu menu) {
        boolean dark = menu.getDark$app();
        boolean focus = menu.getExitButton$app().isFocused();
        AppMenuPeintureKt.grossir(menu, menu.getExitButton$app(), focus);
        menu.getExitButton$app()
                .setBackground(
                        (focus ? new FondRubrique(dark, menu.getUi$app().highlightColor(), false, true, menu.getRailOpen$app()) : null));
        int couleur = focus
                ? RegleRailCalyne.INSTANCE.encreChoix(dark)
                : RegleRailCalyne.INSTANCE.encreRepos(dark);
        menu.getExitIcon$app().setColor(couleur);
        TextView libelle = menu.getExitLabel$app();
        if (libelle != null) {
            libelle.setTextColor(couleur);
            return Unit.INSTANCE;
        }
        return null;
    }
}
