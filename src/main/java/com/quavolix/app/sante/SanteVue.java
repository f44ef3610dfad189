/*
 * Builds the health report screen as a list of text lines for the active provider account. lignes
 * reads the per-evening counts from SanteStore and has ComptageCoupures summarise them up to
 * today. It then adds lines for dead channels, the guide and the reminder setting. chainesSuivies
 * supplies the watched channel ids with their display names. Each Ligne carries its text, a bold
 * flag and an optional action.
 */
package com.quavolix.app.sante;

import android.content.Context;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.favorites.FavoriteStore;
import com.quavolix.app.history.HistoryStore;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.tv.NomChaine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import unnamed.ArrayUtils;
import unnamed.Ranges;
import unnamed.Failure;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.IterableUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ThemeColors;
import kotlin.collections.MapsKt;

/**
 * Le rendu du bulletin de santé : les coupures comptées, les chaînes suivies qui semblent
 * mortes, la dernière mise à jour du guide et les actions proposées.
 */
public final class SanteVue {

    public static final SanteVue INSTANCE = new SanteVue();

    private SanteVue() {}

    /** Les lignes du bulletin d'un fournisseur, ou un seul message s'il n'y a pas de fournisseur actif. */
    public static final List<SanteVue.Ligne> lignes(Context ctx, String compteId, CatalogStore store, Function0 actionTester, Function0 actionRappel) {
        // Both an account and a catalogue store are required; if either is missing, only the
        // single prompt to add a provider is returned.
        if (compteId != null && store != null) {
            SanteStore st = new SanteStore(ctx);
            long maintenant = System.currentTimeMillis();
            ComptageCoupures comptage = ComptageCoupures.INSTANCE;
            // The counts cover this account's stored evenings up to the key of the current day.
            CompteCoupures compte = comptage.depuis(st.jours(compteId), st.cleJour(maintenant));
            ArrayList<SanteVue.Ligne> result = new ArrayList<>();
            String date = compte.getDepuis();
            String depuisTexte;
            // When no start day is known or it cannot be formatted, today's date is shown instead,
            // so the header line is always present.
            if (date == null || (depuisTexte = comptage.jourTexte(date)) == null) {
                Locale locale = Locale.getDefault();
                depuisTexte = ThemeColors.formatDate(maintenant, new SimpleDateFormat("dd/MM/yyyy", locale));
            }
            Tr tr = Tr.INSTANCE;
            // Mask 4 drops the action but keeps the bold flag. Mask 6 also forces bold off, which
            // gives plain status lines.
            result.add(new SanteVue.Ligne(tr.f("Depuis le %1$s", depuisTexte), true, null, 4, null));
            result.add(new SanteVue.Ligne(tr.f("Coupures de l\u2019IPTV : %1$d", compte.getIptv()), false, null, 6, null));
            result.add(new SanteVue.Ligne(tr.f("Coupures de votre internet : %1$d", compte.getInternet()), false, null, 6, null));
            Map<String, String> categorie = chainesSuivies(ctx, compteId, store);
            // Only watched channels are checked for being dead, using the same clock value as the
            // counts.
            List<Pair<String, Long>> mortes = st.chainesMortes(compteId, categorie.keySet(), maintenant);
            // At most six dead channels are named, labelled through libelle with the categorie map,
            // and an ellipsis signals that there are more. Example: eight dead channels show six
            // labels followed by "…".
            String t = mortes.isEmpty() ? tr.t("Aucune chaîne favorite ou récente ne semble morte.") : tr.f("Ne marchent plus depuis au moins 48 h : %1$s.", CollectionUtils.joinToString(CollectionUtils.take(mortes, 6), ", ", null, null, pf -> libelle(categorie, (Pair) pf), 30) + (mortes.size() > 6 ? "…" : ""));
            result.add(new SanteVue.Ligne(t, false, null, 6, null));
            Long cree = st.dernierGuideReussi(compteId);
            // The guide line shows the time of the last successful update as day/month and
            // hour:minute, or a note that none has been recorded.
            String t2 = cree == null ? tr.t("Guide : aucune mise à jour réussie notée pour l\u2019instant.") : tr.f("Guide : dernière mise à jour réussie le %1$s.", new SimpleDateFormat("dd/MM 'à' HH:mm", Locale.getDefault()).format(new Date(cree.longValue())));
            result.add(new SanteVue.Ligne(t2, false, null, 6, null));
            boolean z = new SettingsStore(ctx).rappelChaineMorte();
            // The reminder line is bold and carries actionRappel. Its check mark and its on/off
            // word both come from the setting read just before.
            result.add(new SanteVue.Ligne(ThemeColors.concat(z ? "✓  " : "", tr.t("Me prévenir si une chaîne favorite est morte depuis 2 jours"), " — ", tr.t(z ? "allumé" : "éteint")), true, actionRappel));
            if (actionTester != null) {
                // The test line is offered only when the caller supplies an action for it.
                result.add(new SanteVue.Ligne(tr.t("▶  Tester maintenant"), true, actionTester));
            }
            return result;
        }
        String t3 = Tr.INSTANCE.t("Ajoutez et activez d\u2019abord un fournisseur : le bulletin de santé est rangé par fournisseur.");
        return ArrayUtils.listOf(new SanteVue.Ligne(t3, false, null, 6, null));
    }

