/*
 * Builds the info card that the fullscreen player shows for the replay selected in a
 * LofaReplayLecteur, from its channel, its program and its day and hour formatters. Without a
 * program the title is empty, while the subtitle and the date entry are null. A blank program
 * image falls back to the channel's catalog image, and a blank description becomes null so that
 * none is shown.
 */
package com.quavolix.app.lofareplay;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.vod.player.VodFullscreenPlayer;

import java.util.Date;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.EmptyList;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class LofaReplayFicheKt {

    public static final VodFullscreenPlayer.Info fiche(LofaReplayLecteur lecteur) {
        ReplayRepository.ReplayChannel c = lecteur.getChaine$app();
        ReplayRepository.ReplayProgram p = lecteur.getProgramme$app();
        String string = Tr.INSTANCE.t("Replay");
        String str = p != null ? p.getTitle() : null;
        if (str == null) {
            str = "";
        }
        String titre = str;
        // The subtitle needs both the channel and the program, because ligne$app takes both.
        String string2 = (c == null || p == null) ? null : lecteur.ligne$app(c, p);
        String str2 = p != null ? p.getImageUrl() : null;
        // Sans image d'émission exploitable, on reprend celle de la chaîne
        if (str2 == null || StringUtils.isBlank(str2)) {
            CatalogItem item = c != null ? c.getItem() : null;
            str2 = item != null ? item.getImageUrl() : null;
        }
        // The list always has exactly one element: the program start as day, " · " and hour, or
        // null when there is no program.
        List singletonList = ArrayUtils.listOf(p != null ? ThemeColors.concat(lecteur.getJour$app().format(new Date(p.getStartMillis())), " · ", lecteur.getHeure$app().format(new Date(p.getStartMillis()))) : null);
        String str3 = p != null ? p.getDescription() : null;
        if (str3 == null || StringUtils.isBlank(str3)) {
            str3 = null;
        }
        // The sixth argument is always null, and the last two arguments are always empty lists.
        return new VodFullscreenPlayer.Info(string, titre, string2, str2, singletonList, (String) null, str3, EmptyList.INSTANCE, EmptyList.INSTANCE);
    }
}
