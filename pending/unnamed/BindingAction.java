/*
 * Packs the arguments of one of two deferred calls into a no-argument Function0 so the call can be
 * handed off and run later. Each constructor fixes kind to 0 or 1 and spreads its ten arguments
 * over the shared Object fields. invoke() switches on kind, casts those fields back and forwards
 * them to LignesCourtesKt.showRowChoices for kind 0 or to PageAccueil.refreshContent for any other
 * value, returning that call's result. Field names fit neither layout closely, so the slot each
 * constructor writes must match the cast invoke() applies to it.
 */
package unnamed;

import android.widget.TextView;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.history.HistoryStore;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.pages.PageAccueil;
import com.quavolix.app.ui.marvin.RegleEtat;
import com.quavolix.app.ui.settings.LignesCourtesKt;
import com.quavolix.app.ui.settings.SettingsPage;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class BindingAction implements Function0 {
    // Selects which of the two bound calls invoke() performs.
    public final byte kind;
    public final Object context;
    public final Object state;
    public final Object item;
    public final Object page;
    public final Object label;
    public final Object extra;
    public final Object subtitle;
    public final Object view;
    public final Object callback;
    /**
     * Holds the first list in both layouts: the choice items for kind 0 and the versions list for
     * kind 1.
     */
    public final List items;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ContextHolder holder = (ContextHolder) this.context;
                Function1 callback = (Function1) this.state;
                SettingsPage page = (SettingsPage) this.page;
                String label = (String) this.label;
                String value = (String) this.subtitle;
                TextView anchor = (TextView) this.view;
                List items = this.items;
                Function0 onSelect = (Function0) this.callback;
                Object therapeutic = this.extra;
                // Arguments follow showRowChoices' order rather than field order: item goes third
                // and extra goes last.
                return LignesCourtesKt.showRowChoices(holder, callback, this.item, page, label, value, anchor, items, onSelect, therapeutic);
            default:
                PageAccueil page2 = (PageAccueil) this.context;
                RegleEtat.Etat menuRegion = (RegleEtat.Etat) this.state;
                CatalogItem mainItem = (CatalogItem) this.item;
                HistoryStore.Entry mainOp = (HistoryStore.Entry) this.extra;
                Donnees params = (Donnees) this.page;
                CatalogItem contextContent = (CatalogItem) this.label;
                HistoryStore.Entry contextOp = (HistoryStore.Entry) this.subtitle;
                CatalogItem about = (CatalogItem) this.view;
                List versions = (List) this.callback;
                // items carries the constructor's versions list into the fourth position, while
                // the list kept in callback goes last, matching how the kind 1 constructor stored
                // them.
                return PageAccueil.refreshContent(page2, menuRegion, mainItem, this.items, mainOp, params, contextContent, contextOp, about, versions);
        }
    }

    /**
     * The Function1 is kept in state and the Function0 in callback, which is where invoke() case 0
     * reads them back.
     */
    public BindingAction(ContextHolder holder, Function1 callback, Object item, SettingsPage page, String label, String value, TextView anchor, List items, Function0 onSelect, Object therapeutic) {
        this.kind = (byte) 0;
        this.context = holder;
        this.state = callback;
        this.item = item;
        this.page = page;
        this.label = label;
        this.subtitle = value;
        this.view = anchor;
        this.items = items;
        this.callback = onSelect;
        this.extra = therapeutic;
    }

    /**
     * Here mainOp goes to extra and the data object to page, so the fields hold different types
     * than under kind 0.
     */
    public BindingAction(PageAccueil page2, RegleEtat.Etat menuRegion, CatalogItem mainItem, List versions, HistoryStore.Entry mainOp, Donnees params, CatalogItem contextContent, HistoryStore.Entry contextOp, CatalogItem about, List therapeutic) {
        this.kind = (byte) 1;
        this.context = page2;
        this.state = menuRegion;
        this.item = mainItem;
        this.items = versions;
        this.extra = mainOp;
        this.page = params;
        this.label = contextContent;
        this.subtitle = contextOp;
        this.view = about;
        this.callback = therapeutic;
    }
}
