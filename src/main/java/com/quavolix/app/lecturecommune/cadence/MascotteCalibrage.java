/*
 * Puts a full-screen black overlay over the activity's content view, with a MascotteTele view and
 * a centred caption stacked in its middle, and takes it away again. montrer and retirer share the
 * vue field. montrer builds and attaches the overlay only while vue is null. retirer detaches
 * whatever vue holds and clears it, so repeated calls of either method do nothing. All sizes scale
 * with the screen width in pixels.
 */
package com.quavolix.app.lecturecommune.cadence;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.ui.scene.MascotteTele;

import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

public final class MascotteCalibrage {
    private final Activity activite;
    /**
     * The attached overlay, or null when none is shown; it is the guard that keeps montrer from
     * stacking a second overlay.
     */
    private View vue;

    public MascotteCalibrage(Activity activite) {
        this.activite = activite;
    }

    public final void montrer() {
        if (this.vue != null) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) this.activite.findViewById(android.R.id.content);
        if (viewGroup == null) {
            return;
        }
        // Sizes come from the display width: on a 1920-pixel-wide screen the text is 40 px, the
        // mascot 274 px wide and the gap above the text 24 px.
        int largeur = this.activite.getResources().getDisplayMetrics().widthPixels;
        MascotteTele mascotteTele = new MascotteTele(this.activite);
        mascotteTele.setFocusable(false);
        TextView textView = new TextView(this.activite);
        textView.setText(Tr.INSTANCE.t("Je calibre l'image avec votre TV…"));
        textView.setTextColor(-1);
        textView.setTextSize(0, largeur / 48.0f);
        textView.setGravity(Gravity.CENTER);
        textView.setFocusable(false);
        LinearLayout linearLayout = new LinearLayout(this.activite);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(mascotteTele, new LinearLayout.LayoutParams(largeur / 7, -2));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.topMargin = largeur / 80;
        linearLayout.addView(textView, layoutParams);
        FrameLayout frameLayout = new FrameLayout(this.activite);
        frameLayout.setBackgroundColor(-16777216);
        frameLayout.setFocusable(false);
        frameLayout.setClickable(false);
        // Descendants are blocked from taking focus, and the frame itself is neither focusable nor
        // clickable, so nothing inside the overlay can take focus.
        frameLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        viewGroup.addView(frameLayout, new ViewGroup.LayoutParams(-1, -1));
        this.vue = frameLayout;
    }

    public final void retirer() {
        View view = this.vue;
        if (view == null) {
            return;
        }
        // vue is cleared before detaching, so even if removeView throws, the overlay is forgotten
        // and a later montrer builds a new one.
        this.vue = null;
        Object resultat;
        try {
            ViewParent parent = view.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(view);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // Only a thrown exception is reported; a view with no ViewGroup parent is simply left
        // where it is.
        Throwable exceptionOrNull = Result.exceptionOrNull(resultat);
        if (exceptionOrNull != null) {
            Erreurs.INSTANCE.noter("cadence", "retirer la mascotte du recalage", exceptionOrNull);
        }
    }
}
