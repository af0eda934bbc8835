/*
 * Checks that DropboxTokenStore keeps its token in the SharedPreferences it is given, so a second
 * store over the same preferences reads it, and that clearing makes loadToken return null.
 */
package name.mivitec.android.cppdroid.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.mivitec.android.cppdroid.R;

@RunWith(RobolectricTestRunner.class)
public class DropboxTokenStoreTest {

    @Test
    public void tokenIsKeptUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("CppDroid", context.getString(R.string.app_name));
        SharedPreferences preferences = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        DropboxTokenStore store = new DropboxTokenStore(preferences);
        store.saveToken("abc");
        // A new store instance reads the token, so it must come from the preferences and not from
        // the first object.
        assertEquals("abc", new DropboxTokenStore(preferences).loadToken());
        store.clearToken();
        assertNull(store.loadToken());
    }
}
