// Stand-in for Google Play services vision's BarcodeDetector: it hands decoding on to ZXing, for
// the formats that setBarcodeFormats names and no others.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumSet;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        EnumSet<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
        if ((formats & Barcode.QR_CODE) != 0) {
            possible.add(BarcodeFormat.QR_CODE);
        }
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            possible.add(BarcodeFormat.DATA_MATRIX);
        }
        reader.setHints(Map.of(DecodeHintType.POSSIBLE_FORMATS, possible, DecodeHintType.TRY_HARDER, true));
    }

    /**
     * This is always true here. Play services gives false while the detector's dependencies are
     * still missing on the device.
     */
    public boolean isOperational() {
        return true;
    }

    @Override
    protected synchronized SparseArray<Barcode> detect(int width, int height, int[] pixels) {
        // This holds at most one code, at key 0. Play services returns every code found in the
        // frame.
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Barcode barcode = new Barcode();
            barcode.displayValue = reader.decodeWithState(bitmap).getText();
            found.put(0, barcode);
        } catch (ReaderException e) {
            // Nothing readable of the asked formats in this frame.
        }
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
