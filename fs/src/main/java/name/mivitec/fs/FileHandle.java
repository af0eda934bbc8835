/*
 * Contract for an opened file: whole-text read and write, metadata lookup, and closing.
 */
package name.mivitec.fs;

public interface FileHandle {

    String getPath();

    void close() throws FileSystemException;

    String readText() throws FileSystemException;

    void writeText(String text) throws FileSystemException;

    FileInfo getInfo() throws FileSystemException;
}
