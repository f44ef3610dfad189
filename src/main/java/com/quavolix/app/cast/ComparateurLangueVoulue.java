/*
 * Orders film versions so that those whose audio language, after RegleSonRelais.langue, equals the
 * wanted language come first.
 */
package com.quavolix.app.cast;

import com.quavolix.app.cast.relais.RegleSonRelais;
import com.quavolix.app.film.FilmRepository;

import java.util.Comparator;

import unnamed.EqualsUtil;
import unnamed.MediaUtil;

// Place d'abord les versions dont la langue son est la langue voulue.
public final class ComparateurLangueVoulue<T> implements Comparator {
    final String langueVoulue;

    public ComparateurLangueVoulue(String str) {
        this.langueVoulue = str;
    }

    @Override
    public final int compare(Object t1, Object t2) {
        FilmRepository.FilmVersion filmVersion = (FilmRepository.FilmVersion) t1;
        RegleSonRelais regleSonRelais = RegleSonRelais.INSTANCE;
        // Keys are 0 on a match and 1 otherwise. For example, if fr is wanted, fr gives 0 and en
        // gives 1, so fr sorts first.
        return MediaUtil.compareValues(!EqualsUtil.areEqual(regleSonRelais.langue(filmVersion.getLanguage()), this.langueVoulue) ? 1 : 0, !EqualsUtil.areEqual(regleSonRelais.langue(((FilmRepository.FilmVersion) t2).getLanguage()), this.langueVoulue) ? 1 : 0);
    }
}
