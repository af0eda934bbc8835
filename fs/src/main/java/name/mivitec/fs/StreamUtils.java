package name.mivitec.fs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static String readStream(InputStream is, int bufferSize) throws IOException {
        // collect all bytes first so multi-byte characters are not split at buffer boundaries
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte [] buffer = new byte[bufferSize];
        int readCount;
        // A bufferSize of 0 makes read return 0, so the loop ends with an empty string.
        while ( (readCount = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, readCount);
        }
        // Decodes with the platform default charset.
        return new String(bytes.toByteArray());
    }

}
