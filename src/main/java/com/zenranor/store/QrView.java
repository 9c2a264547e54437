/*
 * Builds a QR bitmap for a text string on the device, with a four-module white border and
 * whole-number pixel scaling.
 */
package com.zenranor.store;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.nayuki.qrcodegen.QrCode;

/**
 * QrView renders a QR code for a URL as a Bitmap. The code is generated on the
 * device, with no network access.
 */
final class QrView {

    private QrView() {}

    /** Black-on-white QR for {@code url}, scaled to roughly {@code px} square. */
    static Bitmap render(String url, int px) {
        QrCode qr = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);   // ~15% damage-tolerant

        int modules = qr.size;
        int quiet = 4;                              // standard quiet zone, in modules
        int total = modules + quiet * 2;

        // One pixel per module, so the loop writes each module offset by the quiet zone.
        Bitmap raw = Bitmap.createBitmap(total, total, Bitmap.Config.ARGB_8888);
        raw.eraseColor(Color.WHITE);                // whole bitmap is the quiet zone
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (qr.getModule(x, y)) {
                    raw.setPixel(x + quiet, y + quiet, Color.BLACK);
                }
            }
        }

        // Nearest-neighbour upscale to integer multiples, so the modules stay crisp.
        int scale = Math.max(1, px / total);
        int scaled = total * scale;
        return Bitmap.createScaledBitmap(raw, scaled, scaled, false);
    }
}
