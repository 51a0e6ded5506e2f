/*
 * Draws a row of equal rectangles, one per page, and colours each by where it sits relative to the
 * current page. The strip is placed inside the view by the android:gravity attribute, and
 * FILL_HORIZONTAL stretches the tabs to fill the padded width. Touches are mapped from their x
 * position back to a page index and passed to the listener. pageCount and currentPage come only
 * from the two setters, which redraw. onDraw and onTouchEvent repeat the same horizontal layout
 * math, so a change to one must be matched in the other or taps will pick the wrong tab.
 */
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import zalroria.ikara.R;

/**
 * Step indicator drawing one tab per page and highlighting the current one.
 */
public class StepPagerStrip extends View {
	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	/**
	 * Only android:gravity is read, so it sits at index 0 of the TypedArray the constructor
	 * obtains.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.gravity };

	/**
	 * Used whenever the layout gives no gravity attribute.
	 */
	private int gravity = Gravity.LEFT | Gravity.TOP;

	private float tabWidth;
	private float tabHeight;
	private float tabSpacing;

	private Paint previousTabPaint;
	private Paint selectedTabPaint;
	private Paint selectedLastTabPaint;
	private Paint nextTabPaint;

	private RectF tabRect = new RectF();

	private OnPageSelectedListener onPageSelectedListener;

	private int pageCount;
	private int currentPage;

	public StepPagerStrip(Context context) {
		this(context, null);
	}

	public StepPagerStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StepPagerStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		gravity = a.getInteger(0, gravity);
		// The TypedArray must be recycled once the value has been read.
		a.recycle();

		final Resources res = getResources();
		// Sizes are converted to whole pixels, although they are stored as floats for drawing.
		tabWidth = res.getDimensionPixelSize(R.dimen.step_pager_tab_width);
		tabHeight = res.getDimensionPixelSize(R.dimen.step_pager_tab_height);
		tabSpacing = res.getDimensionPixelSize(R.dimen.step_pager_tab_spacing);

		previousTabPaint = new Paint();
		previousTabPaint.setColor(
				res.getColor(R.color.step_pager_previous_tab_color));

		selectedTabPaint = new Paint();
		selectedTabPaint.setColor(
				res.getColor(R.color.step_pager_selected_tab_color));

		selectedLastTabPaint = new Paint();
		selectedLastTabPaint.setColor(
				res.getColor(R.color.step_pager_selected_last_tab_color));

