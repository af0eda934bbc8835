/*
 * Wraps another FileSystem and remembers the answers to listing, can-list, is-file, entry and
 * parent-path queries in maps keyed mostly by absolute path; everything else is forwarded to the
 * delegate. listChildren also fills the is-file, is-folder and path maps from each child it
 * returns, so a later isFile on a listed child is answered without calling the delegate. Creating,
 * deleting and moving do not touch any cache, so clearCaches is the only way to drop stale
 * answers. Each cached query holds its own map's monitor while it computes, so concurrent callers
 * of the same query run one at a time.
 */
package name.mivitec.fs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachingFileSystem implements FileSystem {
    /**
     * Listings keyed by the folder's absolute path; a stored value can be null.
     */
    private Map<String, List<FileEntry>> childrenCache = new HashMap<>();
    /**
     * Holds canListChildren answers; exists itself is never cached.
     */
    private Map<String, Boolean> existsCache = new HashMap<>();
    // pathCache and isFileCache are also filled by listChildren under the childrenCache lock, so
    // both lock themselves on every call, on the same monitor that getParentPath and isFile take.
    private Map<AbsolutePathId, String> pathCache = Collections.synchronizedMap(new HashMap<AbsolutePathId, String>());
    private Map<String, FileEntry> entryCache = new HashMap<>();
    private Map<String, Boolean> isFileCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private Map<String, Boolean> isFolderCache = new HashMap<>();

    private final FileSystem delegate;

    public CachingFileSystem(FileSystem delegate) {
        this.delegate = delegate;
    }

    /**
     * Drops every cached answer, which is needed after changes, because the write methods below
     * leave the caches untouched.
     */
    public void clearCaches() {
        childrenCache.clear();
        existsCache.clear();
        pathCache.clear();
        entryCache.clear();
        isFileCache.clear();
        isFolderCache.clear();
    }

    @Override
    public List<FileEntry> listChildren(IPathId id) throws FileSystemException {
        // The whole miss path runs under the lock, so two threads listing the same folder make one
        // delegate call; the same lock also serialises listings of different folders.
        synchronized (childrenCache) {
            String absolutePath = id.getAbsolutePath(delegate);
            List<FileEntry> list = childrenCache.get(absolutePath);
            // A null list from the delegate is stored but reads back as a miss, so it is fetched
            // again on the next call.
            if (list == null) {
                list = delegate.listChildren(id);
                childrenCache.put(absolutePath, list);
                // Each child is recorded as file or folder from the entry itself; for example,
                // listing /a with the file child /a/b.txt stores isFile true for /a/b.txt.
                if (list != null) {
                    for (FileEntry entry : list) {
                        String childPath = entry.getPath().getAbsolutePath(delegate);
                        isFileCache.put(childPath, !entry.isFolder());
                        isFolderCache.put(childPath, entry.isFolder());
                        pathCache.put(entry.getPath(), childPath);
                    }
                }
            }
            return list;
        }
    }

    @Override
    public boolean canListChildren(IPathId id) throws FileSystemException {
        synchronized (existsCache) {
            String absolutePath = id.getAbsolutePath(delegate);
            Boolean canList = existsCache.get(absolutePath);
            if (canList == null) {
                canList = delegate.canListChildren(id);
                // The delegate returns a primitive, so the stored value is never null and a cached
                // answer is never fetched again.
                existsCache.put(absolutePath, canList);
            }
            return canList;
        }
    }

    @Override
    public boolean exists(IPathId id) throws FileSystemException {
        // Forwarded uncached on every call, unlike canListChildren.
        return delegate.exists(id);
    }

    @Override
    public boolean isFile(IPathId id) throws FileSystemException {
        synchronized (isFileCache) {
            String absolutePath = id.getAbsolutePath(delegate);
            Boolean isFile = isFileCache.get(absolutePath);
            if (isFile == null) {
                isFile = delegate.isFile(id);
                isFileCache.put(absolutePath, isFile);
            }
            return isFile;
        }
    }

    @Override
    public FileContent getFile(IPathId id) throws FileSystemException {
        return delegate.getFile(id);
    }

    @Override
    public FileContent createFile(IPathId parent, String title) throws FileSystemException {
        // Goes straight to the delegate, so a new child is missing from a cached listing of its
        // parent until clearCaches runs.
        return delegate.createFile(parent, title);
    }

    @Override
    public FileContent createFolder(IPathId parent, String title) throws FileSystemException {
        return delegate.createFolder(parent, title);
    }

    @Override
    public void delete(IPathId id) throws FileSystemException {
        delegate.delete(id);
    }

    @Override
    public void move(IPathId target, ChildPathId newParent) throws FileSystemException {
        delegate.move(target, newParent);
    }

    @Override
    public FileEntry getEntry(IPathId id) throws FileSystemException {
        synchronized (entryCache) {
            String absolutePath = id.getAbsolutePath(delegate);
            FileEntry entry = entryCache.get(absolutePath);
            // A null entry is stored but reads back as a miss, so the delegate is asked again next
            // time.
            if (entry == null) {
                entry = delegate.getEntry(id);
                entryCache.put(absolutePath, entry);
            }
            return entry;
        }
    }

    @Override
    public AbsolutePathId getRootPath() throws FileSystemException {
        return delegate.getRootPath();
    }

    @Override
    public String getParentPath(AbsolutePathId id) throws FileSystemException {
        synchronized (pathCache) {
            String path = pathCache.get(id.getAbsolutePath(delegate));
            if (path == null) {
                path = delegate.getParentPath(id);
                pathCache.put(id, path);
            }
            return path;
        }
    }

    @Override
    public String getChildPath(IPathId parent, String title) throws FileSystemException {
        return delegate.getChildPath(parent, title);
    }

    @Override
    public String getName(String absolutePath) throws FileSystemException {
        return delegate.getName(absolutePath);
    }
}
