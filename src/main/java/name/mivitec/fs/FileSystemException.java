/*
 * Checked exception thrown by file system operations, either wrapping a cause or carrying a
 * message.
 */
package name.mivitec.fs;

public class FileSystemException extends Exception {
    public FileSystemException(Exception cause) {
        super(cause);
    }

    public FileSystemException(String message) {
        super(message);
    }
}
