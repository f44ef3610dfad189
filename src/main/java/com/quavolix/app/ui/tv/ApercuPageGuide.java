/*
 * Two operations a guide-page preview exposes: brancher, given an ApercuBinder, and rendre.
 */
package com.quavolix.app.ui.tv;

import androidx.media3.ui.PlayerView;

public interface ApercuPageGuide {
    void brancher(PlayerView binder);

    void rendre();
}
