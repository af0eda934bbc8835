/*
 * Contract for a controller that takes a listener and a context, exposes a filter and a resource
 * store, and opens URLs from an activity.
 */
package name.mivitec.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface AppController {
	void setListener(Listener listener);
	void attach(Context context);
	
	Matcher getFilter();
	ResourceStore getStore();
	
	void show(Activity activity, String url, boolean addToStore);
	
	boolean isEnabled();
	boolean isActive();
	
	void refresh();
	
	boolean handleResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Callbacks for start, stop and notification, the last carrying a context and URL.
	 */
	public interface Listener {
		void onStart();
		void onStop();
		void onNotify(Context context, String url, boolean refreshIcon);
	}
}
