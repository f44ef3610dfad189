/*
 * Implements the channel side of the guide page: the channel search and category dialogs, mapping
 * channel ids to guide rows, logo image views, and starting or stopping the live preview. Every
 * function works on state held by the EpgPage it receives. The two dialogs follow the same
 * pattern: a choice stores the new filter on the page, then rebuilds what depends on it and calls
 * loadChannels. When a dialog closes, focus returns to the guide unless the page has been
 * released. The preview functions route through EpgPreviewPlayer and then repaint the guide and
 * the selection.
 */
package com.quavolix.app.epg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavolix.app.catalog.CatalogCategory;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epgcore.LigneDuGuide;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.OuvertureUniqueKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import kotlin.Unit;
import kotlin.jvm.internal.SpreadBuilder;

public final class EpgPageChainesKt {

    /**
     * Builds the search dialog and stores it on the page, because applySearch dismisses it through
     * the page's field rather than through a local reference.
     */
    public static final void chercherChaine(final EpgPage epgPage) {
        final EditText editText = new EditText(epgPage.getActivity$app());
        editText.setText(epgPage.getRechercheChaine$app());
        // The field is prefilled with the current search and the cursor is placed after its last
        // character, so typing extends the existing text.
        editText.setSelection(editText.getText().length());
        editText.setHint(Tr.INSTANCE.t("Chercher une chaîne…"));
        editText.setSingleLine(true);
        editText.setInputType(524289);
        editText.setImeOptions(3);
        AlertDialog.Builder negativeButton = DialogButtons.INSTANCE.builder(epgPage.getActivity$app()).setTitle(Tr.INSTANCE.t("Chercher une chaîne…")).setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                EpgPageChainesKt.applySearchFromDialog(editText, epgPage, dialogInterface, i);
            }
        }).setNegativeButton(Tr.INSTANCE.t("Annuler"), (DialogInterface.OnClickListener) null);
        AlertDialog.Builder builder = negativeButton;
        // The reset button appears only when a search is active, since with an empty search it
        // would change nothing.
        if (epgPage.getRechercheChaine$app().length() > 0) {
            builder.setNeutralButton(Tr.INSTANCE.t("Toutes les chaînes"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    EpgPageChainesKt.clearSearchFromDialog(epgPage, dialogInterface, i);
                }
            });
        }
        // Confirming from the keyboard runs the same path as the OK button, so the dialog can be
        // used without reaching the buttons.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                applySearch(epgPage, editText.getText().toString());
                return true;
            }
        });
        final AlertDialog create = builder.create();
        Window window = create.getWindow();
        if (window != null) {
            window.setSoftInputMode(4);
        }
        create.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                EpgPageChainesKt.focusGuideOnSearchDismiss(epgPage, dialogInterface);
            }
        });
        OuvertureUniqueKt.showUnique(create);
        // The dialog is stored only after it is shown; applySearch reads this field to dismiss the
        // dialog.
        epgPage.setRechercheDialog$app(create);
    }

    /**
     * Surrounding whitespace is trimmed before the search is stored, so "  news " and "news" give
     * the same filter, and an empty string clears it.
     */
    private static final void applySearch(EpgPage epgPage, String str) {
        epgPage.setRechercheChaine$app(StringUtils.trim(str).toString());
        // Dismissing here fires the dismiss listener, which returns focus to the guide.
        Dialog rechercheDialog = epgPage.getRechercheDialog$app();
        if (rechercheDialog != null) {
            rechercheDialog.dismiss();
        }
        // The toolbar is rebuilt before the reload so it reflects the new search text, then
        // loadChannels applies the filter.
        EpgPageBarreKt.rebuildToolbar(epgPage);
        epgPage.loadChannels$app();
    }

    private static final void applySearchFromDialog(EditText editText, EpgPage epgPage, DialogInterface dialogInterface, int i) {
        applySearch(epgPage, editText.getText().toString());
    }

    private static final void clearSearchFromDialog(EpgPage epgPage, DialogInterface dialogInterface, int i) {
        applySearch(epgPage, "");
    }

    /**
     * Skipped after release so a dialog closing late does not touch a guide that has been torn
     * down.
     */
    private static final void focusGuideOnSearchDismiss(EpgPage epgPage, DialogInterface dialogInterface) {
        if (epgPage.getReleased$app()) {
            return;
        }
        epgPage.getGuide$app().focusGuide();
    }

    /**
     * Shows the category picker with "all channels" first, then one entry per category in the
     * page's category order, so a category at position k in the list sits at entry k+1.
     */
    public static final void chooseCategory(final EpgPage epgPage) {
        SpreadBuilder entryIndex = new SpreadBuilder(2);
        entryIndex.add(Tr.INSTANCE.t("Toutes les chaînes"));
        Iterable<CatalogCategory> categories = epgPage.getCategories$app();
        ArrayList<String> names = new ArrayList<>(IterableUtils.collectionSizeOrDefault(categories, 10));
        for (CatalogCategory category : categories) {
            names.add(category.getName());
        }
        entryIndex.addSpread(names.toArray(new String[0]));
        String[] items = (String[]) entryIndex.toArray(new String[entryIndex.size()]);
        AlertDialog.Builder builder = DialogButtons.INSTANCE.builder(epgPage.getActivity$app());
        Tr tr = Tr.INSTANCE;
        CharSequence[] choices = items;
        String categoryId = epgPage.getCategoryId$app();
        Iterator<CatalogCategory> iterator = epgPage.getCategories$app().iterator();
        // Finds the position of the current category id among the categories; if nothing matches,
        // including when no category is selected, it ends at -1.
        int indexOfFirst = 0;
        while (true) {
            if (!iterator.hasNext()) {
                indexOfFirst = -1;
                break;
            }
            if (EqualsUtil.areEqual(iterator.next().getExternalId(), categoryId)) {
                break;
            }
            indexOfFirst++;
        }
        // The first entry is "all channels", so category positions are shifted by one
        AlertDialog create = builder.setTitle(tr.t("Catégorie de chaînes")).setSingleChoiceItems(choices, indexOfFirst + 1, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                EpgPageChainesKt.selectCategoryFromDialog(epgPage, dialogInterface, i);
            }
        }).setNegativeButton(Tr.INSTANCE.t("Fermer"), (DialogInterface.OnClickListener) null).create();
        create.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                EpgPageChainesKt.focusGuideOnCategoryDismiss(epgPage, dialogInterface);
            }
        });
        OuvertureUniqueKt.showUnique(create);
        epgPage.setCategoryDialog$app(create);
    }

    private static final void selectCategoryFromDialog(EpgPage epgPage, DialogInterface dialogInterface, int i) {
        String externalId;
        // The entry index is shifted back by one: choosing entry 3 looks up category 2, and
        // choosing entry 0 looks up index -1.
        CatalogCategory orNull = CollectionUtils.getOrNull(i - 1, epgPage.getCategories$app());
        if (orNull == null || (externalId = orNull.getExternalId()) == null) {
            externalId = null;
        }
        // A null id is stored when no category is found or the category has no external id, and it
        // stands for "all channels".
        epgPage.setCategoryId$app(externalId);
        TextView categoryButton = epgPage.getCategoryButton$app();
        if (categoryButton != null) {
            categoryButton.setText(EpgPageBarreKt.categoryLabel(epgPage));
        }
        // The dialog is dismissed before the reload, so its dismiss listener returns focus to the
        // guide while the new channels load.
        dialogInterface.dismiss();
        epgPage.loadChannels$app();
    }

    private static final void focusGuideOnCategoryDismiss(EpgPage epgPage, DialogInterface dialogInterface) {
        if (epgPage.getReleased$app()) {
            return;
        }
        epgPage.getGuide$app().focusGuide();
    }

    /**
     * Builds one guide row per channel id, in the order given, each holding the external ids of
     * that channel's variants.
     */
    public static final List<LigneDuGuide> lignesDuGuide(EpgPage epgPage, List<String> list) {
        ArrayList<LigneDuGuide> lignes = new ArrayList<>(IterableUtils.collectionSizeOrDefault(list, 10));
        for (String channelId : list) {
            ChannelVariants.Group group = epgPage.getChannelGroups$app().get(channelId);
            Iterable<CatalogItem> variants;
            if (group != null) {
                variants = group.getVariants();
            } else {
                variants = null;
            }
            // A channel with no entry in channelGroups still gets a row, with an empty variant
            // list, so rows stay aligned with the ids passed in.
            if (variants == null) {
                variants = EmptyList.INSTANCE;
            }
            ArrayList<String> variantIds = new ArrayList<>(IterableUtils.collectionSizeOrDefault(variants, 10));
            for (CatalogItem item : variants) {
                variantIds.add(item.getExternalId());
            }
            lignes.add(new LigneDuGuide(channelId, variantIds));
        }
        return lignes;
    }

    /**
     * Called when a logo image finishes loading; the Unit result is only there to satisfy the
     * callback type.
     */
    private static final Unit invalidateGuide(EpgPage epgPage) {
        if (epgPage.getReleased$app()) {
            return Unit.INSTANCE;
        }
        epgPage.getGuide$app().invalidate();
        return Unit.INSTANCE;
    }

    /**
     * Creates an image view only for channels that do not yet have one, so calling this again for
     * the same channels starts no new loads.
     */
    public static final void loadLogos(final EpgPage epgPage, List<CatalogItem> list) {
        for (CatalogItem channel : list) {
            if (epgPage.getLogoViews$app().get(channel.getExternalId()) == null) {
                ImageView logo = new ImageView(epgPage.getActivity$app());
                // Logos are square, with a side of 15% of the screen scale from vh and a floor of
                // 96, so a vh result of 80 becomes 96.
                int vh = epgPage.getUi$app().vh(0.15f);
                if (vh < 96) {
                    vh = 96;
                }
                epgPage.getLogoHost$app().addView(logo, new FrameLayout.LayoutParams(vh, vh));
                epgPage.getLogoViews$app().put(channel.getExternalId(), logo);
                // The guide is repainted each time a logo finishes loading, so a logo appears as
                // soon as it is available.
                epgPage.getImages$app().load(channel.getImageUrl(), logo, () -> invalidateGuide(epgPage));
            }
        }
        // Keep at most 60 logo views, dropping the oldest first
        while (epgPage.getLogoViews$app().size() > 60) {
            Set<String> keySet = epgPage.getLogoViews$app().keySet();
            String key = CollectionUtils.first(keySet);
            // Each evicted view is removed from both the map and the host layout, so the two stay
            // in step.
            epgPage.getLogoHost$app().removeView((View) epgPage.getLogoViews$app().remove(key));
        }
    }

    /**
     * Any pending replay is cancelled first, so it cannot start playback over the preview.
     */
    public static final void startPreview(EpgPage epgPage, CatalogItem catalogItem) {
        CatalogItem previewVariant;
        epgPage.getReplay$app().cancelPending();
        ChannelVariants.Group group = epgPage.getChannelGroups$app().get(catalogItem.getExternalId());
        // The original channel id is kept so the preview reports the channel that was selected,
        // even when a variant's streams are played.
        String externalId = catalogItem.getExternalId();
        if (group != null && (previewVariant = ChannelVariants.INSTANCE.previewVariant(group)) != null) {
            catalogItem = previewVariant;
        }
        // When play refuses, stop clears any earlier preview, so a failed switch never leaves the
        // previous channel playing.
        if (!epgPage.getPreview$app().play(externalId, epgPage.getRepository$app().streamCandidates(catalogItem))) {
            epgPage.getPreview$app().stop();
        }
        epgPage.getGuide$app().invalidate();
        EpgPageApercuKt.renderSelection(epgPage);
    }

    /**
     * Returns at once when nothing is playing, so repeated calls do not repaint the guide.
     */
    public static final void stopPreview(EpgPage epgPage) {
        if (epgPage.getPreview$app().getPlayingChannelId() == null) {
            return;
        }
        epgPage.getPreview$app().stop();
        epgPage.getGuide$app().invalidate();
        EpgPageApercuKt.renderSelection(epgPage);
    }
}
