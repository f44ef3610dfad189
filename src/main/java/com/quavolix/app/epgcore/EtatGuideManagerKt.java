/*
 * Helper functions around EpgManager for the guide's country and the guide status. etatGuide
 * builds one entry per guide source for the current provider, each with a label, a bilan and a
 * state text. It hands these, with the configuration, store size and store state, to
 * EtatGuide.construire$app. changerPays, paysDuGuide and nomDuPays write, resolve and display the
 * country code through the manager's source settings and the app locale.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.epgcore.internal.ConfigGuides;
import com.quavolix.app.epgcore.internal.ConfigGuidesStore;
import com.quavolix.app.epgcore.internal.ExternalSource;
import com.quavolix.app.epgcore.internal.SourcesGuideKt;
import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.CollectionsFactory;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EmptySet;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.StringUtils;

/// Fonctions d'aide autour d'{@link EpgManager} : pays du guide et état des sources.
public final class EtatGuideManagerKt {
    /// Enregistre le pays choisi dans les réglages des sources de guide.
    public static final void changerPays(EpgManager manager, String iso) {
        manager.getSourceSettings().setPays(iso);
    }

    public static final EtatGuide.Etat etatGuide(EpgManager manager, ConnectionProfile profil) {
        // The time is read once, so the whole status uses a single instant.
        long now = System.currentTimeMillis();
        // Without a profile there is no provider key, so the sources stay empty and no merge bilan
        // is passed.
        String fournisseur = profil != null ? manager.getCatalogStore$app().providerKey(profil) : null;
        ConfigGuidesStore.Etat configuration = manager.getConfigStore$app().etat();
        List sources = EmptyList.INSTANCE;
        if (fournisseur != null) {
            // Le guide du fournisseur d'abord, puis les sources externes actives.
            List preferenceKeys = CollectionsFactory.listOf("PROVIDER_DIRECT_0358");
            Iterable actives = SourcesGuideKt.activeSources(manager.getSynchronizer$app());
            ArrayList clesActives = new ArrayList<>(IterableUtils.collectionSizeOrDefault(actives, 10));
            for (ExternalSource externalSource : (Iterable<ExternalSource>) actives) {
                clesActives.add(externalSource.getKey());
            }
            ArrayList entries = CollectionUtils.plus(preferenceKeys, clesActives);
            ArrayList<EtatGuide.EntreeSource> entrees = new ArrayList<>(IterableUtils.collectionSizeOrDefault(entries, 10));
            for (String cle : (List<String>) entries) {
                String libelle;
                // The provider entry gets the translated word Fournisseur. A custom source uses
                // its own name, and falls back to guideSourceLabel when it has no name or is not
                // found among the customs. Any other key uses guideSourceLabel.
                if (EqualsUtil.areEqual(cle, "PROVIDER_DIRECT_0358")) {
                    Tr tr = Tr.INSTANCE;
                    libelle = tr.t("Fournisseur");
                } else if (EpgSourceSettings.Companion.isCustom(cle)) {
                    Iterator<EpgSourceSettings.Custom> iterator = manager.getSourceSettings().customs().iterator();
                    EpgSourceSettings.Custom custom = null;
                    while (iterator.hasNext()) {
                        EpgSourceSettings.Custom candidat = iterator.next();
                        if (EqualsUtil.areEqual(candidat.getKey(), cle)) {
                            custom = candidat;
                            break;
                        }
                    }
                    if (custom != null) {
                        String name = custom.getName();
                        libelle = name != null ? name : EpgManager.Companion.guideSourceLabel(cle);
                    } else {
                        libelle = EpgManager.Companion.guideSourceLabel(cle);
                    }
                } else {
                    libelle = EpgManager.Companion.guideSourceLabel(cle);
                }
                // Each entry reads the stored bilan and the state text for this provider and
                // source key.
                entrees.add(new EtatGuide.EntreeSource(libelle, manager.getStore$app().bilanSource(fournisseur, cle), manager.stateText$app(fournisseur, cle), true));
            }
            sources = entrees;
        }
        return EtatGuide.INSTANCE.construire$app(configuration.getVersion(), configuration.getDernierSucces(), sources, fournisseur != null ? manager.getStore$app().bilanFusion(fournisseur) : null, manager.getStore$app().isRebuildPending(), manager.getStore$app().tailleBaseOctets(), now, manager.getStore$app().etatRangement());
    }

    public static final String nomDuPays(EpgManager manager, String code) {
        // The country name is shown in the app's language, so FR under a French locale gives
        // France. A blank display name falls back to the raw code.
        String displayCountry = new Locale("", code).getDisplayCountry(Tr.INSTANCE.locale());
        if (StringUtils.isBlank(displayCountry)) {
            return code;
        }
        return displayCountry;
    }

    public static final String paysDuGuide(EpgManager manager) {
        EpgSourceSettings sourceSettings = manager.getSourceSettings();
        // With no current configuration the set of covered countries is empty, and
        // sourceSettings.pays chooses from that.
        ConfigGuides configGuides = manager.getConfigStore$app().courante();
        Set<String> paysCouverts = configGuides != null ? configGuides.getPaysCouverts() : null;
        if (paysCouverts == null) {
            paysCouverts = EmptySet.INSTANCE;
        }
        return sourceSettings.pays(paysCouverts);
    }
}
