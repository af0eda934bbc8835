package name.mivitec.fs;

import java.util.List;

/**
 * Storage backend. Its path strings are implementation-specific: Dropbox paths, encoded Drive ids,
 * or local absolute paths.
 */
public interface FileSystem {

    AbsolutePathId getRootPath()
            throws FileSystemException;

    String getName(String absolutePath)
            throws FileSystemException;

    boolean exists(IPathId pathId)
            throws FileSystemException;

    //
    // Entry
    //

    FileEntry getEntry(IPathId pathId)
            throws FileSystemException;


    //
    // Folder
    //

    /**
     * Check if fileSystem is in state that we can get list of children (like authorization)
     */
    boolean canListChildren(IPathId pathId)
            throws FileSystemException;

    List<FileEntry> listChildren(IPathId pathId)
            throws FileSystemException;

    String getParentPath(AbsolutePathId pathId)
            throws FileSystemException;

    /**
     * Get absolute path to folder's child
     * @return absolute path of folder's child
     */
    String getChildPath(IPathId pathId, String childName)
            throws FileSystemException;

    /**
     * Create file inside folder.
     */
    FileContent createFile(IPathId parentPathId, String title)
            throws FileSystemException;

    FileContent createFolder(IPathId parentPathId, String title)
            throws FileSystemException;

    void delete(IPathId pathId)
            throws FileSystemException;

    void move(IPathId fromPathId, ChildPathId toParentAndChild)
            throws FileSystemException;

    //
    // File
    //

    boolean isFile(IPathId pathId)
            throws FileSystemException;

    FileContent getFile(IPathId pathId)
            throws FileSystemException;
}
