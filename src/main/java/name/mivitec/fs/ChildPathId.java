/*
 * Path identifier built from a parent identifier and a child title. Its absolute path is resolved
 * on demand by asking the file system to join the two, so the result depends on the file system
 * passed in. The title is known without any file system call. Equality compares the title and then
 * the parent, and the hash code is the sum of both parts' hashes.
 */
package name.mivitec.fs;

public class ChildPathId implements IPathId {
    private IPathId parent;
    private String title;

    public IPathId getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Leaves parent and title null; only the two-argument constructor checks them.
     */
    public ChildPathId() {

    }

    public ChildPathId(IPathId parent, String title) {
        this();
        this.parent = parent;
        this.title = title;

        // Both parts are required because getAbsolutePath, hashCode and equals dereference them.
        if (this.parent == null) {
            throw new RuntimeException("parent can't be null");
        }

        if (this.title == null) {
            throw new RuntimeException("title can't be null");
        }
    }

    @Override
    public String getAbsolutePath(FileSystem fileSystem) throws FileSystemException {
        return fileSystem.getChildPath(parent, title);
    }

    @Override
    public String getTitle(FileSystem fileSystem) {
        return title;
    }

    @Override
    public String toString() {
        return "ChildPathId{" +
                "parent=" + parent +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // A sum is order-blind: a parent hashing to 10 with a title hashing to 5 gives 15, the
        // same as hashes 5 and 10, and equals settles such collisions.
        return parent.hashCode() + title.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof ChildPathId) {
            ChildPathId id = (ChildPathId)o;
            if (id != null) {
                // Titles are compared first, so the parent comparison, which may recurse through
                // nested ids, runs only when the titles match.
                if (id.getTitle().equals(getTitle())) {
                    if (id.getParent().equals(getParent())) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
