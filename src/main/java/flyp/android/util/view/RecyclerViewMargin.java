package flyp.android.util.view;

import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * This class is to manage item spacing of a recyclerView
 * 
 */
public class RecyclerViewMargin extends RecyclerView.ItemDecoration {
    private final int columns;
    private int margin;

    /**
     * @param margin desirable margin size in px between the views in the recyclerView
     * @param columns number of columns of the recyclerView
     */
    public RecyclerViewMargin(@IntRange(from=0) int margin, @IntRange(from = 0) int columns) {
        this.margin = margin;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // Every item gets right and bottom margins, but only the first row gets a top margin and
        // only the first column a left one, so each gap between neighbours is one margin wide.
        // With 3 columns, position 3 starts row two: it gets a left margin but no top margin.
        outRect.right = margin;
        outRect.bottom = margin;
        // add margin at top only first row of recyclerview items
        if (position < columns) {
            outRect.top = margin;
        }
        // add margin at left only first column of recyclerview items
        if (position % columns == 0) {
            outRect.left = margin;
        }
    }
}
