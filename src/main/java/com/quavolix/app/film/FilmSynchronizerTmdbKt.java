/*
 * Merges TMDB movie details into a stored movie row, and can undo that merge. appliquerTmdbFilm
 * first reads the nine TMDB-managed columns through champsFilm. It then works out which fields
 * TMDB already owns, passes the current and new values to ReglesFichesMedias.fusionTmdb, and
 * writes the result to movies. After that it records the contributed fields, the actors, the cast
 * photos and the original title in their stores. retirerTmdbFilm reads the same contribution
 * record to clear those columns and restore the provider synopsis. It also removes the film's
 * actor links and erases the record. Both methods key every table by provider key, the kind
 * "MOVIE" and the external id.
 */
package com.quavolix.app.film;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.actors.PhotosPersonnes;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.maintenance.DetailCheckStore;
import com.quavolix.app.maintenance.ReglesFichesMedias;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.tv.ImageSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EmptyMapSentinel;
import unnamed.IOSubscriptions;
import unnamed.IterableUtils;
import unnamed.Ranges;
import unnamed.StringUtils;

public final class FilmSynchronizerTmdbKt {
    /**
     * Both the SELECT in champsFilm and the default "every field came from TMDB" set use this
     * list. Each name must therefore be a column of movies, and its position here is the index
     * champsFilm reads it from.
     */
    private static final List<String> CHAMPS_TMDB_FILM = ArrayUtils.listOf(new String[]{"overview", "genre", "rating", "release_date", "duration", "country", "director", "backdrop_url", "cast_names"});

