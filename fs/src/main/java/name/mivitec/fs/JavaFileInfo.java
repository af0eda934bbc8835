/*
 * Exposes read-only facts about one java.io.File; each getter asks the file system at call time,
 * so results reflect the file's state when queried, not when the object was built.
 */
package name.mivitec.fs;

import java.io.File;

public class JavaFileInfo implements FileInfo {

    private File file;

    public JavaFileInfo(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public String getParentPath() {
        return file.getParent();
    }

    public long getSize() {
        return file.length();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }
}
