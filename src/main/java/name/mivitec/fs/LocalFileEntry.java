/*
 * Adapts a java.io.File to FileEntry. Each getter queries the file system when called; nothing is
 * cached.
 */
package name.mivitec.fs;

import java.io.File;

public class LocalFileEntry implements FileEntry {

    private File file;

    public LocalFileEntry(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return (isFolder() ? "folder " : "file ") + getPath();
    }

    @Override
    public AbsolutePathId getPath() {
        return new AbsolutePathId(file.getAbsolutePath());
    }

    @Override
    public String getName() {
        // The name rule is shared with LocalFileSystem.getFileName.
        return LocalFileSystem.getFileName(file);
    }

    @Override
    public long getSize() {
        // File.length returns 0 for a missing file, so absence reads as an empty file.
        return file.length();
    }

    @Override
    public boolean isFolder() {
        // isDirectory is false for missing paths, so they report as files.
        return file.isDirectory();
    }
}
