// Stands in for the Android support library: its Fragment, over the framework's android.app.Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

	public FragmentActivity n() { return (FragmentActivity) getActivity(); }

	public Resources o() { return getResources(); }

	public q p() { return new q(getFragmentManager()); }

	public q q() { return new q(getChildFragmentManager()); }

	public Fragment r() { return (Fragment) getParentFragment(); }

	public boolean s() { return isAdded(); }

	public boolean u() { return isVisible(); }

	public av w() { return getLoaderManager(); }

	@Override
	public av getLoaderManager() { return new av(super.getLoaderManager()); }

	public LayoutInflater x() { return getLayoutInflater(); }

	public Bundle l() { return getArguments(); }

	public void e(Bundle args) { setArguments(args); }

	public String a(int resId) { return getString(resId); }

	public void a(Intent intent) { startActivity(intent); }

	public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }

	// Lifecycle hooks under their obfuscated names, each called from its framework method.
	public void a(Activity activity) {}

	public void a(Bundle savedInstanceState) {}

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

	public void c(Bundle savedInstanceState) {}

	public void g() {}

	public void z() {}

	public void A() {}

	public void d(Bundle outState) {}

	public void i() {}

	public void B() {}

	public void e() {}

	public void a(int requestCode, int resultCode, Intent data) {}

	public boolean a(MenuItem item) { return false; }

	@Override
	public void onAttach(Activity activity) { super.onAttach(activity); a(activity); }

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); a(savedInstanceState); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); c(savedInstanceState); }

	@Override
	public void onStart() { super.onStart(); g(); }

	@Override
	public void onResume() { super.onResume(); z(); }

	@Override
	public void onPause() { super.onPause(); A(); }

	@Override
	public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); d(outState); }

	@Override
	public void onDestroyView() { super.onDestroyView(); i(); }

	@Override
	public void onDestroy() { super.onDestroy(); B(); }

	@Override
	public void onDetach() { super.onDetach(); e(); }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		a(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { return a(item); }
}
