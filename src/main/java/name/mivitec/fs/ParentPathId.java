/*
 * Path identifier for the parent folder of a given absolute path, resolved on demand. The absolute
 * path comes from the file system's getParentPath, and the title comes from getName applied to
 * that result, so a title costs two file system calls. Equality and hashing follow the absolute
 * path the identifier was built from.
 */
package name.mivitec.fs;

public class ParentPathId implements IPathId {
    private AbsolutePathId parent;

    public AbsolutePathId getParent() {
        return parent;
    }

    public ParentPathId() {

    }

    public ParentPathId(AbsolutePathId parent) {
        this();
        this.parent = parent;
    }

    @Override
    public String getTitle(FileSystem fileSystem) throws FileSystemException {
        // Resolves the parent path first; with a file system that splits on slashes, /a/b gives
        // the parent /a and the title a.
        return fileSystem.getName(getAbsolutePath(fileSystem));
    }

    @Override
    public String getAbsolutePath(FileSystem fileSystem) throws FileSystemException {
        return fileSystem.getParentPath(parent);
    }

    @Override
    public int hashCode() {
        return parent.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ParentPathId) {
            ParentPathId id = (ParentPathId)o;
            if (id != null) {
                return id.getParent().equals(getParent());
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ParentPathId{" +
                "parent=" + parent +
                '}';
    }
}
