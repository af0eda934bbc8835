/*
 * Decorates another file system factory so that each file system it builds is wrapped in a
 * CachingFileSystem, while isInit and deinit pass straight through to the wrapped factory.
 */
package name.mivitec.fs;

public class CacheWrapperFactory implements IFileSystemFactory {
    public IFileSystemFactory fileSystemFactory;

    public CacheWrapperFactory(IFileSystemFactory fileSystemFactory) {
        this.fileSystemFactory = fileSystemFactory;
    }

    @Override
    public boolean isInit() throws FileSystemException {
        return fileSystemFactory.isInit();
    }

    @Override
    public void deinit() throws FileSystemException {
        fileSystemFactory.deinit();
    }

    @Override
    public FileSystem build() throws FileSystemException {
        // Each build makes a new wrapper with empty caches, so built file systems share no cached
        // answers.
        return new CachingFileSystem(fileSystemFactory.build());
    }
}
