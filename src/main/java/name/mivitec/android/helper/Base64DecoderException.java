package name.mivitec.android.helper;

/**
 * Thrown by Base64Decoder for input that is not Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
