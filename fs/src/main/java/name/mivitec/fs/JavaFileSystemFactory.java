/*
 * Always reports itself as ready, builds a new stateless JavaFileSystem on each call, and hands
 * back the caller's default as the start path.
 */
package name.mivitec.fs;

public class JavaFileSystemFactory implements IFileSystemFactory {

    public boolean isInit() {
        return true;
    }

    public FileSystem build() {
        return new JavaFileSystem();
    }

    public String getStartPath(String defaultPath) {
        return defaultPath;
    }

}
