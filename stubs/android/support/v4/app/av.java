// Stands in for the Android support library: LoaderManager (obfuscated av), over the framework's one.
package android.support.v4.app;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.e;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class av extends LoaderManager {
	private final LoaderManager m;

	av(LoaderManager m) { this.m = m; }

	// LoaderCallbacks: b_ = onCreateLoader, a(e, D) = onLoadFinished, a(e) = onLoaderReset
	public interface a<D> {
		e<D> b_(int id);

		void a(e<D> loader, D data);

		void a(e<D> loader);
	}

	// initLoader(id, null, cb)
	public <D> void a(int id, a<D> cb) { m.initLoader(id, null, bridge(cb)); }

	public <D> void a(int id, Bundle args, a<D> cb) { m.initLoader(id, args, bridge(cb)); }

	// restartLoader(id, null, cb)
	public <D> void b(int id, a<D> cb) { m.restartLoader(id, null, bridge(cb)); }

	@SuppressWarnings("unchecked")
	private static <D> LoaderCallbacks<D> bridge(final a<D> cb) {
		return new LoaderCallbacks<D>() {
			public Loader<D> onCreateLoader(int id, Bundle args) { return (Loader<D>) cb.b_(id); }

			public void onLoadFinished(Loader<D> loader, D data) { cb.a((e<D>) loader, data); }

			public void onLoaderReset(Loader<D> loader) { cb.a((e<D>) loader); }
		};
	}

	@Override
	public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> cb) { return m.initLoader(id, args, cb); }

	@Override
	public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> cb) { return m.restartLoader(id, args, cb); }

	@Override
	public void destroyLoader(int id) { m.destroyLoader(id); }

	@Override
	public <D> Loader<D> getLoader(int id) { return m.getLoader(id); }

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { m.dump(prefix, fd, writer, args); }
}
