/*
 * Shows a report for the target passed in the intent. It reads every habit's day records for that
 * target from the local database and turns each habit into a list row with its recorded days,
 * longest run and an evaluation. It also merges the habits into target-wide totals. Those totals,
 * and the check days of each prehabit, are then sent to a remote service. Its answer fills the
 * surpass-percent labels and each prehabit's row percent before the list is refreshed again. The
 * adapter is built over mHabitReportBeans itself, so the callbacks change that list in place and
 * only need to notify it.
 */
package com.melsavio.grow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.HabitReportBean;
import com.melsavio.grow.data.bean.ReportHttpBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.squareup.picasso.Picasso;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Intent extra key for the TargetBean parcelable. loadData reads mTarget's fields without a
   * check, so the starting intent must supply it.
   */
  public static final String TARGET_INFO = "target_info";
  private RecyclerView report_rv;
  private TextView tv_close_report;
  private TextView tv_card_day, tv_card_continue_day, tv_card_habits, title_date; //一个本目标打卡天数；连续打卡天数；习惯数目；日期
  private TextView tv_card_day_p, tv_card_continue_day_p, tv_card_habits_p; //打卡超越百分比提示
  private CommonAdapterRV listAdapter;
  private TargetBean mTarget;
  /**
   * Backing list shared with listAdapter. It is cleared and refilled on each database result, then
   * given percents by the HTTP callback.
   */
  private List<HabitReportBean> mHabitReportBeans = new ArrayList<>();
  /**
   * calculateTargetRecord fills allCardNum and continueCardNum, and the loading loop fills
   * allHabits. getReportPecent sends all three, so they must be set before it runs.
   */
  private int allCardNum = 0;
  private int continueCardNum = 0;   //目标连续打卡数
  private int allHabits = 0;  //所有习惯加总打卡数

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report);
    if (getIntent().getExtras() != null) {
      mTarget = getIntent().getParcelableExtra(TARGET_INFO);
    }
    initView();
    setRecyclerView();
    // initView and setRecyclerView must run first, because the callbacks started here write to the
    // views and call listAdapter.
    loadData();
  }

  private void initView() {
    report_rv = findViewById(R.id.report_rv);
    tv_close_report = findViewById(R.id.tv_close_report);
    tv_close_report.setOnClickListener(this);
    title_date = findViewById(R.id.title_date);
    tv_card_day = findViewById(R.id.tv_card_day);
    tv_card_day_p = findViewById(R.id.tv_card_day_p);
    tv_card_continue_day = findViewById(R.id.tv_card_continue_day);
    tv_card_continue_day_p = findViewById(R.id.tv_card_continue_day_p);
    tv_card_habits = findViewById(R.id.tv_card_habits);
    tv_card_habits_p = findViewById(R.id.tv_card_habits_p);
  }


  private void loadData() {
    title_date.setText(getDatePeriod(mTarget.startTime));
    AppDB.get().getHabitDao().getTargetAllDataSingle(mTarget.id).compose(RxUtil.scheduleS())
        .subscribe(new Consumer<List<HabitRecordBean>>() {
          @Override
          public void accept(List<HabitRecordBean> habitRecordBeans) throws Exception {
            // One slot per day of the target. A slot becomes recorded when any habit recorded that
            // day, so the array is the union of all habits' records. Example: habit A recorded
            // days 0 and 1, and habit B days 1 and 2. The target then has 3 recorded days, while
            // allHabits adds up to 4.
            int[] record = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // On a null or empty result, the list and allHabits keep their previous values, but
            // the target totals are still recomputed and the request is still sent.
            if (habitRecordBeans != null && !habitRecordBeans.isEmpty()) {
              mHabitReportBeans.clear();
              allHabits = 0;
              for (HabitRecordBean bean : habitRecordBeans) {
                HabitReportBean habitReportBean = new HabitReportBean();
                habitReportBean.id = bean.id;
                habitReportBean.title = bean.title;
                habitReportBean.icon = bean.icon;
                habitReportBean.isPrehabit = bean.isPreHabit();
                getCardNumInfo(bean.records, habitReportBean);
                mHabitReportBeans.add(habitReportBean);
                allHabits += habitReportBean.cardNum;
                for (int i = 0; i < HabitRecordBean.TOTAL_DAYS; i++) {
                  if (bean.records[i] == HabitRecordBean.STATE_RECORDED) {
                    record[i] = HabitRecordBean.STATE_RECORDED;
                  }
                }
              }
            }

            // Must come before getReportPecent, which sends the allCardNum and continueCardNum set
            // by this call.
            calculateTargetRecord(record);
            tv_card_habits.setText(getString(R.string.report_card_habits, allHabits));
            getReportPecent();
            // Shows the new rows at once. Their percents arrive later from the request.
            listAdapter.notifyDataSetChanged();
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
          }
        });
  }

  /**
   * Builds a JSON array of id and check_days for prehabits only and sends it with the three target
   * totals. On success it fills the three percent labels and copies each matching habits_beyond
   * entry's check_percent into the row with the same id. A failed request leaves the labels and
   * row percents as they were.
   */
  private void getReportPecent() {
    JSONArray jsonArray = new JSONArray();
    for (HabitReportBean habit : mHabitReportBeans) {
      if (habit.isPrehabit) {
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("id", habit.id);
          jsonObject.put("check_days", habit.cardNum);
          jsonArray.put(jsonObject);
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
    }
    HttpService.getInstance().startRequest(RequestUtil.getReportPecent(mTarget.id, allCardNum,
        continueCardNum, allHabits, jsonArray), new HttpService.CZCallBack<ReportHttpBean>() {
      @Override
      public void onSuccess(ReportHttpBean bean) {
        tv_card_day_p.setText(getString(R.string.record_surpass_pecent,
            bean.check_percent));
        tv_card_continue_day_p.setText(getString(R.string.record_surpass_pecent,
            bean.continuous_percent));
        tv_card_habits_p.setText(getString(R.string.record_surpass_pecent,
            bean.habit_times_percent));
        List<ReportHttpBean.childReport> habits_beyond = bean.habits_beyond;
        if (bean.habits_beyond.size() > 0) {
        }
        //打卡率
        for (HabitReportBean reportBean : mHabitReportBeans) {
          if (reportBean.isPrehabit) {
            // Every returned entry is checked for each prehabit row, so if ids repeat, the last
            // match wins.
            for (ReportHttpBean.childReport c : habits_beyond) {
              if (c.id == reportBean.id) {
                reportBean.surpassPercent = c.check_percent;
              }
            }
          }
        }
        listAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFail(String msg) {
      }
    });
  }

  /**
   * Each row shows, as bars and text, the days recorded, the longest run and, for prehabits only,
   * the surpass percent. It also shows the evaluation set by getCardNumInfo.
   */
  private void setRecyclerView() {

    report_rv.setLayoutManager(new LinearLayoutManager(this));
    report_rv.setAdapter(listAdapter = new CommonAdapterRV<HabitReportBean>(this, mHabitReportBeans, R.layout.report_item) {
      @Override
      public void convert(ViewHolderRV holder, final HabitReportBean bean) {
        TextView tv_title = holder.getView(R.id.tv_title);
        ImageView icon = holder.getView(R.id.icon);
        tv_title.setText(bean.title);
        if (!TextUtils.isEmpty(bean.icon)) {
          // Prehabit icons are loaded by Picasso from bean.icon as an image location. Other icons
          // are names looked up as mipmap resources in this package. An empty icon leaves whatever
          // image the recycled view last showed.
          if (bean.isPrehabit) {
            Picasso.get().load(bean.icon).placeholder(R.mipmap.icon_001).into(icon);
          } else {
            icon.setImageResource(mContext.getResources().getIdentifier(bean.icon, "mipmap",
                mContext.getPackageName()));
          }
        }
        ProgressBar progress1 = holder.getView(R.id.progress1);
        ProgressBar progress2 = holder.getView(R.id.progress2);
        ProgressBar progress3 = holder.getView(R.id.progress3);
        TextView tv_info1 = holder.getView(R.id.tv_info1);
        TextView tv_info2 = holder.getView(R.id.tv_info2);
        TextView tv_info3 = holder.getView(R.id.tv_info3);
        progress1.setProgress(bean.cardNum);
        tv_info1.setText(getString(R.string.report_info1, bean.cardNum));
        progress2.setProgress(bean.continueCardNum);
        tv_info2.setText(getString(R.string.report_info2, bean.continueCardNum));
        if (bean.isPrehabit) {
          // 复用的条目可能之前被隐藏
          progress3.setVisibility(View.VISIBLE);
          tv_info3.setVisibility(View.VISIBLE);
          progress3.setProgress(bean.surpassPercent);
          tv_info3.setText(getString(R.string.report_info3, bean.surpassPercent));
        } else {
          progress3.setVisibility(View.GONE);
          tv_info3.setVisibility(View.GONE);
        }
        TextView tv_total = holder.getView(R.id.tv_total);
        tv_total.setText(bean.evaluation);
      }
    });
  }

  @Override
  public void onClick(View v) {
    // tv_close_report is the only view in this class registered with this listener, and it ends
    // the activity.
    switch (v.getId()) {
      case R.id.tv_close_report:
        finish();
        break;
    }
  }

  /**
   * Returns the start and end dates joined by "-", both in the record_date_format pattern. The end
   * is TOTAL_DAYS * ONE_DAY after baseTime. A baseTime of 0 means there is no start and gives an
   * empty string.
   */
  private String getDatePeriod(long baseTime) {
    String period = "";
    if (baseTime == 0) {
      period = "";
    } else {
      SimpleDateFormat dateformat = new SimpleDateFormat(
          getString(R.string.record_date_format));
      // SimpleDateFormat.format takes the millisecond long directly, as a Number.
      String dateStr = dateformat.format(baseTime);
      // 21天之后
      long endTime = baseTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
      period = dateStr + "-" + dateformat.format(endTime);
    }
    return period;
  }

  //目标统计打卡天数和连续打卡天数
  private void calculateTargetRecord(int[] record) {
    int recordNum = 0;
    int continueNum = 0;
    int temp = 0;
    // Counts recorded slots and tracks the current run in temp, keeping the longest run in
    // continueNum each time a run breaks. Example: R R - R R R - gives recordNum 5 and continueNum
    // 3.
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
    // A run that reaches the last slot never meets a break, so it is compared here. For - R R the
    // longest run would otherwise stay 0 instead of 2.
    if (temp > continueNum) {
      continueNum = temp;
    }

    allCardNum = recordNum;
    continueCardNum = continueNum;
    tv_card_day.setText(getString(R.string.report_card_days, allCardNum));
    tv_card_continue_day.setText(getString(R.string.report_card_continue_days, continueCardNum));
  }

  //统计单个习惯的打卡天数和连续打卡天数
  private void getCardNumInfo(int[] recardInfo, HabitReportBean reportBean) {
    int recordNum = 0;
    int continueNum = 0;
    int temp = 0;
    // Same run counting as calculateTargetRecord, applied to one habit's records.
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
    // The band comes from recorded days plus longest run. A habit with 21 recorded days in one run
    // gives 21 + 21 = 42, the top band. 15 days with a best run of 10 gives 25, which is above 24,
    // so evaluation3. A sum of 12 or less gives evaluation5.
    if ((recordNum + continueNum) == 42) {
      reportBean.evaluation = getString(R.string.report_evaluation1);
    } else if ((recordNum + continueNum) > 33) {
      reportBean.evaluation = getString(R.string.report_evaluation2);
    } else if ((recordNum + continueNum) > 24) {
      reportBean.evaluation = getString(R.string.report_evaluation3);
    } else if ((recordNum + continueNum) > 12) {
      reportBean.evaluation = getString(R.string.report_evaluation4);
    } else {
      reportBean.evaluation = getString(R.string.report_evaluation5);
    }
  }

}
