/*
 * Maps path ids onto java.io.File objects in local device storage. Most methods resolve the id
 * with getAbsolutePath(this), then query or change the file, and report a missing path or a failed
 * operation as a FileSystemException instead of a false return. Results are wrapped in
 * LocalFileEntry or LocalFile. delete walks the tree recursively through isDirectory and
 * ChildPathId. The class has no fields, so no state is kept between calls.
 */
package name.mivitec.fs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FileSystem for local(android) devices storage.
 *
 */
public class LocalFileSystem implements FileSystem {

    @Override
    public List<FileEntry> listChildren(IPathId pathId) throws FileSystemException {
        File dir = new File(pathId.getAbsolutePath(this));
        if (dir.exists()) {
            List<FileEntry> entries = new ArrayList<FileEntry>();

            String[] names = dir.list();
            // File.list() returns null when the path exists but cannot be listed, for example a
            // plain file; the caller then gets an empty list that cannot be added to.
            if (names == null) {
                entries = Collections.emptyList();
            } else {
                for (String name : names) {
                    File childFile = new File(dir, name);
                    entries.add(new LocalFileEntry(childFile));
                }
            }
            return entries;
        } else {
            throw new FileSystemException("Directory does not exist");
        }
    }

    @Override
    public boolean canListChildren(IPathId pathId) throws FileSystemException {
        File dir = new File(pathId.getAbsolutePath(this));
        // canRead returns false for a missing path instead of throwing, unlike isFile and
        // isDirectory.
        return dir.canRead();
    }

    @Override
    public boolean exists(IPathId pathId) throws FileSystemException {
        File dir = new File(pathId.getAbsolutePath(this));
        return dir.exists();
    }

    @Override
    public boolean isFile(IPathId pathId) throws FileSystemException {
        File file = new File(pathId.getAbsolutePath(this));
        // A missing path throws instead of returning false, so callers must check exists first.
        if (file.exists()) {
            return file.isFile();
        } else {
            throw new FileSystemException("File does not exist");
        }
    }

    public boolean isDirectory(IPathId pathId) throws FileSystemException {
        File file = new File(pathId.getAbsolutePath(this));
        if (file.exists()) {
            return file.isDirectory();
        } else {
            throw new FileSystemException("Folder does not exist");
        }
    }

    @Override
    public FileContent getFile(IPathId pathId) throws FileSystemException {
        File javaFile = new File(pathId.getAbsolutePath(this));
        if (javaFile.exists()) {
            return new LocalFile(javaFile);
        } else {
            throw new FileSystemException("File does not exist");
        }
    }

    @Override
    public FileContent createFile(IPathId parentPathId, String name) throws FileSystemException {
        // create child
        File file = new File(parentPathId.getAbsolutePath(this), name);
        try {
            // createNewFile returns false when the name is already taken, so an existing file or
            // folder causes "Failed to create file"; an IOException, for example from a missing
            // parent folder, is wrapped below.
            boolean isCreated = file.createNewFile();
            if (isCreated) {
                return new LocalFile(file);
            } else {
                throw new FileSystemException("Failed to create file");
            }
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileContent createFolder(IPathId parentPathId, String name) throws FileSystemException {
        // create child
        File file = new File(parentPathId.getAbsolutePath(this), name);
        // mkdir creates only the last path level, so it returns false if the parent is missing or
        // the name already exists.
        boolean isCreated = file.mkdir();
        if (isCreated) {
            return new LocalFile(file);
        } else {
            throw new FileSystemException("Failed to create directory");
        }
    }

    @Override
    public void delete(IPathId pathId) throws FileSystemException {
        // A path that does not exist is skipped without an error.
        File file = new File(pathId.getAbsolutePath(this));
        // delete
        if (file.exists()) {
            // рекурсивно удаляем дочерние объекты
            boolean isFolder = isDirectory(pathId);
            if (isFolder) {
                String[] names = file.list();
                if (names != null) {
                    for (String name : names) {
                        // Each child is addressed as a ChildPathId under the parent's absolute
                        // path, so the recursion goes back through this same method. Deleting
                        // folder /a with child b removes /a/b first, then /a.
                        String parentPathString = pathId.getAbsolutePath(this);
                        AbsolutePathId parentPathId = new AbsolutePathId(parentPathString);
                        IPathId childPathId = new ChildPathId(parentPathId, name);
                        delete(childPathId);
                    }
                }
            }

            // File.delete cannot remove a non-empty folder, so the children must be deleted before
            // this call.
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                throw new FileSystemException("Failed to delete file");
            }
        }
    }

    @Override
    public void move(IPathId pathId, ChildPathId folderPathId) throws FileSystemException {
        File selfFile = new File(pathId.getAbsolutePath(this));
        if (!selfFile.exists()) {
            throw new FileSystemException("Src does not exist");
        }
        // The source is renamed to exactly the path folderPathId resolves to, so that id must name
        // the destination entry itself; a false return from renameTo becomes an exception.
        if (!selfFile.renameTo(new File(folderPathId.getAbsolutePath(this)))) {
            throw new FileSystemException("Failed to move");
        }
    }

    @Override
    public FileEntry getEntry(IPathId pathId) throws FileSystemException {
        File file = new File(pathId.getAbsolutePath(this));
        if (file.exists()) {
            return new LocalFileEntry(file);
        } else {
            throw new FileSystemException("File does not exist");
        }
    }

    @Override
    public AbsolutePathId getRootPath() throws FileSystemException {
        return new AbsolutePathId("/");
    }

    @Override
    public String getParentPath(AbsolutePathId childPathId) {
        File file = new File(childPathId.getAbsolutePath(this));
        // File.getParent returns null for "/", so the root path yields null.
        return file.getParent();
    }

    @Override
    public String getChildPath(IPathId parentPathId, String childRelativePath) throws FileSystemException {
        // Only "/" is rejected. For example, "a/b" throws, while "b" under "/x" returns "/x/b".
        if (childRelativePath.contains("/")) {
            throw new FileSystemException("Child path should be relative path");
        }
        File file = new File(parentPathId.getAbsolutePath(this), childRelativePath);
        return file.getAbsolutePath();
    }

    @Override
    public String getName(String absolutePathString) {
        return getFileName(new File(absolutePathString));
    }

    /**
     * Gets human-readable filename.
     * Particularly it solves (/) filename issue (FileSystem root path case).
     * @param file Local file
     * @return File name, "/" for root folder
     */
    static String getFileName(File file) {
        String fileName = file.getName();
        // File.getName returns an empty string for the root "/", so the root is given the name
        // "/".
        if (fileName.equals("")) {
            fileName = "/";
        }
        return fileName;
    }
}
