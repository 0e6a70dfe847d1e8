/*
 * Lets the user browse habit categories for themselves (TYPE_SELF) or for a kid (TYPE_KID); the
 * choice is kept in the "app_user" preference. A popup under the drop-down switches the type.
 * updateCateType either shows the list already loaded for that type or fetches it over HTTP, and
 * switches between the no-network, empty and progress layouts. Each type gets its own
 * HabitSelectFragment, added the first time it is shown and afterwards only shown or hidden.
 * Picking a habit or the custom button opens HabitManageActivity with an origin and a statistics
 * position.
 */
package com.melsavio.grow;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.bean.CateBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.fragment.HabitSelectFragment;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.widget.CommonPopWindow;

import java.util.List;

public class HabitSelectActivity extends BaseActivity implements View.OnClickListener, CommonPopWindow.ViewClickListener {
    private String TAG = "HabitSelect";
    public static final int TYPE_SELF = 0;
    public static final int TYPE_KID = 1;
    public static final String KEY_TYPE = "type";
    /**
     * The type now on screen; it starts as TYPE_SELF when "app_user" is true or missing.
     */
    private int mCateType = TYPE_SELF;

    private TextView mDropDown;

    /**
     * One fragment and one cached list per type, so switching back to a type already loaded needs
     * no request.
     */
    private HabitSelectFragment mAdultFragment;
    private HabitSelectFragment mKidFragment;
    private List<CateBean> mAdults;
    private List<CateBean> mKids;

