/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.quavolix.app.fiche;

public final class OutilsFicheKt {
}
