package name.mivitec.fs;

import java.io.Serializable;

/** Serializable factory of file system threads. */
public interface IFileSystemThreadFactory extends Serializable {
    /**
     * JavaFileSystemThreadFactory returns the wrapper not yet started.
     */
    Startable buildThread(Runnable runnable);
}
