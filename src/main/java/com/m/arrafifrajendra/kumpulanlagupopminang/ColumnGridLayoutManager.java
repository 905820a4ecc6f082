/*
 * Grid layout manager that picks its span count when attached to a RecyclerView. On phones, with
 * no attached view, or before the view has a width, it uses the minimum column count; a zero width
 * also registers a one-shot layout listener that recalculates the count after layout. On tablets
 * it tries up to nine counts, starting at the minimum, and keeps the one whose column width comes
 * closest to the screen width divided by the minimum count.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * LayoutManager that, on tablets, adjusts the span count so that the column
 * width comes closest to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirror of the span count, kept up to date by the setSpanCount override.
     */
    protected int spanCount;
    protected final int minColumnCount;
    /**
     * A weak reference so that this manager does not keep the view alive; it is reset to an empty
     * reference on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int minColumnCount) {
        super(context, minColumnCount);
        this.minColumnCount = minColumnCount;
    }

    protected final int calculateSpanCount(int minColumnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minColumnCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet - recalculate once the layout is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minColumnCount;
        }

        Context context = recyclerView.getContext();
        boolean isTablet = ScreenUtils.isTablet(context);
        int spanCount = minColumnCount;
        if (isTablet) {
            int layoutWidth = recyclerView.getWidth();
            // Target width. Example: a 1200 px screen with a minimum of 2 gives 600; with a 1600
            // px layout, 2 columns are 800 wide (off by 200), 3 are 533 (off by 67) and 4 are 400
            // (off by 200, more than 67), so the loop stops and picks 3.
            int minColumnWidth = ScreenUtils.getScreenWidth(context) / minColumnCount;

            int minAbsVariance = Integer.MAX_VALUE;
            int minSpanCount = minColumnCount;
            int lastVariance = Integer.MAX_VALUE;
            int range = 9;
            for (int i = 0; i < range; i++) {

                int columnCount = minColumnCount + i;
                int columnWidth = layoutWidth / columnCount;
                int minColumnWidthVariance = columnWidth - minColumnWidth;
                int absVariance = Math.abs(minColumnWidthVariance);

                if (absVariance < minAbsVariance) {
                    minAbsVariance = absVariance;
                    minSpanCount = columnCount;
                } else {
                    // The variance grows again - the best span count was already found
                    if (absVariance > lastVariance) {
                        break;
                    }
                }
                lastVariance = absVariance;
            }
            spanCount = minSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // At attach time the width is often still 0, so this call usually returns the minimum and
        // leaves the real count to SpanCountUpdater.
        setSpanCount(calculateSpanCount(minColumnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // older name; the listener is removed first so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Reads the layout manager from the view rather than the outer instance, so the new
            // count goes to whichever grid manager is installed at that moment.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = calculateSpanCount(minColumnCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
