/*
 * initData copies the categories into mCates, and onViewCreated builds both the pager and the
 * title strip from that list. Each pager page is a HabitPagerFragment bound to one category
 * through its own initData. The pager is registered as a listener of the indicator, and each
 * title's click sets the pager's page, so swiping and tapping stay in step.
 */
package com.melsavio.grow.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.CateBean;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.ClipPagerTitleView;
import com.melsavio.grow.widget.CommonNavigator;
import com.melsavio.grow.widget.MagicIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of one user type (adult or kid): a title strip with one tab per category over a
 * pager of HabitPagerFragment pages, which load their targets when first shown.
 */
public class HabitSelectFragment extends Fragment {
    /**
     * Read lazily by both adapters, so initData has to run before the view is created for the
     * categories to show.
     */
    private final List<CateBean> mCates = new ArrayList<>();

    /**
     * The type only tells the activity's two instances apart; the categories come from initData.
     */
    public static HabitSelectFragment newInstance(int type) {
        return new HabitSelectFragment();
    }

    /**
     * Copies instead of keeping the caller's list; a null list leaves no categories, which gives
     * an empty pager and no tabs.
     */
    public void initData(List<CateBean> cates) {
        mCates.clear();
        if (cates != null) {
            mCates.addAll(cates);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_habit_select_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager vp = view.findViewById(R.id.vp);
        MagicIndicator magicIndicator = view.findViewById(R.id.magic_indicator);
        // Child fragment manager, because the pages are nested inside this fragment.
        vp.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return mCates.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mCates.get(position).name;
            }

            @Override
            public Fragment getItem(int position) {
                // Only called when the pager has no page for that position yet; the new page gets
                // its category before it is shown.
                HabitPagerFragment page = HabitPagerFragment.newInstance();
                page.initData(mCates.get(position));
                return page;
            }
        });

        magicIndicator.setBackgroundResource(R.drawable.round_indicator_bg);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigator.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mCates.size();
            }

            @Override
            public CommonNavigator.IPagerTitleView getTitleView(Context context, int index) {
                ClipPagerTitleView title = new ClipPagerTitleView(context);
                title.setTextColor(Color.parseColor("#50000000"));
                title.setClipColor(Color.BLACK);
                title.setText(mCates.get(index).name);
                title.setTextSize(42);
                // Captures the pager, so a tap on tab index jumps to the page at the same index.
                title.setOnClickListener(v -> vp.setCurrentItem(index));
                return title;
            }

            @Override
            public CommonNavigator.IPagerIndicator getIndicator(Context context) {
                MagicIndicator.LinePagerIndicator indicator = new MagicIndicator.LinePagerIndicator(context);
                // A pill whose top and bottom sit one margin inside the 31dp strip. With m equal
                // to dp2px(1), its height is dp2px(31) − 2m, its radius is half of that so the
                // ends are fully round, and it is shifted down by 3m.
                float lineMargin = UIUtil.dp2px(1);
                float lineHeight = UIUtil.dp2px(31) - 2 * lineMargin;
                indicator.setLineHeight(lineHeight);
                indicator.setRoundRadius(lineHeight / 2);
                indicator.setYOffset(lineMargin * 3);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Feeds page scrolls into the indicator so that the pill and the clipped titles follow a
        // swipe.
        vp.addOnPageChangeListener(magicIndicator);
    }
}
