/*
 * Hosts one habit-editing screen, picking the fragment from the origin passed in the launch
 * intent: managing, creating from a chosen target, or a custom habit. The target type from the
 * intent goes into an activity-scoped EditModel, so a fragment that gets that model from this
 * activity reads the same value. ACTION_DOWN touches are passed to the fragment first when it is a
 * HabitEditFragment, and then dispatched as usual. The two static start helpers build the launch
 * intent.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.widget.habitedit.CreatHabitFrag;
import com.melsavio.grow.widget.habitedit.CustomHabitFrag;
import com.melsavio.grow.widget.habitedit.EditModel;
import com.melsavio.grow.widget.habitedit.HabitEditFragment;
import com.melsavio.grow.widget.habitedit.ManagerHabitFrag;

public class HabitManageActivity extends BaseActivity {

    private String TAG = "HabitManageActivity";

    public static final String EXTRA_TARGET_TYPE = "target_type";
    public static final String EXTRA_FROM = "from_start";
    public static final String EXTRA_TARGET = "target";
    public static final String FROM_CREAT = "from_creat";
    public static final String FROM_MANAGER = "from_manager";
    public static final String FROM_CUSTOM = "from_custom";

    /**
     * Stays FROM_CREAT only when the intent carries no extras at all.
     */
    private String mFrom = FROM_CREAT;
    private TargetBean mTargetBean;
    private Fragment mFragment;

    private EditModel mModel;
    private String targetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_habit_manager);

        // Without extras, mTargetBean and targetType stay null.
        if (getIntent().getExtras() != null) {
            mFrom = getIntent().getStringExtra(EXTRA_FROM);
            mTargetBean = getIntent().getParcelableExtra(EXTRA_TARGET);
            targetType = getIntent().getStringExtra(EXTRA_TARGET_TYPE);
        }

        switch (mFrom) {

            case FROM_MANAGER:
                mFragment = ManagerHabitFrag.newInstance();
                break;

            case FROM_CREAT:
                mFragment = CreatHabitFrag.newInstance(mTargetBean);
                break;

            case FROM_CUSTOM:
                mFragment = CustomHabitFrag.newInstance();
                break;

            default:
                break;
        }
        // The transaction is only scheduled by commitAllowingStateLoss, so editTypeData is already
        // set by the time the new fragment runs. That call also lets the commit go ahead after
        // state has been saved.
        mModel = ViewModelProviders.of(this).get(EditModel.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, mFragment, "habit_fragment")
                .commitAllowingStateLoss();
        mModel.editTypeData.setValue(targetType);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press that begins a gesture is forwarded; the event still goes to super, so
        // normal touch handling is not replaced.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (null != mFragment && mFragment instanceof HabitEditFragment) {
                HabitEditFragment frag = (HabitEditFragment) mFragment;
                frag.dispatchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    //打开正确的习惯管理界面
    public static void start(Activity activity, String from, TargetBean bean) {
        // The check throws before startActivity, because CreatHabitFrag is built from the bean;
        // every other origin accepts a null bean.
        Intent intent = new Intent(activity, HabitManageActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_TARGET, bean);
        if (FROM_CREAT.equals(from) && bean == null) {
            throw new IllegalArgumentException("bean is null");
        }
        activity.startActivity(intent);
    }

    /**
     * Unlike the three-argument form, this has no null-bean check. It also sends targetType, which
     * onCreate puts into EditModel.editTypeData.
     */
    public static void start(Activity activity, String from, TargetBean bean, String targetType) {
        Intent intent = new Intent(activity, HabitManageActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_TARGET, bean);
        intent.putExtra(EXTRA_TARGET_TYPE, targetType);
        activity.startActivity(intent);
    }

}
