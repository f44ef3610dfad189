/*
 * Provides English text for the catalogue management and parental control screens. The entries are
 * section titles, a short setup hint, and a long help text about protecting lists and recovering a
 * forgotten code. All of them sit in one map assigned when the class initialises and shared
 * through a static getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * Lot catalogue + parental — traductions EN.
 *
 * Clé = texte français EXACT de l'interface ; valeur = anglais.
 */
public final class EnCatalogueParental2630Kt {

    private static final Map<String, String> EN_CATALOGUE_PARENTAL_2630 = Ranges.mapOf(
            new Pair("Gestion du catalogue", "Catalogue management"),
            new Pair("Contr\u00f4le parental", "Parental control"),
            new Pair("Code et listes prot\u00e9g\u00e9es",
                    "Code and protected lists"),
            new Pair("Choisissez un code \u00e0 4 chiffres, puis prot\u00e9gez des listes de cha\u00eenes, des cat\u00e9gories de films et de s\u00e9ries (OK maintenu sur la liste, ou dans Gestion du catalogue). Le code sera demand\u00e9 pour les ouvrir.",
                    "Choose a 4-digit code, then protect channel lists, movie and series categories (hold OK on the list, or in Catalogue management). The code will be asked to open them."),
            new Pair("Pour prot\u00e9ger une liste de cha\u00eenes (ex. \u00ab TNT France \u00bb), ou une cat\u00e9gorie de films ou de s\u00e9ries : OK maintenu sur la liste dans la page TV, Films ou S\u00e9ries, ou dans Gestion du catalogue. Le contenu prot\u00e9g\u00e9 dispara\u00eet partout (recherche, favoris, historique, Ce soir, guide) tant que le code n\u2019est pas donn\u00e9. Une fois le code donn\u00e9, tout reste ouvert tant qu\u2019easyTv reste \u00e0 l\u2019\u00e9cran. Prot\u00e9gez aussi \u00ab R\u00e9glages \u00bb pour que personne ne change ces choix sans le code.\nCode oubli\u00e9 : dans Android, Param\u00e8tres \u203a Applications \u203a quavoLix \u203a Effacer les donn\u00e9es, puis R\u00e9glages \u203a Sauvegarde \u203a Restaurer. Tout revient, sauf le contr\u00f4le parental (\u00e0 refaire).",
                    "To protect a channel list (e.g. \u201cTNT France\u201d), or a movie or series category: hold OK on the list in the TV, Movies or Series page, or in Catalogue management. Protected content disappears everywhere (search, favourites, history, Tonight, guide) until the code is given. Once the code is given, everything stays open while quavoLix stays on screen. Also protect \u201cSettings\u201d so nobody can change these choices without the code.\nForgotten code: in Android, Settings \u203a Apps \u203a quavoLix \u203a Clear data, then Settings \u203a Backup \u203a Restore. Everything comes back, except parental control (to be set up again)."))
    ;

    /**
     * Returns the one map built at class initialisation, so every caller receives the same
     * instance.
     */
    public static final Map<String, String> getEN_CATALOGUE_PARENTAL_2630() {
        return EN_CATALOGUE_PARENTAL_2630;
    }
}
