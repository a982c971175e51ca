// Stands in for the Android support library: LruCache (obfuscated g.i), over the framework's LruCache.
package android.support.v4.g;

import android.util.LruCache;

public class i<K, V> extends LruCache<K, V> {

	public i(int maxSize) { super(maxSize); }

	// get
	public final V a(K key) { return get(key); }

	// put
	public final V a(K key, V value) { return put(key, value); }
}
