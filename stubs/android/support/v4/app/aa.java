// Stands in for the Android support library: FragmentPagerAdapter (obfuscated aa), over the framework's FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public abstract class aa {
	private final FragmentManager fm;

	public aa(q fragmentManager) { fm = fragmentManager.fm; }

	public abstract Fragment getItem(int position);

	public abstract int getCount();

	// For ViewPager: pages current-1..current+1 are in the container, only current is shown.
	public void a(int containerId, int current) {
		FragmentTransaction t = fm.beginTransaction();
		for (int i = 0; i < getCount(); i++) {
			String tag = "android:switcher:" + containerId + ":" + i;
			android.app.Fragment page = fm.findFragmentByTag(tag);
			if (page == null && Math.abs(i - current) <= 1) t.add(containerId, page = getItem(i), tag);
			if (page != null) {
				if (i == current) t.show(page);
				else t.hide(page);
			}
		}
		t.commitNowAllowingStateLoss();
	}
}
