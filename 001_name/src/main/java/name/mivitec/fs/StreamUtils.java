package name.mivitec.fs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Common methods for streams.
 *
 */
public class StreamUtils {

    public static String readToString(InputStream inpstr, int bufferSize) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        byte[] buffer = new byte[bufferSize];
        while (true) {
            // Read byte from input stream
            int Len = inpstr.read(buffer);
            // read returns -1 at end of stream, and a zero-length read also ends the loop, so
            // bufferSize 0 yields an empty string.
            if (Len > 0) {
                // Write char from byte buffer
                stringBuilder.append(new String(buffer, 0, Len));
            } else {
                break;
            }
        }
        return stringBuilder.toString();
    }
}
