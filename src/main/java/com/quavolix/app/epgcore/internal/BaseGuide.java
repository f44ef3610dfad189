/*
 * Database operations the guide schema needs: table columns, raw statements, a transaction
 * wrapper, and a stored schema version that versionEnregistree reads back after
 * enregistrerVersion.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Set;

import kotlin.jvm.functions.Function0;

/**
 * Le schéma, les colonnes et la version du guide.
 */
public interface BaseGuide {

    /** Les noms des colonnes d'une table. */
    Set<String> colonnes(String source);

    /** Exécute l'action dans une unique transaction. */
    void dansTransaction(Function0 actionClick);

    void enregistrerVersion(int i);

    void executer(String sql);

    /** La version du schéma enregistrée. */
    int versionEnregistree();
}
