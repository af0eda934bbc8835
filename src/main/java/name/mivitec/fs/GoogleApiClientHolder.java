/*
 * Holds one process-wide GoogleApiClient. Code that builds the client stores it with setClient,
 * and other code reads it back through the shared instance.
 */
package name.mivitec.fs;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleApiClientHolder {

    private static GoogleApiClientHolder instance;

    private GoogleApiClient client;

    /**
     * Creates the shared holder on the first call. getClient returns null until setClient has been
     * called.
     */
    public static GoogleApiClientHolder getInstance() {
        if (instance == null) {
            instance = new GoogleApiClientHolder();
        }
        return instance;
    }

    public GoogleApiClient getClient() {
        return client;
    }

    public void setClient(GoogleApiClient client) {
        this.client = client;
    }
}
