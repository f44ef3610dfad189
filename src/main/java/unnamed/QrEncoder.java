package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

/** Draws a text as a QR code of the given size (zxing). */
public final class QrEncoder {
    private QrEncoder() {
    }

    public static BitMatrix encode(Map<EncodeHintType, ?> hints, int width, String contents, int height) throws WriterException {
        return new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
    }
}
