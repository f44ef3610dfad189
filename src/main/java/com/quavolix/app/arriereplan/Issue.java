/*
 * Three job outcomes; RelevesTravaux labels them by their declaration order.
 */
package com.quavolix.app.arriereplan;

/** La façon dont un travail s'est terminé. */
public enum Issue {
    FINI, INTERROMPU, ECHEC
}
