// Stand-in for Google Play services vision's Barcode: the format flags and the value that
// bcevents reads.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public String displayValue;
}
