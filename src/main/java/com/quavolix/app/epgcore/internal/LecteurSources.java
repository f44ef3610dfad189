package com.quavolix.app.epgcore.internal;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Lit, par source, les programmes d'un canal. */
public interface LecteurSources {
	/** Les programmes lus, rangés par source. */
	Map<String, List<FusionGuide.Ligne>> lire(String canal, long depuisMs,
												 Collection<String> sources, long jusquaMs, long t)
			throws IOException;
}
