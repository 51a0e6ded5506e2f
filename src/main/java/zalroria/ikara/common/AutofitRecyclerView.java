package zalroria.ikara.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView laid out by its own GridLayoutManager. With android:columnWidth set, the number of
 * columns follows the measured width; without it the grid has one column.
 */
public class AutofitRecyclerView extends RecyclerView {
	private GridLayoutManager manager;
	private int columnWidth = -1;

	public AutofitRecyclerView(Context context) {
		super(context);
		init(context, null);
	}

	public AutofitRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.columnWidth });
			columnWidth = array.getDimensionPixelSize(0, -1);
			array.recycle();
		}
		manager = new GridLayoutManager(context, 1);
		setLayoutManager(manager);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		if (columnWidth > 0) {
			int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
			manager.setSpanCount(spanCount);
		}
	}
}
