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

    private static final Unit showCategorySelector$lambda$2(SeriesPage $this$showCategorySelector, int idx, CatalogCategory c) {
        chooseCategory($this$showCategorySelector, idx, c);
        return Unit.INSTANCE;
    }

    private static final Unit showSortSelector$lambda$4(SeriesPage $this$showSortSelector, CatalogSort option) {
        $this$showSortSelector.setCurrentSort$app(option);
        // Stores the enum name under a key built from "sort_" and the provider key, so the sort is
        // remembered per provider; apply() writes the preference in the background.
        $this$showSortSelector.getPrefs$app().edit().putString(ThemeColors.concat("sort_", $this$showSortSelector.getStateProviderKey$app()), option.name()).apply();
        $this$showSortSelector.getTriSelect$app().setText(sortLabel($this$showSortSelector));
        // Focus returns to the sort field, then the list reloads with the current category.
        $this$showSortSelector.getTriSelect$app().requestFocus();
        $this$showSortSelector.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries($this$showSortSelector, $this$showSortSelector.getCurrentCategoryId$app());
        return Unit.INSTANCE;
    }

    public static final Pair affichePx(SeriesPage $this$affichePx) {
        return CalyneCatalogue.INSTANCE.affiche($this$affichePx.getUi$app());
    }

    public static Unit loadCategoriesIfActive(SeriesPage page) {
        return showCategoryMenu$lambda$0(page);
    }

    private static final Unit showCategoryMenu$lambda$0(SeriesPage $this$loadCategoriesIfActive) {
        // Skips loading for a released page, so nothing is loaded after the page is torn down.
        if (!$this$loadCategoriesIfActive.getReleased$app()) {
            SeriesListeKt.loadCategories($this$loadCategoriesIfActive);
        }
        return Unit.INSTANCE;
    }

    public static String currentYear(SeriesPage page) {
        return showYearSelector$lambda$7(page);
    }

    public static final void chooseCategory(SeriesPage $this$chooseCategory, int index, CatalogCategory category) {
        if ($this$chooseCategory.getReleased$app()) {
            return;
        }
        $this$chooseCategory.setCategoryIndex$app(index);
        updateCategoryLabel($this$chooseCategory);
        String it = category.getExternalId();
        // A blank external id, such as the empty id of the synthetic all-series entry, is passed
        // as null both to rememberCategory and to resetSeries.
        String rememberedId = StringUtils.isBlank(it) ? null : it;
        SeriesListeKt.rememberCategory($this$chooseCategory, rememberedId);
        $this$chooseCategory.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries($this$chooseCategory, rememberedId);
        // Focus returns to the category field once the reload has been started.
        $this$chooseCategory.getCategorySelect$app().requestFocus();
    }

    public static final void updateYearLabel(SeriesPage $this$updateYearLabel) {
        String $this$orEmpty$iv;
        String name = $this$updateYearLabel.getCurrentYear$app();
        TextView $this$updateYearLabel_u24lambda_u2444 = $this$updateYearLabel.getYearSelect$app();
        if (name != null) {
            $this$orEmpty$iv = name;
        } else {
            // With no chosen year the label shows the translated placeholder; the appended arrow
            // marks the field as a drop-down.
            $this$orEmpty$iv = Tr.INSTANCE.t("Année");
        }
        $this$updateYearLabel_u24lambda_u2444.setText($this$orEmpty$iv + "  ▾");
    }

    public static Unit applyYearChoice(SeriesPage page, String year) {
        return showYearSelector$lambda$8(page, year);
    }

    private static final String showYearSelector$lambda$7(SeriesPage $this$currentYear) {
        return $this$currentYear.getCurrentYear$app();
    }

    private static final Unit showYearSelector$lambda$8(SeriesPage $this$applyYearChoice, String year) {
        // A null year, the value of the leading "all years" entry, clears the stored year before
        // the list reloads with the current category.
        $this$applyYearChoice.setCurrentYear$app(year);
        updateYearLabel($this$applyYearChoice);
        $this$applyYearChoice.setPendingInitialExternalId$app(null);
        SeriesListeKt.resetSeries($this$applyYearChoice, $this$applyYearChoice.getCurrentCategoryId$app());
        return Unit.INSTANCE;
    }

    public static final void updateCategoryLabel(SeriesPage $this$updateCategoryLabel) {
        String name;
        // Index 0 or below means all series, shown upper-cased in the translation locale.
        if ($this$updateCategoryLabel.getCategoryIndex$app() <= 0) {
            Tr $this$uppercase$iv$iv = Tr.INSTANCE;
            name = $this$uppercase$iv$iv.t("Toutes les séries").toUpperCase($this$uppercase$iv$iv.locale());
        } else {
            // Otherwise categories[index - 1] is used, e.g. index 3 reads categories[2]; an index
            // past the end yields an empty name instead of failing.
            CatalogCategory knownCategory = CollectionUtils.getOrNull($this$updateCategoryLabel.getCategoryIndex$app() - 1, $this$updateCategoryLabel.getCategories$app());
            if (knownCategory != null) {
                name = knownCategory.getName();
            } else {
                name = null;
            }
            if (name == null) {
                name = "";
            }
        }
        $this$updateCategoryLabel.getCategorySelect$app().setText(Tr.INSTANCE.f("Genre : %1$s  ▾", new Object[]{name}));
        // The Calyne row title is optional and updated only when that view exists.
        TextView $this$updateCategoryLabel_u24lambda_u2450 = $this$updateCategoryLabel.getTitreRangeeCalyne$app();
        if ($this$updateCategoryLabel_u24lambda_u2450 != null) {
            $this$updateCategoryLabel_u24lambda_u2450.setText(EnTeteCalyne.INSTANCE.nomRangee(name));
        }
    }

    public static int categoryIndex(SeriesPage page) {
        return showCategorySelector$lambda$1(page);
    }

    private static final int showCategorySelector$lambda$1(SeriesPage $this$categoryIndex) {
        return $this$categoryIndex.getCategoryIndex$app();
    }

    public static Unit applyCategoryChoice(SeriesPage page, int index, CatalogCategory category) {
        return showCategorySelector$lambda$2(page, index, category);
    }

    public static Unit applySortChoice(SeriesPage page, CatalogSort sort) {
        return showSortSelector$lambda$4(page, sort);
    }

    public static final void requestMenuFocus(SeriesPage $this$requestMenuFocus, View filter) {
        // The filter view is remembered under MENU_RETURN with the selected series and episode
        // indexes before the menu callback runs, so focus can return to it afterwards.
        $this$requestMenuFocus.setMenuReturnFocus$app(filter);
        $this$requestMenuFocus.getFocusNavigation$app().remember("MENU_RETURN", filter, $this$requestMenuFocus.getSelectedIndex$app(), $this$requestMenuFocus.getSelectedEpisodeIndex$app());
        $this$requestMenuFocus.getOnRequestMenuFocus$app().invoke();
    }

    public static final void showCategoryMenu(SeriesPage $this$showCategoryMenu) {
        List selectedCategory$iv = $this$showCategoryMenu.getCategories$app();
        // Same offset as updateCategoryLabel; with no category, or one without a name, the menu is
        // titled with the all-series label and gets a null external id.
        CatalogCategory catalogCategory = (CatalogCategory) CollectionUtils.getOrNull($this$showCategoryMenu.getCategoryIndex$app() - 1, selectedCategory$iv);
        CatalogCategory selectedCategory = catalogCategory;
        String name;
        if (selectedCategory == null || (name = selectedCategory.getName()) == null) {
            Tr $this$uppercase$iv$iv = Tr.INSTANCE;
            name = $this$uppercase$iv$iv.t("Toutes les séries").toUpperCase($this$uppercase$iv$iv.locale());
        }
        OrganizationMenu.INSTANCE.forCategory($this$showCategoryMenu.getActivity$app(), $this$showCategoryMenu.getProfile$app(), CatalogKind.SERIES, selectedCategory != null ? selectedCategory.getExternalId() : null, name, new PageCallback($this$showCategoryMenu, (byte) 4));
    }

    public static final void showCategorySelector(SeriesPage $this$showCategorySelector) {
        SeriesPage seriesPage = $this$showCategorySelector;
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
        Tr $this$uppercase$iv$iv = Tr.INSTANCE;
        String label$iv$iv2 = $this$uppercase$iv$iv.t("Toutes les séries").toUpperCase($this$uppercase$iv$iv.locale());
        // A synthetic first entry with an empty id is prepended so list positions match
        // categoryIndex: position 0 is all series and position i is categories[i - 1].
        List<CatalogCategory> elements$iv = ArrayUtils.listOf(new CatalogCategory("", label$iv$iv2));
        List<CatalogCategory> categories$app = $this$showCategorySelector.getCategories$app();
        // The chooser also receives the SERIES tag, the provider key of the current profile, a
        // selection callback and a focus callback.
        ChoixFiltreKt.choisirCategorie(seriesPage.getActivity$app(), seriesPage.getUi$app(), categoryTextStyle, CollectionUtils.plus(elements$iv, categories$app), new PageCallback(seriesPage, (byte) 5), "SERIES", seriesPage.getRepository$app().providerKey(seriesPage.getProfile$app()), new PageFocusCallback(seriesPage, (byte) 1));
    }

    public static final void showSortSelector(SeriesPage $this$showSortSelector) {
        SeriesPage seriesPage = $this$showSortSelector;
        CalyneCatalogue.INSTANCE.choisirTri(seriesPage.getActivity$app(), seriesPage.getUi$app(), seriesPage.getCurrentSort$app(), new PageValueCallback(seriesPage, (byte) 2));
    }

    public static final void showYearSelector(SeriesPage $this$showYearSelector) {
        SeriesPage seriesPage = $this$showYearSelector;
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
        Object label$iv$iv = tr.t("Toutes les années");
        List<Object> elements$iv = ArrayUtils.listOf(label$iv$iv);
        List $this$map$iv$0 = seriesPage.getYearChoices$app();
        Iterable<SeriesRepository.YearCount> iterable = $this$map$iv$0;
        Collection destination$iv$iv = new ArrayList(IterableUtils.collectionSizeOrDefault($this$map$iv$0, 10));
        for (SeriesRepository.YearCount item$iv$iv : iterable) {
            // Each label shows the year and its series count, e.g. year 2019 with count 12 gives
            // "2019   (12)".
            destination$iv$iv.add(item$iv$iv.getYear() + "   (" + item$iv$iv.getCount() + ")");
        }
        List yearLabels = CollectionUtils.plus(elements$iv, (List) destination$iv$iv);
        List $this$map$iv$02 = ArrayUtils.listOf(null);
        Iterable<SeriesRepository.YearCount> $this$map$iv = seriesPage.getYearChoices$app();
        Collection destination$iv$iv2 = new ArrayList(IterableUtils.collectionSizeOrDefault($this$map$iv, 10));
        for (SeriesRepository.YearCount item$iv$iv2 : $this$map$iv) {
            destination$iv$iv2.add(item$iv$iv2.getYear());
        }
        // Values hold the bare year, so a chosen position maps back to that year or to null.
        List yearValues = CollectionUtils.plus($this$map$iv$02, (List) destination$iv$iv2);
        ChoixFiltreKt.choisirFiltre(activity, ui$app, yearTextStyle, string, yearLabels, yearValues, new PageCallback(seriesPage, (byte) 6), seriesPage.getYearSelect$app(), new PageValueCallback(seriesPage, (byte) 3));
    }

    public static final String sortLabel(SeriesPage $this$sortLabel) {
        return CalyneCatalogue.INSTANCE.etiquetteTri($this$sortLabel.getCurrentSort$app());
    }
}
