/*
 * Base screen for editing a target's habit list before the target is created, restarted or swapped
 * in for an existing one. Habits live in mHabitRecordBeans, which backs the RecyclerView adapter.
 * Preset habits the user strikes out stay in that list and are also tracked in mDataRemove; they
 * are only dropped when a target is persisted. Subclasses must set mTargetBean in initTargetUI and
 * supply loadData, createReplace and creat2Restart. Creation and replacement hand a Runnable to
 * NetUtil; that Runnable writes the habits to AppDB in doOnNext, then enables reminders and
 * recreates MainActivity in its subscriber.
 */
package com.melsavio.grow.widget.habitedit;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.melsavio.grow.App;
import com.melsavio.grow.MainActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.base.BaseFragment;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.NetUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.permission.IPermissionListenerWrap;
import com.melsavio.grow.util.permission.PermissionsHelper;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.widget.CustomHabitAddDialog;
import com.melsavio.grow.widget.EditTextIndicator;
import com.melsavio.grow.widget.HabitEditDialog;
import com.melsavio.grow.widget.InfoPopWindow;
import com.melsavio.grow.widget.RadioGroupDialog;
import com.melsavio.utils.ui.ToastUtils;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class HabitEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Adapter backing list. Active habits come first and struck-out preset habits sit at the tail,
     * so size() - mDataRemove.size() is the active count. handDeleteHabit and addHabit both keep
     * this order.
     */
    protected List<HabitRecordBean> mHabitRecordBeans = new ArrayList<>();
    /**
     * Habits stored for the target being replaced. initLocalData fills it, and RealReplaceTask
     * deletes these rows from the database.
     */
    protected List<HabitRecordBean> mLocalData = new ArrayList<>();
    /**
     * Preset habits marked for removal; each is also still present in mHabitRecordBeans.
     */
    protected List<HabitRecordBean> mDataRemove = new ArrayList<>();
    protected TargetBean mTargetBean;
    protected RecyclerView mRv;
    protected CommonAdapterRV mAdapter;
    protected Switch mSwitch;
    protected TextView mReplace;
    protected TextView mDelect;
    protected TextView mRestart;
    protected EditText mTargetTitle;
    protected TextView mTargetContent;
    protected EditTextIndicator mIndicator;
    /**
     * Id of the target being replaced. initViews sets it to the current target, the replace flow
     * overwrites it, and RealReplaceTask disables its reminder.
     */
    protected int oldTargetId;
    protected TextView mAdd;
    /**
     * Fed by EditModel.editTypeData and appended to the first-creation statistics event name.
     */
    protected String targetType;
    /**
     * True when the user already has DataUtil.MAX_TARGET targets at view creation. The create and
     * replace tasks emit it as their Observable item, but their consumers ignore the value.
     */
    protected boolean isMax;
    protected ImageView mBg;
    private EditModel mModel;
    private boolean showWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // The ViewModel is scoped to the activity, so editTypeData is shared with whatever else in
        // that activity posts the edit type.
        mModel = ViewModelProviders.of(mActivity).get(EditModel.class);
        mModel.editTypeData.observe(this, type -> targetType = type);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_habit_manage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.habit_manage_delete:
                showDeleteTarget();
                break;
            case R.id.habit_manage_replace:
                // Replacing with zero active habits is refused. For example, 3 entries with all 3
                // struck out gives 3 - 3 = 0.
                if (mHabitRecordBeans.size() - mDataRemove.size() == 0) {
                    ToastUtils.showToast(mActivity, R.string.add_hint);
                    return;
                }
                // Refuses when the target being edited is already one of the user's targets.
                if (hasTarget(mTargetBean)) {
                    ToastUtils.showToast(mActivity, R.string.has_target_hint);
                    return;
                }
                App.userTypeChanged = true;
                // Replace needs an existing target to swap out.
                if (DataUtil.getTargetList() == null || DataUtil.getTargetCount() == 0) {
                    ToastUtils.showToast(mActivity, R.string.add_target_hint);
                    return;
                } else if (DataUtil.getTargetCount() > 1) {
                    List<TargetBean> targetList = DataUtil.getTargetList();
                    RadioGroupDialog.creat(getActivity())
                            .setTitleId(R.string.habit_manage_replace_title)
                            .setLeftTv(R.string.habit_custom_cancel)
                            .setTitleGravity(Gravity.LEFT)
                            .setContentGravity(Gravity.LEFT)
                            .setRadioStrings(new String[]{targetList.get(0).title, targetList.get(1).title}, -1)
                            .setCanDismiss(true)
                            .setCheckChangedListener(new RadioGroupDialog.RightCallback() {
                                @Override
                                public void onRightReturn(int checkedId) {
                                    oldTargetId = targetList.get(checkedId).id;
                                    // Loads the chosen target's stored habits into mLocalData, so
                                    // the replace task can delete them later.
                                    initLocalData(oldTargetId);
                                    createReplace(targetList.get(checkedId));
                                }
                            })
                            .show();
                } else {
                    TargetBean oldTarget = DataUtil.getTargetList().get(0);
                    oldTargetId = oldTarget.id;
                    initLocalData(oldTargetId);
                    createReplace(oldTarget);
                }
                break;
            case R.id.habit_manage_restart:
                if (mHabitRecordBeans.size() - mDataRemove.size() == 0) {
                    ToastUtils.showToast(mActivity, R.string.add_hint);
                    return;
                }
                // An existing target may still be restarted, but only while the button's text
                // equals the restart string.
                if (hasTarget(mTargetBean) && !getString(R.string.habit_manage_restart).equals(mRestart.getText())) {
                    ToastUtils.showToast(mActivity, R.string.has_target_hint);
                    return;
                }
                App.userTypeChanged = true;
                creat2Restart();
                break;
            case R.id.add_habit:
                // At most 5 active habits. With 6 entries and 1 struck out, 6 - 1 = 5, so adding
                // is refused.
                if (mHabitRecordBeans.size() - mDataRemove.size() >= 5) {
                    ToastUtils.showToast(mActivity, R.string.habit_most_add);
                    return;
                }
                CustomHabitAddDialog.create(mActivity)
                        .setReturnListener(new CustomHabitAddDialog.OnReturnListener() {
                            @Override
                            public void onReturn(boolean editMode, HabitRecordBean bean) {
                                if (editMode) {
                                    updateHabit(bean);
                                } else {
                                    addHabit(bean);
                                }
                            }
                        })
                        .show();
                break;
            case R.id.habit_manage_back:
                mActivity.finish();
                break;
            default:
                break;
        }
    }

    protected void showDeleteTarget() {
    }

    /**
     * Toggles a habit. A custom habit is removed outright. A preset habit is moved to the tail and
     * marked removed. A marked habit is restored only while fewer than 5 are active. It is swapped
     * into the first removed slot, which becomes the last active slot. Example: [A,B,P1,P2] with
     * P1 then P2 struck becomes [A,B,P1,P2], removed {P1,P2}. Restoring P2 swaps index 3 with
     * index 4 - 2 = 2, giving [A,B,P2,P1] with 3 active.
     */
    protected void handDeleteHabit(HabitRecordBean bean) {
        if (mDataRemove.contains(bean)) {
            if (mHabitRecordBeans.size() - mDataRemove.size() < 5) {
                Collections.swap(mHabitRecordBeans, mHabitRecordBeans.indexOf(bean), mHabitRecordBeans.size() - mDataRemove.size());
                mDataRemove.remove(bean);
            }
        } else {
            mHabitRecordBeans.remove(bean);
            if (bean.isPreHabit()) {
                mHabitRecordBeans.add(bean);
                mDataRemove.add(bean);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only redraws the list; the bean passed in is not stored here.
     */
    protected void updateHabit(HabitRecordBean bean) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A bean whose id is already listed is ignored. New beans go to index 0, so struck-out entries
     * stay at the tail.
     */
    protected void addHabit(HabitRecordBean bean) {
        for (HabitRecordBean recordBean : mHabitRecordBeans) {
            if (recordBean.id == bean.id) {
                return;
            }
        }
        mHabitRecordBeans.add(0, bean);
        mAdapter.notifyItemInserted(0);
    }

    /**
     * The parameter shadows the field of the same name. The database query runs inside flatMap, so
     * it executes wherever RxUtil.schedule() subscribes. The result replaces the mLocalData
     * reference rather than filling the existing list.
     */
    protected void initLocalData(int oldTargetId) {
        Observable.just(1)
                .flatMap(new Function<Integer, ObservableSource<List<HabitRecordBean>>>() {
                    @Override
                    public ObservableSource<List<HabitRecordBean>> apply(Integer integer) throws Exception {
                        return Observable.just(AppDB.get().getHabitDao().getHabits(oldTargetId));
                    }
                })
                .compose(RxUtil.schedule())
                .subscribe(new Consumer<List<HabitRecordBean>>() {
                    @Override
                    public void accept(List<HabitRecordBean> habitRecordBeans) throws Exception {
                        mLocalData = habitRecordBeans;
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        mRv = view.findViewById(R.id.habit_manage_habits);
        mSwitch = view.findViewById(R.id.habit_manage_switch);
        mReplace = view.findViewById(R.id.habit_manage_replace);
        mDelect = view.findViewById(R.id.habit_manage_delete);
        mRestart = view.findViewById(R.id.habit_manage_restart);
        mTargetTitle = view.findViewById(R.id.habit_manage_title);
        mTargetContent = view.findViewById(R.id.habit_manage_tips);
        mIndicator = view.findViewById(R.id.tv_indicator);
        mAdd = view.findViewById(R.id.add_habit);
        mBg = view.findViewById(R.id.iv_bg);
        mRestart.setOnClickListener(this);
        mDelect.setOnClickListener(this);
        mReplace.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        view.findViewById(R.id.habit_manage_back).setOnClickListener(this);

        // initTargetUI must assign mTargetBean, because the lines below dereference it for the
        // title, description and cover.
        initTargetUI();
        isMax = DataUtil.getTargetCount() == DataUtil.MAX_TARGET;

        // With no existing targets there is nothing to replace, so the button is hidden.
        if (DataUtil.getTargetCount() == 0) {
            mReplace.setVisibility(View.GONE);
        }
        mTargetTitle.setText(mTargetBean.title);
        mTargetContent.setText(mTargetBean.describe);
        Picasso.get().load(mTargetBean.cover_small).placeholder(R.drawable.target_bg).into(mBg);
        setRecyclerView();
        loadData();
        // Defaults the replaced-target id to the current target; the replace dialog can later
        // overwrite it.
        TargetBean target = DataUtil.getCurrentTarget();
        if (target != null) {
            oldTargetId = target.id;
        }
    }

    protected abstract void initTargetUI();

    protected abstract void loadData();

    /**
     * Hides the keyboard and clears focus when a touch lands outside the focused title field. Raw
     * coordinates are screen coordinates, which matches getLocationOnScreen. Example: a field at
     * (100,200) measuring 300x50 gives Rect(100,200,400,250). A touch at (50,220) is outside, so
     * the keyboard closes.
     */
    public void dispatchEvent(MotionEvent event) {
        if (mTargetTitle.hasFocus()) {
            int[] loaction = new int[2];
            mTargetTitle.getLocationOnScreen(loaction);
            Rect rect = new Rect(loaction[0], loaction[1], loaction[0] + mTargetTitle.getMeasuredWidth(), loaction[1] + mTargetTitle.getMeasuredHeight());
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTargetTitle.getWindowToken(), 0);
                mTargetTitle.clearFocus();
            }
        }
    }

    private void setRecyclerView() {
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Rows for struck-out habits show the add icon, a disabled title and a 60% opaque icon.
        // Tapping the delete button calls handDeleteHabit, which flips that state.
        mRv.setAdapter(mAdapter = new CommonAdapterRV<HabitRecordBean>(mActivity, mHabitRecordBeans, R.layout.item_manage_list) {

            @Override
            public void convert(ViewHolderRV holder, HabitRecordBean bean) {
                ImageView icon = holder.getView(R.id.icon);
                DataUtil.loadImg(bean.icon, icon);
                holder.setImageResource(R.id.delete, mDataRemove.contains(bean) ? R.drawable.ic_add_box_green : R.drawable.ic_delete_red);
                TextView title = holder.getView(R.id.name);
                title.setText(bean.title);
                title.setEnabled(!mDataRemove.contains(bean));
                icon.setAlpha(mDataRemove.contains(bean) ? 0.6f : 1f);

                holder.setOnClickListener(R.id.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handDeleteHabit(bean);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The description popup appears only for preset habits that have a
                        // non-empty description, anchored to the row icon.
                        if (bean.isPreHabit() && !TextUtils.isEmpty(bean.describe)) {
                            InfoPopWindow.creat(v.getContext())
                                    .setContent(bean.describe)
                                    .show(icon);
                        }
                    }
                });
                holder.setOnClickListener(R.id.edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A preset habit opens HabitEditDialog, whose result always goes to
                        // updateHabit. A custom habit opens CustomHabitAddDialog, which may return
                        // a new habit for addHabit instead.
                        if (bean.isPreHabit()) {
                            HabitEditDialog.create(mActivity)
                                    .editHabit(bean)
                                    .setReturnListener(new HabitEditDialog.OnReturnListener() {
                                        @Override
                                        public void onReturn(boolean editMode, HabitRecordBean bean) {
                                            updateHabit(bean);
                                        }
                                    })
                                    .show();
                        } else {
                            CustomHabitAddDialog.create(mActivity)
                                    .editHabit(bean)
                                    .setReturnListener(new CustomHabitAddDialog.OnReturnListener() {
                                        @Override
                                        public void onReturn(boolean editMode, HabitRecordBean bean) {
                                            if (editMode) {
                                                updateHabit(bean);
                                            } else {
                                                addHabit(bean);
                                            }

                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });
    }

    protected abstract void createReplace(TargetBean oldTarget);

    /**
     * Persists a new target. doOnNext logs statistics, drops struck-out habits, resets the start
     * time, rebuilds the habits for mTargetBean, inserts them and registers the target. The
     * subscriber then turns on the reminder if the switch is checked and recreates MainActivity in
     * add mode.
     */
    Runnable realCreatTask = new Runnable() {
        @Override
        public void run() {
            Observable.just(isMax)
                    .doOnNext(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean s) throws Exception {
                            // A positive target id is counted as a preset target; any other id is
                            // counted as custom.
                            StatisticalUtil.onAction(mTargetBean.id > 0 ? Stat.CREATE_TARGET_PRE : Stat.CREATE_TARGET_CUSTOM);
                            // Struck-out presets are removed before rebuild and insert, so only
                            // active habits reach the database.
                            mHabitRecordBeans.removeAll(mDataRemove);
                            DataUtil.resetStartTime(mTargetBean);
                            DataUtil.reBuildHabit(0, mHabitRecordBeans, mTargetBean);
                            AppDB.get().insertList(mHabitRecordBeans);
                            DataUtil.addTarget(mTargetBean);
                            // Logs an extra event when this creation brings the list to
                            // DataUtil.MAX_TARGET entries.
                            if (DataUtil.getTargetList().size() == DataUtil.MAX_TARGET) {
                                StatisticalUtil.onAction(Stat.CREATE_MAX_TARGET);
                            }
                        }
                    })
                    .compose(RxUtil.schedule())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean s) throws Exception {
                            if (mSwitch.isChecked()) {
                                DataUtil.enableReminder(mTargetBean.id);
                            }
                            MainActivity.recreate(mActivity, MainActivity.INTENT_TYPE_ADD, mTargetBean);
                        }
                    });
            // This preference defaults to true and is cleared on the first run. It runs right
            // after subscribe() returns, not after the persistence chain emits.
            boolean isFirst = SPUtils.getInstance().getBoolean("first_creat", true);
            if (isFirst) {
                SPUtils.getInstance().put("first_creat", false);
                StatisticalUtil.onAction(Stat.CLICK_FIRST_CREAT + targetType);
            }
        }
    };


    /**
     * Passes the target id and realCreatTask to NetUtil.creatToServer, which decides when the task
     * runs.
     */
    protected void realCreatTarget() {
        NetUtil.creatToServer(mTargetBean.id, realCreatTask);
    }

    /**
     * If the permission check throws a RuntimeException, creation is abandoned. Without the
     * calendar permission, creation waits for the request result. In onAccepted it proceeds
     * whether or not permission was granted, and the reminder switch is turned on only when it
     * was.
     */
    protected void creatReminderTarget() {
        int checkSelfPermission;
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_CALENDAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            PermissionsHelper.init(mActivity).requestPermissions(
                    new String[]{Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR},
                    new IPermissionListenerWrap.IPermissionListener() {
                        @Override
                        public void onAccepted(boolean isGranted) {
                            if (isGranted) {
                                mSwitch.setChecked(isGranted);
                            }
                            realCreatTarget();
                        }

                        @Override
                        public void onException(Throwable e) {

                        }
                    });
        } else {
            realCreatTarget();
        }
    }

    /**
     * Builds a custom target with the default title and tips strings and an id from
     * CubeUtil.creatCustomId(). It is not persisted here.
     */
    TargetBean creatTarget() {
        TargetBean targetBean = new TargetBean();
        targetBean.title = getString(R.string.habit_custom_target_title);
        targetBean.describe = getString(R.string.habit_manage_tips);
        targetBean.id = CubeUtil.creatCustomId();
        return targetBean;
    }

    /**
     * Hands the old and new target ids to NetUtil.replaceToServer, along with a RealReplaceTask
     * that carries the old target.
     */
    protected void realReplaceTarget(TargetBean oldTarget) {
        NetUtil.replaceToServer(oldTarget.id, mTargetBean.id,
                new RealReplaceTask(oldTarget));
    }

    protected abstract void creat2Restart();

    /**
     * Linear scan of the user's targets by id. It returns false when the list is null or empty.
     */
    private boolean hasTarget(TargetBean targetBean) {
        boolean result = false;
        if (DataUtil.getTargetList() != null && DataUtil.getTargetCount() != 0) {
            List<TargetBean> targetBeans = DataUtil.getTargetList();
            for (TargetBean t : targetBeans) {
                if (targetBean.id == t.id) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Persists a replacement. It deletes the old target's stored habits and inserts the active
     * habits rebuilt for mTargetBean. DataUtil swaps the target unless the old id is 0. The
     * subscriber then disables the reminder for the oldTargetId field, optionally enables one for
     * the new target, and recreates MainActivity.
     */
    class RealReplaceTask implements Runnable {

        TargetBean oldTarget;

        public RealReplaceTask(TargetBean oldTarget) {
            this.oldTarget = oldTarget;
        }

        @Override
        public void run() {
            Observable.just(isMax)
                    .doOnNext(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean s) throws Exception {
                            // mLocalData holds whatever initLocalData last delivered, so the rows
                            // deleted here are those loaded for the chosen target.
                            if (mLocalData != null) {
                                AppDB.get().deleteList(mLocalData);
                            }
                            StatisticalUtil.onAction(Stat.REPLACE_TARGET);
                            mHabitRecordBeans.removeAll(mDataRemove);
                            DataUtil.resetStartTime(mTargetBean);
                            DataUtil.reBuildHabit(0, mHabitRecordBeans, mTargetBean);
                            AppDB.get().insertList(mHabitRecordBeans);
                            if (oldTarget.id != 0) {
                                DataUtil.replaceTarget(mTargetBean, oldTarget.id);
                            }
                        }
                    })
                    .compose(RxUtil.schedule())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean s) throws Exception {
                            DataUtil.disableReminder(oldTargetId);
                            if (mSwitch.isChecked()) {
                                DataUtil.enableReminder(mTargetBean.id);
                            }
                            MainActivity.recreate(mActivity, MainActivity.INTENT_TYPE_ADD, mTargetBean);
                        }
                    });
        }
    }

}