    private View mLayoutNoNet;
    private View mLayoutDataEmpty;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, because initViews uses it to pick the drop-down label.
        mCateType = SPUtils.getInstance().getBoolean("app_user", true) ? TYPE_SELF : TYPE_KID;
        setContentView(R.layout.activity_habit_select);
        initViews();
        // Loads or shows the list for the saved type on first open.
        updateCateType(mCateType == TYPE_SELF);
    }

    private void initViews() {
        mDropDown = findViewById(R.id.add_habit_dropdown);
        mDropDown.setOnClickListener(this);
        mDropDown.setText(mCateType == TYPE_SELF ? R.string.habit_guide_for_adult : R.string.habit_guide_for_kid);
        findViewById(R.id.add_habit_custom).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        mLayoutNoNet = findViewById(R.id.layout_no_net);
        mLayoutDataEmpty = findViewById(R.id.layout_data_empty);
        mProgressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.net_refresh).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_habit_dropdown:
                // The popup is placed up and to the left of the drop-down by the padding
                // dimension. For example, with the drop-down at (100, 200) and 16px of padding, it
                // opens at (84, 184).
                int[] location = new int[2];
                mDropDown.getLocationOnScreen(location);
                int paddingPx = (int) getResources().getDimension(R.dimen.target_pop_padding);
                CommonPopWindow.newBuilder()
                        .setView(R.layout.select_drop_view)
                        .setViewOnClickListener(this)
                        .build(HabitSelectActivity.this).showAtLocation(mDropDown, Gravity.NO_GRAVITY, location[0] - paddingPx, location[1] - paddingPx);
                // The arrow points up while the popup is open. The popup's dismiss sets it back
                // to drop_down.
                updateDropDown(R.drawable.drop_up);
                break;
            case R.id.add_habit_custom:
                openHabitEdit(null);
                StatisticalUtil.onAction(Stat.CUSTOM_TARGET);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.net_refresh:
                // Retries loading the list for the type now chosen.
                updateCateType(mCateType == TYPE_SELF);
                break;
        }
    }

    private void updateDropDown(int drawableId) {
        // Bounds must be set, because setCompoundDrawables draws nothing without them. Each arrow
        // change also resets the label to the current type.
        Drawable d = getResources().getDrawable(drawableId, null);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDropDown.setCompoundDrawables(null, null, d, null);
        mDropDown.setText(mCateType == TYPE_SELF ? R.string.habit_guide_for_adult : R.string.habit_guide_for_kid);
    }

    @Override
    public void getChildView(PopupWindow popupWindow, View view, int layoutResId) {
        TextView self = view.findViewById(R.id.add_habit_self);
        TextView kid = view.findViewById(R.id.add_habit_kid);
        self.setSelected(mCateType == TYPE_SELF);
        kid.setSelected(mCateType == TYPE_KID);
        popupWindow.setOnDismissListener(() -> updateDropDown(R.drawable.drop_down));
        self.setOnClickListener(v -> {
            // The preference is written even when the type is unchanged; a reload only happens
            // when the choice differs, so picking the current type just closes the popup.
            SPUtils.getInstance().put("app_user", true);
            popupWindow.dismiss();
            if (mCateType != TYPE_SELF)
                updateCateType(true);
        });
        kid.setOnClickListener(v -> {
            SPUtils.getInstance().put("app_user", false);
            popupWindow.dismiss();
            if (mCateType != TYPE_KID)
                updateCateType(false);
        });
    }

    private void updateCateType(boolean self) {
        mCateType = self ? TYPE_SELF : TYPE_KID;
        updateDropDown(R.drawable.drop_down);

        // A request is made only when the list for the wanted type is null or empty. When offline,
        // the no-network layout is shown and nothing is requested.
        if ((self && (mAdults == null || mAdults.isEmpty()))
                || (!self && (mKids == null || mKids.isEmpty()))) {
            if (!RequestUtil.isConnected()) {
                showNoInternet();
            } else {
                startRequest();
            }
        } else
            showHabitListFragment(mCateType);
    }

    private void startRequest() {
        showProgressBar();
        // Copied so the callback knows which type was asked for, even if the user switches type
        // while the request is in flight.
        final int type = mCateType;
        // The type goes out as "0" or "1", with the "zh_CN" locale.
        HttpService.getInstance().startRequest(RequestUtil.getCates("" + type, "zh_CN"), new HttpService.CZCallBack<List<CateBean>>() {

            @Override
            public void onSuccess(List<CateBean> typeBeans) {
                // Nothing is cached on an empty reply, so choosing this type again sends a new
                // request.
                if (typeBeans == null || typeBeans.isEmpty())
                    showDataEmpty();
                else {
                    // The list is filed under the type it was asked for, and shown only while
                    // that type is still the chosen one.
                    if (type == TYPE_KID)
                        mKids = typeBeans;
                    else if (type == TYPE_SELF)
                        mAdults = typeBeans;
                    if (type == mCateType)
                        showHabitListFragment(type);
                }
            }

            @Override
            public void onFail(String msg) {
                // A failed request shows the same empty layout as an empty reply, not the
                // no-network one.
                showDataEmpty();
            }
        });
    }

    /**
     * Data is handed to a fragment only when it is created; later calls just show the existing
     * fragment with the list it was given then.
     */
    private void showHabitListFragment(int type) {
        hideAllTips();
        switch (type) {
            case TYPE_SELF:
                if (mAdultFragment == null) {
                    mAdultFragment = HabitSelectFragment.newInstance(TYPE_SELF);
                    mAdultFragment.initData(mAdults);
                    getSupportFragmentManager().beginTransaction().add(R.id.habit_fragment, mAdultFragment, "TYPE_SELF").commitAllowingStateLoss();
                } else
                    getSupportFragmentManager().beginTransaction().show(mAdultFragment).commitAllowingStateLoss();
                // Hiding the other type's fragment leaves only one list visible in the shared
                // container.
                if (mKidFragment != null)
                    getSupportFragmentManager().beginTransaction().hide(mKidFragment).commitAllowingStateLoss();
                break;
            case TYPE_KID:
                if (mKidFragment == null) {
                    mKidFragment = HabitSelectFragment.newInstance(TYPE_KID);
                    mKidFragment.initData(mKids);
                    getSupportFragmentManager().beginTransaction().add(R.id.habit_fragment, mKidFragment, "TYPE_KID").commitAllowingStateLoss();
                } else
                    getSupportFragmentManager().beginTransaction().show(mKidFragment).commitAllowingStateLoss();
                if (mAdultFragment != null)
                    getSupportFragmentManager().beginTransaction().hide(mAdultFragment).commitAllowingStateLoss();
                break;
        }
    }

    public void showNoInternet() {
        mLayoutNoNet.setVisibility(View.VISIBLE);
        mLayoutDataEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    public void showDataEmpty() {
        mLayoutNoNet.setVisibility(View.GONE);
        mLayoutDataEmpty.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // Fragment views are made invisible so the list does not show behind the empty layout;
        // hideAllTips makes them visible again.
        showTabIndicator(false);
    }

    public void showProgressBar() {
        mLayoutNoNet.setVisibility(View.GONE);
        mLayoutDataEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideAllTips() {
        mLayoutNoNet.setVisibility(View.GONE);
        mLayoutDataEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        showTabIndicator(true);
    }

    public void showTabIndicator(boolean show) {
        showIndicator(show, mAdultFragment);
        showIndicator(show, mKidFragment);
    }

    private void showIndicator(boolean show, HabitSelectFragment fragment) {
        // A fragment whose view does not exist yet is skipped. INVISIBLE keeps its layout space,
        // unlike GONE.
        if (fragment == null || fragment.getView() == null) return;
        fragment.getView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With a null item, the screen opens as FROM_CUSTOM with position CUSTOM whatever the type.
     * With an item, it opens as FROM_CREAT with MYSELF for TYPE_SELF or CHILD for TYPE_KID. The
     * position goes through the four-argument start as the target type, which HabitManageActivity
     * puts into its EditModel.
     */
    public void openHabitEdit(TargetBean item) {

        String from = HabitManageActivity.FROM_CUSTOM;
        if (null != item)
            from = HabitManageActivity.FROM_CREAT;

        String pos = Stat.CUSTOM;
        if (mCateType == TYPE_SELF) {
            pos = Stat.MYSELF;
        } else if (mCateType == TYPE_KID) {
            pos = Stat.CHILD;
        }
        if (null == item) {
            pos = Stat.CUSTOM;
        }
        HabitManageActivity.start(HabitSelectActivity.this, from, item, pos);

    }
}
