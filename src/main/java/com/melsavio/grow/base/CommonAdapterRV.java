/*
 * Binds each item of the list to a ViewHolderRV made from a single layout; subclasses only fill in
 * convert.
 */
package com.melsavio.grow.base;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over one item layout. It keeps the caller's list, so changes to that list
 * show after a notify call.
 */
public abstract class CommonAdapterRV<T> extends RecyclerView.Adapter<ViewHolderRV> {
    protected Context mContext;
    private final List<T> mData;
    private final int mLayoutId;

    public CommonAdapterRV(Context context, List<T> data, @LayoutRes int layoutId) {
        mContext = context;
        mData = data;
        mLayoutId = layoutId;
    }

    @NonNull
    @Override
    public ViewHolderRV onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolderRV(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderRV holder, int position) {
        // Called for each visible position; the item at that position is passed to convert, which
        // sets its views through the holder's setters.
        convert(holder, mData.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, so onBindViewHolder is never reached with it.
        return mData == null ? 0 : mData.size();
    }

    public abstract void convert(ViewHolderRV holder, T item);
}
