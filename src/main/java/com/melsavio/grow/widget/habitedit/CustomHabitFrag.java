/*
 * Lets the user define a new habit from a blank target built by creatTarget, with an editable
 * title and a visible indicator linked to it. Nothing is loaded from the network. Adding requires
 * a non-empty title, which is copied into the target before the limit check or
 * creatReminderTarget.
 */
package com.melsavio.grow.widget.habitedit;

import android.text.TextUtils;
import android.view.View;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.widget.BottomDialog;

public class CustomHabitFrag extends HabitEditFragment {
    public static CustomHabitFrag newInstance() {
        return new CustomHabitFrag();
    }

    @Override
    protected void initTargetUI() {
        mTargetBean = creatTarget();
        mTargetTitle.setEnabled(true);
        mTargetTitle.setBackgroundResource(R.drawable.et_selector);
        mIndicator.setVisibility(View.VISIBLE);
        // Deferred with post so setEditText runs on a later UI-thread pass instead of during
        // setup.
        mIndicator.post(() -> mIndicator.setEditText(mTargetTitle, 16));
    }

    /**
     * A custom target has no stored habits to fetch.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void creat2Restart() {
        // With an empty title the method does nothing, not even show a dialog.
        if (!TextUtils.isEmpty(mTargetTitle.getText().toString())) {
            // The title is written into the target before either branch, so later steps see the
            // typed text.
            mTargetBean.title = mTargetTitle.getText().toString();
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
    }

    @Override
    protected void createReplace(final TargetBean replaceTargetBean) {

        // Replacing needs the same confirmation step as in the fixed-target screen.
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
