package name.mivitec.fs;

/**
 * Metadata of one item. The format of its path depends on the file system.
 */
public interface FileEntry {

    AbsolutePathId getPath();

    String getName3();

    long getSize2();

    boolean isFolder()
            throws FileSystemException;
}