    public static final void appliquerTmdbFilm(FilmSynchronizer filmSynchronizer, ConnectionProfile connectionProfile, String externalId, TmdbClient.Details details) {
        String providerKeyOf = FilmRepository.Companion.providerKeyOf(connectionProfile);
        // This snapshot is taken before the update below, so the provider synopsis and cast names
        // read from it later are the values from before the merge.
        Map<String, String> actuel = champsFilm(filmSynchronizer, providerKeyOf, externalId);
        DetailCheckStore detailCheckStore = DetailCheckStore.INSTANCE;
        DetailCheckStore.Flags flags = detailCheckStore.flags(filmSynchronizer.getDb$app().getReadableDatabase(), providerKeyOf, "MOVIE", externalId);
        // A null result means no TMDB contribution has been recorded for this film yet.
        DetailCheckStore.ApportTmdb apportTmdb = detailCheckStore.apportTmdb(filmSynchronizer.getDb$app().getWritableDatabase(), providerKeyOf, "MOVIE", externalId);
        ReglesFichesMedias reglesFichesMedias = ReglesFichesMedias.INSTANCE;
        String overview = details.getOverview();
        Pair overviewRow = new Pair("overview", overview);
        String genres = details.getGenres();
        Pair genreRow = new Pair("genre", genres);
        String rating = details.getRating();
        Pair ratingRow = new Pair("rating", rating);
        String releaseDate = details.getReleaseDate();
        Pair releaseDateRow = new Pair("release_date", releaseDate);
        String duration = details.getDuration();
        Pair durationRow = new Pair("duration", duration);
        String country = details.getCountry();
        Pair countryRow = new Pair("country", country);
        String director = details.getDirector();
        Pair directorRow = new Pair("director", director);
        String backdropUrl = details.getBackdropUrl();
        Pair backdropRow = new Pair("backdrop_url", backdropUrl);
        List<String> castNames = details.getCastNames();
        // An empty cast becomes null rather than an empty string, so cast_names carries null. A
        // cast of ["A", "B"] is joined into "A|B".
        if (castNames.isEmpty()) {
            castNames = null;
        }
        String castNamesJoined = castNames != null ? CollectionUtils.joinToString(castNames, "|", null, null, null, 62) : null;
        Map tmdbValues = Ranges.mapOf(overviewRow, genreRow, ratingRow, releaseDateRow, durationRow, countryRow, directorRow, backdropRow, new Pair("cast_names", castNamesJoined));
        List aucunChamp = EmptyList.INSTANCE;
        List champs;
        // champs is the set of fields treated as already contributed by TMDB, and it is passed to
        // fusionTmdb along with the current and new values.
        if (apportTmdb == null || (champs = apportTmdb.getChamps()) == null) {
            // Without a recorded contribution, a known TMDB id means every TMDB field came from TMDB.
            if (flags.getTmdbId() != null) {
                champs = CHAMPS_TMDB_FILM;
            } else {
                champs = aucunChamp;
            }
        }
        Map<String, String> fusion = reglesFichesMedias.fusionTmdb(actuel, tmdbValues, champs);
        ContentValues contentValues = new ContentValues();
        // Every key returned by the merge is written. A null value stores SQL NULL in that column.
        for (Map.Entry<String, String> entry : fusion.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        // The poster is combined with the current image value, and image_url is only written when
        // the result is non-null.
        String imageUrl = ImageSet.INSTANCE.withFallback(filmSynchronizer.imageValue$app(providerKeyOf, externalId), details.getPosterUrl());
        if (imageUrl != null) {
            contentValues.put("image_url", imageUrl);
        }
        // SQLiteDatabase.update rejects empty values, so the update is skipped when there is
        // nothing to write.
        if (contentValues.size() > 0) {
            filmSynchronizer.getDb$app().getWritableDatabase().update("movies", contentValues, "provider_key=? AND external_id=?", new String[]{providerKeyOf, externalId});
        }
        // The year is not one of the merged fields and goes to fillEmpty as a single-entry map
        // instead.
        Map year = Collections.singletonMap("year", details.getYear());
        FilmSynchronizerActeursKt.fillEmpty(filmSynchronizer, providerKeyOf, externalId, year);
        // The legacy case is no record but a known TMDB id, which counts all nine fields as old
        // contributions. When a record exists, anciensChamps is empty, so only this merge's keys
        // are noted. For example, no record, an id, and merge keys {overview} gives the nine
        // fields plus overview.
        List anciensChamps = apportTmdb == null && flags.getTmdbId() != null ? CHAMPS_TMDB_FILM : aucunChamp;
        // This is true only when there is neither a contribution record nor a TMDB id.
        boolean premierApport = apportTmdb == null && flags.getTmdbId() == null;
        DetailCheckStore detailCheckStore2 = DetailCheckStore.INSTANCE;
        SQLiteDatabase writableDatabase = filmSynchronizer.getDb$app().getWritableDatabase();
        ArrayList champsNotes = CollectionUtils.plus(anciensChamps, fusion.keySet());
        // On a first contribution, keep the provider's own synopsis so it can be restored later.
        String synopsisFournisseur = null;
        // Only a non-blank provider overview is kept; a blank or missing one leaves null.
        if (premierApport && fusion.containsKey("overview")) {
            String overviewActuel = actuel.get("overview");
            if (overviewActuel != null && !StringUtils.isBlank(overviewActuel)) {
                synopsisFournisseur = overviewActuel;
            }
        }
        detailCheckStore2.noterApportTmdb(writableDatabase, providerKeyOf, "MOVIE", externalId, champsNotes, synopsisFournisseur);
        String castNamesActuels = actuel.get("cast_names");
        // The provider cast names, taken from the row as it was before the merge, are split on '|'
        // and cleaned. Names for which clean returns null are dropped, and duplicates are removed.
        Iterable parts = StringUtils.split(castNamesActuels == null ? "" : castNamesActuels, new char[]{'|'}, 0, 6);
        ArrayList<String> noms = new ArrayList<>();
        for (String part : (Iterable<String>) parts) {
            String nom = filmSynchronizer.clean$app(part);
            if (nom != null) {
                noms.add(nom);
            }
        }
        List nomsUniques = CollectionUtils.toList(CollectionUtils.toSet(noms));
        ReglesFichesMedias reglesFichesMedias2 = ReglesFichesMedias.INSTANCE;
        Iterable cast = details.getCast();
        // The TMDB cast becomes (name, photo URL) pairs. acteursFiche combines these with the
        // provider names, and the result replaces the film's actors.
        ArrayList<Pair<String, String>> photosActeurs = new ArrayList<>(IterableUtils.collectionSizeOrDefault(cast, 10));
        for (TmdbClient.CastMember member : (Iterable<TmdbClient.CastMember>) cast) {
            String name = member.getName();
            String photoUrl = member.getPhotoUrl();
            photosActeurs.add(new Pair(name, photoUrl));
        }
        filmSynchronizer.replaceActors$app(providerKeyOf, externalId, reglesFichesMedias2.acteursFiche(nomsUniques, photosActeurs));
        PhotosPersonnes photosPersonnes = PhotosPersonnes.INSTANCE;
        SQLiteDatabase writableDatabase2 = filmSynchronizer.getDb$app().getWritableDatabase();
        Iterable cast2 = details.getCast();
        // The same pairs are built again for retenirTmdb, which takes the provider key but no film
        // id.
        ArrayList<Pair<String, String>> photosTmdb = new ArrayList<>(IterableUtils.collectionSizeOrDefault(cast2, 10));
        for (TmdbClient.CastMember member : (Iterable<TmdbClient.CastMember>) cast2) {
            String name = member.getName();
            String photoUrl = member.getPhotoUrl();
            photosTmdb.add(new Pair(name, photoUrl));
        }
        photosPersonnes.retenirTmdb(writableDatabase2, providerKeyOf, photosTmdb);
        DetailCheckStore.INSTANCE.noterTitreOriginal(filmSynchronizer.getDb$app().getWritableDatabase(), providerKeyOf, "MOVIE", externalId, details.getOriginalTitle());
    }

    public static final List<String> getCHAMPS_TMDB_FILM() {
        return CHAMPS_TMDB_FILM;
    }

    /**
     * Column i of the cursor maps to CHAMPS_TMDB_FILM entry i, and SQL NULL stays null. When there
     * is no row, an empty map is returned, so every get on it yields null. On an exception the
     * cursor is closed with the error attached and the error is rethrown; otherwise the cursor is
     * closed after the read.
     */
    private static final Map<String, String> champsFilm(FilmSynchronizer filmSynchronizer, String providerKey, String externalId) {
        Cursor rawQuery = filmSynchronizer.getDb$app().getReadableDatabase().rawQuery("SELECT " + CollectionUtils.joinToString(CHAMPS_TMDB_FILM, ",", null, null, null, 62) + " FROM movies WHERE provider_key=? AND external_id=?", new String[]{providerKey, externalId});
        Map mapOf;
        try {
            if (!rawQuery.moveToFirst()) {
                mapOf = EmptyMapSentinel.INSTANCE;
            } else {
                ArrayList<Pair> rows = new ArrayList<>(IterableUtils.collectionSizeOrDefault(CHAMPS_TMDB_FILM, 10));
                int index = 0;
                for (String column : CHAMPS_TMDB_FILM) {
                    int next = index + 1;
                    String value = null;
                    if (index < 0) {
                        ArrayUtils.throwIndexOverflow();
                        throw null;
                    }
                    if (!rawQuery.isNull(index)) {
                        value = rawQuery.getString(index);
                    }
                    rows.add(new Pair(column, value));
                    index = next;
                }
                mapOf = Ranges.toMap(rows);
            }
        } catch (Throwable e) {
            IOSubscriptions.closeWithSuppressed(rawQuery, e);
            throw e;
        }
        rawQuery.close();
        return mapOf;
    }

    /**
     * Undoes appliquerTmdbFilm. The TMDB year is passed in because it is not stored with the
     * contribution.
     */
    public static final void retirerTmdbFilm(FilmSynchronizer filmSynchronizer, ConnectionProfile connectionProfile, String externalId, String year) {
        String providerKeyOf = FilmRepository.Companion.providerKeyOf(connectionProfile);
        DetailCheckStore.ApportTmdb apportTmdb = DetailCheckStore.INSTANCE.apportTmdb(filmSynchronizer.getDb$app().getWritableDatabase(), providerKeyOf, "MOVIE", externalId);
        // Without a record, all nine fields count as TMDB's and are cleared. appliquerTmdbFilm, by
        // contrast, treats that case as no fields when no TMDB id exists.
        List champs = apportTmdb != null ? apportTmdb.getChamps() : null;
        if (champs == null) {
            champs = CHAMPS_TMDB_FILM;
        }
        ContentValues contentValues = new ContentValues();
        // The recorded names are filtered through CHAMPS_TMDB_FILM, so a recorded name outside the
        // nine is never cleared. For example, a record of ["overview", "year"] clears only
        // overview.
        Iterable iterable = CHAMPS_TMDB_FILM;
        ArrayList arrayList = new ArrayList();
        for (Object field : iterable) {
            if (champs.contains((String) field)) {
                arrayList.add(field);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            contentValues.putNull((String) it.next());
        }
        if (apportTmdb != null) {
            String synopsisFournisseur = apportTmdb.getSynopsisFournisseur();
            if (synopsisFournisseur != null) {
                // This put replaces the null queued for overview above, which restores the
                // provider's synopsis.
                contentValues.put("overview", synopsisFournisseur);
            }
        }
        // image_url is always rewritten, set to the current image value with its TMDB part
        // removed.
        contentValues.put("image_url", ImageSet.INSTANCE.withoutTmdb(filmSynchronizer.imageValue$app(providerKeyOf, externalId)));
        filmSynchronizer.getDb$app().getWritableDatabase().update("movies", contentValues, "provider_key=? AND external_id=?", new String[]{providerKeyOf, externalId});
        // This removes every actor link of this movie, whatever their source.
        filmSynchronizer.getDb$app().getWritableDatabase().delete("media_actors", "provider_key=? AND media_kind='MOVIE' AND media_id=?", new String[]{providerKeyOf, externalId});
        DetailCheckStore detailCheckStore = DetailCheckStore.INSTANCE;
        detailCheckStore.effacerApportTmdb(filmSynchronizer.getDb$app().getWritableDatabase(), providerKeyOf, "MOVIE", externalId);
        detailCheckStore.noterTitreOriginal(filmSynchronizer.getDb$app().getWritableDatabase(), providerKeyOf, "MOVIE", externalId, null);
        // The year is cleared only if it still equals the given value, so a year changed since
        // then is kept. A null or blank year skips this step.
        if (year != null && !StringUtils.isBlank(year)) {
            filmSynchronizer.getDb$app().getWritableDatabase().execSQL("UPDATE movies SET year=NULL WHERE provider_key=? AND external_id=? AND year=?", new String[]{providerKeyOf, externalId, year});
        }
    }
}
