/*
 * Copies an input stream into a file through a reused 1024-byte buffer, closing both streams when
 * done, even if a read or write fails.
 */
package name.mivitec.android.helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The buffer is an instance field, so one instance should not run two copies at once.
 */
public class StreamCopier {
    private byte[] buffer = new byte[1024];

    public void copy(InputStream input, File to) throws IOException {
        OutputStream output = new BufferedOutputStream(new FileOutputStream(to));
        try {
            int len;
            // The loop ends when read returns -1 at end of stream, and also on a read of 0 bytes.
            while ((len = input.read(buffer, 0, buffer.length)) > 0){
              output.write(buffer, 0, len);
            }
        }        
        finally {
            input.close();
            output.close();
        }
    }

}
