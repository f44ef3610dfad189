/*
 * Two operations a guide-page preview exposes: brancher, given an ApercuBinder, and rendre.
 */
package com.quavolix.app.ui.tv;

import unnamed.ApercuBinder;

public interface ApercuPageGuide {
    void brancher(ApercuBinder binder);

    void rendre();
}
