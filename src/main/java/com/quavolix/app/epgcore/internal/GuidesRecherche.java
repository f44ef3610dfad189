/*
 * An immutable pair of the external sources found for a provider and the identifiers of the guides
 * to try first; both references are checked for null and stored as given.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;
import java.util.Set;

/** Le résultat de la recherche de guides pour ce fournisseur. */
public final class GuidesRecherche {
	public GuidesRecherche(List<ExternalSource> sources, Set<String> prioritaires) {
		sources.getClass();
		prioritaires.getClass();
		this.sources = sources;
		this.prioritaires = prioritaires;
	}

    public final List<ExternalSource> getSources() {
        return sources;
    }

    public final Set<String> getPrioritaires() {
        return prioritaires;
    }

    private final List<ExternalSource> sources;

    /** Identifiants des guides prioritaires. */
    private final Set<String> prioritaires;
}
