/*
 * Receives the playback engine's reports for the TV page and passes each one on to the page's
 * helper functions. The object holds only the page it was built with. `premiereImage` does the
 * most work: it posts a page runnable to the UI thread, hides the video mask, the fullscreen
 * status and the zapping logo, then clears a stored access refusal. The other callbacks are
 * one-line forwards to the status, cache, track, decoder and failed-attempt handlers.
 * `imageEnMouvement` is left empty.
 */
package com.quavolix.app.ui.tv;

import android.view.View;

import com.quavolix.app.moteur.CarnetEssais;
import com.quavolix.app.moteur.EssaiRate;
import com.quavolix.app.moteur.EtatFlux;
import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.zapping.LogoZappingKt;

import unnamed.PageRunnable;

public final class RapportsMoteurTv implements MoteurLecture.Rapports {
    final TvPage page;

    public RapportsMoteurTv(TvPage tvPage) {
        this.page = tvPage;
    }

    /**
     * Public static entry point that reaches the private helper, which shows the preview help for
     * the given page.
     */
    public static void montrerAideApercu(TvPage tvPage) {
        aideApresPremiereImage(tvPage);
    }

    private static final void aideApresPremiereImage(TvPage tvPage) {
        TvPageAideKt.afficherAideApercu(tvPage);
    }

    /**
     * Motion reports are ignored here. Only the first-image report changes the page.
     */
    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void imageEnMouvement() {
    }

    // La première image est arrivée : retirer le voile, l'état plein écran et le logo, oublier un refus d'accès noté.
    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void premiereImage() {
        this.page.getActivity$app().runOnUiThread(new PageRunnable(this.page, (byte) 4));
        View tvFsMask = this.page.getFullscreenVideoMask$app();
        if (tvFsMask != null) {
            // 8 is `View.GONE`, so the mask stops taking layout space as well as no longer being
            // drawn.
            tvFsMask.setVisibility(8);
        }
        TvPageEtatKt.hideFullscreenStatus(this.page);
        LogoZappingKt.zappingMasquerLogo(this.page);
        // The `contains` check means the preferences are only edited when the key exists. `apply`
        // writes the removal without waiting for the disk.
        if (this.page.getPrefs$app().contains("access_refused_at")) {
            this.page.getPrefs$app().edit().remove("access_refused_at").apply();
        }
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void cacheReduit(int cibleMs) {
        TvPageMoteurRapportsKt.surCacheReduit(this.page, cibleMs);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void cacheAugmente(int cibleMs) {
        TvPageMoteurRapportsKt.surCacheAugmente(this.page, cibleMs);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void pistesChangees() {
        TvPagePleinEcranKt.updateFullscreenTrackButtons(this.page);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void essaiRate(EssaiRate essai) {
        // The failed attempt is stored in the shared log under the "TV" tag, together with the
        // activity.
        CarnetEssais.INSTANCE.noter(this.page.getActivity$app(), "TV", essai);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void bilan(String texte) {
        TvPageMoteurRapportsKt.surBilanMoteur(this.page, texte);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void signalerEtat(EtatFlux etat) {
        TvPageEtatKt.onLiveStatus(this.page, etat);
    }

    @Override // com.quavolix.app.moteur.MoteurLecture.Rapports
    public void autreVersionVoulue(boolean enLecture) {
        TvPageDecodeurKt.proposerAutreQualite(this.page, enLecture);
    }
}
