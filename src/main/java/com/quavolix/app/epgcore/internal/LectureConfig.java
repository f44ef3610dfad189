/*
 * The three outcomes of reading the guide configuration. Illisible carries a reason, FormatInconnu
 * carries the format number that was read, and Ok carries the parsed ConfigGuides. The no-argument
 * constructor is private, and the subclasses reach it through the marker constructor.
 */
package com.quavolix.app.epgcore.internal;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Le résultat de la lecture du fichier de configuration des guides : illisible, d'un
 * format inconnu, ou lu.
 */
public abstract class LectureConfig {
    public LectureConfig(DefaultConstructorMarker marker) {
        this();
    }

    private LectureConfig() {
    }

	public static final class Illisible extends LectureConfig {
		public Illisible(String raison) {
			super(null);
			raison.getClass();
			this.raison = raison;
		}

        public final String getRaison() {
            return raison;
        }

        private final String raison;
    }

	public static final class FormatInconnu extends LectureConfig {
		public FormatInconnu(int numero) {
			super(null);
			this.format = numero;
		}

        public final int getFormat() {
            return format;
        }

        /** Le numéro de format lu, autre que celui compris. */
        private final int format;
    }

	public static final class Ok extends LectureConfig {
		public Ok(ConfigGuides config) {
			super(null);
			config.getClass();
			this.config = config;
		}

        public final ConfigGuides getConfig() {
            return config;
        }

        private final ConfigGuides config;
    }
}
