/*
 * Wraps a RecyclerView in a SwipeRefreshLayout: onFinishInflate gives the list a vertical
 * LinearLayoutManager and registers this view for pull-to-refresh, and each pull is forwarded to
 * the listener set through setGlobalFeedViewListener. The owner supplies the adapter through init
 * and stops the spinner through setRefreshing once its reload is done.
 */
package flyp.android.views.fragments;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import flyp.android.R;
import flyp.android.adapters.GlobalFeedAdapter;

/**
 * The conversation list, pulled down to refresh, under the do-not-disturb and upgrade banners.
 */
public class GlobalFeedView extends LinearLayout implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private GlobalFeedViewListener listener;

    public interface GlobalFeedViewListener {
        void refresh();
    }

    public GlobalFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        swipeLayout = findViewById(R.id.gf_swipe);
        recyclerView = findViewById(R.id.gf_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeLayout.setOnRefreshListener(this);
    }

    public void setGlobalFeedViewListener(GlobalFeedViewListener listener) {
        this.listener = listener;
    }

    public void init(GlobalFeedAdapter adapter) {
        // setAdapter is skipped when this adapter is already attached, so repeated init calls do
        // not rebind the list.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * This view never clears the spinner itself; the owner must pass false when its refresh
     * completes.
     */
    public void setRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }

    public boolean isRefreshing() {
        return swipeLayout.isRefreshing();
    }

    @Override
    public void onRefresh() {
        // A pull made before any listener is set is not forwarded, and the spinner keeps running
        // until setRefreshing(false).
        if (listener != null) {
            listener.refresh();
        }
    }
}
