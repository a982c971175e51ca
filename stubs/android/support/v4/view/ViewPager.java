// Stands in for the Android support library: ViewPager, a small pager that shows one page of its adapter at a time.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.aa;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	// OnPageChangeListener: a(state) = onPageScrollStateChanged, a(position, offset) = onPageScrolled, b = onPageSelected
	public interface e {
		void a(int state);

		void a(int position, float offset);

		void b(int position);
	}

	private aa adapter;
	private int current;
	private e listener;
	private boolean laidOut;

	public ViewPager(Context context) { super(context); }

	public ViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setAdapter(aa adapter) {
		this.adapter = adapter;
		current = 0;
		populate();
	}

	public int getCurrentItem() { return current; }

	// setOnPageChangeListener
	public void a(e listener) { this.listener = listener; }

	public void setCurrentItem(int item) {
		if (adapter == null || adapter.getCount() == 0) return;
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		if (item == current) return;
		current = item;
		populate();
		if (listener == null) return;
		// After the first layout the real pager settles to the page: SETTLING, selected, scrolled, IDLE.
		if (laidOut) listener.a(SCROLL_STATE_SETTLING);
		listener.b(item);
		if (laidOut) {
			listener.a(item, 0f);
			listener.a(SCROLL_STATE_IDLE);
		}
	}

	// Pages need a container in the window, as in the real pager's populate().
	private void populate() {
		if (adapter != null && isAttachedToWindow()) adapter.a(getId(), current);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		populate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		laidOut = true;
	}
}
