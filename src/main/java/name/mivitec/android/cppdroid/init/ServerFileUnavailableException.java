/*
 * Unchecked error naming a URL that gave no usable file; RepositoryLoader moves to the next mirror
 * on it.
 */
package name.mivitec.android.cppdroid.init;

public class ServerFileUnavailableException extends RuntimeException {
  private String url;

  public String getUrl() {
    return url;
  }

  public ServerFileUnavailableException() {
  }

  public ServerFileUnavailableException(String url) {
    this();
    this.url = url;
  }
}
