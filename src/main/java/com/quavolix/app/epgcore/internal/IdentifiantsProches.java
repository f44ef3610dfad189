/*
 * Groups the catalogue's guide identifiers under a loose form, so that an external identifier can
 * be matched to the known identifiers that differ only by case, separators, quality words or an
 * "@" suffix. The constructor indexes only identifiers that also appear in the known set. cles
 * computes the form of a query identifier and returns the group stored under that form. The form
 * is computed by Companion.forme, which both steps use, so they always agree on how identifiers
 * are normalised.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptySet;
import kotlin.text.Regex;
import unnamed.CollectionUtils;
import unnamed.SetOps;
import unnamed.StringUtils;

/**
 * Index des identifiants de guide du catalogue, rangés par forme rapprochée : un
 * identifiant externe retrouve ainsi les identifiants connus qui lui ressemblent.
 */
public final class IdentifiantsProches {
	/** Indexe, par forme, les identifiants des canaux qui figurent parmi les connus. */
	public IdentifiantsProches(List<CanalCatalogue> canaux, Set<String> connus) {
		canaux.getClass();
		connus.getClass();
		this.parForme = new HashMap<>();
		for (CanalCatalogue canal : canaux) {
			String epgId = canal.getEpgId();
			if (epgId != null) {
				// The identifier is trimmed and blank ones are dropped before any lookup.
				String arrondi = StringUtils.trim(epgId).toString();
				String propre = arrondi != null ? (arrondi.length() > 0 ? arrondi : null) : null;
				if (propre != null) {
					Locale locale = Locale.ROOT;
					// The lowercased identifier is what is tested against connus and stored, so
					// connus must hold lowercased identifiers for any match.
					String minuscule = propre.toLowerCase(locale);
					if (connus.contains(minuscule)) {
						String forme = Companion.forme(minuscule);
						// Identifiers whose form is shorter than four characters are left out of
						// the index.
						if (forme != null) {
						   Map<String, Set<String>> map = this.parForme;
						   Set<String> ensemble = map.get(forme);
						   if (ensemble == null) {
							   // A LinkedHashSet keeps identifiers in catalogue order and stores a
							   // repeated identifier only once.
							   ensemble = new LinkedHashSet<>();
							   map.put(forme, ensemble);
						   }

						   ensemble.add(minuscule);
						}
					}
				}
			}
		}
	}

	/** Vrai si l'index ne contient rien. */
	public boolean getVide() {
		return this.parForme.isEmpty();
	}

	public final Set<String> cles(String identifiant) {
		identifiant.getClass();
		// The query needs no lowercasing here, because forme lowercases it.
		String forme = Companion.forme(identifiant);
		Set<String> ensemble;
		if (forme != null) {
			ensemble = this.parForme.get(forme);
		} else {
			ensemble = null;
		}

		// An identifier with no form, or with a form not in the index, gets the shared empty set
		// rather than null.
		return ensemble != null ? ensemble : EmptySet.INSTANCE;
	}

	private final HashMap<String, Set<String>> parForme;

	/** Les mots de qualité ignorés dans une forme. */
	private static final Set<String> QUALITES = SetOps.setOf(new String[]{"hd", "fhd", "uhd", "sd", "hevc"});

	/** Longueur minimale d'une forme retenue. */
	public static final int LONGUEUR_MIN = 4;

	/**
	 * Any run of characters that are neither letters nor digits separates words.
	 */
	private static final Regex SEPARATEURS = new Regex("[^\\p{L}\\p{N}]+");

	public static final IdentifiantsProches.Companion Companion = new IdentifiantsProches.Companion(null);
	public static String forme(String identifiant) { return Companion.forme(identifiant); }

	public static final class Companion {
		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * La forme d'un identifiant : en minuscules, sans ce qui suit « @ », sans
		 * séparateurs ni mots de qualité ; null si elle est trop courte.
		 */
		public final String forme(String identifiant) {
			identifiant.getClass();
			String propre = StringUtils.trim(identifiant).toString();
			Locale locale = Locale.ROOT;
			String minuscules = propre.toLowerCase(locale);
			minuscules.getClass();
			String sansArobase = StringUtils.substringBefore(minuscules, '@');
			// For example, "BBC-One.uk" and "bbcone.uk" both give "bbconeuk"; "TF1.HD@fr" becomes
			// "tf1.hd", then "tf1" once "hd" is dropped, which is too short.
			Iterable<String> morceaux = SEPARATEURS.split(sansArobase, 0);
			List<String> mots = new ArrayList<>();
			for (String mot : morceaux) {
				// Empty pieces from leading or trailing separators are skipped, along with the
				// quality words.
				if (mot.length() > 0 && !QUALITES.contains(mot)) {
					mots.add(mot);
				}
			}
			// The words are joined with no separator.
			String forme = CollectionUtils.joinToString(mots, "", null, null, null, 62);
			return forme.length() >= 4 ? forme : null;
		}

		private Companion() {}
	}
}
