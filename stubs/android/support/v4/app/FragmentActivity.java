// Stands in for the Android support library: its FragmentActivity, over the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	public q getSupportFragmentManager() { return new q(getFragmentManager()); }

	public av getSupportLoaderManager() { return new av(getLoaderManager()); }
}
