/*
 * Helpers for the TV page's definition filter: counting channels per DefinitionChoice, building
 * labels, opening a dropdown of the proposed choices and applying a pick. ouvrir fills
 * ListeDeroulanteTv with labels that carry counts, and passes it a RefChoix built from the same
 * choice list, the page and fermer. choisirDefinition maps a picked index back into such a list,
 * stores the choice on the page and runs the close action. remettreToutes resets the filter to
 * ALL.
 */
package com.quavolix.app.ui.marvin.tv;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.tv.DefinitionChoice;
import com.quavolix.app.ui.tv.DefinitionFilter;
import com.quavolix.app.ui.tv.TvPage;
import com.quavolix.app.ui.tv.TvPageChainesKt;
import com.quavolix.app.ui.tv.TvPageListesKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.RefChoix;
import unnamed.ThemeColors;
import kotlin.Unit;

public final class DefinitionMarvin {
    public static final DefinitionMarvin INSTANCE = new DefinitionMarvin();

    private DefinitionMarvin() {
    }

    public static Unit choisirDefinition(List list, TvPage tvPage, Function0 clickAction, int i) {
        return choisirDefinitionCorps(list, tvPage, clickAction, i);
    }

    public final Map<DefinitionChoice, Integer> compter(TvPage page, String chaines) {
        page.getClass();
        // Counts come from DefinitionFilter.counts over every channel read for chaines, together
        // with the page's category names by id.
        return DefinitionFilter.INSTANCE.counts(TvPageChainesKt.readAllChannels(page, chaines), TvPageChainesKt.categoryNamesById(page));
    }

    public final String libelle(DefinitionChoice choice) {
        choice.getClass();
        return Tr.INSTANCE.t(DefinitionFilter.INSTANCE.labelCourt(choice));
    }

    public final String ligne(DefinitionChoice choice) {
        choice.getClass();
        return ThemeColors.concat(Tr.INSTANCE.t("Qualité"), " : ", libelle(choice));
    }

    public final void ouvrir(TvPage page, Map<DefinitionChoice, Integer> counts, ListeDeroulanteTv liste, Function0 fermer) {
        page.getClass();
        counts.getClass();
        liste.getClass();
        fermer.getClass();
        // The proposed choices depend on the current choice and the counts. Labels are built in
        // the same order, so label i stands for choixProposes.get(i).
        List<DefinitionChoice> choixProposes = DefinitionFilter.INSTANCE.choixProposes(page.getDefinitionChoice$app(), counts);
        ArrayList<String> arrayList = new ArrayList<>(IterableUtils.collectionSizeOrDefault(choixProposes, 10));
        for (DefinitionChoice choice : choixProposes) {
            DefinitionFilter filter = DefinitionFilter.INSTANCE;
            // counts.get returns null for a choice with no entry, and that null is passed to
            // avecNombre as is.
            arrayList.add(filter.avecNombre(Tr.INSTANCE.t(filter.label(choice)), counts.get(choice)));
        }
        int indexOf = choixProposes.indexOf(page.getDefinitionChoice$app());
        // If the current choice is not among those proposed, the list opens on the first entry.
        if (indexOf < 0) {
            indexOf = 0;
        }
        liste.ouvrir(arrayList, indexOf, Tr.INSTANCE.t("Qualité"), (Function1) new RefChoix(choixProposes, page, fermer, (byte) 4));
    }

    public final boolean remettreToutes(TvPage page, boolean z) {
        page.getClass();
        // Returns false and leaves the page untouched when z is false or the filter is already
        // ALL. Returns true only after retenirDefinition was called with ALL.
        if (!z || page.getDefinitionChoice$app() == DefinitionChoice.ALL) {
            return false;
        }
        TvPageListesKt.retenirDefinition(page, DefinitionChoice.ALL);
        return true;
    }

    private static Unit choisirDefinitionCorps(List list, TvPage tvPage, Function0 clickAction, int i) {
        DefinitionChoice definitionChoice = (DefinitionChoice) CollectionUtils.getOrNull(i, list);
        // An index outside the list yields null and is ignored, as is a pick of the current
        // choice, so clickAction runs only when the definition actually changes.
        if (definitionChoice != null && definitionChoice != tvPage.getDefinitionChoice$app()) {
            TvPageListesKt.retenirDefinition(tvPage, definitionChoice);
            clickAction.invoke();
        }
        return Unit.INSTANCE;
    }
}
