/*
 * Shows the gift set for one target: onCreate reads the TargetBean from the intent, asks GiftUtil
 * for that target's gift and places either GiftEmptyFrgmt or GiftEditFrgmt in the container.
 * Activity results and the back key are passed on only when the edit fragment is showing, so it
 * can handle its own requests and veto leaving. Private helpers turn a check-in state array into a
 * total count and a longest streak, either into the activity's fields or onto a HabitReportBean
 * along with an evaluation text.
 */
package com.melsavio.grow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.HabitReportBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TargetGiftBean;
import com.melsavio.grow.fragment.GiftEditFrgmt;
import com.melsavio.grow.fragment.GiftEmptyFrgmt;
import com.melsavio.grow.util.GiftUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends BaseActivity implements View.OnClickListener {

    public TargetBean mTarget;
    private List<HabitReportBean> mHabitReportBeans = new ArrayList<>();
    public static final String TARGET_INFO = "target_info";
    public Fragment mFragment;
    private int allCardNum = 0;//总打卡天数
    private int continueCardNum = 0; //最连续打卡天数
    private int allHabits = 0; //习惯养成数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        if (getIntent().getExtras() != null) {
            mTarget = getIntent().getParcelableExtra(TARGET_INFO);
        }

        findViewById(R.id.back_icon).setOnClickListener(this);

        String tag;
        // The launching intent must carry a TargetBean under TARGET_INFO, because mTarget.id is
        // read here with no null check.
        TargetGiftBean giftBean = GiftUtil.getGift(mTarget.id);
        // With no gift stored, or remainDay at -1, the empty fragment is shown; any other gift
        // opens the editor with that bean.
        if (giftBean == null || giftBean.remainDay == -1) {
            tag = "gift_empty";
            mFragment = GiftEmptyFrgmt.newInstance(tag);
            // commitAllowingStateLoss does not throw if state was already saved, but the
            // transaction can be lost on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment, tag)
                    .commitAllowingStateLoss();
        } else {
            tag = "gift_edit";
            mFragment = GiftEditFrgmt.newInstance(tag, giftBean);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment, tag)
                    .commitAllowingStateLoss();
        }
    }

    private void getReportPecent() {//报表数据

        JSONArray jsonArray = new JSONArray();
        for (HabitReportBean habit : mHabitReportBeans) {
            // Only pre-habit entries are added, each as an object with its id and its check-in
            // count under check_days.
            if (habit.isPrehabit) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", habit.id);
                    jsonObject.put("check_days", habit.cardNum);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * @param time 启始时间戳
     * @return 格式化日期
     */
    private String getDatePeriod(long time) {
        // A zero timestamp counts as unset and yields an empty string.
        if (time == 0) {
            return "";
        }
        //开始时间
        SimpleDateFormat dateformat = new SimpleDateFormat(getString(
                R.string.record_date_format));
        String startTime = dateformat.format(new Date(time));
        //结束时间为开始时间加上21天
        String endTime = dateformat.format(new Date(time + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY));
        return startTime + "-" + endTime;
    }

    /**
     * @param record 21天连续打卡记录
     */
    private void calculateTargetRecord(int record[]) {
        //计算每个阶段的打卡天数和连续打卡天数
        int recordNum = 0;//打卡天数
        int continueNum = 0;//每个阶段连续打卡天数
        int temp = 0;
        // Counts recorded entries and tracks the current run in temp; any other state closes the
        // run and resets it.
        for (int i = 0; i < record.length; i++) {
            if (record[i] == HabitRecordBean.STATE_RECORDED) {
                recordNum++;
                temp++;
            } else {
                if (temp > continueNum) {
                    continueNum = temp;
                }
                temp = 0;
            }
        }
        // A run that reaches the end of the array never meets a break, so it is checked here: for
        // recorded, recorded, missed, recorded, recorded, recorded the total is 5 and the longest
        // run is 3.
        if (temp > continueNum) {
            continueNum = temp;
        }
        allCardNum = recordNum;
        continueCardNum = continueNum;
    }

    /**
     * @param recardInfo 21天连续打卡记录
     * @param reportBean 目标的报表实体类
     */
    private void getCardNumInfo(int recardInfo[], HabitReportBean reportBean) {
        int recordNum = 0;//打卡天数
        int continueNum = 0;//每个阶段连续打卡天数
        //计算每个阶段的打卡天数和连续打卡天数
        int temp = 0;
        // Same counting as calculateTargetRecord, but the results go onto reportBean instead of
        // the activity's fields.
        for (int i = 0; i < recardInfo.length; i++) {
            if (recardInfo[i] == HabitRecordBean.STATE_RECORDED) {
                recordNum++;
                temp++;
            } else {
                if (temp > continueNum) {
                    continueNum = temp;
                }
                temp = 0;
            }
        }
        if (temp > continueNum) {
            continueNum = temp;
        }
        reportBean.cardNum = recordNum;
        reportBean.continueCardNum = continueNum;
        // The evaluation uses total plus longest run: a 21-entry array all recorded gives 21 + 21
        // = 42, the top text; 15 recorded with a longest run of 10 gives 25, the third text.
        int num = recordNum + continueNum;
        if (num == 42) {
            reportBean.evaluation = getString(R.string.report_evaluation1);
        } else if (num > 33) {
            reportBean.evaluation = getString(R.string.report_evaluation2);
        } else if (num > 24) {
            reportBean.evaluation = getString(R.string.report_evaluation3);
        } else if (num > 12) {
            reportBean.evaluation = getString(R.string.report_evaluation4);
        } else {
            reportBean.evaluation = getString(R.string.report_evaluation5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit fragment starts requests that need results, so other fragments never get
        // them.
        if (mFragment instanceof GiftEditFrgmt) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragment instanceof GiftEditFrgmt) {
                // When the edit fragment returns false, super is skipped and the activity's
                // default back handling does not run, so the fragment can keep the user on the
                // page.
                if (!((GiftEditFrgmt) mFragment).onBackPressed()) {
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
