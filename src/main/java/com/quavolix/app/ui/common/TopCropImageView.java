/*
 * Makes an image cover the whole view like CENTER_CROP but keeps it anchored to the top, by
 * computing its own image matrix. It also stores the URL last assigned to it, so callers can skip
 * reloading the same image.
 */
package com.quavolix.app.ui.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** ImageView scaled like CENTER_CROP but anchored to the top edge.
 * Also remembers the URL currently loaded in the view.
 */
public final class TopCropImageView extends ImageView {

    public static final Companion Companion = new Companion(null);

    /** Currently loaded URL for this view. */
    private String urlChargee = null;

    public TopCropImageView(Context ctx) {
        super(ctx);
        // The matrix set by applyTopCrop only takes effect with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    private void applyTopCrop() {
        Drawable d = getDrawable();
        if (d == null) return;
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return;  // not laid out yet or no intrinsic size
        // The larger ratio makes the image cover both dimensions. Example: a 400x300 view with a
        // 400x600 drawable gives scale 1 and no horizontal shift, so only the top 300 pixels are
        // shown.
        float scale = Math.max(vw / dw, vh / dh);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // ty = 0 (top) instead of (vh - dh*scale)/2 of CENTER_CROP; horizontal centered same as CENTER_CROP.
        m.postTranslate((vw - dw * scale) / 2f, 0f);
        setImageMatrix(m);
    }

    public final String getUrlChargee() {
        return urlChargee;
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-run whenever the size or the drawable changes, since both feed the matrix; before
        // layout, applyTopCrop returns without changing anything.
        applyTopCrop();
    }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        applyTopCrop();
    }

    public final void setUrlChargee(String urlChargee) {
        this.urlChargee = urlChargee;
    }

    public static int idPhotoWidth(int carouselInnerWidth) { return Companion.idPhotoWidth(carouselInnerWidth); }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** Width of an ID photo: 7/9 of the given size. */
        public final int idPhotoWidth(int carouselInnerWidth) {
            // Multiplies before dividing in integer math, so 900 gives 700 and 100 gives 77.
            return carouselInnerWidth * 7 / 9;
        }

        private Companion() {}
    }
}
