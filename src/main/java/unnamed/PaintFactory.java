package unnamed;

import android.graphics.Paint;

/** Makes the paints of the drawn views. */
public final class PaintFactory {
    private PaintFactory() {
    }

    public static Paint create(int flags, int color) {
        Paint paint = new Paint(flags);
        paint.setColor(color);
        return paint;
    }
}
