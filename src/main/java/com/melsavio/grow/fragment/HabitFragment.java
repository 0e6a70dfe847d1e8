/*
 * Shows the user's targets as pages of a ViewPager with a tab indicator above it, and keeps the
 * current target id and the main background in step with the page shown. initTarget reloads the
 * list from DataUtil and refreshes both adapters, and initTarget and onPageSelected both set
 * mTargetBean. cardOkList holds the target ids passed to soupClick, one per slot; soupClick,
 * soupCancel and soupUpdate edit it and save it to SPUtils under "all_card_target". In
 * initSoupIcon, the stored "all_card_day" decides whether the saved record still applies. Whether
 * any slot is set decides the soup icon and what a tap on it does.
 */
package com.melsavio.grow.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.grow.MainActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.ImageUtils;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.ClipPagerTitleView;
import com.melsavio.grow.widget.CommonNavigator;
import com.melsavio.grow.widget.MagicIndicator;
import com.melsavio.grow.widget.SoupDialog;
import com.jaren.lib.view.LikeView;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HabitFragment extends Fragment implements View.OnClickListener {

    /**
     * Target of the page now shown. It is null when the list is empty, and getmTargetBean returns
     * it.
     */
    private TargetBean mTargetBean;
    private ViewPager mViewPager;
    private MagicIndicator magicIndicator;
    private TargetPageAdapter targetPageAdapter;

    /**
     * True once any slot of cardOkList holds a target id; soupCancel is the only place that sets
     * it back to false.
     */
    private boolean clickAllCard = false;
    /**
     * Slots of target ids recorded by soupClick, with 0 meaning empty. initSoupIcon can replace it
     * with an array parsed from SPUtils whose length is the number of stored values.
     */
    private int[] cardOkList = new int[DataUtil.MAX_TARGET];

    private List<TargetBean> targetBeanList = new ArrayList<>();
    CommonNavigator.CommonNavigatorAdapter mIndicatorAdapter;
    public TextView mTVSoup;
    private LikeView mLv;

    private SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load, played by play and by the load listener.
     */
    private int voiceId;

    public static HabitFragment newInstance() {
        return new HabitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_habit, container, false);
    }

    /**
     * initView must run first because the other steps use the views it finds. initSoupIcon runs
     * before initTarget because initTarget ends in soupUpdate, which prunes and saves the restored
     * slots.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initViewPager();
        initSoupIcon();
        initTarget();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // With any slot set, a tap opens the dialog. Otherwise the icon shakes and, when the shake
        // ends, shows a hint that mTVSoupRunnable clears 5000 ms later.
        switch (v.getId()) {
            case R.id.tv_soup:
                if (soupIsShow()) {
                    SoupDialog.create(v.getContext()).show();
                } else {
                    ObjectAnimator animator = UIUtil.shakeAnimation(mTVSoup);
                    animator.start();
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mTVSoup.setText(R.string.chicken_soup_hint);
                            mTVSoup.postDelayed(mTVSoupRunnable, 5 * 1000);
                        }
                    });
                }
                break;
        }
    }

    void initSoupIcon() {

        // The record counts only on the day it was made: the stored day-of-year must be non-zero
        // and equal to today's. E.g. a stored 45 on day 46 returns early and leaves cardOkList all
        // zeros.
        int dayToday = SPUtils.getInstance().getInt("all_card_day", 0);
        if (dayToday == 0 || dayToday != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            return;
        }
        // An empty stored string gives a fresh zeroed array of MAX_TARGET slots.
        cardOkList = stringToIntArry(SPUtils.getInstance().getString("all_card_target", ""));
    }

    void initView(View view) {
        mTVSoup = view.findViewById(R.id.tv_soup);
        mLv = view.findViewById(R.id.lv);
        mTVSoup.setOnClickListener(this);

        mViewPager = view.findViewById(R.id.view_pager);
        magicIndicator = view.findViewById(R.id.magic_indicator);

        initSoundPool();
    }

    public void initTarget() {
        // Clearing and refilling keeps the same list instance that both adapters read, so
        // notifying them is enough.
        targetBeanList.clear();
        List<TargetBean> targetList = DataUtil.getTargetList();
        if (null != targetList) {
            targetBeanList.addAll(targetList);
        }

        if (targetPageAdapter != null) {
            targetPageAdapter.notifyDataSetChanged();
        }
        if (mIndicatorAdapter != null) {
            mIndicatorAdapter.notifyDataSetChanged();
        }
        // The indicator shows only when there are two or more targets.
        magicIndicator.setVisibility(targetBeanList.size() > 1 ? View.VISIBLE : View.GONE);

        Logger.e("initTarget = " + targetBeanList);
        if (targetBeanList.isEmpty()) {
            ((MainActivity) getActivity()).showGuide();
            // With no targets, the guide replaces this screen and there is no current target: the
            // id is reset to 0 and mTargetBean cleared, so that "Manage" opens nothing.
            mTargetBean = null;
            DataUtil.setCurrentTargetId(0);
        } else {
            ((MainActivity) getActivity()).removeGuide();
            // Picks the target at the pager's current position, e.g. position 1 after a reload
            // still selects the second target.
            mTargetBean = targetBeanList.get(mViewPager.getCurrentItem());
            if (mTargetBean != null) {
                ((MainActivity) getActivity()).setMainBg(mTargetBean.cover_big);
                DataUtil.setCurrentTargetId(mTargetBean.id);
            }
        }
        // soupUpdate then drops slots whose target is no longer in the list.
        soupUpdate();
    }

    public TargetBean getmTargetBean() {
        return mTargetBean;
    }

    public void hideReport() {
        mTVSoup.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the cover into the LikeView, checks it, then hides the view again after 1300 ms. An
     * empty cover falls back to the resource name icon_001.
     */
    public void showCheckAnim(String cover) {
        if (TextUtils.isEmpty(cover)) {
            cover = "icon_001";
        }
        final String finalCover = cover;
        Observable
                .just(finalCover)
                .map(new Function<String, Drawable>() {
                    @Override
                    public Drawable apply(String s) throws Exception {
                        Drawable drawable;
                        // Covers containing "http" are fetched with Picasso's blocking get(); any
                        // other value is a resource name resolved by DataUtil.getMipId.
                        if (finalCover.contains("http")) {
                            drawable = ImageUtils.bitmap2Drawable(Picasso.get().load(finalCover).get());
                        } else {
                            drawable = getResources().getDrawable(DataUtil.getMipId(finalCover));
                        }
                        return drawable;
                    }
                })
                .onErrorReturnItem(getResources().getDrawable(R.drawable.default_habit))
                .compose(RxUtil.schedule())
                .subscribe(new Consumer<Drawable>() {
                               @Override
                               public void accept(Drawable drawable) throws Exception {
                                   mLv.setVisibility(View.VISIBLE);
                                   // The same drawable serves as both the checked and the default
                                   // icon, so the view shows the cover in either state.
                                   mLv.setCheckedIcon(drawable);
                                   mLv.setDefaultIcon(drawable);
                                   mLv.setChecked(true);
                                   mLv.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           mLv.setVisibility(View.GONE);
                                       }
                                   }, 1300);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {

                               }
                           }

                );
    }

    /**
     * Builds a pool with one stream on the music stream type. The sound loads asynchronously, so
     * voiceId can be played only once loading has finished.
     */
    void initSoundPool() {
        SoundPool.Builder builder = new SoundPool.Builder();
        //传入音频数量
        builder.setMaxStreams(1);
        //AudioAttributes是一个封装音频各种属性的方法
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        //设置音频流的合适的属性
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        //加载一个AudioAttributes
        builder.setAudioAttributes(attrBuilder.build());
        soundPool = builder.build();

        voiceId = soundPool.load(getActivity(), R.raw.card_key, 1);
    }

    void play() {
        // Full volume on both channels, priority 1, loop 0 (play once) and rate 1f (normal speed).
        soundPool.play(voiceId, 1f, 1f, 1, 0, 1f);
    }

    SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Status 0 means the sample loaded successfully.
            if (status == 0) {
                soundPool.play(voiceId, 1f, 1f, 1, 0, 1f);
            }
        }

    };

    /**
     * Clears each slot whose id matches no current target, sets clickAllCard if any slot is still
     * set, saves the array and picks the soup icon. E.g. slots {3, 7, 0} with only target 3 left
     * become {3, 0, 0}, and the clicked icon is shown.
     */
    public void soupUpdate() {
        for (int i = 0; i < DataUtil.MAX_TARGET; i++) {
            boolean targetExisted = false; //target是否存在

            for (TargetBean t : targetBeanList) {
                if (t.id == cardOkList[i]) {
                    targetExisted = true;
                }
            }
            if (!targetExisted) {
                cardOkList[i] = 0;
            }

            if (cardOkList[i] > 0) {
                clickAllCard = true;
            }
        }

        SPUtils.getInstance().put("all_card_target", intArrayToString(cardOkList));
        if (clickAllCard) {
            Drawable top = getResources().getDrawable(R.drawable.chicken_soup_click);
            mTVSoup.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        } else {
            Drawable top = getResources().getDrawable(R.drawable.chicken_soup);
            mTVSoup.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        }
    }

    /**
     * Writes target_id into the first empty slot; with no empty slot, nothing changes. Only the
     * first fill while clickAllCard is false opens the dialog (when isShow is set), stores today's
     * day-of-year and saves the array. E.g. {0, 0, 0} with soupClick(5) becomes {5, 0, 0}.
     */
    public void soupClick(int target_id, boolean isShow) {
        for (int i = 0; i < DataUtil.MAX_TARGET; i++) {
            // A filled slot skips the break, so the loop moves on; the break ends the loop right
            // after an empty slot is filled.
            if (cardOkList[i] != 0) {
                continue;
            } else { //这个位置没记录
                cardOkList[i] = target_id;
                if (!clickAllCard) {
                    if (isShow) {
                        SoupDialog.create(getActivity()).show();
                    }
                    clickAllCard = true;
                    SPUtils.getInstance().put("all_card_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                    SPUtils.getInstance().put("all_card_target", intArrayToString(cardOkList));
                }
                Drawable top = getResources().getDrawable(R.drawable.chicken_soup_click);
                mTVSoup.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            }
            break;
        }
    }

    /**
     * Clears every slot holding target_id, so a repeated id is removed in one call; allFull ends
     * true if any other slot still holds an id. E.g. {5, 8, 0} cancelling 5 gives {0, 8, 0} and
     * keeps the clicked icon, and cancelling 8 after that triggers the reset.
     */
    public void soupCancel(int target_id) {
        boolean allFull = false; //所有集满的状态
        for (int i = 0; i < DataUtil.MAX_TARGET; i++) {
            if (cardOkList[i] == target_id) {
                cardOkList[i] = 0;
            }
            if (cardOkList[i] > 0) {
                allFull = true;
            }
        }
        // The cleared slot is saved; the reset happens only once no slot remains set.
        SPUtils.getInstance().put("all_card_target", intArrayToString(cardOkList));
        if (!allFull) {
            clickAllCard = false;
            // Without a stored day, initSoupIcon ignores the saved array on the next start.
            SPUtils.getInstance().remove("all_card_day");

            Drawable top = getResources().getDrawable(R.drawable.chicken_soup);
            mTVSoup.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        }
    }

    /**
     * True if clickAllCard is set or if any slot holds an id.
     */
    public boolean soupIsShow() {
        boolean allFull = false; //所有集满的状态
        if (!clickAllCard) {
            allFull = false;
            for (int i = 0; i < DataUtil.MAX_TARGET; i++) {
                if (cardOkList[i] > 0) allFull = true;
            }
        } else {
            allFull = true;
        }

        return allFull;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending hint-clearing runnable posted by onClick.
        mTVSoup.removeCallbacks(mTVSoupRunnable);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view builds its own pool in initView.
        soundPool.release();
    }

    /**
     * Clears the hint text that onClick shows after the shake.
     */
    private Runnable mTVSoupRunnable = new Runnable() {
        @Override
        public void run() {
            mTVSoup.setText("");
        }
    };

    /**
     * The adapter uses the child fragment manager and reads targetBeanList, which is still empty
     * here; initTarget fills the list afterwards and notifies the adapter.
     */
    private void initViewPager() {
        targetPageAdapter = new TargetPageAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(targetPageAdapter);
        initMagicIndicator();
    }

    private void initMagicIndicator() {
        magicIndicator.setBackgroundResource(R.drawable.round_indicator_bg);
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        // Reads the same targetBeanList as the pager adapter, so there is one title per page.
        mIndicatorAdapter = new CommonNavigator.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return targetBeanList == null ? 0 : targetBeanList.size();
            }

            @Override
            public CommonNavigator.IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setTextColor(Color.parseColor("#50000000"));
                clipPagerTitleView.setClipColor(Color.BLACK);

                clipPagerTitleView.setText(targetBeanList.get(index).title);
                clipPagerTitleView.setTextSize(42);
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving the pager here also fires onPageSelected below.
                        mViewPager.setCurrentItem(index);
                    }
                });
                return clipPagerTitleView;
            }

            @Override
            public CommonNavigator.IPagerIndicator getIndicator(Context context) {
                MagicIndicator.LinePagerIndicator indicator = new MagicIndicator.LinePagerIndicator(context);
                float borderWidth = UIUtil.dp2px(1);
                // Draws a pill-shaped highlight: 31 dp tall minus a 1 dp border on each side,
                // rounded by half its height. With 1 dp = 3 px, the border is 3, the height 93 - 6
                // = 87, the radius 43.5 and the y offset 9.
                float lineHeight = UIUtil.dp2px(31) - 2 * borderWidth;
                indicator.setLineHeight(lineHeight);
                indicator.setRoundRadius(lineHeight / 2);
                indicator.setYOffset(borderWidth * 3);
                indicator.setColors(Color.parseColor("#ffffff"));
                return indicator;
            }
        };
        commonNavigator.setAdapter(mIndicatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll events to the indicator so the highlight follows swipes.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float offSet, int pixOffSet) {
                magicIndicator.onPageScrolled(i, offSet, pixOffSet);
            }

            @Override
            public void onPageSelected(int position) {
                Logger.e("onPageSelected: " + position);
                magicIndicator.onPageSelected(position);
                // Keeps the selected target, the stored current target id and the activity
                // background in step with the page.
                mTargetBean = targetBeanList.get(position);
                DataUtil.setCurrentTargetId(mTargetBean.id);
                ((MainActivity) getActivity()).setMainBg(mTargetBean.cover_big);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Joins the first MAX_TARGET values with commas, e.g. {5, 0, 8} gives "5,0,8"; the array must
     * have at least MAX_TARGET entries.
     */
    private String intArrayToString(int[] intarray) {
        String str = "";
        for (int i = 0; i < DataUtil.MAX_TARGET; i++) {
            str = str + intarray[i];
            if (i != DataUtil.MAX_TARGET - 1) {
                str = str + ",";
            }
        }
        return str;
    }

    /**
     * Reverses intArrayToString: "5,0,8" gives {5, 0, 8}, one entry per comma-separated part. An
     * empty string gives a zeroed array of MAX_TARGET slots, and a non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int[] stringToIntArry(String value) {
        int[] intArr = new int[DataUtil.MAX_TARGET];

        if (!TextUtils.isEmpty(value)) {
            String[] valueArr = value.split(",");
            intArr = new int[valueArr.length];
            for (int i = 0; i < valueArr.length; i++) {
                intArr[i] = Integer.parseInt(valueArr[i]);
            }
        }
        return intArr;
    }

    /**
     * One TargetPageFragment per target; destroyItem also detaches the given fragment's view.
     */
    public class TargetPageAdapter extends FragmentStatePagerAdapter {
        private Context mActivity;

        public TargetPageAdapter(Activity activity, FragmentManager fm) {
            super(fm);
            this.mActivity = activity;
        }

        @Override
        public int getCount() {
            return targetBeanList != null ? targetBeanList.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return targetBeanList.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its TargetBean when it is created.
            return TargetPageFragment.newInstance(targetBeanList.get(position));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged from initTarget drop and rebuild all
            // pages, so the pages follow the reloaded list even when positions shift.
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            container.removeView(((Fragment) object).getView());
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }
}
