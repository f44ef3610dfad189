/*
 * Builds every user-facing string of the magazine guide. Fixed labels go through Tr.INSTANCE.t and
 * templated ones through Tr.INSTANCE.f. Times are formatted as HH:mm with a fresh formatter per
 * call. Enum-to-text switches return null for the "none" values, and any unlisted value goes to
 * ErreurImpossible.throwNoBranch().
 */
package com.quavolix.app.guidemagazine;

import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.i18n.Tr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.Concatenation;
import unnamed.ErreurImpossible;

/**
 * Les textes du guide magazine, traduits via Tr.
 */
public final class TextesMagazine {
    public static final TextesMagazine INSTANCE = new TextesMagazine();

    private TextesMagazine() {
    }

    /**
     * A new SimpleDateFormat on every call avoids sharing that non-thread-safe class. It uses the
     * default locale, not Tr's.
     */
    private final SimpleDateFormat getHeure() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public final String action(RegleMagazine.ActionOk action) {
        if (action == null) throw new NullPointerException("action");
        switch (action) {
            case REGARDER:
                return Tr.INSTANCE.t("Regarder");
            case REVOIR:
                return Tr.INSTANCE.t("Revoir depuis le début");
            case ME_PREVENIR:
                return Tr.INSTANCE.t("Me le rappeler");
            case ANNULER_RAPPEL:
                return Tr.INSTANCE.t("Annuler le rappel");
            case AUCUNE:
                // AUCUNE yields null rather than an empty string.
                return null;
        }
        ErreurImpossible.throwNoBranch();
        return null;
    }

    /**
     * L'aide du bas du guide ; la ligne OK n'y figure que si un texte est donné.
     */
    public final List<LigneAide> aide(String ok) {
        // Lines come in a fixed order: left/right, up/down, OK, back. When ok is null, the OK slot
        // of the array holds null rather than a LigneAide.
        return ArrayUtils.toList(new LigneAide[]{new LigneAide(LigneAide.Touche.GAUCHE_DROITE, Tr.INSTANCE.t("chaîne précédente / suivante")), new LigneAide(LigneAide.Touche.HAUT_BAS, Tr.INSTANCE.t("les émissions de la journée")), ok != null ? new LigneAide(LigneAide.Touche.OK, ok) : null, new LigneAide(LigneAide.Touche.RETOUR, Tr.INSTANCE.t("quitter le guide"))});
    }

    public final String auProgramme(int jour, String nomChaine) {
        if (nomChaine == null) throw new NullPointerException("nomChaine");
        // Only jour == 1 reads as tomorrow; every other value, 0 or 2 included, reads as today.
        return jour == 1 ? Tr.INSTANCE.f("demain sur %1$s", nomChaine) : Tr.INSTANCE.f("aujourd’hui sur %1$s", nomChaine);
    }

    public final String aussiDans(LienVod.Lien lien) {
        if (lien == null) throw new NullPointerException("lien");
        // Any genre other than SERIES, including an unexpected one, is labelled Films.
        return Tr.INSTANCE.t(lien.getGenre() == CatalogKind.SERIES ? "Aussi dans Séries" : "Aussi dans Films");
    }

    public final String etiquette(RegleMagazine.Etiquette etiquette, long debut) {
        if (etiquette == null) throw new NullPointerException("etiquette");
        switch (etiquette) {
            case EN_DIRECT:
                return Tr.INSTANCE.t("EN DIRECT");
            case A_REVOIR:
                return Tr.INSTANCE.t("À REVOIR");
            case TERMINE:
                return Tr.INSTANCE.t("TERMINÉ");
            case CE_SOIR:
                // The label is followed by the start time, so a programme starting at 20:30 reads
                // "CE SOIR · 20:30".
                return Concatenation.concat(Tr.INSTANCE.t("CE SOIR"), " · ", heure(debut));
            case DEMAIN:
                return Concatenation.concat(Tr.INSTANCE.t("DEMAIN"), " · ", heure(debut));
            case PLUS_TARD:
                // The weekday name uses Tr's locale and is upper-cased with that same locale,
                // while the time beside it uses the default locale from heure.
                SimpleDateFormat format = new SimpleDateFormat("EEEE", Tr.INSTANCE.locale());
                String jour = format.format(new Date(debut));
                String jourMajuscule = jour.toUpperCase(Tr.INSTANCE.locale());
                return Concatenation.concat(jourMajuscule, " · ", heure(debut));
        }
        ErreurImpossible.throwNoBranch();
        return null;
    }

    public final String heure(long quand) {
        return getHeure().format(new Date(quand));
    }

    /**
     * « 20:30 – 22:45 · Film · reste 11 min » : horaires, genre s'il est connu et,
     * si demandé, les minutes restantes.
     */
    public final String horaires(EmissionMagazine emission, boolean partie, long maintenant) {
        if (emission == null) throw new NullPointerException("emission");
        String plage = Concatenation.concat(heure(emission.getDebut()), " – ", heure(emission.getFin()));
        RegleMagazine regle = RegleMagazine.INSTANCE;
        String genre = regle.libelleGenre(emission.getGenre());
        // An empty genre label becomes null so it can be dropped from the joined text.
        String nature = genre.length() > 0 ? genre : null;
        // Only when partie is true does the minute count from RegleMagazine.minutesRestantes
        // between fin and maintenant get added.
        String reste = partie ? Tr.INSTANCE.f("reste %1$d min", regle.minutesRestantes(emission.getFin(), maintenant)) : null;
        return CollectionUtils.joinToString(ArrayUtils.listOfNotNull(new String[]{plage, nature, reste}), " · ", null, null, null, 62);
    }

    public final String pastille(RegleMagazine.Pastille pastille) {
        if (pastille == null) throw new NullPointerException("pastille");
        switch (pastille) {
            case MAINTENANT:
                return Tr.INSTANCE.t("maintenant");
            case A_REVOIR:
                return Tr.INSTANCE.t("à revoir");
            case AUCUNE:
                return null;
        }
        ErreurImpossible.throwNoBranch();
        return null;
    }

    /** La pastille de la carte : Séries ou Films, selon le genre du lien. */
    public final String pastilleVod(LienVod.Lien lien) {
        if (lien == null) throw new NullPointerException("lien");
        return Tr.INSTANCE.t(lien.getGenre() == CatalogKind.SERIES ? "Séries" : "Films");
    }

    public final String touche(LigneAide.Touche touche) {
        if (touche == null) throw new NullPointerException("touche");
        switch (touche) {
            case GAUCHE_DROITE:
                // The arrow glyphs and "OK" are fixed text, and only RETOUR goes through Tr for
                // translation.
                return "◀ ▶";
            case HAUT_BAS:
                return "▲ ▼";
            case OK:
                return "OK";
            case RETOUR:
                return Tr.INSTANCE.t("RETOUR");
        }
        ErreurImpossible.throwNoBranch();
        return null;
    }
}
