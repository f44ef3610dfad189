/*
 * Builds the navigation rail for an AppMenu and keeps it in step with focus: a header with logo,
 * brand, clock and provider name, then section rows, a flexible gap, tool rows and an exit row.
 * Each row is recorded in the menu's maps and lists (sectionButtons, actionButtons, railRows,
 * separators and the label maps), which setRailOpen later walks to widen the bar and show labels.
 * Focus listeners repaint the rows and post updateRailOpen, so the rail opens while any row holds
 * focus and closes once focus leaves the bar. Clicks go first through onSectionDown and, for
 * sections, schedule delayed attempts to move focus to the opened page. buildRail must run before
 * setRailOpen, which relies on the menu bar it creates.
 */
package com.quavolix.app.ui.menu;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.R;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.calyne.rail.RailCalyneKt;
import com.quavolix.app.ui.common.AppTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.Triple;
import unnamed.CollectionUtils;
import unnamed.StringUtils;
import kotlin.Unit;
import kotlin.Pair;
import unnamed.ArrayUtils;

/**
 * Stateless holder of static functions; all state lives in the AppMenu passed as receiver.
 */
public final class AppMenuRailKt {

    /**
     * Returns the outer FrameLayout; the vertical menuBar inside it is also stored on the
     * receiver, and setRailOpen later resizes it by casting its params to
     * FrameLayout.LayoutParams.
     */
    public static final View buildRail(AppMenu receiver) {
        // With the global Calyne theme on, the whole build is handed off, so none of the maps or
        // listeners below are filled by this method.
        if (AppTheme.INSTANCE.getCalyne()) {
            return RailCalyneKt.construireRailCalyne(receiver);
        }
        // Multiplier applied below to every row height (sections, tools and exit), not to the
        // header or the separators.
        float fEchelleRail = AppMenuBarreKt.echelleRail(receiver);
        final FrameLayout frameLayout = new FrameLayout(receiver.getActivity$app());
        frameLayout.setBackgroundColor(0);
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        // Outer padding is dropped only when Calyne is on and Toon is off; Toon doubles the bottom
        // padding (0.052 against 0.026 on top) compared with the plain 0.012 case.
        if (!receiver.getCalyne$app() || receiver.getToon$app()) {
            frameLayout.setPadding(receiver.getUi$app().vh(0.012f), receiver.getUi$app().vh(receiver.getToon$app() ? 0.026f : 0.012f), 0, receiver.getUi$app().vh(receiver.getToon$app() ? 0.052f : 0.012f));
        } else {
            frameLayout.setPadding(0, 0, 0, 0);
        }
        LinearLayout linearLayout = new LinearLayout(receiver.getActivity$app());
        linearLayout.setOrientation(1);
        linearLayout.setClipChildren(false);
        linearLayout.setClipToPadding(false);
        // Orientation 1 is LinearLayout.VERTICAL; bottom padding picks Toon first, so Toon plus
        // Calyne gives 0.032, not 0.014.
        linearLayout.setPadding(receiver.getUi$app().vh(0.01f), receiver.getUi$app().vh(receiver.getCalyne$app() ? 0.024f : 0.018f), receiver.getUi$app().vh(0.01f), receiver.getUi$app().vh(receiver.getToon$app() ? 0.032f : receiver.getCalyne$app() ? 0.014f : 0.018f));
        // Stored before any child is added, because the getMenuBar$app() calls that follow add the
        // header, rows and spacers to this same layout.
        receiver.setMenuBar$app(linearLayout);
        LinearLayout linearLayout2 = new LinearLayout(receiver.getActivity$app());
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(Gravity.CENTER);
        ImageView imageView = new ImageView(receiver.getActivity$app());
        imageView.setImageResource(R.drawable.ic_quavolix);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setFocusable(false);
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The logo goes through logoAvecProfil$app and is placed in a square of vh(0.056f) on both
        // sides.
        linearLayout2.addView(receiver.logoAvecProfil$app(imageView, receiver.getUi$app().vh(0.056f)), new LinearLayout.LayoutParams(receiver.getUi$app().vh(0.056f), receiver.getUi$app().vh(0.056f)));
        TextView textView = new TextView(receiver.getActivity$app());
        // The brand text stays hidden until setRailOpen(true) shows it with
        // the row labels.
        textView.setVisibility(View.GONE);
        receiver.getUi$app().textPx(textView, 0.028f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setIncludeFontPadding(false);
        textView.setFocusable(false);
        receiver.setBrandView$app(textView);
        TextView brandView$app = receiver.getBrandView$app();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMarginStart(receiver.getUi$app().vh(0.014f));
        linearLayout2.addView(brandView$app, layoutParams);
        // The header row joins railRows so setRailOpen realigns it together with the menu rows.
        receiver.getRailRows$app().add(linearLayout2);
        receiver.getMenuBar$app().addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));
        TextView textView2 = new TextView(receiver.getActivity$app());
        receiver.getUi$app().textPx(textView2, 0.022f);
        textView2.setTypeface(textView2.getTypeface(), 1);
        textView2.setIncludeFontPadding(false);
        textView2.setGravity(Gravity.CENTER);
        textView2.setFocusable(false);
        receiver.setClock$app(textView2);
        ViewGroup menuBar$app = receiver.getMenuBar$app();
        TextView clock$app = receiver.getClock$app();
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams2.topMargin = receiver.getUi$app().vh(0.01f);
        menuBar$app.addView(clock$app, layoutParams2);
        TextView textView3 = new TextView(receiver.getActivity$app());
        textView3.setVisibility(View.GONE);
        receiver.getUi$app().textPx(textView3, 0.015f);
        textView3.setTypeface(textView3.getTypeface(), 1);
        textView3.setIncludeFontPadding(false);
        textView3.setGravity(Gravity.CENTER);
        textView3.setMaxLines(1);
        textView3.setEllipsize(TextUtils.TruncateAt.END);
        textView3.setFocusable(false);
        textView3.setPadding(receiver.getUi$app().vh(0.01f), receiver.getUi$app().vh(0.003f), receiver.getUi$app().vh(0.01f), receiver.getUi$app().vh(0.003f));
        receiver.setProviderNameView$app(textView3);
        ViewGroup menuBar$app2 = receiver.getMenuBar$app();
        TextView providerNameView$app = receiver.getProviderNameView$app();
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
        // CENTER_HORIZONTAL keeps the ellipsized provider name centred under the
        // clock even though it wraps its content.
        layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams3.topMargin = receiver.getUi$app().vh(0.004f);
        menuBar$app2.addView(providerNameView$app, layoutParams3);
        // A 1-pixel-wide empty view used only as a fixed vertical gap of vh(0.014f) before the
        // first section.
        receiver.getMenuBar$app().addView(new View(receiver.getActivity$app()), new LinearLayout.LayoutParams(1, receiver.getUi$app().vh(0.014f)));
        Tr tr = Tr.INSTANCE;
        // The last Section argument marks a group start: FILMS and FAVORITES are true, so
        // separators fall before them, giving TONIGHT, TV, REPLAY, EPG | FILMS, SERIES |
        // FAVORITES, HISTORY.
        AppMenu.Section[] sectionArr = {new AppMenu.Section(AppMenu.Active.TONIGHT, tr.t("Ce soir"), AppMenu.Icon.TONIGHT, receiver.getOnTonight$app(), false), new AppMenu.Section(AppMenu.Active.TV, tr.t("TV"), AppMenu.Icon.TV, receiver.getOnTv$app(), false), new AppMenu.Section(AppMenu.Active.REPLAY, tr.t("Replay"), AppMenu.Icon.REPLAY, receiver.getOnReplay$app(), false), new AppMenu.Section(AppMenu.Active.EPG, tr.t("EPG"), AppMenu.Icon.EPG, receiver.getOnEpg$app(), false), new AppMenu.Section(AppMenu.Active.FILMS, tr.t("Films"), AppMenu.Icon.FILMS, receiver.getOnFilms$app(), true), new AppMenu.Section(AppMenu.Active.SERIES, tr.t("Séries"), AppMenu.Icon.SERIES, receiver.getOnSeries$app(), false), new AppMenu.Section(AppMenu.Active.FAVORITES, tr.t("Favoris"), AppMenu.Icon.FAVORITES, receiver.getOnFavorites$app(), true), new AppMenu.Section(AppMenu.Active.HISTORY, tr.t("Historique"), AppMenu.Icon.HISTORY, receiver.getOnHistory$app(), false)};
        for (final AppMenu.Section section : ArrayUtils.listOf(sectionArr)) {
            if (section.getGroupStart()) {
                receiver.getMenuBar$app().addView(railSeparator(receiver), railSeparatorParams(receiver));
            }
            // Section icons and labels are slightly smaller under Calyne (0.036/0.02 against
            // 0.04/0.021).
            Triple rowParts = railRow(receiver, section.getIcon(), section.getLabel(), receiver.getCalyne$app() ? 0.036f : 0.04f, receiver.getCalyne$app() ? 0.02f : 0.021f);
            final LinearLayout linearLayout3 = (LinearLayout) rowParts.getFirst();
            final AppMenu.IconView iconView = (AppMenu.IconView) rowParts.getSecond();
            final TextView textView4 = (TextView) rowParts.getThird();
            // The row itself is passed so that a delayed page-focus attempt can be posted on it
            // after the section opens.
            linearLayout3.setOnClickListener(v -> handleSectionClick(receiver, section, linearLayout3, v));
            linearLayout3.setOnFocusChangeListener((v, hasFocus) -> handleSectionFocus(receiver, v, hasFocus));
            // Maps are keyed by section key; a duplicate key would replace the earlier row in the
            // map, and that row would drop out of the focus chain built below.
            receiver.getSectionButtons$app().put(section.getKey(), linearLayout3);
            // The TONIGHT row is built and registered like the rest but starts GONE.
            if (section.getKey() == AppMenu.Active.TONIGHT) {
                linearLayout3.setVisibility(View.GONE);
            }
            receiver.getSectionIcons$app().put(section.getKey(), iconView);
            receiver.getSectionLabels$app().put(section.getKey(), textView4);
            // The section icon enum is stored as the colour entry for the key.
            receiver.getSectionColors$app().put(section.getKey(), section.getIcon());
            ViewGroup menuBar$app3 = receiver.getMenuBar$app();
            // Example: without Calyne and a multiplier of 1.0 each section row is vh(0.066f) tall;
            // with Calyne it is vh(0.054f).
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, receiver.getUi$app().vh((receiver.getCalyne$app() ? 0.054f : 0.066f) * fEchelleRail));
            layoutParams4.topMargin = receiver.getUi$app().vh(0.004f);
            menuBar$app3.addView(linearLayout3, layoutParams4);
        }
        // Zero height with weight 1 soaks up the leftover height, pushing the tools and the exit
        // row to the bottom of the bar.
        receiver.getMenuBar$app().addView(new View(receiver.getActivity$app()), new LinearLayout.LayoutParams(1, 0, 1.0f));
        receiver.getMenuBar$app().addView(railSeparator(receiver), railSeparatorParams(receiver));
        // Each entry pairs (icon, key, label) with its click Function0; the remote entry wraps
        // handleRemoteOpen so it fits the Function0 type like the others.
        Pair[] aideRowArr = {new Pair(new Triple(AppMenu.Icon.SEARCH, AppMenu.Active.SEARCH, tr.t("Recherche")), receiver.getOnSearch$app()), new Pair(new Triple(AppMenu.Icon.REMOTE, AppMenu.Active.REMOTE, tr.t("Télécommande")), (Function0) () -> handleRemoteOpen(receiver)), new Pair(new Triple(AppMenu.Icon.MESSAGES, AppMenu.Active.MESSAGES, tr.t("Messages")), receiver.getOnMessages$app()), new Pair(new Triple(AppMenu.Icon.SETTINGS, AppMenu.Active.SETTINGS, tr.t("Réglages")), receiver.getOnSettings$app()), new Pair(new Triple(AppMenu.Icon.HELP, AppMenu.Active.HELP, tr.t("Aide")), receiver.getOnHelp$app())};
        Iterator iterator = ArrayUtils.listOf(aideRowArr).iterator();
        while (iterator.hasNext()) {
            Pair aideRow = (Pair) iterator.next();
            Triple entry = (Triple) aideRow.getFirst();
            final Function0 action = (Function0) aideRow.getSecond();
            final AppMenu.Icon iconA = (AppMenu.Icon) entry.getFirst();
            final AppMenu.Active key = (AppMenu.Active) entry.getSecond();
            // Tool rows use fixed icon and text sizes whatever the theme; only their height
            // changes with Calyne.
            Triple rowParts2 = railRow(receiver, iconA, (String) entry.getThird(), 0.034f, 0.019f);
            final LinearLayout linearLayout4 = (LinearLayout) rowParts2.getFirst();
            final AppMenu.IconView iconView2 = (AppMenu.IconView) rowParts2.getSecond();
            final TextView textView5 = (TextView) rowParts2.getThird();
            // key and action are captured per iteration, so each row reports its own key to
            // onSectionDown.
            linearLayout4.setOnClickListener(v -> handleToolClick(receiver, key, action, v));
            linearLayout4.setOnFocusChangeListener((v, hasFocus) -> handleToolFocus(receiver, v, hasFocus));
            // Tools go into the action maps, separate from the section maps, so paintTools and
            // paintSections each work on their own set.
            receiver.getActionButtons$app().put(key, linearLayout4);
            receiver.getActionIcons$app().put(key, iconView2);
            receiver.getToolLabels$app().put(key, textView5);
            ViewGroup menuBar$app4 = receiver.getMenuBar$app();
            LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, receiver.getUi$app().vh((receiver.getCalyne$app() ? 0.054f : 0.058f) * fEchelleRail));
            layoutParams5.topMargin = receiver.getUi$app().vh(0.003f);
            menuBar$app4.addView(linearLayout4, layoutParams5);
        }
        // The exit row is not in any map; it is kept through the exit setters so paintExit$app and
        // setRailOpen can reach its icon and label.
        AppMenu.Icon icon = AppMenu.Icon.EXIT;
        Triple rowParts3 = railRow(receiver, icon, tr.t("Quitter"), 0.032f, 0.019f);
        final LinearLayout linearLayout5 = (LinearLayout) rowParts3.getFirst();
        AppMenu.IconView iconView3 = (AppMenu.IconView) rowParts3.getSecond();
        TextView textView6 = (TextView) rowParts3.getThird();
        receiver.setExitIcon$app(iconView3);
        receiver.setExitLabel$app(textView6);
        // Overrides the content description that railRow set from the label.
        linearLayout5.setContentDescription(tr.t("Fermer quavoLix"));
        linearLayout5.setOnClickListener(v -> handleExitClick(receiver, v));
        linearLayout5.setOnFocusChangeListener((v, hasFocus) -> handleExitFocus(receiver, v, hasFocus));
        receiver.setExitButton$app(linearLayout5);
        ViewGroup menuBar$app5 = receiver.getMenuBar$app();
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, receiver.getUi$app().vh((receiver.getCalyne$app() ? 0.054f : 0.058f) * fEchelleRail));
        layoutParams6.topMargin = receiver.getUi$app().vh(0.003f);
        menuBar$app5.addView(linearLayout5, layoutParams6);
        // Closed width is vh(0.104f), the same value setRailOpen restores when the rail closes.
        frameLayout.addView(receiver.getMenuBar$app(), new FrameLayout.LayoutParams(receiver.getUi$app().vh(0.104f), -1));
        // Only in Toon mode does every layout change of the bar post a call to
        // ajusterRailToon$app.
        if (receiver.getToon$app()) {
            receiver.getMenuBar$app().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> handleRailLayout(receiver, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        }
        // Vertical focus chain: sections, then tools, then the exit button.
        Collection<LinearLayout> sectionButtons = receiver.getSectionButtons$app().values();
        List sectionList = CollectionUtils.toList(sectionButtons);
        Collection<View> actionButtons = receiver.getActionButtons$app().values();
        // Order follows the values() iteration of the two maps, then the exit button last; it
        // decides the up/down links below.
        ArrayList focusOrder = CollectionUtils.plus(CollectionUtils.plus(sectionList, CollectionUtils.toList(actionButtons)), receiver.getExitButton$app());
        // Every chain view gets a fresh id first, because the next-focus setters refer to ids and
        // all of them must exist before any link is made.
        int size = focusOrder.size();
        int i1 = 0;
        while (i1 < size) {
            Object o = focusOrder.get(i1);
            i1++;
            ((View) o).setId(View.generateViewId());
        }
        int index = 0;
        int size1 = focusOrder.size();
        int i2 = 0;
        while (i2 < size1) {
            Object o = focusOrder.get(i2);
            i2++;
            // The index check guards int overflow, which a list of views cannot reach in practice.
            int next = index + 1;
            if (index < 0) {
                ArrayUtils.throwIndexOverflow();
            }
            View item = (View) o;
            View previous = (View) CollectionUtils.getOrNull(index - 1, focusOrder);
            // The ends point to themselves: with 8 sections, 5 tools and exit (14 views), up on
            // the first and down on the 14th keep focus where it is.
            item.setNextFocusUpId(previous != null ? previous.getId() : item.getId());
            View following = (View) CollectionUtils.getOrNull(next, focusOrder);
            item.setNextFocusDownId(following != null ? following.getId() : item.getId());
            // Left and right also point to the view itself, so focus cannot drift sideways out of
            // the rail; leaving it to the right goes through handleRailKey.
            item.setNextFocusLeftId(item.getId());
            item.setNextFocusRightId(item.getId());
            item.setOnKeyListener((v, keyCode, keyEvent) -> handleRailKey(receiver, v, keyCode, keyEvent));
            index = next;
        }
        return frameLayout;
    }

    /**
     * Builds one icon-plus-label row and returns (row, icon, label); iconSize sizes the square icon and
     * textSize is passed to textPx for the label text.
     */
    public static final Triple railRow(AppMenu receiver, AppMenu.Icon icon, String label, float iconSize, float textSize) {
        AppMenu.IconView iconView = new AppMenu.IconView(receiver.getActivity$app(), icon);
        TextView textView = new TextView(receiver.getActivity$app());
        textView.setText(label);
        // Labels start GONE, so a fresh rail shows icons only until setRailOpen(true).
        textView.setVisibility(View.GONE);
        receiver.getUi$app().textPx(textView, textSize);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(1);
        textView.setFocusable(false);
        LinearLayout linearLayout = new LinearLayout(receiver.getActivity$app());
        linearLayout.setOrientation(0);
        linearLayout.setGravity(Gravity.CENTER);
        // Only the row takes focus and clicks; its icon and label are left out of focus so D-pad
        // moves land on whole rows.
        linearLayout.setFocusable(true);
        linearLayout.setClickable(true);
        linearLayout.setContentDescription(label);
        linearLayout.setPadding(receiver.getUi$app().vh(0.012f), 0, receiver.getUi$app().vh(0.012f), 0);
        linearLayout.addView(iconView, new LinearLayout.LayoutParams(receiver.getUi$app().vh(iconSize), receiver.getUi$app().vh(iconSize)));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMarginStart(receiver.getUi$app().vh(0.016f));
        linearLayout.addView(textView, layoutParams);
        // Every row registers itself here, which is how setRailOpen finds all rows to realign.
        receiver.getRailRows$app().add(linearLayout);
        return new Triple(linearLayout, iconView, textView);
    }

    /**
     * The separator gets no background here; it is only recorded in separators, and its size comes
     * from railSeparatorParams.
     */
    public static final View railSeparator(AppMenu receiver) {
        View view = new View(receiver.getActivity$app());
        receiver.getSeparators$app().add(view);
        return view;
    }

    public static final LinearLayout.LayoutParams railSeparatorParams(AppMenu receiver) {
        // Full width minus vh(0.012f) margins on each side, dp(2) tall, with more space above
        // (0.008) than below (0.004).
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, receiver.getUi$app().dp(2));
        layoutParams.topMargin = receiver.getUi$app().vh(0.008f);
        layoutParams.bottomMargin = receiver.getUi$app().vh(0.004f);
        layoutParams.setMarginStart(receiver.getUi$app().vh(0.012f));
        layoutParams.setMarginEnd(receiver.getUi$app().vh(0.012f));
        return layoutParams;
    }

    /**
     * Opens (open true) or closes the rail: bar width, label visibility and row alignment all follow
     * open.
     */
    public static final void setRailOpen(AppMenu receiver, boolean open) {
        // No-op outside rail mode and when the state is unchanged, so repeated focus events do not
        // trigger extra layout passes.
        if (!receiver.getRail$app() || open == receiver.getRailOpen$app()) {
            return;
        }
        receiver.setRailOpen$app(open);
        View menuBar$app = receiver.getMenuBar$app();
        ViewGroup.LayoutParams layoutParams = receiver.getMenuBar$app().getLayoutParams();
        // This cast holds when the bar was added to the FrameLayout by buildRail.
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) layoutParams;
        // Open width is vh(0.352f), against the closed vh(0.104f).
        layoutParams2.width = receiver.getUi$app().vh(open ? 0.352f : 0.104f);
        menuBar$app.setLayoutParams(layoutParams2);
        int i = open ? View.VISIBLE : View.GONE;
        for (TextView label : receiver.getSectionLabels$app().values()) {
            label.setVisibility(i);
        }
        for (TextView label : receiver.getToolLabels$app().values()) {
            label.setVisibility(i);
        }
        TextView exitLabel$app = receiver.getExitLabel$app();
        // Null-checked because the exit label exists only once buildRail has set it.
        if (exitLabel$app != null) {
            exitLabel$app.setVisibility(i);
        }
        receiver.getBrandView$app().setVisibility(i);
        TextView providerNameView$app = receiver.getProviderNameView$app();
        // The provider name shows only when the rail opens and its text is non-null and not blank;
        // an empty name stays GONE even when open.
        int i2 = 8;
        if (open) {
            CharSequence text = receiver.getProviderNameView$app().getText();
            if (text != null && !StringUtils.isBlank(text)) {
                i2 = 0;
            }
        }
        providerNameView$app.setVisibility(i2);
        ArrayList<LinearLayout> railRows = receiver.getRailRows$app();
        int size = railRows.size();
        int i3 = 0;
        while (i3 < size) {
            Object o = railRows.get(i3);
            i3++;
            ((LinearLayout) o).setGravity(open ? 8388627 : 17);
        }
        // Width and visibility have changed on many children, so a layout pass is requested on the
        // bar.
        receiver.getMenuBar$app().requestLayout();
        // Calyne theme gets its own extra open/close handling after the shared changes.
        if (AppTheme.INSTANCE.getCalyne()) {
            RailCalyneKt.ouvrirRailCalyne(receiver, open);
        }
    }

    /**
     * Called from every row's focus listener; it recomputes open state from the bar's focus.
     */
    public static final void updateRailOpen(AppMenu receiver) {
        if (!receiver.getRail$app()) {
            return;
        }
        // Posting reads hasFocus() after the focus move has settled, so moving between two rows
        // does not close and reopen the rail.
        receiver.getMenuBar$app().post(() -> applyRailFocus(receiver));
    }

    private static final void applyRailFocus(AppMenu appMenu) {
        // The rail stays open exactly while some child of the menu bar holds focus.
        setRailOpen(appMenu, appMenu.getMenuBar$app().hasFocus());
    }

    /**
     * Schedules a page-focus attempt 300 ms after a section opens, posted on the clicked row.
     */
    public static final void focusPageAfterOpen(AppMenu appMenu, View view, AppMenu.Active active) {
        view.postDelayed(() -> focusPageIfMenuFocused(appMenu, active, view), 300L);
    }

    private static final void focusPageIfMenuFocused(AppMenu appMenu, AppMenu.Active active, View view) {
        // Acts only if focus is still in the menu; a false result from onSectionDown schedules one
        // retry 600 ms later, i.e. about 900 ms after the click.
        if (appMenu.getMenuBar$app().hasFocus() && !appMenu.getOnSectionDown$app().invoke(active).booleanValue()) {
            view.postDelayed(() -> retryFocusPage(appMenu, active), 600L);
        }
    }

    private static final void retryFocusPage(AppMenu appMenu, AppMenu.Active active) {
        // The retry repeats the focus check and ignores the result, so there are at most two
        // attempts.
        if (appMenu.getMenuBar$app().hasFocus()) {
            appMenu.getOnSectionDown$app().invoke(active);
        }
    }

    private static final void handleSectionClick(AppMenu appMenu, AppMenu.Section section, LinearLayout linearLayout, View view) {
        // A true result from onSectionDown ends the click here; only on false does the section
        // action run and the delayed page focus start.
        if (appMenu.getOnSectionDown$app().invoke(section.getKey()).booleanValue()) {
            return;
        }
        section.getAction().invoke();
        focusPageAfterOpen(appMenu, linearLayout, section.getKey());
    }

    /**
     * Focus gained or lost both lead to a repaint of all sections and a posted open/close check;
     * hasFocus is not read.
     */
    private static final void handleSectionFocus(AppMenu appMenu, View view, boolean hasFocus) {
        AppMenuPeintureKt.paintSections(appMenu);
        updateRailOpen(appMenu);
    }

    /**
     * Returns Unit so the call fits the Function0 used for the tool entries.
     */
    private static final Unit handleRemoteOpen(AppMenu appMenu) {
        appMenu.ouvrirTelecommande$app();
        return Unit.INSTANCE;
    }

    /**
     * Same onSectionDown gate as sections, but tools get no delayed page-focus attempt afterwards.
     */
    private static final void handleToolClick(AppMenu appMenu, AppMenu.Active active, Function0 action, View view) {
        if (appMenu.getOnSectionDown$app().invoke(active).booleanValue()) {
            return;
        }
        action.invoke();
    }

    /**
     * Repaints the tool rows rather than the sections, then rechecks the open state.
     */
    private static final void handleToolFocus(AppMenu appMenu, View view, boolean hasFocus) {
        AppMenuPeintureKt.paintTools(appMenu);
        updateRailOpen(appMenu);
    }

    /**
     * The exit click skips onSectionDown and calls onExit directly.
     */
    private static final void handleExitClick(AppMenu appMenu, View view) {
        appMenu.getOnExit$app().invoke();
    }

    /**
     * Repaints the exit row and rechecks the open state, like the other rows.
     */
    private static final void handleExitFocus(AppMenu appMenu, View view, boolean hasFocus) {
        appMenu.paintExit$app();
        updateRailOpen(appMenu);
    }

    private static final void handleRailLayout(AppMenu appMenu, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Posted so ajusterRailToon$app runs after the current layout pass rather than inside it;
        // all bounds arguments are ignored.
        appMenu.getMenuBar$app().post(() -> handleRailToonAdjust(appMenu));
    }

    private static final void handleRailToonAdjust(AppMenu appMenu) {
        // Runs once per layout change of the bar.
        appMenu.ajusterRailToon$app();
    }

    // DPAD_RIGHT on key down hands focus to the page of the last active section.
    private static final boolean handleRailKey(AppMenu appMenu, View view, int keyCode, KeyEvent keyEvent) {
        // Function0 0 is ACTION_DOWN and 22 is KEYCODE_DPAD_RIGHT; the key-up is not consumed, and
        // every other key falls through to normal handling, including the self-linked left focus.
        if (keyEvent.getAction() == 0 && keyCode == 22) {
            appMenu.getOnSectionDown$app().invoke(appMenu.getLastActive$app());
            return true;
        }
        return false;
    }
}
