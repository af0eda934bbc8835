package name.mivitec.fs;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Process-wide holder of the Dropbox client that every DropboxFileSystemFactory shares. Set by
 * DropboxFileSystemFactory.init and cleared by deinit.
 */
public class DropboxClientHolder {

    private static DropboxClientHolder instance;

    private DbxClientV2 client;

    public static DropboxClientHolder getInstance() {
        if (instance == null) {
            instance = new DropboxClientHolder();
        }
        return instance;
    }

    public DbxClientV2 getClient() {
        return client;
    }

    public void setClient(DbxClientV2 client) {
        this.client = client;
    }
}
