/*
 * Contract for a file's content: read or write the whole text as a String and get its entry
 * metadata.
 */
package name.mivitec.fs;

public interface FileContent {

    String read()
            throws FileSystemException;

    void write(String content)
            throws FileSystemException;

    FileEntry getEntry()
            throws FileSystemException;
}
