/*
 * Applies first-install appearance defaults once. It reads the saved appearance choices and
 * install state, and collects the code of each supported language from Tr.LANGUAGES.
 * ReglesBienvenue.defauts then decides what to apply, and null means nothing. Otherwise it sets
 * the language, dark theme, the Marvin layout and normal text size as indicated, then records that
 * the defaults are done. Any Throwable is caught and logged instead of thrown.
 */
package com.quavolix.app.assistant;

import android.app.Activity;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Pair;
import unnamed.IterableUtils;
import kotlin.Triple;
import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;

public final class PremiereInstallation {
    public static final PremiereInstallation INSTANCE = new PremiereInstallation();

    private PremiereInstallation() {
    }

    public static final void appliquer(Activity activity) {
        Object resultat;
        try {
            SettingsStore store = new SettingsStore(activity);
            Triple<Boolean, Boolean, Boolean> choix = store.choixApparenceEnregistres();
            boolean premierChoix = choix.getFirst();
            boolean deuxiemeChoix = choix.getSecond();
            boolean troisiemeChoix = choix.getThird();
            ReglesBienvenue bienvenue = ReglesBienvenue.INSTANCE;
            boolean installationNeuve = store.installationNeuve();
            // Counts as already done if the defaults were applied before or the assistant was
            // finished.
            boolean dejaFait = store.defautsPremiereInstallationFaits() || store.assistantFait();
            String language = Locale.getDefault().getLanguage();
            Iterable languages = Tr.INSTANCE.getLANGUAGES();
            // The first element of each language entry is its code. The capacity falls back to 10
            // when the size is not known.
            ArrayList<String> list = new ArrayList<>(IterableUtils.collectionSizeOrDefault(languages, 10));
            for (Object entree : languages) {
                list.add((String) ((Pair) entree).getFirst());
            }
            Tr tr = Tr.INSTANCE;
            // The second saved choice is passed before the first, so keep this order matched to
            // the parameters of defauts.
            ReglesBienvenue.Defauts defauts = bienvenue.defauts(installationNeuve, dejaFait, language, list,
                    tr.aUneLangueEnregistree(activity), deuxiemeChoix, premierChoix, troisiemeChoix);
            if (defauts == null) {
                return;
            }
            String langue = defauts.getLangue();
            if (langue != null) {
                tr.set(activity, langue);
            }
            if (defauts.getSombre()) {
                store.setThemeMode(SettingsStore.ThemeMode.DARK);
            }
            if (defauts.getInterfaceMarvin()) {
                store.commitInterfaceLayout(SettingsStore.InterfaceLayout.MARVIN);
            }
            if (defauts.getTextesNormaux()) {
                store.setTextSize(SettingsStore.TextSize.NORMAL);
            }
            // Set last, so a failure partway through leaves the flag unset and the defaults are
            // tried again on the next call.
            store.setDefautsPremiereInstallationFaits();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("assistant", "écrire les réglages de la première installation", erreur);
        }
    }
}
