/*
 * Checked exception for file system calls, built only by wrapping another exception.
 */
package name.mivitec.fs;

public class FileSystemException extends Exception {

    public FileSystemException(Exception cause) {
        super(cause);
    }
}
