// Replacement of BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base, not served):
// a RecyclerView adapter that holds its data, inflates the layout registered for each item's type
// and hands each row to convert(), with load-more: a footer row that asks the listener for the
// next page when it comes into view, then shows the answer (more to come, the end, or a failure
// that is retried on a tap). Holders are plain BaseViewHolders.
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends RecyclerView.Adapter directly, unlike the library, where it extends BaseQuickAdapter and
 * so also offers header and footer views, empty views and item animations, none of which exist in
 * this stub.
 */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends RecyclerView.Adapter<BaseViewHolder> {

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int TYPE_FOOTER = Integer.MIN_VALUE;
    private static final int IDLE = 0, LOADING = 1, FAIL = 2, END = 3;

    protected Context mContext;
    private List<T> mData;
    private final SparseIntArray layouts = new SparseIntArray();
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnabled;
    private int loadState = IDLE;
    private boolean endGone;

    public BaseMultiItemQuickAdapter(List<T> data) {
        mData = data == null ? new ArrayList<>() : data;
    }

    protected void addItemType(int type, @LayoutRes int layoutResId) {
        layouts.put(type, layoutResId);
    }

    protected abstract void convert(@NonNull K helper, T item);

    public List<T> getData() {
        return mData;
    }

    /** A new data set starts paging afresh. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<>() : data;
        if (loadMoreListener != null) {
            loadMoreEnabled = true;
        }
        loadState = IDLE;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> data) {
        int start = mData.size();
        mData.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void remove(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        this.recyclerView = recyclerView;
    }

    public void setEnableLoadMore(boolean enable) {
        boolean had = hasFooter();
        loadMoreEnabled = enable;
        loadState = IDLE;
        footerChanged(had);
    }

    /** The page asked for has arrived and more may follow. */
    public void loadMoreComplete() {
        setLoadState(IDLE, false);
    }

    /** Nothing more to load; gone hides the footer instead of saying so. */
    public void loadMoreEnd(boolean gone) {
        setLoadState(END, gone);
    }

    public void loadMoreFail() {
        setLoadState(FAIL, false);
    }

    private void setLoadState(int state, boolean gone) {
        boolean had = hasFooter();
        loadState = state;
        endGone = gone;
        footerChanged(had);
    }

    private boolean hasFooter() {
        return loadMoreEnabled && loadMoreListener != null && !(loadState == END && endGone);
    }

    private void footerChanged(boolean had) {
        boolean has = hasFooter();
        if (had && has) {
            notifyItemChanged(mData.size());
        } else if (had) {
            notifyItemRemoved(mData.size());
        } else if (has) {
            notifyItemInserted(mData.size());
        }
    }

    private void requestMore() {
        loadState = LOADING;
        // Told after the current layout pass, as the listener may change the data.
        recyclerView.post(() -> {
            if (loadState == LOADING && hasFooter()) {
                loadMoreListener.onLoadMoreRequested();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == mData.size() ? TYPE_FOOTER : mData.get(position).getItemType();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == TYPE_FOOTER) {
            // The footer is a plain TextView with fixed English text, unlike the library, which
            // shows a LoadMoreView (SimpleLoadMoreView by default) built from its own layout.
            TextView footer = new TextView(mContext);
            int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.setGravity(Gravity.CENTER);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new BaseViewHolder(footer);
        }
        return new BaseViewHolder(LayoutInflater.from(mContext).inflate(layouts.get(viewType), parent, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        if (holder.getItemViewType() != TYPE_FOOTER) {
            convert((K) holder, mData.get(position));
            return;
        }
        TextView footer = (TextView) holder.itemView;
        footer.setOnClickListener(null);
        if (loadState == IDLE) {
            requestMore();
        }
        if (loadState == FAIL) {
            footer.setText("Loading failed, tap to retry");
            footer.setOnClickListener(v -> {
                requestMore();
                notifyItemChanged(mData.size());
            });
        } else {
            footer.setText(loadState == END ? "No more" : "Loading…");
        }
    }
}
