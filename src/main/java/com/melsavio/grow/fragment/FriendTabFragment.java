/*
 * Shows one target's records as a paged, pull-to-refresh list and lets the user delete a record.
 * The first load runs when the fragment first becomes visible. Refresh and load-more both go
 * through loadData, which sends the shared page counter and then replaces or appends the adapter
 * data. Each row is bound by QuickAdapter.convert, which reads the adapter's own data list to
 * decide whether to show a day header. Deleting asks for confirmation and removes the row once the
 * server reports success.
 */
package com.melsavio.grow.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melsavio.grow.FriendCircleActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.adapter.NineImageAdapter;
import com.melsavio.grow.base.BaseFragment;
import com.melsavio.grow.data.bean.CommonBean;
import com.melsavio.grow.data.bean.FriendCircleBean;
import com.melsavio.grow.data.bean.TargetNavBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.NineGridView;
import com.melsavio.grow.widget.NormalDialog;
import com.github.ielse.imagewatcher.ImageWatcherHelper;
import com.orhanobut.logger.Logger;

import java.util.List;

public class FriendTabFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String EXTRA_TARGET = "extra_target";
    /**
     * A response with fewer items than this is treated as the last page. A full page of exactly 20
     * leaves load-more open for another request.
     */
    private static final int PAGE_SIZE = 20;
    private RecyclerView mRv;
    private QuickAdapter mAdapter;
    private SwipeRefreshLayout mRefresh;

    /**
     * Read from the arguments in initViews. Its target_id selects the records to request, and its
     * target_title appears in the delete dialog.
     */
    private TargetNavBean mTarget;
    /**
     * Page number sent with the next request. Refresh resets it to 1; it advances after each
     * successful response.
     */
    private int page = 1;

    private ImageWatcherHelper iwHelper;//图片查看器

    /**
     * The target travels in the arguments Bundle rather than through a constructor.
     */
    public static FriendTabFragment newInstance(TargetNavBean target) {
        FriendTabFragment fragment = new FriendTabFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TARGET, target);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The image viewer is borrowed from the host only when the host is a FriendCircleActivity.
        // Otherwise iwHelper stays null.
        if (context instanceof FriendCircleActivity){
            this.iwHelper = ((FriendCircleActivity) context).iwHelper;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_tab;
    }

    @Override
    protected void initViews(View view) {
        if (getArguments() != null) {
            mTarget = getArguments().getParcelable(EXTRA_TARGET);
        }
        mRv = view.findViewById(R.id.rv);
        mRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRv.setAdapter(mAdapter = new QuickAdapter(null));
        // Load-more starts disabled. In the code shown, only a failed refresh in onFail turns it
        // on explicitly.
        mAdapter.setEnableLoadMore(false);

        mRefresh = view.findViewById(R.id.refresh);
        // The spinner is shown before any request is made, because the first load starts in
        // onVisableChange. The refresh branch of onSuccess, or onFail, turns it off.
        mRefresh.setRefreshing(true);
        mRefresh.setOnRefreshListener(this);


        // Load-more calls loadData(false), which appends the page held in page rather than
        // resetting it.
        mAdapter.setOnLoadMoreListener(() -> loadData(false), mRv);
    }

    @Override
    protected void onVisableChange(boolean isFirst) {
        Logger.w("visable-->" + isFirst + "-->target-->" + mTarget);
        if (isFirst) {
            loadData(true);
        }
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    public class QuickAdapter extends BaseMultiItemQuickAdapter<FriendCircleBean, BaseViewHolder> {


        public QuickAdapter(List<FriendCircleBean> data) {
            super(data);
            // A divider has nothing to bind, so convert has no case for it.
            addItemType(FriendCircleBean.TYPE_FRIEND, R.layout.item_friend_img);
            addItemType(FriendCircleBean.TYPE_DIVIDER, R.layout.item_friend_divider);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, FriendCircleBean item) {
            // Only TYPE_FRIEND rows are bound. Any other type falls through and its layout is left
            // as inflated.
            switch (item.getItemType()) {
                case FriendCircleBean.TYPE_FRIEND:

                    helper.setText(R.id.tv_content, item.getContent());
                    TextView timeIndex = helper.getView(R.id.tv_time_index);
                    TextView tvDate = helper.getView(R.id.tv_time_date);
                    showTimeIndex(timeIndex, tvDate, item);
                    // getCreatedTime() is passed to DateUtils as epoch milliseconds.
                    // FORMAT_SHOW_TIME shows only the clock time, because the date sits in the day
                    // header.
                    helper.setText(R.id.tv_time_clock, DateUtils.formatDateTime(getActivity(), item.getCreatedTime(),
                            DateUtils.FORMAT_SHOW_TIME));
                    NineGridView gridView = helper.getView(R.id.iv_grid);
                    TextView state = helper.getView(R.id.tv_state);
                    TextView content = helper.getView(R.id.tv_content);
                    List<String> urls = item.getImageUrls();
                    // The grid is hidden when the image list is null or empty. Otherwise it gets a
                    // new adapter on every bind, so recycled rows never show another record's
                    // images.
                    if (urls != null && !urls.isEmpty()) {
                        gridView.setVisibility(View.VISIBLE);
                        gridView.setAdapter(new NineImageAdapter(mContext,urls));
                    } else {
                        gridView.setVisibility(View.GONE);
                    }
                    helper.setOnClickListener(R.id.iv_delete, v -> {
                        // Confirming the dialog calls delteItem. The dialog text combines the
                        // target title with the record's day number.
                        NormalDialog.creat(getActivity())
                                .setTitleId(R.string.delete_record_title)
                                .setContent(getString(R.string.delete_record_content,
                                        mTarget.target_title,
                                        String.valueOf(item.getDay())))
                                .setListener(() -> delteItem(item))
                                .show();
                    });

                    //图片浏览器
                    gridView.setOnImageClickListener((pos,itemView) -> {
                        // Opens the viewer at the tapped image, passing all grid image views and
                        // URLs so the viewer can page between them.
                        iwHelper.showString((ImageView) itemView,gridView.getImageViews(), item.getImageUrls());
                    });
                    setTextState(state, content, item);
                    break;
            }
        }
    }

    /**
     * Shows the day number and date only on the first row of each day. The first list row always
     * shows them; every other row compares its day with the row just above it.
     */
    private void showTimeIndex(TextView timeIndex, TextView date, FriendCircleBean item) {
        // indexOf finds the item by equals in the adapter data. That data position is what the
        // previous-row comparison relies on.
        int index = mAdapter.getData().indexOf(item);
        if (index == 0) {
            timeIndex.setVisibility(View.VISIBLE);
            timeIndex.setText(getString(R.string.record_index, item.getDay()));
            date.setVisibility(View.VISIBLE);
            date.setText(DateUtils.formatDateTime(getActivity(), item.getCreatedTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        } else {
            FriendCircleBean preItem = mAdapter.getData().get(index - 1);
            // With days 5, 5, 4, the rows show "5", then nothing, then "4".
            if (preItem.getDay() == item.getDay()) {
                // INVISIBLE rather than GONE keeps the header's space, so text in rows of the same
                // day stays aligned.
                timeIndex.setVisibility(View.INVISIBLE);
                date.setVisibility(View.INVISIBLE);
            } else {
                timeIndex.setVisibility(View.VISIBLE);
                timeIndex.setText(getString(R.string.record_index, item.getDay()));
                date.setVisibility(View.VISIBLE);
                date.setText(DateUtils.formatDateTime(getActivity(), item.getCreatedTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            }
        }
    }

    /**
     * isRefresh chooses between replacing the list from page 1 and appending the next page.
     */
    private void loadData(boolean isRefresh) {
        if (isRefresh) {
            page = 1;
        }
        HttpService.getInstance().startRequest(RequestUtil.getRecordList(mTarget.target_id, page),
                new HttpService.CZCallBack<List<FriendCircleBean>>() {
                    @Override
                    public void onSuccess(List<FriendCircleBean> infos) {
                        for (FriendCircleBean bean : infos) {
                            bean.setContent(bean.getContent());
                        }

                        // The counter advances only on success, so a failed load-more asks for the
                        // same page again.
                        page++;
                        if (isRefresh) {
                            mAdapter.setNewData(infos);
                            mRefresh.setRefreshing(false);
                        } else {
                            mAdapter.addData(infos);
                        }
                        // For example, 20 items call loadMoreComplete and page becomes 2, while 7
                        // items end the list.
                        if (infos.size() < PAGE_SIZE) {
                            // isRefresh is passed as loadMoreEnd's gone flag, so a short first
                            // page hides the end-of-list footer and a short later page shows it.
                            mAdapter.loadMoreEnd(isRefresh);
                        } else {
                            mAdapter.loadMoreComplete();
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        // A failed refresh leaves the old data and turns on load-more. A failed
                        // load-more marks the footer as failed so it can be retried.
                        if (isRefresh) {
                            mAdapter.setEnableLoadMore(true);
                        } else {
                            mAdapter.loadMoreFail();
                        }
                        // The spinner is stopped on both failure paths, while on success only a
                        // refresh stops it.
                        mRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * Sends a delete request for the record's id. The row changes only in the success callback.
     */
    private void delteItem(FriendCircleBean bean) {
        HttpService.getInstance().startRequest(RequestUtil.delRecortItem(bean.getId()),
                new HttpService.CZCallBack<CommonBean>() {
                    @Override
                    public void onSuccess(CommonBean result) {
                        // The row is removed only after the server confirms, found again by its
                        // item since other rows may have gone meanwhile. A failure leaves the
                        // list unchanged and shows no message.
                        mAdapter.remove(mAdapter.getData().indexOf(bean));
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
    }

    /**
     * Adds the expand/fold toggle only to items flagged isShowCheckAll. The expanded flag is
     * stored on the item itself, so the click listener changes both the bean and the views.
     */
    private void setTextState(TextView txtState, TextView txtContent, FriendCircleBean item) {
        if (item.isShowCheckAll()) {
            txtState.setVisibility(View.VISIBLE);
            // A rebound row keeps the item's expanded state.
            txtContent.setMaxLines(item.isExpanded() ? Integer.MAX_VALUE : UIUtil.MAX_LINE);
            txtState.setText(item.isExpanded() ? R.string.txt_fold : R.string.txt_expend);
            txtState.setOnClickListener(v -> {
                if (item.isExpanded()) {
                    item.setExpanded(false);
                    // Folding limits the text back to UIUtil.MAX_LINE lines.
                    txtContent.setMaxLines(UIUtil.MAX_LINE);
                    txtState.setText(R.string.txt_expend);
                } else {
                    item.setExpanded(true);
                    txtContent.setMaxLines(Integer.MAX_VALUE);
                    txtState.setText(R.string.txt_fold);
                }

            });
        } else {
            txtState.setVisibility(View.GONE);
            // Resets the line limit because a recycled view may still carry the folded limit from
            // another row.
            txtContent.setMaxLines(Integer.MAX_VALUE);
        }
    }

}
