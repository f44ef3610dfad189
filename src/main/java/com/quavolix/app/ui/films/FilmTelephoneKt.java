/*
 * Tells whether a film group matches a wanted key, either by the group's own key or by any
 * version's external id.
 */
package com.quavolix.app.ui.films;

import com.quavolix.app.film.FilmRepository;

import java.util.Iterator;
import java.util.List;

import unnamed.EqualsUtil;

/**
 * Vrai si la clé désigne le groupe lui-même ou l'une de ses versions (par id externe).
 */
public final class FilmTelephoneKt {

    public static final boolean matchesTel(FilmPage page, FilmRepository.FilmGroup film, String cleVoulue) {
        // Checks the group key first. It then returns true at the first version whose item's
        // external id equals the key. An empty version list gives false.
        if (!EqualsUtil.areEqual(film.getKey(), cleVoulue)) {
            List<FilmRepository.FilmVersion> versions = film.getVersions();
            if (!versions.isEmpty()) {
                Iterator<FilmRepository.FilmVersion> it = versions.iterator();
                while (it.hasNext()) {
                    if (EqualsUtil.areEqual(it.next().getItem().getExternalId(), cleVoulue)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }
}
