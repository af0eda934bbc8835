/*
 * Builds JavaFileSystemThread instances, one new unstarted thread for each runnable passed in.
 */
package name.mivitec.fs;

import java.io.Serializable;

public class JavaFileSystemThreadFactory implements Serializable, IFileSystemThreadFactory {
    @Override
    public Startable buildThread(Runnable runnable) {
        return new JavaFileSystemThread(runnable);
    }
}
