/*
 * Shows the user's record targets as swipeable tabs, each tab holding a FriendTabFragment built
 * from one TargetNavBean. onCreate wires the views and calls loadData, whose asynchronous success
 * callback fills mData, installs the page adapter, builds the title indicator and selects the tab
 * whose target_id matches the id passed in by start. The indicator is fed from the ViewPager
 * through a page-change listener, and tapping a title moves the ViewPager. The record buttons open
 * RecordActivity for a result, and a successful return reloads the targets if none had loaded yet.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.bean.TargetNavBean;
import com.melsavio.grow.fragment.FriendTabFragment;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.PicassoLoader;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.ClipPagerTitleView;
import com.melsavio.grow.widget.CommonNavigator;
import com.melsavio.grow.widget.MagicIndicator;
import com.github.ielse.imagewatcher.ImageWatcherHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendCircleActivity extends BaseActivity implements View.OnClickListener {
    private List<TargetNavBean> mData = new ArrayList<>();
    private ViewPager mVp;
    private View mEmpty;
    private MagicIndicator magicIndicator;
    public static int REQUEST_CODE = 101;
    public static String EXTRA_ID = "targetId";
    /**
     * Target id the caller wants selected first; stays 0 when the intent carries no extra.
     */
    private int mLastUpdateId = 0;

    public ImageWatcherHelper iwHelper;//大图预览控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView or Android throws; it enables the scene
        // transition that both start methods request.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.fragment_friend_host);
        if (getIntent() != null) {
            mLastUpdateId = getIntent().getIntExtra(EXTRA_ID, 0);
        }
        this.mEmpty = findViewById(R.id.empty);
        this.mVp = findViewById(R.id.vp);
        this.magicIndicator = findViewById(R.id.magic_indicator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setTitle(R.string.growth_record);
        findViewById(R.id.iv_record).setOnClickListener(this);
        findViewById(R.id.tv_record).setOnClickListener(this);
        loadData();
        mVp.setOffscreenPageLimit(3);
        // The empty view stays hidden until a response arrives; onSuccess shows it only for a null
        // or empty list.
        mEmpty.setVisibility(View.GONE);
        // One helper per activity for full-size picture viewing, loading through PicassoLoader and
        // showing error_picture when an image fails.
        this.iwHelper = ImageWatcherHelper.with(this, new PicassoLoader())
                .setErrorImageRes(R.mipmap.error_picture);
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FriendCircleActivity.class);
        activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
    }

    /**
     * Same as start(Activity) but passes targetId so loadData can open on that target's tab.
     */
    public static void start(Activity activity, int targetId) {
        Intent intent = new Intent(activity, FriendCircleActivity.class);
        intent.putExtra(EXTRA_ID, targetId);
        activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record:
            case R.id.tv_record:
                // REQUEST_CODE lets onActivityResult recognise the return from RecordActivity.
                RecordActivity.startRecordRequest(this, REQUEST_CODE);
                break;
        }
    }

    private void loadData() {
        // Fetches the target list; nothing else in the activity is filled until this callback
        // arrives.
        HttpService.getInstance().startRequest(RequestUtil.getRecordTargets(), new HttpService.CZCallBack<List<TargetNavBean>>() {
            @Override
            public void onSuccess(List<TargetNavBean> infos) {
                if (infos != null && !infos.isEmpty()) {
                    FriendCircleActivity.this.mEmpty.setVisibility(View.GONE);
                    mData.clear();
                    mData.addAll(infos);
                    // Chooses the starting tab: with targets whose ids are 7, 9, 12 and
                    // mLastUpdateId 9, currPos becomes 1; with no match it stays 0, the first tab.
                    int currPos = 0;
                    for (int i = 0; i < infos.size(); i++) {
                        if (mLastUpdateId == infos.get(i).target_id) {
                            currPos = i;
                            break;
                        }
                    }
                    // The adapter holds mData itself, not a copy, so a later clear or addAll
                    // changes what it reads.
                    mVp.setAdapter(new PageAdapter(getSupportFragmentManager(), mData));
                    initMagicIndicator(mData);
                    // Selecting the page after the indicator exists lets the page listener move
                    // the indicator to the same tab.
                    mVp.setCurrentItem(currPos);
                } else {
                    FriendCircleActivity.this.mEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the user came back with RESULT_OK and no targets had loaded yet.
        if (requestCode == REQUEST_CODE && mData.isEmpty() && resultCode == RESULT_OK) {
            loadData();
        }
    }

    /**
     * FragmentStatePagerAdapter saves and destroys off-screen fragments, which bounds memory when
     * there are many targets.
     */
    public class PageAdapter extends FragmentStatePagerAdapter {
        List<TargetNavBean> data;

        public PageAdapter(FragmentManager fragmentManager, List<TargetNavBean> typeBeans) {
            super(fragmentManager);
            data = typeBeans;
        }

        @Override
        public int getCount() {
            // A null list gives no pages instead of failing.
            return data != null ? data.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return data.get(position).target_title;
        }

        @Override
        public Fragment getItem(int position) {
            return FriendTabFragment.newInstance(data.get(position));
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }
    }

    /**
     * Holds the most recent navigator adapter; each call to initMagicIndicator replaces it.
     */
    CommonNavigator.CommonNavigatorAdapter mIndicatorAdapter;

    private void initMagicIndicator(List<TargetNavBean> targetBeanList) {
        magicIndicator.setBackgroundResource(R.drawable.round_indicator_friend);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(mIndicatorAdapter = new CommonNavigator.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return targetBeanList == null ? 0 : targetBeanList.size();
            }

            @Override
            public CommonNavigator.IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setTextColor(Color.parseColor("#50000000"));
                clipPagerTitleView.setClipColor(Color.BLACK);
                clipPagerTitleView.setText(targetBeanList.get(index).target_title);
                clipPagerTitleView.setTextSize(42);
                // A tapped title moves the ViewPager, and the page listener below then moves the
                // indicator.
                clipPagerTitleView.setOnClickListener(v -> mVp.setCurrentItem(index));
                return clipPagerTitleView;
            }

            @Override
            public CommonNavigator.IPagerIndicator getIndicator(Context context) {
                MagicIndicator.LinePagerIndicator indicator = new MagicIndicator.LinePagerIndicator(context);
                float lineMargin = UIUtil.dp2px(1);
                // With a 1dp margin the pill is 31dp − 2dp = 29dp tall; a radius of half that
                // height rounds both ends fully.
                float lineHeight = UIUtil.dp2px(31) - 2 * lineMargin;
                indicator.setLineHeight(lineHeight);
                indicator.setRoundRadius(lineHeight / 2);
                indicator.setYOffset(lineMargin * 3);
                indicator.setColors(Color.parseColor("#ffffff"));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards every ViewPager event to the indicator so its highlight follows swipes as well
        // as taps.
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
}
