/*
 * Filter choices for channel definition and codec, each tied to a code string that fromCode maps
 * back to its choice. The Q: codes name one quality or codec, while ALL, AUTRES and BEST are plain
 * choices whose handling lives in the code that reads them.
 */
package com.quavolix.app.ui.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.EqualsUtil;

public enum DefinitionChoice {
    ALL("ALL"),
    UHD("Q:UHD"),
    FULL_HD("Q:FHD"),
    HD("Q:HD"),
    SD("Q:SD"),
    H265("Q:H265"),
    H264("Q:H264"),
    AUTRES("Q:AUTRES"),
    BEST("BEST");

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private final String code;
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    private DefinitionChoice(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Linear scan of values() in declaration order, returning the first choice whose code
         * equals the argument. For example, "Q:FHD" gives FULL_HD, and a code matching none of
         * them falls back to ALL, so callers never receive null.
         */
        public final DefinitionChoice fromCode(String code) {
            Object obj;
            DefinitionChoice[] values = DefinitionChoice.values();
            int i = 0;
            int length = values.length;
            while (true) {
                if (i >= length) {
                    obj = null;
                    break;
                }
                DefinitionChoice definitionChoice = values[i];
                if (EqualsUtil.areEqual(definitionChoice.getCode(), code)) {
                    obj = definitionChoice;
                    break;
                }
                i++;
            }
            return obj == null ? DefinitionChoice.ALL : (DefinitionChoice) obj;
        }
    }

    public static final Companion Companion = new Companion(null);

    /** The companion's fromCode, reachable as DefinitionChoice.fromCode from Kotlin callers. */
    public static DefinitionChoice fromCode(String code) {
        return Companion.fromCode(code);
    }
}
