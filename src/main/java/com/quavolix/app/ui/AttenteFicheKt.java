/*
 * Shows a loading message in a TextView and, once per second, switches it to a provider-busy
 * message or back, based on ReglePermisFournisseur's verdict on ProviderNetworkGate's wait time.
 * Each view has at most one polling Runnable, kept in a weak map keyed by the view. The polling
 * stops by itself once the view shows any other text.
 */
package com.quavolix.app.ui;

import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.playback.ProviderNetworkGate;
import com.quavolix.app.provider.ReglePermisFournisseur;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import unnamed.EqualsUtil;

public final class AttenteFicheKt {
    /** Intervalle entre deux relectures du suivi. */
    private static final long SUIVI_MS = 1000L;
    /** TextView avec un suivi actif → son Runnable (vues tenues par références faibles). */
    private static final WeakHashMap<TextView, Runnable> suivis = new WeakHashMap<>();

    /**
     * Pose « Résumé en cours de chargement… » dans la vue, puis toutes les SUIVI_MS
     * choisit entre ce message et « Votre fournisseur est occupé… » selon
     * ReglePermisFournisseur. Le suivi s'arrête dès que la vue affiche un autre texte.
     * Un seul suivi par vue : le précédent est retiré.
     */
    public static final void resumeEnAttente(final TextView vue) {
        final Tr tr = Tr.INSTANCE;
        final String chargement = tr.t("Résumé en cours de chargement…");
        final String occupe = tr.t("Votre fournisseur est occupé, la fiche arrive…");
        vue.setText(chargement);
        final WeakReference<TextView> refVue = new WeakReference<>(vue);
        Runnable suivi = new Runnable() {
            @Override
            public void run() {
                TextView vue = refVue.get();
                if (vue == null) return;
                CharSequence courant = vue.getText();
                String actuel = courant != null ? courant.toString() : null;
                if (!EqualsUtil.areEqual(actuel, chargement)
                        && !EqualsUtil.areEqual(actuel, occupe)) {
                    // Returning here skips the postDelayed at the end, and this is the only way
                    // the loop ends; the map entry stays until the view is collected or replaced.
                    return; // fiche arrivée (ou autre message) : le suivi s'éteint
                }
                String cible = ReglePermisFournisseur.INSTANCE.attenteAMontrer(
                        ProviderNetworkGate.INSTANCE.attenteFicheMs()) ? occupe : chargement;
                // setText runs only on a change, so a steady state causes no redraw; for example,
                // a true verdict while the loading text is shown switches to the busy text once.
                if (!EqualsUtil.areEqual(actuel, cible)) vue.setText(cible);
                vue.postDelayed(this, SUIVI_MS);
            }
        };
        // If the previous Runnable were not removed, it would keep looping too, because the text
        // was just reset to the loading message.
        Runnable precedent = suivis.put(vue, suivi);
        if (precedent != null) vue.removeCallbacks(precedent);
        vue.postDelayed(suivi, SUIVI_MS);
    }
}
