/*
 * Builds a guide choice for a channel from five strings, keyed by the channel variant of the
 * first.
 */
package com.quavolix.app.epgcore.internal;

import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.epgcore.EpgSourceSettings;

import unnamed.MediaUtil;
import unnamed.StringUtils;

public final class ChoixDeGuide {
    public static final ChoixDeGuide INSTANCE = new ChoixDeGuide();

    private ChoixDeGuide() {
    }

    public final EpgSourceSettings.Choix pour(String str, String str2, String str3, String str4, String str5) {
        // Uses the variant key and trimmed form of the first string, a singleton set of the
        // second, and 0.
        return new EpgSourceSettings.Choix(ChannelVariants.INSTANCE.key(str), str3, str4, str5, 0, MediaUtil.singletonSet(str2), StringUtils.trim(str).toString());
    }
}
