/*
 * Static helpers that act on a ReplayPage: channel filtering by picture definition, the definition
 * choice dialog, focus moves between the channel list, day tabs and programme list, and deferred
 * list redraws. Each helper reads and writes the page's own fields (full and filtered channel
 * lists, indexes, current programmes, definition choice, status text), and most return early once
 * the page reports it is released. Redraws and some focus restores are posted to the list views or
 * the page handler, so they run on a later turn of the UI message queue instead of at once.
 * Choosing a definition saves it to the replay preferences, relabels the selector button and
 * reapplies the filter, which then updates the status text and the programme empty state.
 */
package com.quavolix.app.ui.replay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.lofareplay.ReplayRepository;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.OuvertureUniqueKt;
import com.quavolix.app.ui.tv.DefinitionChoice;
import com.quavolix.app.ui.tv.DefinitionFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ArrayUtils;
import unnamed.BoolBox;
import unnamed.CollectionUtils;
import unnamed.DefinitionDismissListener;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.PageRunnable;
import unnamed.ResetGuideClick;

public final class ReplayPageFiltresKt {
    /**
     * Public bridges with plain names to the private lambda bodies below, so runnable and listener
     * objects defined elsewhere can call them.
     */
    public static void invalidateChannelList(final ReplayPage replayPage) {
        refreshChannelVisuals$lambda$0(replayPage);
    }

    /**
     * Posts a runnable on the page handler instead of refocusing at once; nothing is posted for a
     * released page.
     */
    public static final void afterPlayerClosed(ReplayPage replayPage) {
        replayPage.getClass();
        if (replayPage.getReleased$app()) {
            return;
        }
        replayPage.getHandler$app().post(new PageRunnable(replayPage, (byte) 2));
    }

    /**
     * Restores focus on the stored programme index, unless the page was released between the post
     * and the run.
     */
    private static final void afterPlayerClosed$lambda$10(ReplayPage replayPage) {
        if (!replayPage.getReleased$app()) {
            focusProgram(replayPage, replayPage.getProgramIndex$app());
        }
    }

