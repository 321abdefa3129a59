/*
 * Stand-in for the terminal vendor's Decoder (com.evretec.smartposapi.barcode; no registry serves it): sets up the bar code decoders.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;

public class Decoder {

    public static void initDecoder(Context context) {
        DecoderFactory.getInstance().init(context);
    }
}
