// Stands in for the Android support library: FragmentTransaction (obfuscated ad), over the framework's one.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class ad {
	private final FragmentTransaction t;

	ad(FragmentTransaction t) { this.t = t; }

	// add
	public ad a(Fragment fragment, String tag) { t.add(fragment, tag); return this; }

	// replace
	public ad b(int containerId, Fragment fragment, String tag) { t.replace(containerId, fragment, tag); return this; }

	// remove
	public ad b(Fragment fragment) { t.remove(fragment); return this; }

	// addToBackStack
	public ad a(String name) { t.addToBackStack(name); return this; }

	// commit
	public int c() { return t.commit(); }

	// commitAllowingStateLoss
	public int d() { return t.commitAllowingStateLoss(); }
}
