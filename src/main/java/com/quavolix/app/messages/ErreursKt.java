/*
 * Notes a failed result's exception through Erreurs under the given category and place, then
 * returns the same result object unchanged.
 */
package com.quavolix.app.messages;

import unnamed.ResultUtils;

/**
 * [Erreurs.noter] pour les appelants Kotlin : note l'échec éventuel du résultat et le
 * rend intact.
 */
public final class ErreursKt {
    public static final <T> Object noterEchec(Object resultat, String categorie, String lieu) {
        Throwable echec = ResultUtils.exceptionOrNull(resultat);
        if (echec != null) {
            Erreurs.INSTANCE.noter(categorie, lieu, echec);
        }
        return resultat;
    }
}
