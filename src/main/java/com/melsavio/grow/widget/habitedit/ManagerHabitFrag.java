/*
 * Lets the user manage an existing target's habits: the target title is disabled, restart and
 * delete are shown, and restart, the reminder switch and add are hidden when DataUtil reports the
 * target's start time as frozen. Habit records for the current target are loaded from AppDB into
 * the shared mHabitRecordBeans list, which deleting a habit, restarting and deleting the target
 * all read or change. Each destructive action first shows a BottomDialog and acts only inside its
 * listener. Reminder state is read asynchronously, and the switch's change listener is attached
 * only after that initial value is set.
 */
package com.melsavio.grow.widget.habitedit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.melsavio.grow.MainActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.NetUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.permission.IPermissionListenerWrap;
import com.melsavio.grow.util.permission.PermissionsHelper;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.widget.BottomDialog;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

public class ManagerHabitFrag extends HabitEditFragment {
    public static ManagerHabitFrag newInstance() {
        return new ManagerHabitFrag();
    }


    @Override
    protected void initTargetUI() {
        mTargetTitle.setEnabled(false);
        mRestart.setBackgroundResource(R.drawable.select_stroke_green_white);
        mRestart.setTextColor(getResources().getColor(R.color.colorAccent));
        mRestart.setText(R.string.habit_manage_restart);
        mReplace.setVisibility(View.GONE);
        mDelect.setVisibility(View.VISIBLE);

        // Later methods read mTargetBean without a null check, so they rely on this assignment
        // having happened.
        mTargetBean = DataUtil.getCurrentTarget();
        boolean navFreeze = DataUtil.isFreeze(mTargetBean.startTime);
        mRestart.setVisibility(navFreeze ? View.GONE : View.VISIBLE);
        mSwitch.setVisibility(navFreeze ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the add control's space in the layout while frozen.
        mAdd.setVisibility(navFreeze ? View.INVISIBLE : View.VISIBLE);
        initSwitch();
    }

    @Override
    protected void createReplace(TargetBean oldTarget) {

    }

    @Override
    protected void loadData() {
        AppDB.get().getHabitDao().getTargetAllData(mTargetBean.id).compose(RxUtil.<List<HabitRecordBean>>scheduleF())
                .as(RxLife.<List<HabitRecordBean>>as(this)).subscribe(new Consumer<List<HabitRecordBean>>() {
            @Override
            public void accept(List<HabitRecordBean> dbHabitBeans) throws Exception {
                // A null or empty result leaves the current list as it was, but the adapter is
                // still notified.
                if (dbHabitBeans != null && !dbHabitBeans.isEmpty()) {
                    mHabitRecordBeans.clear();
                    mHabitRecordBeans.addAll(dbHabitBeans);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void handDeleteHabit(final HabitRecordBean bean) {
        BottomDialog.creat(mActivity).setTitleId(R.string.habit_manage_del_qa).setContentId(R.string.habit_manage_del_tips)
                .setListener(new Runnable() {
                    @Override
                    public void run() {
                        AppDB.get().delete(bean);
                        // The index is taken before the bean is removed; removing first would make
                        // indexOf return -1.
                        mAdapter.notifyItemRemoved(mHabitRecordBeans.indexOf(bean));
                        mHabitRecordBeans.remove(bean);
                    }
                }).show();
    }

    @Override
    protected void updateHabit(HabitRecordBean bean) {
        // An edit is saved with the same insert call that addHabit uses.
        AppDB.get().insert(bean);
    }

    @Override
    protected void addHabit(HabitRecordBean bean) {
        // Beans matched by id against the loaded list are ignored, so an existing habit is never
        // inserted twice; the bean is not added to mHabitRecordBeans here.
        for (HabitRecordBean hr : mHabitRecordBeans) {
            if (hr.id == bean.id) return;
        }
        long startTime = mTargetBean.startTime;
        bean.targetId = mTargetBean.id;
        // Fills the bean from the target's start time and the day offset from
        // CubeUtil.getOffsetDay before it is stored.
        new HabitRecordBean.Builder(startTime).buildPre(CubeUtil.getOffsetDay(startTime), bean);
        AppDB.get().insert(bean);
    }

    @Override
    protected void creat2Restart() {
        BottomDialog.creat(mActivity).setTitleId(R.string.habit_manage_restart_qa).setContentId(R.string.habit_manage_restart_tips)
                .setListener(new Runnable() {
                    @Override
                    public void run() {
                        // The target's own id is passed as both ids, and the local rebuild in task
                        // is handed to NetUtil rather than run here.
                        NetUtil.replaceToServer(mTargetBean.id, mTargetBean.id, task);
                    }
                }).show();
    }

    Runnable task = new Runnable() {
        @Override
        public void run() {
            // The start time is reset first so the rebuild from offset 0 uses the new start; the
            // rebuilt records are then saved before the activity is recreated.
            DataUtil.resetStartTime(mTargetBean);
            DataUtil.reBuildHabit(0, mHabitRecordBeans, mTargetBean);
            AppDB.get().insertList(mHabitRecordBeans);
            MainActivity.recreate(mActivity,MainActivity.INTENT_TYPE_ADD,mTargetBean);
            StatisticalUtil.onAction(Stat.RESTAR_TARGET);
        }
    };


    private void initSwitch() {
        // The initial false is discarded; it only starts a stream so the reminder lookup runs
        // inside the scheduling that RxUtil.schedule applies.
        Observable.just(false).map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean b) throws Exception {
                return DataUtil.isReminderExist(mTargetBean.id);
            }
        }).compose(RxUtil.<Boolean>schedule()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean show) throws Exception {
                // Setting the state before attaching the listener keeps this initial value from
                // triggering a permission check.
                mSwitch.setChecked(show);
                mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        checkPermission(isChecked);
                    }
                });
            }
        });
    }

    @Override
    protected void showDeleteTarget() {
        BottomDialog.creat(mActivity).setTitleId(R.string.habit_manage_delete_target_qa).setContentId(R.string.habit_manage_delete_target_tips)
                .setListener(new Runnable() {
                    @Override
                    public void run() {
                        // Local records go first, then the target itself, the statistics event and
                        // the server delete, and finally the activity is recreated in delete mode.
                        AppDB.get().deleteList(mHabitRecordBeans);
                        DataUtil.removeTarget(mTargetBean.id);
                        StatisticalUtil.onAction(Stat.DELETE_TARGET);
                        NetUtil.deleteToServer(mTargetBean.id);
                        MainActivity.recreate(mActivity,MainActivity.INTENT_TYPE_DELETE,mTargetBean);
                    }
                }).show();
    }


    private void checkPermission(final boolean show) {
        int checkSelfPermission;
        // If the permission check throws, the method returns without changing the reminder, so the
        // switch keeps whatever state the user just toggled.
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(mActivity,Manifest.permission.WRITE_CALENDAR);
        }catch (RuntimeException e){
            e.printStackTrace();
            return;
        }
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED){
            // Only WRITE_CALENDAR is checked, but both calendar permissions are requested
            // together.
            PermissionsHelper.init(mActivity).requestPermissions(new String[]{
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
            }, new IPermissionListenerWrap.IPermissionListener() {
                @Override
                public void onAccepted(boolean isAccept) {
                    if (isAccept){
                        if (show) DataUtil.enableReminder(mTargetBean.id);
                        else DataUtil.disableReminder(mTargetBean.id);
                    }
                    // The switch keeps the user's choice when the permission was granted, and
                    // ends up off when it was refused.
                    mSwitch.setChecked(isAccept && show);
                }
                @Override
                public void onException(Throwable throwable) {}
            });
        }else{
            // With the permission already held, the reminder is changed directly and the switch
            // keeps the user's choice.
            if (show) DataUtil.enableReminder(mTargetBean.id);
            else DataUtil.disableReminder(mTargetBean.id);
        }

    }

}
