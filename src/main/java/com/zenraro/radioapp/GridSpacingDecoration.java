/*
 * Sets offsets on each grid cell so that every gap between and around the columns equals spacing,
 * puts spacing below every row, and adds spacing above the first row only.
 */
package com.zenraro.radioapp;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the grid's cells evenly: spacing px between and around the columns and rows.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public GridSpacingDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = params.getSpanIndex();
        int span = params.getSpanSize();
        // With spacing 12 and 3 columns: column 0 gets left 12 and right 4, column 1 gets 8 and 8,
        // and column 2 gets 4 and 12, so each gap adds up to 12.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + span) * spacing / spanCount;
        GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
        int row = manager.getSpanSizeLookup().getSpanGroupIndex(parent.getChildAdapterPosition(view), spanCount);
        outRect.top = row == 0 ? spacing : 0;
        outRect.bottom = spacing;
    }
}
