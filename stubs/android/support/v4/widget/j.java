// Stands in for the Android support library: CursorAdapter (obfuscated j), over the framework's CursorAdapter.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class j extends CursorAdapter {

	public j(Context context, boolean autoRequery) { super(context, null, autoRequery); }

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) { return a(context, cursor, parent); }

	@Override
	public final void bindView(View view, Context context, Cursor cursor) { a(view, context, cursor); }

	// bindView
	public abstract void a(View view, Context context, Cursor cursor);

	// newView
	public abstract View a(Context context, Cursor cursor, ViewGroup parent);

	// swapCursor
	public Cursor b(Cursor cursor) { return swapCursor(cursor); }
}
