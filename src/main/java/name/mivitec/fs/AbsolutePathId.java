/*
 * Path identifier that carries a complete path string, so resolving its absolute path needs no
 * file system call; only the title asks the file system to extract the name. Equality and hash
 * code use the path string alone, so instances can serve as map keys, as CachingFileSystem does.
 */
package name.mivitec.fs;

public class AbsolutePathId implements IPathId {
    private String path;

    @Override
    public String getTitle(FileSystem fileSystem) throws FileSystemException {
        return fileSystem.getName(path);
    }

    @Override
    public String getAbsolutePath(FileSystem fileSystem) {
        return path;
    }

    public String getAbsolutePath() {
        return path;
    }

    /**
     * Leaves path null; only the one-argument constructor rejects a null path.
     */
    public AbsolutePathId() {

    }

    public AbsolutePathId(String path) {
        this();
        this.path = path;

        if (this.path == null) {
            throw new RuntimeException("path can't be null");
        }
    }

    /**
     * Rebuilds this path as parent plus title: the parent comes from the file system's
     * getParentPath and the title from getName, and either call can throw.
     */
    public ChildPathId asChildPath(FileSystem fileSystem) throws FileSystemException {
        return new ChildPathId(new AbsolutePathId(fileSystem.getParentPath(this)), this.getTitle(fileSystem));
    }

    @Override
    public String toString() {
        return "AbsolutePathId{" +
                "path='" + path + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AbsolutePathId) {
            AbsolutePathId id = (AbsolutePathId)o;
            if (id != null) {
                return id.path.equals(path);
            }
        }
        return false;
    }
}
