/*
 * Never thrown here; constructing one captures the current call stack.
 */
package com.quavolix.app.data;

/**
 * Sert à capturer la pile d'appels d'un accès à la base depuis le fil de l'écran.
 */
final class BaseSurEcran extends Throwable {
    public BaseSurEcran() {}
}
