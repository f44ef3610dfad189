/*
 * A prepared statement run repeatedly with fresh bind values and then closed once.
 */
package com.quavolix.app.epgcore.internal;

/** Une instruction préparée, réutilisée avec d'autres liaisons puis fermée. */
public interface InstructionProg {
	long compter(Object[] liaisons);

	void fermer();

	int ecrire(Object... liaisons);
}
