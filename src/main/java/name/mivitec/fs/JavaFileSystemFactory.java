/*
 * Factory for the local file system, which needs no setup, so isInit always returns true and
 * deinit does nothing.
 */
package name.mivitec.fs;

public class JavaFileSystemFactory implements IFileSystemFactory {
    @Override
    public boolean isInit() {
        return true;
    }

    @Override
    public void deinit() throws FileSystemException {
        // do nothing
    }

    @Override
    public FileSystem build() {
        return new LocalFileSystem();
    }
}
