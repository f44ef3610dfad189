/*
 * Retention store access: statements with bound values, and reads that return rows as string
 * lists.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

public interface BaseRetention {
    void executer(String sql, List<? extends Object> liaison);

    List<List<String>> lire(String sql, List<String> liaison);
}
