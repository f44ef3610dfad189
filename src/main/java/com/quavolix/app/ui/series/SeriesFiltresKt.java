/*
 * Drives the category, sort and year filters of a SeriesPage: each selector opens a chooser, and
 * each choice updates the page state and its label, clears pendingInitialExternalId and reloads
 * the list through SeriesListeKt.resetSeries. Public wrappers such as applyCategoryChoice,
 * applySortChoice and applyYearChoice expose the lambda bodies to the PageCallback and
 * PageValueCallback objects handed to the choosers. The category index is offset by one: 0 stands
 * for all series and index i for categories[i - 1], and the label, the menu and the selector all
 * rely on that mapping.
 */
package com.quavolix.app.ui.series;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quavolix.app.catalog.CatalogCategory;
import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.catalog.CatalogSort;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.ui.calyne.grille.EnTeteCalyne;
import com.quavolix.app.ui.common.CalyneCatalogue;
import com.quavolix.app.ui.common.ChoixFiltreKt;
import com.quavolix.app.ui.common.UiKit;
import com.quavolix.app.ui.settings.OrganizationMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.FunctionReferenceBase;
import kotlin.Unit;
import unnamed.CollectionUtils;
import unnamed.PageFocusCallback;
import kotlin.Pair;
import unnamed.IterableUtils;
import unnamed.PageCallback;
import kotlin.jvm.functions.Function2;
import unnamed.PageValueCallback;
import unnamed.StringUtils;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;

public final class SeriesFiltresKt {

    private static final Unit showCategorySelector$lambda$2(SeriesPage page, int idx, CatalogCategory c) {
        chooseCategory(page, idx, c);
        return Unit.INSTANCE;
    }

    private static final Unit showSortSelector$lambda$4(SeriesPage page, CatalogSort option) {
        page.setCurrentSort$app(option);
        // Stores the enum name under a key built from "sort_" and the provider key, so the sort is
        // remembered per provider; apply() writes the preference in the background.
        page.getPrefs$app().edit().putString(ThemeColors.concat("sort_", page.getStateProviderKey$app()), option.name()).apply();
        page.getTriSelect$app().setText(sortLabel(page));
        // Focus returns to the sort field, then the list reloads with the current category.
        page.getTriSelect$app().requestFocus();
        page.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries(page, page.getCurrentCategoryId$app());
        return Unit.INSTANCE;
    }

    public static final Pair affichePx(SeriesPage page) {
        return CalyneCatalogue.INSTANCE.affiche(page.getUi$app());
    }

    public static Unit loadCategoriesIfActive(SeriesPage page) {
        return showCategoryMenu$lambda$0(page);
    }

    private static final Unit showCategoryMenu$lambda$0(SeriesPage page) {
        // Skips loading for a released page, so nothing is loaded after the page is torn down.
        if (!page.getReleased$app()) {
            SeriesListeKt.loadCategories(page);
        }
        return Unit.INSTANCE;
    }

    public static String currentYear(SeriesPage page) {
        return showYearSelector$lambda$7(page);
    }

    public static final void chooseCategory(SeriesPage page, int index, CatalogCategory category) {
        if (page.getReleased$app()) {
            return;
        }
        page.setCategoryIndex$app(index);
        updateCategoryLabel(page);
        String it = category.getExternalId();
        // A blank external id, such as the empty id of the synthetic all-series entry, is passed
        // as null both to rememberCategory and to resetSeries.
        String rememberedId = StringUtils.isBlank(it) ? null : it;
        SeriesListeKt.rememberCategory(page, rememberedId);
        page.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries(page, rememberedId);
        // Focus returns to the category field once the reload has been started.
        page.getCategorySelect$app().requestFocus();
    }

    public static final void updateYearLabel(SeriesPage page) {
        String libelle;
        String name = page.getCurrentYear$app();
        TextView yearSelect = page.getYearSelect$app();
        if (name != null) {
            libelle = name;
        } else {
            // With no chosen year the label shows the translated placeholder; the appended arrow
            // marks the field as a drop-down.
            libelle = Tr.INSTANCE.t("Année");
        }
        yearSelect.setText(libelle + "  ▾");
    }

    public static Unit applyYearChoice(SeriesPage page, String year) {
        return showYearSelector$lambda$8(page, year);
    }

    private static final String showYearSelector$lambda$7(SeriesPage page) {
        return page.getCurrentYear$app();
    }

