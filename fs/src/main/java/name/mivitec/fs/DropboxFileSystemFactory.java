/*
 * Builds DropboxFileSystem instances from the account manager held in the
 * DropboxAccountManagerHolder singleton. isInit reports whether that manager has a linked account.
 * build reports an unset manager as a RuntimeException.
 */
package name.mivitec.fs;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;

public class DropboxFileSystemFactory implements IFileSystemFactory {
    @Override
    public boolean isInit() {
        return DropboxAccountManagerHolder.getInstance().getAccountManager().hasLinkedAccount();
    }

    @Override
    public FileSystem build() throws FileSystemException {
        try {
            DbxAccountManager accountManager = DropboxAccountManagerHolder.getInstance().getAccountManager();
            if (accountManager == null)
                throw new RuntimeException("DbxAccountManager is NULL. Set it in DropboxAccountManagerHolder singleton.");
            // Opens the file system for the currently linked account; an Unauthorized failure is
            // wrapped as FileSystemException.
            DbxFileSystem fileSystem = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
            return new DropboxFileSystem(fileSystem);

        } catch (DbxException.Unauthorized e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public String getStartPath(String defaultPath) {
        // Always starts at the root, whatever defaultPath is given.
        return "/";
    }
}
