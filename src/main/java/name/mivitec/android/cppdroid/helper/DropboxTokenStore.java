/*
 * Stores one access-token string in SharedPreferences under a single key, which defaults to
 * "DROPBOX_ACCESS_TOKEN" when the caller gives none. Save and clear use commit, so each write is
 * finished synchronously before the call returns.
 */
package name.mivitec.android.cppdroid.helper;

import android.content.SharedPreferences;

public class DropboxTokenStore {

    private final SharedPreferences preferences;
    private final String tokenKey;

    public DropboxTokenStore(SharedPreferences preferences, String prefKey) {
        this.preferences = preferences;
        this.tokenKey = prefKey;
    }

    public DropboxTokenStore(SharedPreferences preferences) {
        this(preferences, "DROPBOX_ACCESS_TOKEN");
    }

    private void putValue(String key, String value) {
        preferences.edit()
                .putString(key, value)
                .commit();
    }
    private String getValue(String key) {
        // Returns null when nothing is stored under the key, so loadToken gives null before the
        // first save and after clearToken.
        return preferences.getString(key, null);
    }
    private void removeValue(String key) {
        preferences.edit()
                .remove(key)
                .commit();
    }

    public void saveToken(String token) {
        putValue(tokenKey, token);
    }

    public String loadToken() {
        return getValue(tokenKey);
    }

    public void clearToken() {
        removeValue(tokenKey);
    }
}
