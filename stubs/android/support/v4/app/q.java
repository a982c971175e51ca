// Stands in for the Android support library: FragmentManager (obfuscated q), over the framework's one.
package android.support.v4.app;

import android.app.FragmentManager;

public class q {
	final FragmentManager fm;

	q(FragmentManager fm) { this.fm = fm; }

	// beginTransaction
	public ad a() { return new ad(fm.beginTransaction()); }

	// findFragmentById
	public Fragment a(int id) { return (Fragment) fm.findFragmentById(id); }

	// findFragmentByTag
	public Fragment a(String tag) { return (Fragment) fm.findFragmentByTag(tag); }
}
