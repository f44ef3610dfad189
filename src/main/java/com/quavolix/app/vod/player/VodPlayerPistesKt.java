/*
 * Builds the list of choosable tracks of one type from the player's current tracks. Groups are
 * filtered by type and unsupported tracks are skipped. Each remaining track becomes a TrackOption
 * holding its group, its index within the group, a display name and the selected flag.
 */
package com.quavolix.app.vod.player;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import unnamed.StringUtils;

public final class VodPlayerPistesKt {
    public static final List<VodPlayerEngine.TrackOption> trackOptions(VodPlayerEngine engine, int type, String libelle) {
        List<VodPlayerEngine.TrackOption> options = new ArrayList<>();
        List<Tracks.Group> groupes = ((ExoPlayerImpl) engine.getPlayer()).getCurrentTracks().groups;
        List<Tracks.Group> filtres = new ArrayList<>();
        int nbGroupes = groupes.size();
        for (int k = 0; k < nbGroupes; k++) {
            Tracks.Group groupe = groupes.get(k);
            if (groupe.mediaTrackGroup.type == type) {
                filtres.add(groupe);
            }
        }
        // index counts only supported tracks across all matching groups, starting at 1, and feeds
        // the fallback name.
        int index = 1;
        for (Tracks.Group groupe : filtres) {
            int nbPistes = groupe.length;
            for (int piste = 0; piste < nbPistes; piste++) {
                if (!groupe.isTrackSupported(piste)) {
                    continue;
                }
                Format fmt = groupe.getTrackFormat(piste);
                List<String> parts = new ArrayList<>(3);
                String str = fmt.label;
                if (str != null && !StringUtils.isBlank(str)) {
                    parts.add(str);
                }
                String str2 = fmt.language;
                if (str2 != null) {
                    // Blank or "und" languages are dropped. A language that sameText finds equal
                    // to the label is not repeated; otherwise it is added uppercased.
                    String langue = (!StringUtils.isBlank(str2) && !str2.equalsIgnoreCase("und")) ? str2 : null;
                    if (langue != null) {
                        boolean dejaPresente = false;
                        for (String part : parts) {
                            if (StringUtils.equalsIgnoreCase(part, langue)) {
                                dejaPresente = true;
                                break;
                            }
                        }
                        if (!dejaPresente) {
                            parts.add(langue.toUpperCase(Locale.ROOT));
                        }
                    }
                }
                if (type == 1) {
                    int canaux = fmt.channelCount;
                    if (canaux > 0) {
                        parts.add(canaux + " ch");
                    }
                }
                TrackGroup group = groupe.mediaTrackGroup;
                // The parts are joined with bullets: label "Commentaire", language "en" and 2
                // channels on a type 1 track give "Commentaire • EN • 2 ch".
                String nom = CollectionUtils.joinToString(parts, " • ", null, null, null, 62);
                if (StringUtils.isBlank(nom)) {
                    // With no usable parts the name falls back to the given label and the counter,
                    // such as "Piste 3" for the third supported track.
                    nom = libelle + ' ' + index;
                }
                boolean selectionnee = groupe.trackSelected[piste];
                options.add(new VodPlayerEngine.TrackOption(group, piste, nom, selectionnee));
                index++;
            }
        }
        return options;
    }
}
