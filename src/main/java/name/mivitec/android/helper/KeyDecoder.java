/*
 * Stand-in for the decoder of the app's hidden billing key, which is not rebuilt: it decodes
 * nothing and gives no key (the billing stand-in needs none).
 */
package name.mivitec.android.helper;

public class KeyDecoder {

    public static String decode(byte[] data, byte[] key) {
        return null;
    }
}
