/*
 * Holds the pure rules behind the search screen state. They cover which parts are searched, their
 * localized names and labels, the state of each step, overall progress, the outcome after a
 * request and the mascot pose for each outcome. Callers derive an Etat with apres, then pass it to
 * pose. etapes supplies the ordered list that both the step display and avancement rely on.
 */
package com.quavolix.app.ui.recherche;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.recherche.Partie;
import com.quavolix.app.ui.scene.PoseMascotte;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ErreurImpossible;
import unnamed.EmptyList;

public final class RegleEtatRecherche {

    public static final RegleEtatRecherche INSTANCE = new RegleEtatRecherche();

    private RegleEtatRecherche() {
    }

    /**
     * Always CHAINES, FILMS and SERIES in that order, with GUIDE appended only when guide is true,
     * so the list has three or four entries.
     */
    public final List<Partie> etapes(final boolean guide) {
        return CollectionUtils.plus(ArrayUtils.listOf(new Partie[]{Partie.CHAINES, Partie.FILMS, Partie.SERIES}), guide ? ArrayUtils.listOf(Partie.GUIDE) : EmptyList.INSTANCE);
    }

    public final String nom(final Partie partie) {
        switch (partie) {
            case CHAINES:
                return Tr.INSTANCE.t("Chaînes");
            case FILMS:
                return Tr.INSTANCE.t("Films");
            case SERIES:
                return Tr.INSTANCE.t("Séries");
            case GUIDE:
                return Tr.INSTANCE.t("Guide");
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /**
     * Joins a name and a count with a middle dot, for example "Films · 12".
     */
    public final String rubrique(final String nom, final int nombre) {
        return nom + " · " + nombre;
    }

    public final String duree(final long millis) {
        Tr tr = Tr.INSTANCE;
        // Gives seconds with one decimal in the translator's locale: 1234 ms becomes "1.2 s", or
        // "1,2 s" in a comma locale, which is then wrapped in the localized "en ..." phrase.
        String secondes = String.format(tr.locale(), "%.1f s", Arrays.copyOf(new Object[]{Double.valueOf((double) millis / 1000.0)}, 1));
        return tr.f("en %1$s", secondes);
    }

    public final RegleEtatRecherche.Etape etape(final Partie etape, final Set<? extends Partie> trouvees, final boolean enCours) {
        // A part already found counts as finished whatever enCours says.
        if (trouvees.contains(etape)) {
            return Etape.FINIE;
        } else {
            return enCours ? Etape.EN_COURS : Etape.ATTENTE;
        }
    }

    // Part des étapes déjà terminées, entre 0 et 1.
    public final float avancement(final Set<? extends Partie> fluid, final boolean guide) {
        // Only parts in the step list count, so a found GUIDE is ignored when guide is false; with
        // guide false and CHAINES and FILMS found, the result is 2/3. The list is never empty, so
        // the division is never by zero.
        List<Partie> list = etapes(guide);
        int faites = 0;
        for (Object element : list)
            if (fluid.contains((Partie) element) && ++faites < 0) ArrayUtils.throwCountOverflow();
        return (float) faites / (float) list.size();
    }

    public final RegleEtatRecherche.Etat apres(final boolean requeteReussie, final int total) {
        // Failure wins over any total; a successful request with a total of 0 gives RIEN.
        if (!requeteReussie) {
            return Etat.ECHEC;
        } else {
            return total == 0 ? Etat.RIEN : Etat.RESULTATS;
        }
    }

    public final PoseMascotte.Pose pose(final RegleEtatRecherche.Etat etat) {
        switch (etat) {
            case AVANT:
                return PoseMascotte.Pose.LOUPE_LEVEE;
            case PENDANT:
                return PoseMascotte.Pose.LOUPE_A_L_OEIL;
            case ECHEC:
            // Failure and an empty result share the lowered-magnifier pose.
            case RIEN:
                return PoseMascotte.Pose.LOUPE_BAISSEE;
            case RESULTATS:
                return PoseMascotte.Pose.LOUPE_CONTENTE;
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    public final String bilan(final int compter, final String requete) {
        // Exactly one uses the singular form; zero and larger counts use the plural.
        return compter == 1 ? Tr.INSTANCE.f("1 résultat pour « %1$s »", new Object[]{requete}) : Tr.INSTANCE.f("%1$d résultats pour « %2$s »", new Object[]{compter, requete});
    }

    public enum Etape {
        FINIE,
        EN_COURS,
        ATTENTE;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    public enum Etat {
        AVANT,
        PENDANT,
        RESULTATS,
        RIEN,

        ECHEC;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }
}
