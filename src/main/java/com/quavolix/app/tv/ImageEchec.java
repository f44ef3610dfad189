/*
 * Callback contract with a single method for reporting that an image could not be shown.
 */
package com.quavolix.app.tv;

/**
 * Signale qu'une image n'a pas pu être affichée.
 */
public interface ImageEchec {
    public void imageIndisponible();
}
