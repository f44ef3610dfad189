// Stand-in for media3's TrackSelectionParameters, which no registry here serves: the preferred audio and
// text languages and the disabled track types, changed through a builder.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT_WITHOUT_CONTEXT = new Builder().build();

    public final String preferredAudioLanguage;
    public final String preferredTextLanguage;
    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Builder builder) {
        preferredAudioLanguage = builder.preferredAudioLanguage;
        preferredTextLanguage = builder.preferredTextLanguage;
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.preferredAudioLanguage = preferredAudioLanguage;
        builder.preferredTextLanguage = preferredTextLanguage;
        builder.disabledTrackTypes.addAll(disabledTrackTypes);
        return builder;
    }

    public static final class Builder {
        private String preferredAudioLanguage;
        private String preferredTextLanguage;
        private final Set<Integer> disabledTrackTypes = new HashSet<>();

        /**
         * Stores the language tag exactly as given, while media3's builder normalizes the language
         * code before keeping it; the text language setter below does the same here.
         */
        public Builder setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
