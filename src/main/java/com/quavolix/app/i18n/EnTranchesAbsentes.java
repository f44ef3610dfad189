/*
 * The English tables that EnDictionary lists but the first commit does not hold: each is an empty
 * table, so the French texts they would cover stay in French.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

final class EnComplement2500Kt {
    static Map<String, String> getEN_COMPLEMENT_2500() {
        return Collections.emptyMap();
    }
}

final class EnConnexionUnique0096Kt {
    static Map<String, String> getEN_CONNEXION_UNIQUE_0096() {
        return Collections.emptyMap();
    }
}

final class EnCoupures0109Kt {
    static Map<String, String> getEN_COUPURES_0109() {
        return Collections.emptyMap();
    }
}

final class EnMainKt {
    static Map<String, String> getEN_MAIN() {
        return Collections.emptyMap();
    }
}

final class EnPlayersKt {
    static Map<String, String> getEN_PLAYERS() {
        return Collections.emptyMap();
    }
}

final class EnReference0142Kt {
    static Map<String, String> getEN_REFERENCE_0142() {
        return Collections.emptyMap();
    }
}

final class EnReference0143Kt {
    static Map<String, String> getEN_REFERENCE_0143() {
        return Collections.emptyMap();
    }
}

final class EnReference0145Kt {
    static Map<String, String> getEN_REFERENCE_0145() {
        return Collections.emptyMap();
    }
}

final class EnReference0146Kt {
    static Map<String, String> getEN_REFERENCE_0146() {
        return Collections.emptyMap();
    }
}

final class EnReference0147Kt {
    static Map<String, String> getEN_REFERENCE_0147() {
        return Collections.emptyMap();
    }
}

final class EnReference0148Kt {
    static Map<String, String> getEN_REFERENCE_0148() {
        return Collections.emptyMap();
    }
}

final class EnReference0149Kt {
    static Map<String, String> getEN_REFERENCE_0149() {
        return Collections.emptyMap();
    }
}

final class EnReference0150Kt {
    static Map<String, String> getEN_REFERENCE_0150() {
        return Collections.emptyMap();
    }
}

final class EnReference0151Kt {
    static Map<String, String> getEN_REFERENCE_0151() {
        return Collections.emptyMap();
    }
}

final class EnReference0160Kt {
    static Map<String, String> getEN_REFERENCE_0160() {
        return Collections.emptyMap();
    }
}

final class EnReference0161Kt {
    static Map<String, String> getEN_REFERENCE_0161() {
        return Collections.emptyMap();
    }
}

final class EnReference0247Kt {
    static Map<String, String> getEN_REFERENCE_0247() {
        return Collections.emptyMap();
    }
}

final class EnReference0250Kt {
    static Map<String, String> getEN_REFERENCE_0250() {
        return Collections.emptyMap();
    }
}

final class EnReference0253Kt {
    static Map<String, String> getEN_REFERENCE_0253() {
        return Collections.emptyMap();
    }
}

final class EnReference0254Kt {
    static Map<String, String> getEN_REFERENCE_0254() {
        return Collections.emptyMap();
    }
}

final class EnReference0257Kt {
    static Map<String, String> getEN_REFERENCE_0257() {
        return Collections.emptyMap();
    }
}

final class EnReference0274Kt {
    static Map<String, String> getEN_REFERENCE_0274() {
        return Collections.emptyMap();
    }
}

final class EnReference0275Kt {
    static Map<String, String> getEN_REFERENCE_0275() {
        return Collections.emptyMap();
    }
}

final class EnReference0279Kt {
    static Map<String, String> getEN_REFERENCE_0279() {
        return Collections.emptyMap();
    }
}

final class EnReglages0365Kt {
    static Map<String, String> getEN_REGLAGES_0365() {
        return Collections.emptyMap();
    }
}

final class EnReglages2600Kt {
    static Map<String, String> getEN_REGLAGES2_2600() {
        return Collections.emptyMap();
    }
}

final class EnReglagesFournisseurs2690Kt {
    static Map<String, String> getEN_REGLAGES_FOURNISSEURS_2690() {
        return Collections.emptyMap();
    }
}

final class EnReglagesPrincipal2680Kt {
    static Map<String, String> getEN_REGLAGES_PRINCIPAL_2680() {
        return Collections.emptyMap();
    }
}

final class EnReplay0105Kt {
    static Map<String, String> getEN_REPLAY_0105() {
        return Collections.emptyMap();
    }
}

final class EnReplay0115Kt {
    static Map<String, String> getEN_REPLAY_0115() {
        return Collections.emptyMap();
    }
}

final class EnReplayDiagnostic0068Kt {
    static Map<String, String> getEN_REPLAY_DIAGNOSTIC_0068() {
        return Collections.emptyMap();
    }
}

final class EnReplayHorloge0069Kt {
    static Map<String, String> getEN_REPLAY_HORLOGE_0069() {
        return Collections.emptyMap();
    }
}

final class EnReplayLofa0070Kt {
    static Map<String, String> getEN_REPLAY_LOFA_0070() {
        return Collections.emptyMap();
    }
}

final class EnReplayLofa0071Kt {
    static Map<String, String> getEN_REPLAY_LOFA_0071() {
        return Collections.emptyMap();
    }
}

final class EnReplayLofa0073Kt {
    static Map<String, String> getEN_REPLAY_LOFA_0073() {
        return Collections.emptyMap();
    }
}

final class EnSettingsKt {
    static Map<String, String> getEN_SETTINGS() {
        return Collections.emptyMap();
    }
}

final class EnTvKt {
    static Map<String, String> getEN_TV() {
        return Collections.emptyMap();
    }
}

final class EnVersion0306Kt {
    static Map<String, String> getEN_VERSION_0306() {
        return Collections.emptyMap();
    }
}

final class EnVersion0321Kt {
    static Map<String, String> getEN_VERSION_0321() {
        return Collections.emptyMap();
    }
}

final class EnVersion0333Kt {
    static Map<String, String> getEN_VERSION_0333() {
        return Collections.emptyMap();
    }
}