    public static final void applyChannelFilter(ReplayPage replayPage) {
        replayPage.getClass();
        if (replayPage.getReleased$app()) {
            return;
        }
        // The external id of the channel shown before filtering is captured first, so its position
        // can be found again in the new filtered list.
        ReplayRepository.ReplayChannel shownChannel = replayPage.getShownChannel$app();
        CatalogItem item = shownChannel != null ? shownChannel.getItem() : null;
        String externalId = item != null ? item.getExternalId() : null;
        replayPage.setChannels$app(replayPage.filteredChannels$app(replayPage.getAllChannels$app()));
        Iterator<ReplayRepository.ReplayChannel> it = replayPage.getChannels$app().iterator();
        // Linear search for the same external id; i ends at -1 when the shown channel was filtered
        // out or no channel was shown.
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                i = -1;
                break;
            }
            if (EqualsUtil.areEqual(it.next().getItem().getExternalId(), externalId)) {
                break;
            }
            i++;
        }
        replayPage.setChannelIndex$app(i);
        // The focused row goes back to the top whatever channelIndex turned out to be.
        replayPage.setFocusedChannelIndex$app(0);
        replayPage.getChannelAdapter$app().notifyDataSetChanged();
        // Status text changes only when there are channels at all. If the filter kept every
        // channel it reads 'N chaînes avec replay' (singular for one); otherwise, for example, 12
        // kept out of 40 gives '12 chaîne(s) trouvée(s) sur 40'.
        if (!replayPage.getAllChannels$app().isEmpty()) {
            replayPage.getStatusText$app().setText(replayPage.getChannels$app().size() == replayPage.getAllChannels$app().size() ? replayPage.getAllChannels$app().size() > 1 ? Tr.INSTANCE.f("%1$d chaînes avec replay", Integer.valueOf(replayPage.getAllChannels$app().size())) : Tr.INSTANCE.f("%1$d chaîne avec replay", Integer.valueOf(replayPage.getAllChannels$app().size())) : Tr.INSTANCE.f("%1$d chaîne(s) trouvée(s) sur %2$d", Integer.valueOf(replayPage.getChannels$app().size()), Integer.valueOf(replayPage.getAllChannels$app().size())));
        }
        // The programme empty state is refreshed last, once the channel list and indexes reflect
        // the filter.
        ReplayPageChargementKt.updateProgramsEmpty(replayPage);
    }

    public static void refocusProgram(ReplayPage replayPage) {
        focusProgram$lambda$9(replayPage);
    }

    public static void refocusSelectedProgram(ReplayPage replayPage) {
        afterPlayerClosed$lambda$10(replayPage);
    }

    public static final void chooseDefinition(ReplayPage replayPage, DefinitionChoice definitionChoice) {
        replayPage.getClass();
        definitionChoice.getClass();
        // Picking the definition already in force does nothing, so the preference write and the
        // filter pass run only on a real change.
        if (replayPage.getReleased$app() || definitionChoice == replayPage.getDefinitionChoice$app()) {
            return;
        }
        replayPage.setDefinitionChoice$app(definitionChoice);
        // The choice is stored by its code under the key 'definition'.
        replayPage.getReplayPrefs$app().edit().putString("definition", definitionChoice.getCode()).apply();
        replayPage.getDefinitionSelect$app().setText(definitionLabel(replayPage));
        applyChannelFilter(replayPage);
    }

    public static void onDefinitionSelected(final BoolBox boolBox, final ReplayPage replayPage, final ArrayList list, final DialogInterface dialogInterface, final int i) {
        showDefinitionSelector$lambda$6(boolBox, replayPage, list, dialogInterface, i);
    }

    public static final String definitionLabel(ReplayPage replayPage) {
        replayPage.getClass();
        // Builds 'Qualité : <short label>  ▾', with both the title and the short label passed
        // through Tr.
        return Tr.INSTANCE.t("Qualité") + " : " + Tr.INSTANCE.t(DefinitionFilter.INSTANCE.labelCourt(replayPage.getDefinitionChoice$app())) + "  ▾";
    }

    public static void restoreDefinitionFocus(ReplayPage replayPage, final Button button, DialogInterface dialogInterface) {
        showDefinitionSelector$lambda$8$lambda$7(replayPage, button, dialogInterface);
    }

    public static void invalidateProgramList(final ListView listView, final ReplayPage replayPage) {
        refreshProgramVisuals$lambda$1(replayPage, listView);
    }

    public static final boolean focusChannels(ReplayPage replayPage) {
        replayPage.getClass();
        if (replayPage.getChannels$app().isEmpty()) {
            // With no channels, focus goes to the retry button when it is VISIBLE,
            // otherwise to the empty channel list.
            return (replayPage.getRetryButton$app().getVisibility() == View.VISIBLE ? replayPage.getRetryButton$app() : replayPage.getChannelList$app()).requestFocus();
        }
        int size = replayPage.getChannels$app().size();
        int channelIndex = replayPage.getChannelIndex$app();
        // An out-of-range selected index, including the -1 that applyChannelFilter can leave,
        // falls back to the last focused row, and the result is then clamped into the list; for
        // example channelIndex -1, focused row 7 and 5 channels gives 4.
        if (channelIndex < 0 || channelIndex >= size) {
            channelIndex = replayPage.getFocusedChannelIndex$app();
        }
        int index = MathUtils.clamp(channelIndex, 0, ArrayUtils.lastIndex(replayPage.getChannels$app()));
        replayPage.setFocusedChannelIndex$app(index);
        replayPage.getChannelList$app().setSelection(index);
        boolean requestFocus = replayPage.getChannelList$app().requestFocus();
        refreshChannelVisuals(replayPage);
        // Success means either the request succeeded or the list already holds focus.
        return requestFocus || replayPage.getChannelList$app().hasFocus();
    }

    public static final boolean focusDayTab(ReplayPage replayPage, int i) {
        replayPage.getClass();
        View childAt = replayPage.getDayTabs$app().getChildAt(i);
        if (childAt == null) {
            return false;
        }
        // A missing, hidden or non-focusable tab returns false without any focus request.
        return childAt.isShown() && childAt.isFocusable() && childAt.requestFocus();
    }

    public static final boolean focusProgram(ReplayPage replayPage, int index) {
        replayPage.getClass();
        if (replayPage.getCurrentPrograms$app().isEmpty()) {
            return false;
        }
        // The index is clamped before it is stored, so index 9 with 4 programmes selects 3; an
        // empty list leaves programIndex unchanged and returns false.
        replayPage.setProgramIndex$app(MathUtils.clamp(index, 0, ArrayUtils.lastIndex(replayPage.getCurrentPrograms$app())));
        replayPage.getProgramList$app().setSelection(replayPage.getProgramIndex$app());
        boolean requestFocus = replayPage.getProgramList$app().requestFocus();
        refreshProgramVisuals(replayPage);
        replayPage.getProgramList$app().post(new PageRunnable(replayPage, (byte) 1));
        return requestFocus || replayPage.getProgramList$app().hasFocus();
    }

    /**
     * Deferred body: clamps programIndex again in case the programme list shrank after the post,
     * and requests focus only if the list does not already have it.
     */
    private static final void focusProgram$lambda$9(ReplayPage replayPage) {
        if (!replayPage.getReleased$app() && !replayPage.getCurrentPrograms$app().isEmpty()) {
            int index = MathUtils.clamp(replayPage.getProgramIndex$app(), 0, ArrayUtils.lastIndex(replayPage.getCurrentPrograms$app()));
            replayPage.getProgramList$app().setSelection(index);
            if (!replayPage.getProgramList$app().hasFocus()) {
                replayPage.getProgramList$app().requestFocus();
            }
            refreshProgramVisuals(replayPage);
        }
    }

    public static final void hideChannelKeyboard(ReplayPage replayPage) {
        replayPage.getClass();
        // The window token comes from the channel search field; when the input method service is
        // missing or of another type, nothing happens.
        Object systemService = replayPage.getActivity$app().getSystemService("input_method");
        InputMethodManager inputMethodManager = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;
        if (inputMethodManager == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(replayPage.getChannelSearch$app().getWindowToken(), 0);
    }

    public static final void playProgram(ReplayPage replayPage, ReplayRepository.ReplayProgram replayProgram) {
        replayPage.getClass();
        replayProgram.getClass();
        ReplayRepository.ReplayChannel shownChannel = replayPage.getShownChannel$app();
        // Nothing happens when no channel is shown or a player is already open; the status message
        // appears only when ouvrirEmission reports that it did not open the programme.
        if (shownChannel == null || replayPage.getLecture$app().isOpen() || replayPage.getLecture$app().ouvrirEmission(shownChannel, replayProgram, replayPage.getChannelPrograms$app())) {
            return;
        }
        replayPage.getStatusText$app().setText(Tr.INSTANCE.t("Cette émission ne peut pas être rejouée chez votre fournisseur."));
    }

    public static final void refreshChannelVisuals(ReplayPage replayPage) {
        replayPage.getClass();
        // The redraw is posted instead of done now, and the posted body skips it if the page has
        // been released by then.
        replayPage.getChannelList$app().post(new PageRunnable(replayPage, (byte) 3));
    }

    private static final void refreshChannelVisuals$lambda$0(ReplayPage replayPage) {
        if (!replayPage.getReleased$app()) {
            replayPage.getChannelList$app().invalidateViews();
        }
    }

    public static final void refreshProgramVisuals(ReplayPage replayPage) {
        replayPage.getClass();
        ListView view = replayPage.getProgramList$app();
        view.post(() -> invalidateProgramList(view, replayPage));
    }

    // Skipped when the list no longer shows the program adapter.
    private static final void refreshProgramVisuals$lambda$1(ReplayPage replayPage, ListView listView) {
        if (!replayPage.getReleased$app() && listView.getAdapter() == replayPage.getProgramAdapter$app()) {
            listView.invalidateViews();
        }
    }

    public static final void showDefinitionSelector(final ReplayPage replayPage) {
        replayPage.getClass();
        DefinitionFilter definitionFilter = DefinitionFilter.INSTANCE;
        // Counts are taken over all channels, not only the filtered ones, so the numbers in the
        // dialog do not change with the current filter.
        Iterable allChannels = replayPage.getAllChannels$app();
        ArrayList<CatalogItem> items = new ArrayList<>(IterableUtils.collectionSizeOrDefault(allChannels, 10));
        for (ReplayRepository.ReplayChannel channel : (Iterable<ReplayRepository.ReplayChannel>) allChannels) {
            items.add(channel.getItem());
        }
        final Map<DefinitionChoice, Integer> countDefinitions = definitionFilter.counts(items, EmptyMapSentinel.INSTANCE);
        // ALL and BEST always come first; ALL is removed from the proposed choices so it is not
        // listed twice.
        final List fixedChoices = ArrayUtils.listOf(new DefinitionChoice[]{DefinitionChoice.ALL, DefinitionChoice.BEST});
        Iterable choixProposes = DefinitionFilter.INSTANCE.choixProposes(replayPage.getDefinitionChoice$app(), countDefinitions);
        ArrayList arrayList = new ArrayList();
        for (Object definitionChoice : choixProposes) {
            if ((DefinitionChoice) definitionChoice != DefinitionChoice.ALL) {
                arrayList.add(definitionChoice);
            }
        }
        final ArrayList choices = CollectionUtils.plus(fixedChoices, arrayList);
        ArrayList arrayList2 = new ArrayList(IterableUtils.collectionSizeOrDefault(choices, 10));
        Iterator it2 = choices.iterator();
        while (it2.hasNext()) {
            DefinitionChoice definitionChoice2 = (DefinitionChoice) it2.next();
            String label = Tr.INSTANCE.t(DefinitionFilter.INSTANCE.label(definitionChoice2));
            Integer num = countDefinitions.get(definitionChoice2);
            // The current choice gets a bullet and the others are padded with spaces so labels
            // line up; a count is appended only when counts has an entry for that choice, giving
            // for example '    <label>   (12)'.
            StringBuilder sb = new StringBuilder(definitionChoice2 == replayPage.getDefinitionChoice$app() ? "\u25cf " : "    ");
            sb.append(label);
            sb.append(num != null ? "   (" + num + ')' : "");
            arrayList2.add(sb.toString());
        }
        String[] array = (String[]) arrayList2.toArray(new String[0]);
        final Button button = replayPage.getDefinitionSelect$app();
        // Flag handed to the item click handler, which sets it to true when an item is picked.
        final BoolBox boolBox = new BoolBox();
        Dialog dialog = DialogButtons.INSTANCE.builder(replayPage.getActivity$app()).setTitle(Tr.INSTANCE.t("Qualité")).setItems((CharSequence[]) array, new ResetGuideClick(boolBox, replayPage, choices, (byte) 7)).create();
        dialog.setOnDismissListener(new DefinitionDismissListener(replayPage, button, (byte) 3));
        OuvertureUniqueKt.showUnique(dialog);
    }

    /**
     * Marks the pick, dismisses the dialog, then applies the choice; i indexes choices, which is
     * in the same order as the label array.
     */
    private static final void showDefinitionSelector$lambda$6(BoolBox boolBox, ReplayPage replayPage, List list, DialogInterface dialogInterface, int i) {
        boolBox.value = true;
        dialogInterface.dismiss();
        chooseDefinition(replayPage, (DefinitionChoice) list.get(i));
    }

    /**
     * On dismiss, focus returns to the selector button unless the page was released in the
     * meantime.
     */
    private static final void showDefinitionSelector$lambda$8$lambda$7(ReplayPage replayPage, Button button, DialogInterface dialogInterface) {
        if (!replayPage.getReleased$app()) {
            button.requestFocus();
        }
    }
}
