/*
 * Stand-in for android.support.v4.widget.DrawerLayout of the Android Support Library v4 (not the
 * library itself): a FrameLayout whose drawer children (those with a left/right layout_gravity)
 * stay hidden until openDrawer shows them. There is no sliding: a drawer is shown or hidden at
 * once, and a tap outside the open drawer closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private DrawerListener listener;
	private View openDrawer;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		int horizontal = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
			child.setVisibility(View.GONE);
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	public void openDrawer(View drawerView) {
		if (openDrawer == drawerView) {
			return;
		}
		// Shown at once, so onDrawerSlide and onDrawerStateChanged are never called, unlike the
		// library, which calls them as the drawer slides.
		drawerView.setVisibility(View.VISIBLE);
		drawerView.bringToFront();
		openDrawer = drawerView;
		if (listener != null) {
			listener.onDrawerOpened(drawerView);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (openDrawer != null && !isOnOpenDrawer(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (openDrawer != null && !isOnOpenDrawer(ev)) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				View drawerView = openDrawer;
				drawerView.setVisibility(View.GONE);
				openDrawer = null;
				if (listener != null) {
					listener.onDrawerClosed(drawerView);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOnOpenDrawer(MotionEvent ev) {
		return ev.getX() >= openDrawer.getLeft() && ev.getX() < openDrawer.getRight()
				&& ev.getY() >= openDrawer.getTop() && ev.getY() < openDrawer.getBottom();
	}
}
