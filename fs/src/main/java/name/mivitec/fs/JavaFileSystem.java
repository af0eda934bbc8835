/*
 * Implements the FileSystem operations on string paths by building a java.io.File for each call
 * and delegating to it, wrapping results in JavaFileInfo and JavaFileHandle. No state is kept
 * between calls. createDirectory, delete and rename return nothing, so callers get no success
 * signal from them; createFile alone reports a failure, by rethrowing IOException as
 * FileSystemException.
 */
package name.mivitec.fs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JavaFileSystem implements FileSystem {

    public List<FileInfo> listFiles(String path) {
        File rootDir = new File(path);
        String[] fileNames = rootDir.list();

        List<FileInfo> files = new ArrayList<FileInfo>();
        // Each child File is built against rootDir, so every entry carries the listed directory's
        // path and not just its bare name.
        for(String name: fileNames) {
            files.add(new JavaFileInfo(new File(rootDir, name)));
        }
        return files;
    }

    public boolean canRead(String path) {
        File file = new File(path);
        return file.canRead();
    }

    public String getParent(String path) {
        File file = new File(path);
        return file.getParent();
    }

    public String resolvePath(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * Joins the two parts with the platform separator; for example ("a", "b.txt") gives "a/b.txt"
     * on Unix-like systems.
     */
    public String combinePath(String path, String name) {
        return new File(path, name).getPath();
    }

    public boolean exists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public boolean isFile(String path) {
        File file = new File(path);
        return file.exists();
    }

    public boolean isDirectory(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    @Override
    public FileHandle openFile(String path) {
        return new JavaFileHandle(new File(path));
    }

    @Override
    public FileHandle createFile(String path) throws FileSystemException {
        File file = new File(path);
        try {
            // An already existing file is left untouched and a handle to it is still returned.
            file.createNewFile();
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
        return new JavaFileHandle(file);
    }

    @Override
    public void createDirectory(String path) {
        File file = new File(path);
        file.mkdir();
    }

    // deletes recursively: children first, then the entry itself
    @Override
    public void delete(String path) {
        File file = new File(path);
        // Children are passed as absolute paths, so the recursion does not depend on how the
        // caller wrote the path; a directory has to be emptied before File.delete can remove it.
        if (isDirectory(path)) {
            String[] childrenNames = file.list();
            for (String childName: childrenNames) {
                delete(new File(file, childName).getAbsolutePath());
            }
        }
        file.delete();
    }

    @Override
    public void rename(String path, String targetPath) {
        File oldFile = new File(path);
        File targetFile = new File(targetPath);
        oldFile.renameTo(targetFile);
    }

    @Override
    public FileInfo getFileInfo(String path) throws FileSystemException {
        return new JavaFileInfo(new File(path));
    }
}
