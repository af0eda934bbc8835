/*
 * Unchecked error raised by FileDownloader.checkSpace, carrying the directory checked and the
 * bytes required and available; ActivityInstallListener turns these into a readable message.
 */
package name.mivitec.android.cppdroid.init;

import java.io.File;

public class SpaceException extends RuntimeException {
  private File path;
  private long requiredBytes, availableBytes;

  public File getPath() {
    return path;
  }

  public long getAvailableBytes() {
    return availableBytes;
  }

  public long getRequiredBytes() {
    return requiredBytes;
  }

  public SpaceException(File path, long requiredBytes, long availableBytes) {
    this.path = path;
    this.requiredBytes = requiredBytes;
    this.availableBytes = availableBytes;
  }
}
