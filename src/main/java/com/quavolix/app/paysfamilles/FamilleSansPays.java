/*
 * The families that RangementFamilles gives to list names carrying no country. Each family has a
 * stable code, the one ChoixPaysFamilles saves among the masked families of a source.
 */
package com.quavolix.app.paysfamilles;

/** `FamilleSansPays` — la famille d'une liste sans pays. */
public enum FamilleSansPays {
    ADULTES("adultes"),
    EVENEMENTS("evenements"),
    SPORT("sport"),
    H24("h24"),
    UHD("uhd"),
    NOUVEAUTES("nouveautes"),
    SAGAS("sagas"),
    VO("vo"),
    ANIMES("animes"),
    DOCUMENTAIRES("documentaires"),
    AUTRES("autres");

    private final String code;

    FamilleSansPays(String code) {
        this.code = code;
    }

    /** Le code enregistré dans les choix des familles masquées. */
    public final String getCode() {
        return code;
    }
}
