/*
 * Builds the preview for the channel selected on the TV band and refreshes it once that channel's
 * program guide arrives. peindreApercu reads the habillage's channel list and selected index. It
 * uses the stored Pair guide when it belongs to that channel, and otherwise asks habillage to
 * run one background load. appliquerGuide stores a loaded guide under the channel's external id
 * and repaints if that channel is still selected. chargerEpg reads the repository's cached guide
 * for the page profile.
 */
package com.quavolix.app.ui.marvin.tv;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.tv.TvRepository;
import com.quavolix.app.ui.tv.TvPageEtatKt;

import java.util.List;

import unnamed.ActionApercu;
import unnamed.ActionDeuxArgs;
import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import unnamed.RefDebut;
import unnamed.ThemeColors;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ApercuTvMarvinKt {
    public static List chargerEpg(HabillageTvMarvin habillage, CatalogItem chaine) {
        return chargerEpgCorps(habillage, chaine);
    }

    public static Unit appliquerGuide(HabillageTvMarvin habillage, CatalogItem chaine, List list) {
        return appliquerGuideCorps(habillage, chaine, list);
    }

    public static Long debutMillis(TvRepository.EpgProgram epgProgram) {
        return debutMillisCorps(epgProgram);
    }

    public static final void peindreApercu(HabillageTvMarvin habillage) {
        habillage.getClass();
        List<CatalogItem> list = habillage.getChaines$app();
        CatalogItem item = CollectionUtils.getOrNull(habillage.getChoisie$app(), list);
        List<TvRepository.EpgProgram> guide = null;
        // The preview is cleared with null when the selected index has no channel, or when
        // RegleBandeTv.apercuVisible rejects this channel given idEnCoursBande$app.
        if (item == null || !RegleBandeTv.INSTANCE.apercuVisible(item.getExternalId(), habillage.idEnCoursBande$app())) {
            habillage.getVues$app().apercu(null);
            return;
        }
        Pair aideRow = habillage.getApercuGuide$app();
        if (aideRow != null) {
            // The stored guide is used only if its external id matches this channel. A guide kept
            // for a previously selected channel is ignored.
            if (EqualsUtil.areEqual(aideRow.getFirst(), item.getExternalId())) {
                guide = (List) aideRow.getSecond();
            }
        }
        // guide inconnu pour cette chaîne : on le demande une seule fois, en fond
        if (guide == null && !EqualsUtil.areEqual(habillage.getApercuDemande$app(), item.getExternalId())) {
            // The id is recorded before the load starts, so repaints for the same channel do not
            // start a second load while this one is pending.
            habillage.setApercuDemande$app(item.getExternalId());
            habillage.enFond$app(new ActionDeuxArgs(habillage, item, (byte) 1), (Function1) new ActionApercu(habillage, item, (byte) 1));
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The current program and the first upcoming one are computed from the same timestamp.
        // Without a guide, both stay null.
        TvRepository.EpgProgram program = guide != null ? TvPageEtatKt.emissionEnCoursPanneau(guide, currentTimeMillis) : null;
        TvRepository.EpgProgram epgProgram = guide != null ? CollectionUtils.firstOrNull(RegleBandeTv.INSTANCE.suivantes(guide, currentTimeMillis, new RefDebut((byte) 3), 1)) : null;
        String ligne = "";
        if (program != null) {
            Tr tr = Tr.INSTANCE;
            Long finMillis = program.getEndMillis();
            // With an end time, the title is joined with " · " and the formatted end hour. Without
            // one, the title is joined with an empty suffix.
            String prefixer = finMillis != null ? ThemeColors.concat(" · ", tr.f("jusqu’à %1$s", habillage.heure$app(finMillis.longValue()))) : null;
            if (prefixer != null) {
                ligne = prefixer;
            }
            ligne = ThemeColors.concat(program.getTitle(), ligne);
        } else if (epgProgram != null) {
            // Nothing is airing now, so the line shows the next program's title and its start
            // hour.
            ligne = ThemeColors.concat(epgProgram.getTitle(), " · ", Tr.INSTANCE.f("commence à %1$s", habillage.heure$app(epgProgram.getStartMillis())));
        } else if (guide != null) {
            // A guide is known but has neither a current nor a next program. When there is no
            // guide yet, the line stays empty.
            ligne = Tr.INSTANCE.t("Programme indisponible");
        }
        VuesTvMarvin vues = habillage.getVues$app();
        List<Integer> numeros = habillage.getNumeros$app();
        Integer num = CollectionUtils.getOrNull(habillage.getChoisie$app(), numeros);
        int numero;
        // Only a positive number is shown as is. Zero or a missing entry falls back to the band
        // position, e.g. selected index 4 shows 5.
        if (num != null && num.intValue() > 0) {
            numero = num.intValue();
        } else {
            // sans numéro utilisable, on montre le rang dans la bande
            numero = habillage.getChoisie$app() + 1;
        }
        vues.apercu(new ApercuTv(numero, LignesTvMarvinKt.nomLigne(habillage, habillage.getChoisie$app()), item.getImageUrl(), ligne));
    }

    private static final List chargerEpgCorps(HabillageTvMarvin habillageTvMarvin, CatalogItem catalogItem) {
        return habillageTvMarvin.getPage$app().getRepository$app().cachedEpg(habillageTvMarvin.getPage$app().getProfile$app(), catalogItem);
    }

    private static final Unit appliquerGuideCorps(HabillageTvMarvin habillageTvMarvin, CatalogItem catalogItem, List list) {
        String externalId = catalogItem.getExternalId();
        // A null result is stored as an empty list, so the guide counts as known and the preview
        // shows the unavailable line instead of staying empty.
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        habillageTvMarvin.setApercuGuide$app(new Pair(externalId, list));
        List<CatalogItem> list2 = habillageTvMarvin.getChaines$app();
        CatalogItem catalogItem2 = CollectionUtils.getOrNull(habillageTvMarvin.getChoisie$app(), list2);
        // The preview is repainted only if the user is still on the channel the guide was loaded
        // for. Otherwise the guide is kept until that channel is painted again.
        if (EqualsUtil.areEqual(catalogItem2 != null ? catalogItem2.getExternalId() : null, catalogItem.getExternalId())) {
            peindreApercu(habillageTvMarvin);
        }
        return Unit.INSTANCE;
    }

    private static final Long debutMillisCorps(TvRepository.EpgProgram epgProgram) {
        // getClass throws NullPointerException on a null program.
        epgProgram.getClass();
        return epgProgram.getStartMillis();
    }
}
