/*
 * Adapts a Dropbox Sync DbxFileSystem to the generic FileSystem interface. Each operation turns
 * its string paths into DbxPath objects, calls the matching Dropbox method and rethrows any
 * DbxException as FileSystemException. The path helpers build strings from DbxPath's private
 * canonical path. That path is read through a reflected field that is looked up once and kept in a
 * static. Opened or created files come back as DropboxFileHandle, and metadata as DropboxFileInfo.
 */
package name.mivitec.fs;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DropboxFileSystem implements FileSystem {

    private DbxFileSystem fileSystem;

    public DropboxFileSystem(DbxFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public List<FileInfo> listFiles(String path) throws FileSystemException {
        try {
            // Each entry returned for the folder is wrapped in DropboxFileInfo in the same order
            // the library lists them.
            List<DbxFileInfo> dbxFileInfoList = fileSystem.listFolder(new DbxPath(path));
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
            for (DbxFileInfo dbxFileInfo : dbxFileInfoList) {
                fileInfoList.add(new DropboxFileInfo(dbxFileInfo));
            }
            return fileInfoList;
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public boolean exists(String path) throws FileSystemException {
        try {
            return fileSystem.exists(new DbxPath(path));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    // DbxPath keeps its canonical path in a private field, read here via reflection
    private static Field canonPathField;
    private static String CANON_PATH_FIELD_NAME = "mCanonPath";

    /**
     * Looks the field up on first use and reuses it afterwards; NoSuchFieldException propagates if
     * DbxPath declares no field of that name.
     */
    private static Field getCanonPathField() throws NoSuchFieldException {
        if ( canonPathField == null) {
            canonPathField = DbxPath.class.getDeclaredField(CANON_PATH_FIELD_NAME);
            canonPathField.setAccessible(true);
        }
        return canonPathField;
    }


    /**
     * Any reflection failure, such as a missing field or denied access, is rethrown unchecked as
     * RuntimeException, so callers need not declare it.
     */
    public static String getCanonPath(DbxPath dbxPath) {
        try {
            Field field = getCanonPathField();
            return (String)field.get(dbxPath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getParent(String path) {
        DbxPath dbxPath = new DbxPath(path);
        String canonParent = getCanonPath(dbxPath.getParent());
        // An empty canonical string is turned into "/", so a parent that canonicalises to "" comes
        // back as the root path.
        return !canonParent.equals("") ? canonParent : "/";
    }

    @Override
    public String resolvePath(String path) {
        String canonPath = getCanonPath(new DbxPath(path));
        return !canonPath.equals("") ? canonPath : "/";
    }

    @Override
    public String combinePath(String path, String relPath) {
        // Unlike resolvePath and getParent, no "/" substitution is applied, so an empty canonical
        // result is returned as an empty string.
        return getCanonPath(new DbxPath(new DbxPath(path), relPath));
    }

    @Override
    public boolean isFile(String path) throws FileSystemException {
        try {
            return fileSystem.exists(new DbxPath(path));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public boolean isDirectory(String path) throws FileSystemException {
        try {
            return fileSystem.isFolder(new DbxPath(path));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileHandle openFile(String path) throws FileSystemException {
        try {
            return new DropboxFileHandle(fileSystem.open(new DbxPath(path)));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileHandle createFile(String path) throws FileSystemException {
        try {
            return new DropboxFileHandle(fileSystem.create(new DbxPath(path)));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void delete(String path) throws FileSystemException {
        // A delete of the exact string "/" returns without calling Dropbox, so the root is never
        // removed through this path.
        if (path.equals("/"))
            return;
        try {
            fileSystem.delete(new DbxPath(path));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void createDirectory(String path) throws FileSystemException {
        try {
            fileSystem.createFolder(new DbxPath(path));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void rename(String from, String to) throws FileSystemException {
        try {
            fileSystem.move(new DbxPath(from), new DbxPath(to));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileInfo getFileInfo(String path) throws FileSystemException {
        try {
            return new DropboxFileInfo(fileSystem.getFileInfo(new DbxPath(path)));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }
}
