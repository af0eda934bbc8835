package name.mivitec.fs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common methods for streams.
 *
 */
public class StreamUtils {

    public static String readToString(InputStream input, int bufferSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        byte[] buffer = new byte[bufferSize];
        while (true) {
            // Read byte from input stream
            int length = input.read(buffer);
            // read returns -1 at end of stream, and a zero-length read also ends the loop, so
            // bufferSize 0 yields an empty string.
            if (length > 0) {
                // Keep the bytes; they are decoded at the end, so no character is split
                bytes.write(buffer, 0, length);
            } else {
                break;
            }
        }
        return bytes.toString();
    }
}
