/*
 * Chooses the column count of a RecyclerView grid once the manager is attached. If the view has no
 * width yet, the choice waits for a one-shot global layout listener. On tablets, counts from the
 * default up to the default plus eight are tried, and the one whose column width is closest to the
 * desired width is kept. On other devices the default count is used.
 */
package com.brabevik.thomasarya;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that attempts to adjust the number of columns displayed so they
 * match the column width desired for the device type (phone or tablet).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Kept in step with the superclass by setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. computeSpanCount starts from it on every attach, so a
     * computed count never becomes the base of the next one.
     */
    private final int defaultSpanCount;
    /**
     * Weak, so the manager does not hold a view after detaching; onDetachedFromWindow resets it to
     * empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    protected final class ColumnGridLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnGridLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before recomputing, so each instance runs once. If
                // the width is still 0, computeSpanCount registers a fresh listener.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    /**
     * The parameter shadows the field; both callers pass the field.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int count = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (null != recyclerView) {
            if (0 == recyclerView.getWidth()) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ColumnGridLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isTablet(context)) {
                    int width = recyclerView.getWidth();
                    // Example: with a grid width of 1200 and a default of 3, the desired width is
                    // 400. For a view 1800 wide, the deltas are 200 at 3, 50 at 4, 40 at 5 and 100
                    // at 6, so the loop stops at 6 and returns 5. An equal delta neither updates
                    // the count nor breaks, so the smaller count wins a tie.
                    int desiredColumnWidth = DisplayUtils.getGridWidth(context) / defaultSpanCount;
                    int delta = Integer.MAX_VALUE;
                    int prevDelta = Integer.MAX_VALUE;
                    for (int nextSpanCount = defaultSpanCount;
                         nextSpanCount < (defaultSpanCount + 9); nextSpanCount++) {
                        int columnWidth = width / nextSpanCount;
                        delta = Math.abs(columnWidth - desiredColumnWidth);
                        if (delta < prevDelta) {
                            count = nextSpanCount;
                            prevDelta = delta;
                        } else if (delta > prevDelta) {
                            break;
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detaching, computeSpanCount finds no view and returns the default count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the superclass count so that subclasses can read it.
        this.spanCount = spanCount;
    }
}
