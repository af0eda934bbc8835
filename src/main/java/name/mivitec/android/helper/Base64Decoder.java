/*
 * Decodes Base64 bytes with Android's decoder in default mode and turns its
 * IllegalArgumentException into a checked Base64DecoderException.
 */
package name.mivitec.android.helper;

import android.util.Base64;

/**
 * Decodes Base64 text.
 */
public class Base64Decoder {

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return Base64.decode(source, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Not Base64", e);
        }
    }
}
