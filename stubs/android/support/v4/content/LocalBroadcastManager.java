// Stands in for the Android support library: LocalBroadcastManager under its real name, the same registry as f.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocalBroadcastManager extends f {
	private static LocalBroadcastManager instance;

	private LocalBroadcastManager(Context app) { super(app); }

	// A new application (each Robolectric test has one) gets a new registry.
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app) instance = new LocalBroadcastManager(app);
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) { a(receiver, filter); }

	public void unregisterReceiver(BroadcastReceiver receiver) { a(receiver); }

	public boolean sendBroadcast(Intent intent) { return a(intent); }
}
