/*
 * Shows a preview picture of an interface layout, clipped to a rounded rectangle. The constructor
 * decodes the drawable that imageDe picks. Any failure is logged through Erreurs and leaves no
 * image, so nothing is drawn. The bitmap is painted through a BitmapShader. onSizeChanged sets the
 * frame to the view bounds and gives the shader a matrix that covers the view and centres the
 * image, so onDraw only has to draw the rounded rectangle.
 */
package com.quavolix.app.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.quavolix.app.R;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.settings.SettingsStore;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;
import unnamed.Failure;
import unnamed.ResultUtils;

public final class ApercuInterfaceImage extends View {
    public static final Companion Companion = new Companion(null);
    private final Bitmap image;
    private final Paint peinture;
    private final RectF cadre;
    private final Matrix matrice;
    private final float rayon;

    public ApercuInterfaceImage(Context context,
                                SettingsStore.InterfaceLayout layout) {
        super(context);
        Object resultat;
        // A thrown decode failure is wrapped in Failure instead of escaping the constructor. The image
        // then ends up null, just as when decodeResource returns null.
        try {
            resultat = BitmapFactory.decodeResource(getResources(), Companion.imageDe(layout));
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("assistant", "lire l'image d'une interface", erreur);
        }
        image = (Bitmap) (resultat instanceof Failure ? null : resultat);
        // Flag 3 combines anti-aliasing and bitmap filtering.
        peinture = new Paint(3);
        cadre = new RectF();
        matrice = new Matrix();
        // Corner radius of 12 dp, converted to pixels.
        rayon = getResources().getDisplayMetrics().density * 12.0F;
        if (image != null) {
            Shader.TileMode mode = Shader.TileMode.CLAMP;
            peinture.setShader(new BitmapShader(image, mode, mode));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        RectF cadre = this.cadre;
        float rayon = this.rayon;
        canvas.drawRoundRect(cadre, rayon, rayon, peinture);
    }

    @Override
    public void onSizeChanged(int largeur, int hauteur, int ancienneLargeur, int ancienneHauteur) {
        super.onSizeChanged(largeur, hauteur, ancienneLargeur, ancienneHauteur);
        RectF cadre = this.cadre;
        float l = largeur;
        float h = hauteur;
        cadre.set(0.0F, 0.0F, l, h);
        Bitmap image = this.image;
        if (image != null) {
            // Remplit la vue en gardant les proportions, image centrée
            float echelle = Math.max(l / image.getWidth(), h / image.getHeight());
            matrice.reset();
            matrice.setScale(echelle, echelle);
            matrice.postTranslate((l - image.getWidth() * echelle) / 2.0F, (h - image.getHeight() * echelle) / 2.0F);
            Shader shader = peinture.getShader();
            // The shader exists only when the image decoded.
            if (shader != null) {
                shader.setLocalMatrix(matrice);
            }
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }

        public final int imageDe(SettingsStore.InterfaceLayout layout) {
            switch (layout) {
                case RAIL:
                    return R.drawable.apercu_calyne;
                case TOP_BAR:
                    return R.drawable.apercu_looping;
                case MARVIN:
                    return R.drawable.apercu_marvin;
                case FRIPON:
                    return R.drawable.apercu_fripon;
                // Layouts other than the four above reach ErreurImpossible.throwIllegalState.
                default:
                    ErreurImpossible.throwNoBranch();
                    return 0;
            }
        }
    }
}
