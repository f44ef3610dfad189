/*
 * Reads, from SQLite, one channel's programmes between two times, grouped by source. lire runs the
 * query from RequetesGuide.lireSource once per batch of sources and adds every row to the list for
 * its source in a single map. The provider key is bound first, so all queries stay within that
 * provider.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import unnamed.Preconditions;

/** Lit, par source, les programmes d'un canal dans SQLite. */
public final class LecteurSourcesSqlite implements LecteurSources {
	public LecteurSourcesSqlite(SQLiteDatabase sqliteDatabase, String providerKey) {
		sqliteDatabase.getClass();
		providerKey.getClass();
		this.db = sqliteDatabase;
		this.providerKey = providerKey;
	}

	@Override
	public Map<String, List<FusionGuide.Ligne>> lire(String canal, long depuisMs,
													 Collection<String> sources, long jusquaMs, long t)
			throws IOException {
		canal.getClass();
		sources.getClass();
		// One map collects the rows from every batch, so the result is the same however the
		// sources are split.
		Map<String, List<FusionGuide.Ligne>> parFlux = new HashMap<>();

		// Les sources sont liées par lots de 900 au plus.
		for (List<String> lot : CollectionUtils.chunked(sources, 900)) {
			// The bind values are five fixed ones (provider, channel, start, end, t) followed by
			// the batch's sources, so at most 905 values per query.
			Cursor curseur = this.db.rawQuery(
					RequetesGuide.INSTANCE.lireSource(lot.size()),
					(String[])ArrayUtilsBase.plusList(
							new String[]{this.providerKey,
									canal,
									String.valueOf(depuisMs),
									String.valueOf(jusquaMs),
									String.valueOf(t)}, lot));

			try {
				while(curseur.moveToNext()) {
					// Column 0 holds the source, columns 1 and 2 the start and end, and columns 3
					// to 5 the title, description and genre.
					String source = curseur.getString(0);
					List<FusionGuide.Ligne> liste = parFlux.get(source);
					if (liste == null) {
						liste = new ArrayList<>();
						parFlux.put(source, liste);
					}

					long debut = curseur.getLong(1);
					long fin = curseur.getLong(2);
					// A NULL text column becomes an empty string, so lines never carry null text.
					String titre = curseur.isNull(3) ? "" : curseur.getString(3);
					String description;
					String genre;
					if (curseur.isNull(4)) {
						description = "";
					} else {
						description = curseur.getString(4);
					}

					if (curseur.isNull(5)) {
						genre = "";
					} else {
						genre = curseur.getString(5);
					}

					// Rows stay in the order the query returns them; they are not sorted here.
					liste.add(new FusionGuide.Ligne(debut, fin, titre, description, genre, null, 32, null));
				}
			} catch (Throwable erreur) {
				// On any failure, closeFinally closes the cursor and the original error is
				// rethrown.
				try {
					throw erreur;
				} finally {
					Preconditions.closeFinally(curseur, erreur);
				}
			}

			// On the normal path the cursor is closed before the next batch opens its own.
			curseur.close();
		}

		return parFlux;
	}

	private final SQLiteDatabase db;
	/** Clé du fournisseur, premier paramètre de la requête. */
	private final String providerKey;
}
