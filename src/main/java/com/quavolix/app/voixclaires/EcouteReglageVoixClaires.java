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
public final class EcouteReglageVoixClaires implements View.OnAttachStateChangeListener {
    final LigneVoixClaires ligne;

    public EcouteReglageVoixClaires(final LigneVoixClaires ligneVoixClaires) {
        this.ligne = ligneVoixClaires;
    }

    private static final Unit postRafraichissement(final View view, final LigneVoixClaires ligneVoixClaires) {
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
        if (this.ligne.ecouteur == null) {
            LigneVoixClaires ligneVoixClaires = this.ligne;
            ligneVoixClaires.ecouteur = ligneVoixClaires.reglage.ecouter(() -> postRafraichissement(view, this.ligne));
        }
    }

    @Override
    public void onViewDetachedFromWindow(final View view) {
        view.getClass();
        SharedPreferences.OnSharedPreferenceChangeListener ecouteur = this.ligne.ecouteur;
        if (ecouteur != null) {
            this.ligne.reglage.arreterEcoute(ecouteur);
        }
        // Cleared even when already null, so the next attach always subscribes afresh.
        this.ligne.ecouteur = null;
    }
}