		nextTabPaint = new Paint();
		nextTabPaint.setColor(
				res.getColor(R.color.step_pager_next_tab_color));
	}


	/**
	 * Specify a listener for touch events on the scroller.
	 * @param listener The listener to notify.
	 */
	public final void setOnPageSelectedListener(OnPageSelectedListener listener) {
		onPageSelectedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no pages nothing is drawn, which also avoids the division by pageCount in fill
		// mode.
		if (pageCount == 0) {
			return;
		}

		float left, top;
		float tabWidth = this.tabWidth;
		boolean fillParent = false;

		// The last tab has no trailing gap; for example, width 10, spacing 2 and 3 pages give 12 *
		// 3 - 2 = 34.
		float totalStripWidth = (tabWidth + tabSpacing) * pageCount - tabSpacing;

		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				left = getWidth() - getPaddingRight() - totalStripWidth;
				break;

			case Gravity.CENTER_HORIZONTAL:
				// Centring ignores padding and uses the full view width.
				left = (getWidth() - totalStripWidth) / 2f;
				break;

			case Gravity.FILL_HORIZONTAL:
				left = getPaddingLeft();
				fillParent = true;
				break;

			case Gravity.LEFT:
			default:
				left = getPaddingLeft();
				break;
		}

		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.BOTTOM:
				top = getHeight() - getPaddingBottom() - this.tabHeight;
				break;

			case Gravity.CENTER_VERTICAL:
				// The int cast truncates before the integer division; for example, height 15 and
				// tab height 4 give 11 / 2 = 5. Padding is ignored here.
				top = (int) (getHeight() - this.tabHeight) / 2;
				break;

			case Gravity.TOP:
			default:
				top = getPaddingTop();
				break;
		}

		tabRect.top = top;
		tabRect.bottom = top + this.tabHeight;

		// Fill mode recomputes the tab width so tabs and gaps span the padded width; for example,
		// width 100, no padding, spacing 2 and 4 pages give (100 - 6) / 4 = 23.5.
		if (fillParent) {
			tabWidth = ((getWidth() - getPaddingRight() - getPaddingLeft())
					- (pageCount - 1) * tabSpacing) / pageCount;
		}

		for (int i = 0; i < pageCount; i++) {
			tabRect.left = left + i * (tabWidth + tabSpacing);
			tabRect.right = tabRect.left + tabWidth;
			// Tabs before the current page use the previous colour and tabs after it use the next
			// colour. The current tab uses the last-tab colour only when it is the final page; for
			// example, with 4 pages and currentPage 3, tab 3 gets selectedLastTabPaint.
			Paint tabPaint =
					(i < currentPage) ? previousTabPaint :
							(i > currentPage) ? nextTabPaint :
									(i == pageCount - 1) ? selectedLastTabPaint :
											selectedTabPaint;
			canvas.drawRect(tabRect, tabPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The desired size is the unstretched strip plus padding, and resolveSize then fits it to
		// the parent's measure spec.
		int desiredWidth = (int)((tabWidth + tabSpacing) * pageCount - tabSpacing)
				+ getPaddingLeft() + getPaddingRight();
		int desiredHeight = (int) tabHeight + getPaddingTop() + getPaddingBottom();

		int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
		int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, touches fall through to the default View handling.
		if (onPageSelectedListener == null) return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			// Both down and move select a page, so dragging across the strip selects each tab in
			// turn. Returning true claims the gesture so that the move events keep arriving.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final float x = event.getX();
				
				int page = -1;
				if (pageCount != 0) {
					float left = 0;
					float tabWidth = this.tabWidth;
					boolean fillParent = false;

					float totalStripWidth = (tabWidth + tabSpacing) * pageCount - tabSpacing;

					switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
						case Gravity.RIGHT:
							left = getWidth() - getPaddingRight() - totalStripWidth;
							break;

						case Gravity.CENTER_HORIZONTAL:
							left = (getWidth() - totalStripWidth) / 2f;
							break;

						case Gravity.FILL_HORIZONTAL:
							left = getPaddingLeft();
							fillParent = true;
							break;

						case Gravity.LEFT:
						default:
							left = getPaddingLeft();
							break;
					}

					
					if (fillParent) {
						tabWidth = ((getWidth() - getPaddingRight() - getPaddingLeft())
								- (pageCount - 1) * tabSpacing) / pageCount;
					}
					
					final float stripLeft = left;
					// The right edge includes one trailing gap, so the touch range is split into
					// pageCount equal slices of tab plus spacing. For example, left 0, width 10,
					// spacing 2 and 3 pages give a right edge of 36, and x = 25 gives (int)(25 /
					// 36 * 3) = 2.
					final float stripRight = left + (tabWidth + tabSpacing) * pageCount;

					if (x >= stripLeft && x <= stripRight && stripRight > stripLeft) {
						final float stripWidth = stripRight - stripLeft;
						final float stripPos = x - stripLeft;
						// Math.min keeps x exactly at the right edge, which would compute
						// pageCount, on the last page.
						page = Math.min(pageCount - 1, (int)(stripPos / stripWidth * pageCount));
					}
				}
				
				// A touch outside the strip reports nothing, but the event is still consumed.
				if (page >= 0) onPageSelectedListener.onPageSelected(page);
				return true;
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * The value is not checked: a position past the end colours every tab as previous, and a
	 * negative one colours every tab as next.
	 */
	public final void setCurrentPage(int position) {
		this.currentPage = position;
		invalidate();
	}

	public final void setPageCount(int count) {
		this.pageCount = count;
		invalidate();
	}
}
