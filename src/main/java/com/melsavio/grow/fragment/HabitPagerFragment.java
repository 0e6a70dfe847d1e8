/*
 * Shows the targets of one category in a two-column grid, loading them from the server only once
 * the page has a view and is visible to the user. initData must supply the CateBean before the
 * first load, because requestTargets reads its id. Both onViewCreated and setUserVisibleHint go
 * through tryLoadData. mInited, true between onViewCreated and onDestroyView, keeps a visibility
 * change from reaching views that do not exist. Tapping a target hands it to HabitSelectActivity
 * for editing.
 */
package com.melsavio.grow.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.melsavio.grow.HabitSelectActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.HabitAdapter;
import com.melsavio.grow.data.bean.CateBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;

import java.util.List;

public class HabitPagerFragment extends Fragment implements HabitAdapter.OnItemClickListener {

    private List<TargetBean> mTargetBeans;

    private HabitAdapter mAdapter;

    private RecyclerView mRecyclerView;

    private boolean mInited = false;

    private ProgressBar mProgressBar;

    private CateBean mCateBean;

    public static HabitPagerFragment newInstance() {
        return new HabitPagerFragment();
    }

    public void initData(CateBean typeBean) {
        this.mCateBean = typeBean;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_habit_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.habit_pager_list);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        // A recreated view starts with the list this fragment already holds.
        mAdapter = new HabitAdapter(getActivity(), mTargetBeans);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
        mInited = true;
        tryLoadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can arrive before onViewCreated; the mInited check in tryLoadData covers that case.
        tryLoadData();
    }

    private void tryLoadData() {
        if (mInited && getUserVisibleHint()) {
            requestTargets();
        }
    }

    private void requestTargets() {
        // Requests only while no targets are held, so a page loads once. An empty or failed reply
        // leaves the list empty, and the next call tries again.
        if (mTargetBeans == null || mTargetBeans.isEmpty()) {
            showProgressBar(true);
            HttpService.getInstance().startRequest(RequestUtil.getTargets(mCateBean.id), new HttpService.CZCallBack<List<TargetBean>>() {
                @Override
                public void onSuccess(List<TargetBean> targetBeen) {
                    showProgressBar(false);
                    // An empty reply leaves the adapter unchanged.
                    if (targetBeen != null && !targetBeen.isEmpty()) {
                        mTargetBeans = targetBeen;
                        mAdapter.updateTargetBeans(targetBeen);
                    }
                }

                @Override
                public void onFail(String errorMsg) {
                    showProgressBar(false);
                }
            });
        }
    }

    private void showProgressBar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int position, TargetBean target) {
        Activity activity = getActivity();
        // Acts only when hosted by HabitSelectActivity; anywhere else the tap is ignored.
        if (activity instanceof HabitSelectActivity) {
            HabitSelectActivity select = (HabitSelectActivity) activity;
            select.openHabitEdit(target);
            StatisticalUtil.onAction(Stat.CLICK_TARGET);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Visibility changes start no request until a new view exists.
        mInited = false;
    }
}
