/*
 * Path-based file system contract: listing a folder, existence and type checks, opening or
 * creating files as FileHandle objects, deleting, renaming and making directories, with the I/O
 * calls able to throw FileSystemException.
 */
package name.mivitec.fs;

import java.util.List;

public interface FileSystem {

    List<FileInfo> listFiles(String folderPath) throws FileSystemException;
    boolean exists(String path) throws FileSystemException;
    /**
     * Unlike the I/O calls, resolving and combining paths declare no checked exception.
     */
    String resolvePath(String path);
    String combinePath(String absolutePath, String relativePath);
    boolean isFile(String path) throws FileSystemException;
    boolean isDirectory(String path) throws FileSystemException;
    FileHandle openFile(String path) throws FileSystemException;
    FileHandle createFile(String path) throws FileSystemException;
    void delete(String path) throws FileSystemException;
    void createDirectory(String path) throws FileSystemException;

    void rename(String path, String newPath) throws FileSystemException;

    FileInfo getFileInfo(String path) throws FileSystemException;
}