    private static final Unit showYearSelector$lambda$8(SeriesPage page, String year) {
        // A null year, the value of the leading "all years" entry, clears the stored year before
        // the list reloads with the current category.
        page.setCurrentYear$app(year);
        updateYearLabel(page);
        page.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries(page, page.getCurrentCategoryId$app());
        return Unit.INSTANCE;
    }

    public static final void updateCategoryLabel(SeriesPage page) {
        String name;
        // Index 0 or below means all series, shown upper-cased in the translation locale.
        if (page.getCategoryIndex$app() <= 0) {
            Tr tr = Tr.INSTANCE;
            name = tr.t("Toutes les séries").toUpperCase(tr.locale());
        } else {
            // Otherwise categories[index - 1] is used, e.g. index 3 reads categories[2]; an index
            // past the end yields an empty name instead of failing.
            CatalogCategory knownCategory = CollectionUtils.getOrNull(page.getCategoryIndex$app() - 1, page.getCategories$app());
            if (knownCategory != null) {
                name = knownCategory.getName();
            } else {
                name = null;
            }
            if (name == null) {
                name = "";
            }
        }
        page.getCategorySelect$app().setText(Tr.INSTANCE.f("Genre : %1$s  ▾", new Object[]{name}));
        // The Calyne row title is optional and updated only when that view exists.
        TextView titreRangee = page.getTitreRangeeCalyne$app();
        if (titreRangee != null) {
            titreRangee.setText(EnTeteCalyne.INSTANCE.nomRangee(name));
        }
    }

    public static int categoryIndex(SeriesPage page) {
        return showCategorySelector$lambda$1(page);
    }

    private static final int showCategorySelector$lambda$1(SeriesPage page) {
        return page.getCategoryIndex$app();
    }

    public static Unit applyCategoryChoice(SeriesPage page, int index, CatalogCategory category) {
        return showCategorySelector$lambda$2(page, index, category);
    }

    public static Unit applySortChoice(SeriesPage page, CatalogSort sort) {
        return showSortSelector$lambda$4(page, sort);
    }

    public static final void requestMenuFocus(SeriesPage page, View filter) {
        // The filter view is remembered under MENU_RETURN with the selected series and episode
        // indexes before the menu callback runs, so focus can return to it afterwards.
        page.setMenuReturnFocus$app(filter);
        page.getFocusNavigation$app().remember("MENU_RETURN", filter, page.getSelectedIndex$app(), page.getSelectedEpisodeIndex$app());
        page.getOnRequestMenuFocus$app().invoke();
    }

    public static final void showCategoryMenu(SeriesPage page) {
        List categories = page.getCategories$app();
        // Same offset as updateCategoryLabel; with no category, or one without a name, the menu is
        // titled with the all-series label and gets a null external id.
        CatalogCategory catalogCategory = (CatalogCategory) CollectionUtils.getOrNull(page.getCategoryIndex$app() - 1, categories);
        CatalogCategory selectedCategory = catalogCategory;
        String name;
        if (selectedCategory == null || (name = selectedCategory.getName()) == null) {
            Tr tr = Tr.INSTANCE;
            name = tr.t("Toutes les séries").toUpperCase(tr.locale());
        }
        OrganizationMenu.INSTANCE.forCategory(page.getActivity$app(), page.getProfile$app(), CatalogKind.SERIES, selectedCategory != null ? selectedCategory.getExternalId() : null, name, new PageCallback(page, (byte) 4));
    }

