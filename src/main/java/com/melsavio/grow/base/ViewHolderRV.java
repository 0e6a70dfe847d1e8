/*
 * Child views are looked up once per id and then served from the SparseArray, so repeated binds
 * skip findViewById; the setters return the holder so that calls can be chained.
 */
package com.melsavio.grow.base;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder that caches the item's child views by id.
 */
public class ViewHolderRV extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public ViewHolderRV(View itemView) {
        super(itemView);
    }

    /**
     * The cast is unchecked, so an id whose view is of another type fails with ClassCastException
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(@IdRes int id) {
        View view = mViews.get(id);
        // An id that is not in the item's layout caches null, so it is searched again on the next
        // call.
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (V) view;
    }

    public ViewHolderRV setText(@IdRes int id, CharSequence text) {
        TextView tv = getView(id);
        tv.setText(text);
        return this;
    }

    public ViewHolderRV setText(@IdRes int id, @StringRes int resId) {
        TextView tv = getView(id);
        tv.setText(resId);
        return this;
    }

    public ViewHolderRV setImageResource(@IdRes int id, @DrawableRes int resId) {
        ImageView iv = getView(id);
        iv.setImageResource(resId);
        return this;
    }

    public ViewHolderRV setOnClickListener(@IdRes int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
        return this;
    }
}
