package com.melsavio.grow.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that inflates getLayoutId() and hands the root to initViews. onVisableChange fires each
 * time the view exists and the page becomes user-visible (pager pages get the hint through
 * setUserVisibleHint; fragments added directly keep the default hint true), with true the first
 * time for the current view.
 */
public abstract class BaseFragment extends Fragment {
    protected FragmentActivity mActivity;
    /** Whether the page is shown to the user right now. */
    protected boolean isVisible;
    private boolean isViewCreated;
    private boolean isFirst = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        dispatchVisible(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchVisible(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view starts over, so it loads again when it is next shown.
        isViewCreated = false;
        isVisible = false;
        isFirst = true;
    }

    private void dispatchVisible(boolean visible) {
        if (!isViewCreated || visible == isVisible) {
            return;
        }
        isVisible = visible;
        if (visible) {
            boolean first = isFirst;
            isFirst = false;
            onVisableChange(first);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    /**
     * Called when the page becomes visible; isFirst is true the first time for the current view.
     */
    protected void onVisableChange(boolean isFirst) {
    }
}
