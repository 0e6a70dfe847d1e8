/*
 * Edits the habits of a target that already exists and is handed in through the fragment
 * arguments, so its title field stays locked. loadData fetches that target's habit records over
 * the network and stamps each with the target id. It then refreshes the shared adapter. Since
 * loadData reads mTargetBean.id, it depends on initTargetUI having read the argument first. Adding
 * shows a limit dialog when isMax is set and otherwise calls creatReminderTarget, while a replace
 * goes through a confirmation dialog before realReplaceTarget.
 */
package com.melsavio.grow.widget.habitedit;

import android.os.Bundle;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.widget.BottomDialog;
import com.google.gson.reflect.TypeToken;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

import org.reactivestreams.Publisher;

public class CreatHabitFrag extends HabitEditFragment {

    /**
     * Key under which newInstance stores the target and initTargetUI reads it back.
     */
    public static String EXTRA_TARGET = "extra_target";

    /**
     * Stores the target as a Parcelable in the fragment arguments, which Android keeps when it
     * recreates the fragment.
     */
    public static CreatHabitFrag newInstance(TargetBean targetBean) {
        CreatHabitFrag fragment = new CreatHabitFrag();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TARGET, targetBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initTargetUI() {
        // The title comes from the given target, so the user cannot edit it here.
        mTargetTitle.setEnabled(false);
        Bundle bundle = getArguments();
        // Without arguments, mTargetBean keeps whatever value it already had.
        if (bundle != null) {
            mTargetBean = bundle.getParcelable(EXTRA_TARGET);
        }
    }

    @Override
    protected void loadData() {
        // The false value is ignored; flatMap builds the network flowable inside the stream, so
        // its blocking request runs on the schedulers RxUtil.scheduleF applies.
        Flowable.just(false)
                .flatMap(new Function<Boolean, Publisher<List<HabitRecordBean>>>() {
                    @Override
                    public Publisher<List<HabitRecordBean>> apply(Boolean aBoolean) throws Exception {
                        return creatNetFlowable();
                    }
                })
                .compose(RxUtil.<List<HabitRecordBean>>scheduleF())
                .subscribe(new Consumer<List<HabitRecordBean>>() {
                    @Override
                    public void accept(List<HabitRecordBean> list) throws Exception {
                        // A null or empty result keeps the current records, but the adapter is
                        // still notified.
                        if (list != null && !list.isEmpty()) {
                            mHabitRecordBeans.clear();
                            for (HabitRecordBean item : list) {
                                // Each fetched record is tied to the current target's id before it
                                // goes into the shared list.
                                item.targetId = mTargetBean.id;
                                mHabitRecordBeans.add(item);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private Flowable creatNetFlowable() {

        return Flowable.create(new FlowableOnSubscribe<List<HabitRecordBean>>() {
            @Override
            public void subscribe(FlowableEmitter<List<HabitRecordBean>> e) throws Exception {
                // Synchronous call; the TypeToken gives the parser the generic
                // List<HabitRecordBean> type.
                List<HabitRecordBean> items = HttpService.getInstance().request(RequestUtil.getHabits(mTargetBean.id),
                        new TypeToken<List<HabitRecordBean>>() {
                        }.getType());
                // A null response is turned into an error, so the error consumer in loadData runs
                // and the list is not touched.
                if (items == null) {
                    e.onError(new IllegalArgumentException("data = null"));
                } else {
                    e.onNext(items);
                }
            }
        }, BackpressureStrategy.BUFFER);
    }

    @Override
    protected void creat2Restart() {
        // isMax comes from the base class and blocks adding with an explanatory dialog.
        if (isMax) {
            BottomDialog.creat(mActivity)
                    .setTitleId(R.string.habit_manage_add_max_title)
                    .setContentId(R.string.habit_manage_add_max_summary)
                    .setMiddle(0)
                    .show();
        } else {
            creatReminderTarget();
        }
    }

    @Override
    protected void createReplace(final TargetBean replaceTargetBean) {

        // The replacement only happens through the dialog's listener, which names the target being
        // replaced.
        BottomDialog.creat(mActivity).setTitleId(R.string.habit_manage_relpace_qa).
                setContent(getString(R.string.habit_manage_relpace_tips, replaceTargetBean.title)).
                setListener(new Runnable() {
                    @Override
                    public void run() {
                        realReplaceTarget(replaceTargetBean);
                    }
                }).show();
    }
}
