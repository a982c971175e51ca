/*
 * A two-child ViewGroup that works as a drawer at the bottom. onFinishInflate finds the handle and
 * the content. open and close flip the opened flag and the content's visibility, then request a
 * layout. onLayout puts the handle at the bottom edge or raises it by the content height.
 * Listeners hear only real changes, because repeated open or close calls return early.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.mobiledialer.fonogulf.m_plus_new.R;

/**
 * A drawer that opens upward from the bottom: the handle (the child with id handle) sits on top
 * of the content (the other child). Closed, only the handle shows, at the bottom. Tapping the
 * handle toggles it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private View handle;
	private View content;
	private boolean opened;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(R.id.handle);
		// Inflation fails at once when there is no handle id or not exactly two children.
		if (handle == null || getChildCount() != 2) {
			throw new IllegalArgumentException("the drawer needs a handle child (id handle) and one content child");
		}
		content = getChildAt(0) == handle ? getChildAt(1) : getChildAt(0);
		// The drawer starts closed, with the content hidden.
		content.setVisibility(INVISIBLE);
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		closeListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open() {
		if (!opened) {
			opened = true;
			content.setVisibility(VISIBLE);
			requestLayout();
			if (openListener != null) {
				openListener.onDrawerOpened();
			}
		}
	}

	public void close() {
		if (opened) {
			opened = false;
			content.setVisibility(INVISIBLE);
			requestLayout();
			if (closeListener != null) {
				closeListener.onDrawerClosed();
			}
		}
	}

	public void toggle() {
		if (opened) {
			close();
		} else {
			open();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// The content gets the height left after the handle, in the parent's mode; e.g. 800 px at
		// most with a 60 px handle leaves 740.
		int rest = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - handle.getMeasuredHeight());
		measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(rest, MeasureSpec.getMode(heightMeasureSpec)));
		int width = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
		// The measured height always includes the content, even when closed, so a closed drawer
		// still takes up the open height.
		int height = handle.getMeasuredHeight() + content.getMeasuredHeight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		// Example: height 800, handle 60 and content 740 put the handle's top at 740 when closed
		// and at 0 when open.
		int handleTop = b - t - handle.getMeasuredHeight() - (opened ? content.getMeasuredHeight() : 0);
		// Centres the handle horizontally.
		int handleLeft = (width - handle.getMeasuredWidth()) / 2;
		handle.layout(handleLeft, handleTop, handleLeft + handle.getMeasuredWidth(), handleTop + handle.getMeasuredHeight());
		// The content sits just under the handle; when closed that is below the view's bottom
		// edge, and it is invisible as well.
		int contentTop = handleTop + handle.getMeasuredHeight();
		content.layout(0, contentTop, content.getMeasuredWidth(), contentTop + content.getMeasuredHeight());
	}
}
