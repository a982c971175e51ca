// Stands in for the Android support library: the local-broadcast registry (LocalBroadcastManager, obfuscated f).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class f {
	final Context app;
	private final Handler handler;
	private final LinkedHashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers = new LinkedHashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

	f(Context app) {
		this.app = app;
		handler = new Handler(app.getMainLooper());
	}

	// getInstance: one registry behind both faces
	public static f a(Context context) { return LocalBroadcastManager.getInstance(context); }

	// registerReceiver
	public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
		ArrayList<IntentFilter> filters = receivers.get(receiver);
		if (filters == null) receivers.put(receiver, filters = new ArrayList<IntentFilter>());
		filters.add(filter);
	}

	// unregisterReceiver
	public synchronized void a(BroadcastReceiver receiver) { receivers.remove(receiver); }

	// sendBroadcast: delivered later on the main thread to the receivers still registered then
	public synchronized boolean a(final Intent intent) {
		final ArrayList<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
		String type = intent.resolveTypeIfNeeded(app.getContentResolver());
		for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : receivers.entrySet())
			for (IntentFilter filter : entry.getValue())
				if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "f") >= 0)
					targets.add(entry.getKey());
		if (targets.isEmpty()) return false;
		handler.post(new Runnable() {
			public void run() {
				for (BroadcastReceiver receiver : targets)
					if (registered(receiver)) receiver.onReceive(app, intent);
			}
		});
		return true;
	}

	private synchronized boolean registered(BroadcastReceiver receiver) { return receivers.containsKey(receiver); }
}
