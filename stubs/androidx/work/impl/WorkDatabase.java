/*
 * Stand-in for androidx.work's WorkDatabase (androidx.work is not served here): the type only; no
 * work is stored here.
 */
package androidx.work.impl;

public abstract class WorkDatabase {
}
