/*
 * Builds Dropbox-backed file systems from one client kept in the shared DropboxClientHolder
 * singleton. init has to run first with an access token: it creates the client, optionally routes
 * its HTTP requests to a local server named by a system property, and stores it in the holder.
 * isInit checks that a client is stored, and build wraps the client's file requests in a
 * DropboxFileSystem rooted at rootDisplayText. deinit revokes the token and clears the holder.
 */
package name.mivitec.fs;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.util.UUID;

import dropboxapi.LocalDropboxServer;

public class DropboxFileSystemFactory implements IFileSystemFactory {
    private String rootDisplayText;

    public String getRootDisplayText() { return rootDisplayText;  }

    /**
     * Leaves rootDisplayText null, and that null is passed on to each built file system.
     */
    public DropboxFileSystemFactory() {

    }

    public DropboxFileSystemFactory(String rootDisplayText) {
        this.rootDisplayText = rootDisplayText;
    }

    @Override
    public boolean isInit() {
        return DropboxClientHolder.getInstance().getClient() != null;
    }

    @Override
    public void deinit() throws FileSystemException {
        // Calling deinit with no stored client leaves client null, so the revoke call throws
        // NullPointerException.
        DbxClientV2 client = DropboxClientHolder.getInstance().getClient();
        try {
            client.auth().tokenRevoke();
            // The holder is cleared only after a successful revoke; a failed revoke keeps the
            // client stored.
            DropboxClientHolder.getInstance().setClient(null);
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Static, and it replaces any client already in the holder.
     */
    public static void init(String accessToken) {
        // Create Dropbox client
        DbxRequestConfig config = new DbxRequestConfig(UUID.randomUUID().toString());
        // A system property may name a local server that answers in place of Dropbox's API server
        String localServer = System.getProperty(LocalDropboxServer.ADDRESS_PROPERTY);
        if (localServer != null) {
            // copy keeps the existing request settings and swaps only the HTTP requestor.
            config = config.copy().withHttpRequestor(new LocalDropboxServer.Requestor(localServer)).build();
        }
        DbxClientV2 client = new DbxClientV2(config, accessToken);
        DropboxClientHolder.getInstance().setClient(client);
    }

    @Override
    public FileSystem build() throws FileSystemException {
        DbxClientV2 client = DropboxClientHolder.getInstance().getClient();
        // Reports a missing init with an unchecked exception rather than a FileSystemException.
        if (client == null) {
            throw new RuntimeException("DbxClientV2 is NULL. Set it in DbxClientHolder singleton.");
        }
        return new DropboxFileSystem(client.files(), rootDisplayText);
    }
}
