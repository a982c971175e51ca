// Stands in for the Android support library: ListFragment (obfuscated as), over the list with id android.R.id.list.
package android.support.v4.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class as extends Fragment {
	private ListView list;
	private ListAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list = (ListView) view.findViewById(android.R.id.list);
		if (adapter != null) list.setAdapter(adapter);
	}

	// setListAdapter
	public void a(ListAdapter adapter) {
		this.adapter = adapter;
		if (list != null) list.setAdapter(adapter);
	}

	// getListView
	public ListView a() { return list; }

	// setListShown
	public void f(boolean shown) { list.setVisibility(shown ? View.VISIBLE : View.GONE); }
}
