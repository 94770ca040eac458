/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library (not the
 * library itself): a full-window view laid over the activity's window, holding the menu layout on
 * the left and leaving a strip of the behind offset's width uncovered on the right. It is hidden
 * until toggle() shows it and hidden again by the next toggle() or by a tap on the strip. There is
 * no sliding and no swipe: the menu opens and closes at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int LEFT = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	/** Holds the menu layout. */
	private final FrameLayout behind;
	/** The uncovered strip, as wide as the behind offset; a tap on it closes the menu. */
	private final FrameLayout strip;
	/** Shadow along the menu's edge, drawn over the strip. */
	private final View shadow;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private float fadeDegree;
	private OnOpenListener onOpenListener;

	public SlidingMenu(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		behind = new FrameLayout(context);
		behind.setBackgroundColor(Color.WHITE);
		// taps on the menu's empty space stay in the menu
		behind.setClickable(true);
		addView(behind, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		strip = new FrameLayout(context);
		addView(strip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		shadow = new View(context);
		shadow.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x66000000, 0x00000000 }));
		strip.addView(shadow, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		setVisibility(View.GONE);
	}

	/** LEFT, the only mode there is here: the menu sits on the left of the window. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Kept only: the menu has no swipe to open it, only toggle(). */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/**
	 * The gradient always shows; the library draws a shadow only once setShadowDrawable has given
	 * one.
	 */
	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		shadow.requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		strip.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		strip.requestLayout();
	}

	/** Kept only: the menu never fades, since it shows fully open at once. */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("The SlidingMenu fade degree must be between 0.0f and 1.0f");
		}
		fadeDegree = degree;
	}

	/**
	 * Lays the menu over the whole window of the activity (its decor view), where it outlives a
	 * later setContentView. A menu attached earlier to the same activity is replaced.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// This throws for SLIDING_CONTENT too, which the library accepts.
		if (slideStyle != SLIDING_WINDOW) {
			throw new IllegalArgumentException("slideStyle must be SLIDING_WINDOW");
		}
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = decor.getChildCount() - 1; i >= 0; i--) {
			if (decor.getChildAt(i) instanceof SlidingMenu) {
				decor.removeViewAt(i);
			}
		}
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public void setMenu(int res) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, behind, true);
	}

	/** Shows the menu, telling the OnOpenListener, or hides it when it is showing. */
	public void toggle() {
		if (isMenuShowing()) {
			setVisibility(View.GONE);
		} else {
			bringToFront();
			setVisibility(View.VISIBLE);
			if (onOpenListener != null) {
				onOpenListener.onOpen();
			}
		}
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}
}
