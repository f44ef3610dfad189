/*
 * Shows the channel logo over the fullscreen overlay while zapping and schedules it to hide. The
 * page keeps one LogoZapping, which is recreated when its view is not attached to the current
 * overlay, then offset with RegleLogoZapping, filled for the item and given a fresh hide timer.
 * zappingMasquerLogo cancels that timer and hides the logo at once.
 */
package com.quavolix.app.zapping;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.TvPage;

import kotlin.Pair;

/** Affiche ou masque le logo de la chaîne pendant le zapping, décalé quand un habillage est présent. */
public final class LogoZappingKt {
    public static final void zappingAfficherLogo(TvPage page, CatalogItem item) {
        android.widget.FrameLayout ov = page.getFullscreenOverlay$app();
        // With no overlay, nothing is shown and no hide timer is armed.
        if (ov == null) return;
        LogoZapping logoZapping = page.getZappingLogo$app();
        if (logoZapping == null || logoZapping.getVue().getParent() != ov) {

            // The old view is taken out of its former parent so it does not linger there once the
            // new logo replaces it.
            if (logoZapping != null) {
                ViewParent priorParent = logoZapping.getVue().getParent();
                ViewGroup priorGroup = priorParent instanceof ViewGroup ? (ViewGroup) priorParent : null;
                if (priorGroup != null) priorGroup.removeView(logoZapping.getVue());
            }
            LogoZapping created = new LogoZapping(page.getActivity$app());
            logoZapping = created;
            page.setZappingLogo$app(logoZapping);
            // The view is centred with WRAP_CONTENT, which is why RegleLogoZapping measures its
            // offset from the centre.
            ov.addView(logoZapping.getVue(), new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        }

        android.util.DisplayMetrics dm = page.getActivity$app().getResources().getDisplayMetrics();
        // Before layout the overlay reports a width or height of 0, so the display size is used
        // instead and the first logo still gets an offset.
        Pair decalage = RegleLogoZapping.INSTANCE.decalage(page.getHabillage$app() != null, ov.getWidth() > 0 ? ov.getWidth() : dm.widthPixels, ov.getHeight() > 0 ? ov.getHeight() : dm.heightPixels);
        float vdx = ((Number) decalage.getFirst()).floatValue();
        float vdy = ((Number) decalage.getSecond()).floatValue();
        logoZapping.getVue().setTranslationX(vdx);
        logoZapping.getVue().setTranslationY(vdy);

        logoZapping.afficher(item, page.getImageLoader$app());
        // Removing the pending hide first leaves a single hide 15 000 ms after the latest zap,
        // however fast the user zaps.
        page.getHandler$app().removeCallbacks(page.getZappingMasquerPlusTard$app());
        page.getHandler$app().postDelayed(page.getZappingMasquerPlusTard$app(), 15000L);

        logoZapping.getVue().bringToFront();
    }

    public static final void zappingMasquerLogo(TvPage page) {
        page.getHandler$app().removeCallbacks(page.getZappingMasquerPlusTard$app());
        LogoZapping logoZapping = page.getZappingLogo$app();
        if (logoZapping != null) logoZapping.masquer();
    }
}
