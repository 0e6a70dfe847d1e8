/*
 * Lists gift delivery records. Entries stored by LocalData are shown at once, and loadData then
 * fetches the server's records and appends them to the same list. Each row shows the target title,
 * date range, phone and address. Rows with a nonzero targetId show a fixed no-info delivery text
 * and open GiftGetDlg on tap, while rows with targetId 0 show their status and ignore taps.
 * Whether the empty view or the list is visible is only decided once the server responds.
 */
package com.melsavio.grow.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.grow.R;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.bean.GiftDeliveryBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.widget.GiftGetDlg;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼品
 */
public class GiftDeliveruFragment extends Fragment {

    /**
     * Backing list shared with the adapter; the field lives longer than the view, which is why
     * onViewCreated clears it first.
     */
    private List<GiftDeliveryBean> mData = new ArrayList<>();
    private CommonAdapterRV mAdapter;
    private RecyclerView mRv;
    private View mEmpty;

    public static GiftDeliveruFragment newInstance() {
        return new GiftDeliveruFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gift_delivery, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRv = view.findViewById(R.id.rv);
        mEmpty = view.findViewById(R.id.empty);

        mRv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Local entries are shown right away, in place of what an earlier view of this fragment
        // held. A null result adds nothing.
        mData.clear();
        List<GiftDeliveryBean> giftList = LocalData.getGiftList();
        if (giftList != null) {
            mData.addAll(giftList);
        }

        mRv.setAdapter(mAdapter = new CommonAdapterRV<GiftDeliveryBean>(getActivity(), mData, R.layout.item_gift) {
            @Override
            public void convert(ViewHolderRV holder, GiftDeliveryBean bean) {
                holder.setText(R.id.tv_name, getActivity().getString(R.string.gift_check_success, bean.target_title));
                // Shows begin_date and end_date joined by a hyphen with no spaces.
                holder.setText(R.id.tv_time, bean.begin_date + "-" + bean.end_date);
                holder.setText(R.id.tv_phone, getActivity().getString(R.string.gift_mobile, bean.mobile));
                holder.setText(R.id.tv_address, getActivity().getString(R.string.gift_address, bean.info));
                // A nonzero targetId picks the fixed no-info text; only targetId 0 shows the
                // record's own status.
                if (bean.targetId != 0) {
                    holder.setText(R.id.tv_delivery, R.string.gift_no_info);
                } else {
                    holder.setText(R.id.tv_delivery, bean.status);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same test as the delivery text, so only rows showing the no-info text
                        // open the dialog.
                        if (bean.targetId != 0) {
                            GiftGetDlg.creat(getActivity()).setTargetId(bean.targetId)
                                    .setGiftId(SPUtils.getInstance().getInt("key_gift_id", 0))
                                    .setCanDismiss(true).setIsFinsh(true).setGiftDelivery(bean).show();
                        }
                    }
                });
            }
        });
        loadData();
        // The empty view starts hidden; onSuccess later decides whether it or the list is shown.
        mEmpty.setVisibility(View.GONE);
    }

    private void loadData() {
        HttpService.getInstance().startRequest(RequestUtil.getGiftDelivery(),
                new HttpService.CZCallBack<List<GiftDeliveryBean>>() {

                    @Override
                    public void onSuccess(List<GiftDeliveryBean> response) {
                        // Appends without clearing, so server items follow the local ones.
                        mData.addAll(response);
                        mAdapter.notifyDataSetChanged();
                        // With no local and no server items the empty view replaces the list; one
                        // item or more shows the list instead.
                        mEmpty.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
                        mRv.setVisibility(mData.isEmpty() ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
    }
}
