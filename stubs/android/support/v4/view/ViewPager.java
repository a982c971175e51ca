// Stands in for the Android support library: ViewPager, a small pager that shows one page of its adapter at a time.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.aa;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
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
	private float downX;
	private boolean dragging;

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

	// Swipes: a sideways drag past the touch slop is the pager's (DRAGGING); let go past a fifth of
	// the width it turns to the neighbouring page, else it settles back.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return true;
	}

	private boolean swipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = false;
		} else if (action == MotionEvent.ACTION_MOVE && !dragging
				&& Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			dragging = true;
			if (listener != null) listener.a(SCROLL_STATE_DRAGGING);
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
			dragging = false;
			int item = current + (Math.abs(dx) < getWidth() / 5f ? 0 : dx < 0 ? 1 : -1);
			if (adapter != null && item >= 0 && item < adapter.getCount() && item != current) setCurrentItem(item);
			else if (listener != null) {
				listener.a(SCROLL_STATE_SETTLING);
				listener.a(SCROLL_STATE_IDLE);
			}
			return true;
		}
		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		laidOut = true;
	}
}
