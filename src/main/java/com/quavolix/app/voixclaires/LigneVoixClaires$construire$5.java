/*
 * Subscribes the row to setting changes while it is attached to a window and unsubscribes on
 * detach. The shared ecouteur field records whether a subscription exists. Each change is posted
 * to the view's queue, where the egaliseur state is read and the row repainted.
 */
package com.quavolix.app.voixclaires;

import android.content.SharedPreferences;
import android.view.View;

import kotlin.Unit;

/**
 * Écoute le réglage tant que la ligne est attachée à la fenêtre ; à chaque changement,
 * relit l’égaliseur et repeint la ligne.
 */
public final class LigneVoixClaires$construire$5 implements View.OnAttachStateChangeListener {
    final LigneVoixClaires this$0;

    public LigneVoixClaires$construire$5(final LigneVoixClaires ligneVoixClaires) {
        this.this$0 = ligneVoixClaires;
    }

    private static final Unit onViewAttachedToWindow$lambda$1(final View view, final LigneVoixClaires ligneVoixClaires) {
        // View.post queues the refresh on the view's UI thread instead of running it inside the
        // change callback.
        view.post(() -> rafraichir(ligneVoixClaires));
        return Unit.INSTANCE;
    }

    private static final void rafraichir(final LigneVoixClaires ligneVoixClaires) {
        ligneVoixClaires.reglage.egaliseurAllume();
        ligneVoixClaires.peindre();
    }

    @Override
    public void onViewAttachedToWindow(final View view) {
        view.getClass();
        // The null check prevents a second subscription if attach fires again before any detach.
        if (this.this$0.ecouteur == null) {
            LigneVoixClaires ligneVoixClaires = this.this$0;
            ligneVoixClaires.ecouteur = ligneVoixClaires.reglage.ecouter(() -> onViewAttachedToWindow$lambda$1(view, this.this$0));
        }
    }

    @Override
    public void onViewDetachedFromWindow(final View view) {
        view.getClass();
        SharedPreferences.OnSharedPreferenceChangeListener ecouteur = this.this$0.ecouteur;
        if (ecouteur != null) {
            this.this$0.reglage.arreterEcoute(ecouteur);
        }
        // Cleared even when already null, so the next attach always subscribes afresh.
        this.this$0.ecouteur = null;
    }
}