    public static final void showCategorySelector(SeriesPage page) {
        SeriesPage seriesPage = page;
        // Référence liée à SeriesStyleKt.seriesText pour la page.
        final class CategoryTextStyle extends FunctionReferenceBase implements Function2 {
            public CategoryTextStyle(Object page) {
                super(2, page, SeriesStyleKt.class, "seriesText",
                        "seriesText(Lcom/quavolix/app/ui/series/SeriesPage;Landroid/widget/TextView;F)V", 1);
            }

            @Override
            public Object invoke(Object view, Object size) {
                // Unboxes the generic arguments, a TextView and a Number size, and forwards them
                // to the typed invoke.
                invoke((TextView) view, ((Number) size).floatValue());
                return Unit.INSTANCE;
            }

            public final void invoke(TextView view, float size) {
                SeriesStyleKt.seriesText((SeriesPage) receiver, view, size);
            }
        }
        CategoryTextStyle categoryTextStyle = new CategoryTextStyle(seriesPage);
        Tr tr = Tr.INSTANCE;
        String allLabel = tr.t("Toutes les séries").toUpperCase(tr.locale());
        // A synthetic first entry with an empty id is prepended so list positions match
        // categoryIndex: position 0 is all series and position i is categories[i - 1].
        List<CatalogCategory> allEntry = ArrayUtils.listOf(new CatalogCategory("", allLabel));
        List<CatalogCategory> categories$app = page.getCategories$app();
        // The chooser also receives the SERIES tag, the provider key of the current profile, a
        // selection callback and a focus callback.
        ChoixFiltreKt.choisirCategorie(seriesPage.getActivity$app(), seriesPage.getUi$app(), categoryTextStyle, CollectionUtils.plus(allEntry, categories$app), new PageCallback(seriesPage, (byte) 5), "SERIES", seriesPage.getRepository$app().providerKey(seriesPage.getProfile$app()), new PageFocusCallback(seriesPage, (byte) 1));
    }

    public static final void showSortSelector(SeriesPage page) {
        SeriesPage seriesPage = page;
        CalyneCatalogue.INSTANCE.choisirTri(seriesPage.getActivity$app(), seriesPage.getUi$app(), seriesPage.getCurrentSort$app(), new PageValueCallback(seriesPage, (byte) 2));
    }

    public static final void showYearSelector(SeriesPage page) {
        SeriesPage seriesPage = page;
        Activity activity = seriesPage.getActivity$app();
        UiKit ui$app = seriesPage.getUi$app();
        // Référence liée à SeriesStyleKt.seriesText pour la page.
        final class YearTextStyle extends FunctionReferenceBase implements Function2 {
            public YearTextStyle(Object page) {
                super(2, page, SeriesStyleKt.class, "seriesText",
                        "seriesText(Lcom/quavolix/app/ui/series/SeriesPage;Landroid/widget/TextView;F)V", 1);
            }

            @Override
            public Object invoke(Object view, Object size) {
                invoke((TextView) view, ((Number) size).floatValue());
                return Unit.INSTANCE;
            }

            public final void invoke(TextView view, float size) {
                SeriesStyleKt.seriesText((SeriesPage) receiver, view, size);
            }
        }
        YearTextStyle yearTextStyle = new YearTextStyle(seriesPage);
        Tr tr = Tr.INSTANCE;
        // Le titre signale quand aucune année n'est connue.
        String string = tr.t(seriesPage.getYearChoices$app().isEmpty() ? "Année  ·  aucune année connue" : "Année");
        // Labels and values are built as parallel lists: position 0 is "all years" with value
        // null, then each known year in the order of getYearChoices.
        Object allLabel = tr.t("Toutes les années");
        List<Object> allEntry = ArrayUtils.listOf(allLabel);
        List yearChoices = seriesPage.getYearChoices$app();
        Iterable<SeriesRepository.YearCount> iterable = yearChoices;
        Collection choiceLabels = new ArrayList(IterableUtils.collectionSizeOrDefault(yearChoices, 10));
        for (SeriesRepository.YearCount choice : iterable) {
            // Each label shows the year and its series count, e.g. year 2019 with count 12 gives
            // "2019   (12)".
            choiceLabels.add(choice.getYear() + "   (" + choice.getCount() + ")");
        }
        List yearLabels = CollectionUtils.plus(allEntry, (List) choiceLabels);
        List allValue = ArrayUtils.listOf(null);
        Iterable<SeriesRepository.YearCount> choices = seriesPage.getYearChoices$app();
        Collection choiceValues = new ArrayList(IterableUtils.collectionSizeOrDefault(choices, 10));
        for (SeriesRepository.YearCount yearChoice : choices) {
            choiceValues.add(yearChoice.getYear());
        }
        // Values hold the bare year, so a chosen position maps back to that year or to null.
        List yearValues = CollectionUtils.plus(allValue, (List) choiceValues);
        ChoixFiltreKt.choisirFiltre(activity, ui$app, yearTextStyle, string, yearLabels, yearValues, new PageCallback(seriesPage, (byte) 6), seriesPage.getYearSelect$app(), new PageValueCallback(seriesPage, (byte) 3));
    }

    public static final String sortLabel(SeriesPage page) {
        return CalyneCatalogue.INSTANCE.etiquetteTri(page.getCurrentSort$app());
    }
}