    public static CharSequence libelle(Map map, Pair pf) {
        return lignes$lambda$7(map, pf);
    }

    /** Le libellé d'une chaîne de la liste : son vrai nom, ou l'identifiant s'il n'est plus au catalogue. */
    private static final CharSequence lignes$lambda$7(Map map, Pair pf) {
        String str = (String) map.get(pf.getFirst());
        return str != null ? str : (CharSequence) pf.getFirst();
    }

    /**
     * Les chaînes dont la santé est suivie (favorites et historique TV), comme identifiant
     * catalogue → nom affichable. Chaque source est isolée : une lecture ratée la vide sans
     * emporter les autres.
     */
    private static final Map<String, String> chainesSuivies(Context ctx, String compteId, CatalogStore store) {
        String str;
        // The set keeps insertion order and drops duplicates: favourites come first, then history
        // ids not already present.
        LinkedHashSet ids = new LinkedHashSet();
        try {
            CollectionUtils.addAll(ids, new FavoriteStore(ctx, compteId).ids(CatalogKind.LIVE));
        } catch (Throwable th) {
            // Favoris illisibles : on continue sans eux.
        }
        try {
            Iterable historique = new HistoryStore(ctx).tvHistory(compteId);
            ArrayList external = new ArrayList(IterableUtils.collectionSizeOrDefault(historique, 10));
            for (HistoryStore.Entry entry : (Iterable<HistoryStore.Entry>) historique) {
                external.add(entry.getId());
            }
            CollectionUtils.addAll(ids, external);
        } catch (Throwable th2) {
            // Historique illisible : on continue sans lui.
        }
        Object noms;
        try {
            // Names for all ids are fetched in one call. If that call throws, the failure is held
            // in Failure and the name map falls back to h40.a.
            Iterable items = store.liveItemsByIds(compteId, CollectionUtils.toList(ids));
            int capaciteNoms = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(items, 10));
            Map names = new LinkedHashMap(capaciteNoms < 16 ? 16 : capaciteNoms);
            for (CatalogItem item : (Iterable<CatalogItem>) items) {
                names.put(item.getExternalId(), NomChaine.INSTANCE.affiche(item));
            }
            noms = names;
        } catch (Throwable th3) {
            noms = new Failure(th3);
        }
        Map nomParId = (Map) (noms instanceof Failure ? null : noms);
        if (nomParId == null) {
            nomParId = MapsKt.emptyMap();
        }
        int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(ids, 10));
        LinkedHashMap capacity = new LinkedHashMap(capacite >= 16 ? capacite : 16);
        Iterator keyIterator = ids.iterator();
        // Every watched id gets an entry even when the catalogue has no item for it; the id itself
        // is then used as the name, so the dead-channel check still covers it.
        while (keyIterator.hasNext()) {
            String str2 = (String) keyIterator.next();
            String str3 = (String) nomParId.get(str2);
            if (str3 != null) {
                str = str3;
            } else {
                str = str2;
            }
            capacity.put(str2, str);
        }
        return capacity;
    }

    /** Une ligne du bulletin : le texte tel quel, et faut-il l'appuyer. */
    public static final class Ligne {
        public final String getTexte() {
            return this.texte;
        }

        public final boolean getGras() {
            return this.gras;
        }

        /** Null pour les lignes d'état, qui ne s'appuient pas. */
        public final Function0 getAction() {
            return this.action;
        }

        private final String texte;
        private final boolean gras;
        private final Function0 action;

        public Ligne(String texte, boolean gras, Function0 action) {
            this.texte = texte;
            this.gras = gras;
            this.action = action;
        }

        public Ligne(String texte, boolean gras, Function0 action, int masque, DefaultConstructorMarker marqueur) {
            // Bit 2 of the mask forces gras to false, bit 4 forces action to null, and the last
            // argument is unused. Example: mask 6 gives a plain line with no action.
            this(texte, (masque & 2) != 0 ? false : gras, (masque & 4) != 0 ? null : action);
        }
    }
}
