/*
 * Shows a tabbed pager of record targets fetched from the server, with a clickable title strip
 * kept in step with the pager. onViewCreated finds the views and calls loadData, which starts the
 * request and then installs a PageAdapter and the indicator adapter, both reading the same mData
 * list. When the request succeeds with a non-empty list, mData is refilled in place and both
 * adapters are notified, so pager and titles refresh together. A null or empty result shows the
 * empty view instead, and a failed request leaves the pager with no pages.
 */
package com.melsavio.grow.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.TargetNavBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.ClipPagerTitleView;
import com.melsavio.grow.widget.CommonNavigator;
import com.melsavio.grow.widget.MagicIndicator;

import java.util.ArrayList;
import java.util.List;

public class GrowthRecordFragment extends Fragment {


    private ViewPager mVp;
    private View mEmpty;
    /**
     * Both adapters hold this same list object, so updates must change its contents; assigning a
     * new list to the field would leave them reading the old one.
     */
    private List<TargetNavBean> mData = new ArrayList<>();

    public static GrowthRecordFragment newInstance() {
        return new GrowthRecordFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_host, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmpty = view.findViewById(R.id.empty);
        mVp = view.findViewById(R.id.vp);
        // Must be found before loadData runs, because initMagicIndicator configures it.
        magicIndicator = view.findViewById(R.id.magic_indicator);
        loadData();
        // Runs right after the request starts; the success callback can later make the empty view
        // visible again.
        mEmpty.setVisibility(View.GONE);
    }

    private void loadData() {
        HttpService.getInstance().startRequest(RequestUtil.getRecordTargets(), new HttpService.CZCallBack<List<TargetNavBean>>() {
            @Override
            public void onSuccess(List<TargetNavBean> infos) {
                if (infos != null && !infos.isEmpty()) {
                    // Refilled in place rather than reassigned because the page adapter and the
                    // indicator adapter keep references to this list.
                    mData.clear();
                    mData.addAll(infos);
                    // Relies on the PageAdapter set at the end of loadData and on the indicator
                    // adapter created in initMagicIndicator.
                    mVp.getAdapter().notifyDataSetChanged();
                    mIndicatorAdapter.notifyDataSetChanged();
                } else {
                    mEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
        // Adapter and indicator are built over the list while it may still be empty; they start
        // with zero pages and grow when the callback notifies them.
        mVp.setAdapter(new PageAdapter(getChildFragmentManager(), mData));
        initMagicIndicator(mData);
    }

    private void initMagicIndicator(List<TargetNavBean> TargetNavBeanList) {
        magicIndicator.setBackgroundResource(R.drawable.round_indicator_bg);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        // Assigning inside the call keeps a field reference, so the success callback can notify
        // the navigator later.
        commonNavigator.setAdapter(mIndicatorAdapter = new CommonNavigator.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // TargetNavBeanList is the same object as mData, so the count follows its current
                // contents.
                return TargetNavBeanList == null ? 0 : TargetNavBeanList.size();
            }

            @Override
            public CommonNavigator.IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setTextColor(Color.parseColor("#50000000"));
                clipPagerTitleView.setClipColor(Color.BLACK);
                clipPagerTitleView.setText(TargetNavBeanList.get(index).target_title);
                clipPagerTitleView.setTextSize(42f);
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each title captures its own index, so tapping it switches the pager to
                        // that page.
                        mVp.setCurrentItem(index);
                    }
                });
                return clipPagerTitleView;
            }

            @Override
            public CommonNavigator.IPagerIndicator getIndicator(Context context) {
                MagicIndicator.LinePagerIndicator indicator = new MagicIndicator.LinePagerIndicator(context);
                // Pill geometry: at 3 px per dp, border is 3, lineHeight is 93 - 6 = 87, the
                // radius of 43.5 gives fully rounded ends, and the y offset is 9.
                float border = UIUtil.dp2px(1.0f);
                float lineHeight = UIUtil.dp2px(31.0f) - 2 * border;
                indicator.setLineHeight(lineHeight);
                indicator.setRoundRadius(lineHeight / 2);
                indicator.setYOffset(3 * border);
                indicator.setColors(Color.parseColor("#ffffff"));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards every pager scroll event to the indicator, so the highlight tracks swipes as
        // well as title taps.
        mVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }

    CommonNavigator.CommonNavigatorAdapter mIndicatorAdapter;
    private MagicIndicator magicIndicator;

    /**
     * Pages over the shared list: the count follows its size, and each page fragment is built from
     * one TargetNavBean.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        List<TargetNavBean> data;

        public PageAdapter(FragmentManager fragmentManager, List<TargetNavBean> data) {
            super(fragmentManager);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return data.get(position).target_title;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so after notifyDataSetChanged an already created page is reused rather than rebuilt
            // from new data.
            return FriendTabFragment.newInstance(data.get(position));
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }
    }
}
