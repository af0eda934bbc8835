/*
 * Tracks Google Drive sign-in through a GoogleApiClient held in a shared singleton; build creates
 * a GoogleDriveFileSystem without passing it the client.
 */
package name.mivitec.fs;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleDriveFileSystemFactory implements IFileSystemFactory {
    @Override
    public boolean isInit() throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // A stored client that is not connected counts as not initialised.
        return client != null && client.isConnected();
    }

    @Override
    public void deinit() throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // Clears the default account before disconnecting, then drops the client from the holder;
        // with no stored client this throws NullPointerException.
        client.clearDefaultAccountAndReconnect();
        client.disconnect();
        GoogleApiClientHolder.getInstance().setClient(null);
    }

    @Override
    public FileSystem build() throws FileSystemException {
        return new GoogleDriveFileSystem();
    }
}
