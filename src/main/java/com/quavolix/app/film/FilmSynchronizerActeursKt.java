/*
 * Static helpers that take a FilmSynchronizer and fill the movies, actors and media_actors tables.
 * parseMovie turns provider JSON into MediaData. storeMovie writes it into empty columns through
 * fillEmpty, storing the cast as a "|"-joined cast_names string. syncActors later reads those
 * strings back, finds a photo for each name through actorImage, creates or refreshes actor rows
 * with upsertActor and links them to the movie. Cancellation is polled through the synchronizer,
 * and all database access goes through its db.
 */
package com.quavolix.app.film;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.quavolix.app.actors.PhotosPersonnes;
import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.CancelCheckAdapter;
import unnamed.CollectionUtils;
import unnamed.Preconditions;
import unnamed.Ranges;
import unnamed.StringUtils;
import kotlin.Unit;

public final class FilmSynchronizerActeursKt {
   public static final void syncActors(FilmSynchronizer synchronizer, String providerKey, Function1 progress) {
      try {
         ArrayList tasks = new ArrayList();
         // Selects only movies that have cast names but no MOVIE link in media_actors yet, so a
         // rerun skips movies already linked, in source_order.
         Cursor cursor = synchronizer.getDb$app().getReadableDatabase().rawQuery("SELECT m.external_id,m.cast_names FROM movies m\n           WHERE m.provider_key=? AND m.cast_names IS NOT NULL AND m.cast_names<>''\n           AND NOT EXISTS (SELECT 1 FROM media_actors ma WHERE ma.provider_key=m.provider_key AND ma.media_kind='MOVIE' AND ma.media_id=m.external_id)\n           ORDER BY m.source_order", new String[]{providerKey});

         try {
            while (cursor.moveToNext()) {
               String eid = cursor.getString(0);
               String cast = cursor.getString(1);
               // Splits on '|', the separator storeMovie passes when writing cast_names.
               Iterable parts = StringUtils.split(cast, new char[]{'|'}, 0, 6);
               ArrayList cleaned = new ArrayList();

               for (String part : (Iterable<String>) parts) {
                  String it = synchronizer.clean$app(part);
                  if (it != null) {
                     cleaned.add(it);
                  }
               }

               List names = CollectionUtils.take(CollectionUtils.toList(CollectionUtils.toMutableSet(cleaned)), 8);
               tasks.add(new Pair(eid, names));
            }
         } catch (Throwable e) {
            // On failure the cursor is handed to Preconditions.closeFinally together with the exception
            // before rethrowing it.
            Preconditions.closeFinally(cursor, e);
            throw e;
         }
         // Every task is collected and the cursor closed before any write starts.
         cursor.close();

         int total = tasks.size();
         int i = 0;

         for (Object entry : tasks) {
            int idx = i++;
            // idx can only be negative after int overflow.
            if (idx < 0) {
               ArrayUtils.throwIndexOverflow();
               throw null;
            }

            Pair task = (Pair)entry;
            String eid = (String)task.getFirst();
            Iterable cast = (List)task.getSecond();
            // Cancellation is checked once per movie, so a cancel takes effect between movies
            // rather than between actors.
            synchronizer.checkCancelled$app();
            // i has already been incremented, so the text shows the same 1-based position as idx +
            // 1; the first of 40 movies reads 1 / 40.
            progress.invoke(new FilmSynchronizer.Progress("Films acteurs", idx + 1, total, Tr.INSTANCE.f("Acteurs Films : %1$d / %2$d", i, total)));
            int order = 0;

            for (Iterator iterator = cast.iterator(); iterator.hasNext(); ++order) {
               int j = order;
               if (order < 0) {
                  ArrayUtils.throwIndexOverflow();
                  throw null;
               }

               String name = (String)iterator.next();
               // A name without a usable photo gets no actor row and no link. If none of a movie's
               // names gets a photo, the movie keeps matching the query and is processed again on
               // the next run.
               String image = actorImage(synchronizer, providerKey, name, null);
               if (image != null) {
                  Long aid = upsertActor(synchronizer, providerKey, name, image);
                  if (aid != null) {
                     // actor_order is the name's position in the list, including skipped names, so
                     // orders can have gaps such as 0, 2, 3.
                     synchronizer.getDb$app().getWritableDatabase().execSQL("INSERT OR REPLACE INTO media_actors(provider_key,media_kind,media_id,actor_id,actor_order) VALUES(?,?,?,?,?)", new Object[]{providerKey, "MOVIE", eid, aid, j});
                  }
               }
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped, checked exceptions included.
         throw sneakyThrow(thrown);
      }
   }

   private static final void actorImageCancelCheck(FilmSynchronizer synchronizer) {
      synchronizer.checkCancelled$app();
   }

   /**
    * Offers the cancellation check in a form that returns Unit.INSTANCE.
    */
   public static final Unit checkCancelled(FilmSynchronizer synchronizer) {
      actorImageCancelCheck(synchronizer);
      return Unit.INSTANCE;
   }

   /**
    * The insert creates the row only if the key is new, and the update then always applies the
    * latest name and image. The method returns that row's id, or null if the select finds nothing.
    */
   public static final Long upsertActor(FilmSynchronizer synchronizer, String provider, String name, String image) {
      // Clé d'acteur : nom en minuscules, espaces regroupés puis rognés.
      String id = name.toLowerCase(Locale.ROOT);
      Pattern compile = Pattern.compile("\\s+", 0);
      Matcher matcher = compile.matcher(id);
      id = matcher.replaceAll(" ");
      id = StringUtils.trim(id).toString();
      synchronizer.getDb$app().getWritableDatabase().execSQL("INSERT OR IGNORE INTO actors(provider_key,actor_key,name,image_url) VALUES(?,?,?,?)", new String[]{provider, id, name, image});
      synchronizer.getDb$app().getWritableDatabase().execSQL("UPDATE actors SET name=?,image_url=? WHERE provider_key=? AND actor_key=?", new String[]{name, image, provider, id});
      Cursor cursor = synchronizer.getDb$app().getReadableDatabase().rawQuery("SELECT id FROM actors WHERE provider_key=? AND actor_key=?", new String[]{provider, id});

      Long result;
      try {
         result = cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
      } catch (Throwable e) {
         Preconditions.closeFinally(cursor, e);
         throw e;
      }
      Preconditions.closeFinally(cursor, null);

      return result;
   }

   public static final boolean storeMovie(FilmSynchronizer synchronizer, String provider, String externalId, FilmSynchronizer.MediaData media) {
      // Descriptive fields or a cast are required. A record with only a year, rating, image or
      // backdrop writes nothing and returns false.
      if (media.getOverview() != null || media.getGenre() != null || media.getDirector() != null || media.getDuration() != null || media.getCountry() != null || media.getReleaseDate() != null || !media.getCast().isEmpty()) {
         Iterable distinctCast = CollectionUtils.distinct(media.getCast());
         List castSnapshot = CollectionUtils.take(distinctCast, 12);
         Pair[] rows = new Pair[10];
         String value = media.getYear();
         Pair row = new Pair("year", value);
         rows[0] = row;
         value = media.getGenre();
         row = new Pair("genre", value);
         rows[1] = row;
         value = media.getDuration();
         row = new Pair("duration", value);
         rows[2] = row;
         value = media.getRating();
         row = new Pair("rating", value);
         rows[3] = row;
         value = media.getOverview();
         row = new Pair("overview", value);
         rows[4] = row;
         value = media.getBackdrop();
         row = new Pair("backdrop_url", value);
         rows[5] = row;
         value = media.getDirector();
         row = new Pair("director", value);
         rows[6] = row;
         value = media.getCountry();
         row = new Pair("country", value);
         rows[7] = row;
         value = media.getReleaseDate();
         row = new Pair("release_date", value);
         rows[8] = row;
         value = null;
         List castNames;
         // An empty cast leaves the cast_names value null instead of an empty joined string.
         if (!castSnapshot.isEmpty()) {
            castNames = castSnapshot;
         } else {
            castNames = null;
         }

         if (castNames != null) {
            // Uses "|" as separator, which syncActors relies on when splitting.
            value = CollectionUtils.joinToString(castNames, "|", null, null, null, 62);
         }

         row = new Pair("cast_names", value);
         rows[9] = row;
         fillEmpty(synchronizer, provider, externalId, Ranges.toMap(rows));
         // The image is not one of the fillEmpty columns and goes through addImage$app instead.
         synchronizer.addImage$app(provider, externalId, media.getImage());
         return true;
      }

      return false;
   }

   public static final FilmSynchronizer.MediaData parseMovie(FilmSynchronizer synchronizer, JSONObject root, String catName, String streamId) {
      // Missing info or movie_data objects become empty objects, so every optString below returns
      // "" and none of the lookups throws.
      JSONObject info = root.optJSONObject("info");
      if (info == null) {
         info = new JSONObject();
      }

      JSONObject mov = root.optJSONObject("movie_data");
      if (mov == null) {
         mov = new JSONObject();
      }

      // If neither JSON object has a name, catName is used as the name.
      String name = synchronizer.first$app(info.optString("name"), mov.optString("name"), catName);
      // The year candidates, streamId being the last, pass through normalizeYear$app.
      String year = synchronizer.normalizeYear$app(synchronizer.first$app(info.optString("year"), info.optString("releasedate"), info.optString("releaseDate"), streamId));
      String genre = synchronizer.first$app(info.optString("genre"));
      // duration_secs is only a fallback and is taken as it stands.
      String duration = synchronizer.first$app(info.optString("duration"), info.optString("duration_secs"));
      String rating = synchronizer.first$app(info.optString("rating"), info.optString("rating_5based"));
      String overview = synchronizer.first$app(info.optString("plot"), info.optString("description"));
      String image = synchronizer.first$app(info.optString("movie_image"), info.optString("cover_big"), info.optString("cover"));
      String backdrop = synchronizer.firstFromArray$app(info.opt("backdrop_path"));
      String director = synchronizer.first$app(info.optString("director"));
      String country = synchronizer.first$app(info.optString("country"));
      String releaseDate = synchronizer.first$app(info.optString("releasedate"), info.optString("releaseDate"), info.optString("release_date"));
      return new FilmSynchronizer.MediaData(name, year, genre, duration, rating, overview, image, backdrop, director, country, releaseDate, parseCast(synchronizer, info));
   }

   public static final List<String> parseCast(FilmSynchronizer synchronizer, JSONObject info) {
      // The LinkedHashSet keeps first-seen order and drops exact duplicates across the "cast",
      // "actors" and "actor" keys.
      LinkedHashSet<String> names = new LinkedHashSet<>();

      for (Object key : ArrayUtils.listOf(new String[]{"cast", "actors", "actor"})) {
         Object value = info.opt((String)key);
         if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            int length = array.length();

            for (int index = 0; index < length; index++) {
               Object element = array.opt(index);
               if (element instanceof JSONObject) {
                  JSONObject entry = (JSONObject)element;
                  // Object entries supply the name from "name", or else from "actor".
                  String name = synchronizer.first$app(entry.optString("name"), entry.optString("actor"));
                  if (name != null) {
                     names.add(name);
                  }
               } else if (element instanceof String) {
                  // Une chaîne peut regrouper plusieurs noms séparés par , ; ou |
                  CharSequence text = (CharSequence)element;
                  Pattern separators = Pattern.compile("[,;|]");
                  StringUtils.requireNonNegativeLimit(0);
                  Matcher matcher = separators.matcher(text);
                  Iterable parts;
                  if (!matcher.find()) {
                     parts = ArrayUtils.listOf(text.toString());
                  } else {
                     ArrayList pieces = new ArrayList(10);
                     int start = 0;
                     do {
                        // Adjacent separators leave empty pieces: "A,,B" gives "A", "", "B", and
                        // clean$app decides whether each is kept. "A, B;C" gives "A", " B", "C".
                        pieces.add(text.subSequence(start, matcher.start()).toString());
                        start = matcher.end();
                     } while (matcher.find());
                     pieces.add(text.subSequence(start, text.length()).toString());
                     parts = pieces;
                  }

                  for (String part : (Iterable<String>)parts) {
                     String cleaned = synchronizer.clean$app(part);
                     if (cleaned != null) {
                        names.add(cleaned);
                     }
                  }
               }
            }
            // An array value has been handled, so the string branch is skipped.
            continue;
         }

         if (value instanceof String) {
            // Une chaîne peut regrouper plusieurs noms séparés par , ; ou |
            CharSequence text = (CharSequence)value;
            Pattern separators = Pattern.compile("[,;|]");
            StringUtils.requireNonNegativeLimit(0);
            Matcher matcher = separators.matcher(text);
            Iterable parts;
            if (!matcher.find()) {
               parts = ArrayUtils.listOf(text.toString());
            } else {
               ArrayList pieces = new ArrayList(10);
               int start = 0;
               do {
                  pieces.add(text.subSequence(start, matcher.start()).toString());
                  start = matcher.end();
               } while (matcher.find());
               pieces.add(text.subSequence(start, text.length()).toString());
               parts = pieces;
            }

            for (String part : (Iterable<String>)parts) {
               String cleaned = synchronizer.clean$app(part);
               if (cleaned != null) {
                  names.add(cleaned);
               }
            }
         }
      }

      return CollectionUtils.toList(names);
   }

   public static final String actorImage(FilmSynchronizer synchronizer, String provider, String name, Long tmdb) {
      String photo = PhotosPersonnes.INSTANCE
              .photo(synchronizer.getDb$app().getWritableDatabase(), provider, name, synchronizer.getWikidata$app(), tmdb, new CancelCheckAdapter(synchronizer, (byte)2));
      return photo != null && (StringUtils.startsWith(photo, "http://", false) || StringUtils.startsWith(photo, "https://", false)) ? photo : null;
   }

   /**
    * Returns true if at least one column was actually filled. Values that clean$app rejects are
    * skipped.
    */
   public static final boolean fillEmpty(FilmSynchronizer synchronizer, String provider, String externalId, Map<String, String> values) {
      boolean changed = false;

      for (Map.Entry<String, String> entry : values.entrySet()) {
         String field = entry.getKey();
         String value = synchronizer.clean$app(entry.getValue());
         if (value != null) {
            // Ne remplit la colonne que si elle est encore vide.
            StringBuilder sql = new StringBuilder("UPDATE movies SET ")
                    .append(field)
                    .append("=? WHERE provider_key=? AND external_id=? AND (")
                    .append(field)
                    .append(" IS NULL OR TRIM(")
                    .append(field)
                    .append(")='')");
            SQLiteStatement update = synchronizer.getDb$app().getWritableDatabase().compileStatement(sql.toString());

            try {
               update.bindString(1, value);
               update.bindString(2, provider);
               update.bindString(3, externalId);
               if (update.executeUpdateDelete() > 0) {
                  changed = true;
               }
            } finally {
               // The compiled statement is closed even when binding or execution fails.
               update.close();
            }
         }
      }

      return changed;
   }

   // Relance l'exception telle quelle, sans l'envelopper.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The declared RuntimeException return type only lets callers write "throw
      // sneakyThrow(...)"; the method itself never returns.
      throw (T) thrown;
   }
}
